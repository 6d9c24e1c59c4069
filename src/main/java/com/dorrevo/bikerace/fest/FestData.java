/*
 * Holds one fest's state: key, expiry, limit, requirements and categories come from the
 * constructor, and the rest arrive through package-private setters. Time checks compare expiresAt
 * with NtpTime's current time. update merges a newer copy into this one and keeps old values only
 * for reference fields the newer copy leaves null.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.clock.NtpTime;

public class FestData {
    private String key;
    private int count;
    private boolean active;
    private long timestamp;
    private long expiresAt;
    private FestReward[] offers;
    private FestRequirement[] requirements;
    private FestChallenge[] categories;
    private int limit;
    private FestRank detail;
    private FestCategory[] groups;
    private Item[] items;

    private String title;
    private String url;
    private int version;

    FestData(String key, long expiresAt, int limit, FestRequirement[] requirements, FestChallenge[] categories) {
        this.key = key;
        this.expiresAt = expiresAt;
        this.requirements = requirements;
        this.categories = categories;
        this.limit = limit;
    }

    /**
     * isValid and isStale are exact opposites, while isExpired compares strictly: with expiresAt
     * 1000 at time 1000, isValid is false, isStale true and isExpired false.
     */
    public boolean isValid() {
        return this.getExpiresAt() > NtpTime.currentTime().getTime();
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        return NtpTime.currentTime().getTime() > this.expiresAt;
    }

    public boolean isStale() {
        return this.getExpiresAt() <= NtpTime.currentTime().getTime();
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public FestRequirement[] getRequirements() {
        return this.requirements;
    }

    public Item[] getItems() {
        return this.items;
    }

    public FestChallenge[] getCategories() {
        return this.categories;
    }

    public int getLimit() {
        return this.limit;
    }

    public FestRank getDetail() {
        return this.detail;
    }

    public FestCategory[] getGroups() {
        return this.groups;
    }

    void setItems(Item[] items) {
        this.items = items;
    }

    /**
     * detail becomes whatever profile.findBikeSlot returns for festKey, null included.
     */
    void loadDetail(PlayerProfile profile, String festKey) {
        this.detail = profile.findBikeSlot(festKey);
    }

    public String getUrl() {
        return url;
    }

    void setGroups(FestCategory[] groups) {
        this.groups = groups;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A non-empty rewards array sets count to the catalog category of the first reward's bike; an
     * empty array leaves count as it was.
     */
    void setOffers(FestReward[] rewards, FestCatalog catalog) {
        this.offers = rewards;
        if (rewards.length > 0) {
            count = catalog.getBikeInfo(rewards[0].getBike()).getCategory();
        }
    }

    void setVersion(int version) {
        this.version = version;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * An inactive fest reports no offers, but the stored array is kept and comes back once active
     * is set again.
     */
    public FestReward[] getOffers() {
        return this.active ? this.offers : new FestReward[0];
    }

    /**
     * Returns the first item with that player id, or null when items was never set or nothing
     * matches; a null playerId matches nothing.
     */
    public Item findItemByPlayerId(String playerId) {
        if (this.items != null) for (Item item : items) {
            if (item.getPlayerId().equals(playerId)) return item;
        }
        return null;
    }

    public Item findItemByPosition(int position) {
        if (this.items != null) for (Item item : items) {
            if (item.getPosition() == position) return item;
        }
        return null;
    }

    public FestChallenge findCategoryByName(String name) {
        if (this.categories != null) for (FestChallenge challenge : categories) {
            if (challenge.getName().equals(name)) return challenge;
        }
        return null;
    }

    public FestCategory findGroupByPlayerId(String playerId) {
        if (this.groups != null) for (FestCategory group : groups) {
            if (group.getPlayerId().equals(playerId)) return group;
        }
        return null;
    }

    /**
     * count, timestamp, expiresAt, active, version and limit are always copied, so a fresh copy
     * with limit 0 sets 0 here. Each other field keeps its value when the fresh one is null: fresh
     * items null with active false keeps the old items but deactivates, which also hides the
     * offers.
     */
    void update(FestData freshData) {
        this.key = freshData.key == null ? this.key : freshData.key;
        this.count = freshData.count;
        this.timestamp = freshData.timestamp;
        this.expiresAt = freshData.expiresAt;
        this.active = freshData.active;
        this.offers = freshData.offers == null ? this.offers : freshData.offers;
        this.categories = freshData.categories == null ? this.categories : freshData.categories;
        this.version = freshData.version;
        this.limit = freshData.limit;
        this.groups = freshData.groups == null ? this.groups : freshData.groups;
        this.items = freshData.items == null ? this.items : freshData.items;
        this.detail = freshData.detail == null ? this.detail : freshData.detail;
        this.url = freshData.url == null ? this.url : freshData.url;
        this.title = freshData.title == null ? this.title : freshData.title;
        this.requirements = freshData.requirements == null ? this.requirements : freshData.requirements;
    }
}
