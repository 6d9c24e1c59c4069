package com.dorrevo.facebook;

import android.graphics.Bitmap;

/**
 * A Facebook profile as the game shows it: id, name and, once loaded, the profile picture.
 */
public class FacebookUser {
	private final String id;
	private final String name;
	private Bitmap picture;

	public FacebookUser(String id, String name, Bitmap picture) {
		this.id = id;
		this.name = name;
		this.picture = picture;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The profile picture, or null while it has not been loaded. */
	public Bitmap getPicture() {
		return picture;
	}

	public void setPhoto(Bitmap photo) {
		this.picture = photo;
	}
}
