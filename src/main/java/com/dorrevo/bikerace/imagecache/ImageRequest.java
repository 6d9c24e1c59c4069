package com.dorrevo.bikerace.imagecache;

/** An image to fetch: its address and the key (a safe file name) it is cached under. */
public class ImageRequest {
    private final String url;
    private final String name;

    public ImageRequest(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    /** The cache key, also shown as the level's name for a user level's thumbnail. */
    public String getName() {
        return name;
    }

    /** A fetched image carries no description. */
    public String getDescription() {
        return "";
    }
}
