/*
 * Holds a title and an image resource id, set once by the constructor and read by TeleSenaAdapter
 * for each row.
 */
package com.dorrevo.bikerace.telesena;

public class TeleSenaItem {

	private String title;
	private int imageResource;

	public TeleSenaItem(String title, int imageResource) {
		this.title = title;
		this.imageResource = imageResource;
	}

	public String getTitle() {
		return title;
	}

	public int getImageResource() {
		return imageResource;
	}

}
