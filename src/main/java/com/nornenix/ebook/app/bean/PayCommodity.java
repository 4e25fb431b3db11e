/*
 * Four strings with getters only. price is text, so any arithmetic on it must parse it first.
 */
package com.nornenix.ebook.app.bean;

/** A paid item offered to the app whose package is pkg. */
public class PayCommodity {
    private String id;
    private String pkg;
    private String name;
    private String price;

    public String getId() { return id; }
    public String getPkg() { return pkg; }
    public String getName() { return name; }
    public String getPrice() { return price; }
}
