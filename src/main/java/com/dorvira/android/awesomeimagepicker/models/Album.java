package com.dorvira.android.awesomeimagepicker.models;

/**
 * An image album (a MediaStore bucket): its name and the path of its newest image, the cover.
 */
public class Album {
    public String name;
    public String cover;

    public Album(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }
}
