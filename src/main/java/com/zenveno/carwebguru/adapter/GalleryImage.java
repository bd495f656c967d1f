/*
 * Holds the path of one gallery image, fixed once constructed.
 */
package com.zenveno.carwebguru.adapter;

public class GalleryImage {

    private final String path;

    public GalleryImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
