package com.nornenix.ebook.app.bean;

/**
 * A book opened in the reader, shelved or not: one row of the reading footprint (LitePal, a table
 * of its own with the shelf row's columns). saveTime is when it was last opened.
 */
public class FootprintBook extends CollectBook {
}
