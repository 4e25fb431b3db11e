/*
 * Holds the signed-in user's id, login name, display name, avatar and VIP flag. Only the display
 * name can be changed after the object is filled.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

/** The signed-in user as the account endpoints answer it. */
public class User implements Serializable {
    private String userId;
    private String loginName;
    private String name;
    private String avatar;
    private boolean vip;

    public String getUserId() { return userId; }
    public String getLoginName() { return loginName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAvatar() { return avatar; }
    public boolean isVip() { return vip; }
}
