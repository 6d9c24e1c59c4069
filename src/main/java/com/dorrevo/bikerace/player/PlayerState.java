/*
 * Holds a player's profile data: id, name, trophy, rank and level counts, and sets of tags,
 * friends and blocked entries. Every constructor starts the counts at 0 and the sets empty, and
 * only the two-argument one sets an id. Value equality and the hash cover every field except
 * playerId, so two states with different ids but the same data are equal.
 */
package com.dorrevo.bikerace.player;

import java.util.HashSet;
import java.util.Set;

public class PlayerState 
{
	/**
	 * Sets are stored by reference: the setters keep the caller's set and getBlocked returns the
	 * live one. Outside changes to those sets therefore alter this state's equality and hash.
	 */
	private Set<String> tags;
	/**
	 * The counts are boxed, so the setters accept null, and equals and hashCode treat null as a
	 * value of its own.
	 */
	private Integer trophies;
	private Integer rank;
	private Integer level;
	private String name;
	private Set<String> friends;
	private Set<String> blocked;
	private String playerId;
	
	/**
	 * Leaves name and playerId null.
	 */
	public PlayerState()
	{
		tags = new HashSet<String>();
		trophies = 0;
		rank = 0;
		level = 0;
		friends = new HashSet<String>();
		blocked = new HashSet<String>();
	}
	
	/**
	 * Same defaults as the no-argument constructor plus the name. playerId stays null.
	 */
	public PlayerState(String name)
	{
		tags = new HashSet<String>();
		trophies = 0;
		rank = 0;
		level = 0;
		this.name = name;
		friends = new HashSet<String>();
		blocked = new HashSet<String>();
	}
	
	/**
	 * A known player: id and name, counts at 0 and empty sets.
	 */
	public PlayerState(String playerId, String name)
	{
		this(name);
		this.playerId = playerId;
	}
	
	/**
	 * The player's id; null for states made without one.
	 */
	public String getPlayerId()
	{
		return playerId;
	}

	public Integer getTrophies()
	{
		return trophies;
	}

	public Integer getRank()
	{
		return rank;
	}
	
	public String getName()
	{
		return name;
	}

	public Set<String> getBlocked() 
	{
		return blocked;
	}

	public Integer getLevel() 
	{
		return level;
	}
	
	public void setTags(Set<String> tags)
	{
		this.tags = tags;
	}
	
	public void setTrophies(Integer trophies)
	{
		this.trophies = trophies;
	}

	public void setRank(Integer rank)
	{
		this.rank = rank;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFriends(Set<String> friends) 
	{
		this.friends = friends;
	}
	
	public void setBlocked(Set<String> blocked) 
	{
		this.blocked = blocked;
	}

	public void setLevel(Integer level) 
	{
		this.level = level;
	}
	
	/**
	 * Folds each field's hash into a running value, multiplying by 31 and adding, with null fields
	 * adding 0. Because it reads mutable fields, a state changed while it is a HashSet element or
	 * HashMap key can no longer be found there. Any field compared in equals must also be folded
	 * in here.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result
				+ ((trophies == null) ? 0 : trophies.hashCode());
		result = prime * result + ((rank == null) ? 0 : rank.hashCode());
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((friends == null) ? 0 : friends.hashCode());
		result = prime * result + ((blocked == null) ? 0 : blocked.hashCode());
		return result;
	}

	/**
	 * The getClass check means an instance of a subclass never equals a plain PlayerState. Each
	 * field is compared null-safely, and playerId is not compared.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlayerState other = (PlayerState) obj;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (trophies == null) {
			if (other.trophies != null)
				return false;
		} else if (!trophies.equals(other.trophies))
			return false;
		if (rank == null) {
			if (other.rank != null)
				return false;
		} else if (!rank.equals(other.rank))
			return false;
		if (level == null) {
			if (other.level != null)
				return false;
		} else if (!level.equals(other.level))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (friends == null) {
			if (other.friends != null)
				return false;
		} else if (!friends.equals(other.friends))
			return false;
		if (blocked == null) {
			if (other.blocked != null)
				return false;
		} else if (!blocked.equals(other.blocked))
			return false;
		return true;
	}
}
