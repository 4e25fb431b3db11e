/*
 * An immutable pair set in the constructor: the font's display name and the path of its file on
 * the device.
 */
package com.nornenix.ebook.app.bean;

/** A font of the reader, kept as a file at localPath. */
public class ReadFont {
    private String name;
    private String localPath;

    public ReadFont(String name, String localPath) {
        this.name = name;
        this.localPath = localPath;
    }

    public String getName() { return name; }
    public String getLocalPath() { return localPath; }
}
