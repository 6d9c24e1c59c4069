package com.dorrevo.bikerace.imagecache;

/** An image to fetch: its address and the key (a safe file name) it is cached under. */
public class ImageRequest {
    private final String url;
    private final String name;
    private final String description;

    public ImageRequest(String url, String name) {
        this(url, name, "");
    }

    public ImageRequest(String url, String name, String description) {
        this.url = url;
        this.name = name;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    /** The cache key, also shown as the level's name for a user level's thumbnail. */
    public String getName() {
        return name;
    }

    /** What a row shows of the image: a user level's name; empty for a plain fetched image. */
    public String getDescription() {
        return description;
    }
}
