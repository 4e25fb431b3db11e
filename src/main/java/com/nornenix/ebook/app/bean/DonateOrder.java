/*
 * Two strings with getters only, the order id and payUrl, set by reflective filling.
 */
package com.nornenix.ebook.app.bean;

/** An order the server made for a donation. */
public class DonateOrder {
    private String orderId;
    private String payUrl;

    public String getOrderId() { return orderId; }
    public String getPayUrl() { return payUrl; }
}
