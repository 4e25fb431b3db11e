/*
 * Category data read only through getters. It is Serializable, so Java serialization can copy it
 * whole, and categoryType is an int compared against 20.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

/** A book category; categoryType 20 lists its books through the full-category URL. */
public class Classify implements Serializable {
    private String id;
    private String name;
    private int count;
    private int categoryType;

    public String getId() { return id; }
    public String getName() { return name; }
    public int getCount() { return count; }
    public int getCategoryType() { return categoryType; }
}
