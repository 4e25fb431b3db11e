/*
 * Stores a permission record persisted through LitePal: avatar, download and listen flags, each
 * beside an int length, an ad-free flag beside a string of ad-free dates, plus a first-login
 * length, a coupon id and a login name. Every field is set and read as is, with no checks; the
 * string getters return an empty string for null, while ints default to 0 and booleans to false
 * until set.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

public class UserPermissions
  extends LitePalSupport
{
  private boolean avatar;
  private int avatarLen;
  private String couponId;
  private boolean download;
  private int downloadLen;
  private int firstLoginLen;
  private boolean freeAd;
  /**
   * Kept as a single string; nothing in this class parses or validates its format.
   */
  private String freeAdDates;
  private boolean listen;
  private int listenLen;
  private String loginName;
  
  public int getAvatarLen()
  {
    return this.avatarLen;
  }
  
  public String getCouponId()
  {
    if (this.couponId == null) {
      return "";
    }
    return this.couponId;
  }
  
  public int getDownloadLen()
  {
    return this.downloadLen;
  }
  
  public int getFirstLoginLen()
  {
    return this.firstLoginLen;
  }
  
  /**
   * Null becomes an empty string, so a caller cannot tell an unset value from one set to empty.
   */
  public String getFreeAdDates()
  {
    if (this.freeAdDates == null) {
      return "";
    }
    return this.freeAdDates;
  }
  
  public int getListenLen()
  {
    return this.listenLen;
  }
  
  /**
   * As with the other string getters, null is reported as an empty string.
   */
  public String getLoginName()
  {
    if (this.loginName == null) {
      return "";
    }
    return this.loginName;
  }
  
  public boolean isAvatar()
  {
    return this.avatar;
  }
  
  public boolean isDownload()
  {
    return this.download;
  }
  
  public boolean isFreeAd()
  {
    return this.freeAd;
  }
  
  public boolean isListen()
  {
    return this.listen;
  }
  
  public void setAvatar(boolean avatar)
  {
    this.avatar = avatar;
  }
  
  public void setAvatarLen(int avatarLen)
  {
    this.avatarLen = avatarLen;
  }
  
  public void setCouponId(String couponId)
  {
    this.couponId = couponId;
  }
  
  public void setDownload(boolean download)
  {
    this.download = download;
  }
  
  public void setDownloadLen(int downloadLen)
  {
    this.downloadLen = downloadLen;
  }
  
  public void setFirstLoginLen(int firstLoginLen)
  {
    this.firstLoginLen = firstLoginLen;
  }
  
  public void setFreeAd(boolean freeAd)
  {
    this.freeAd = freeAd;
  }
  
  public void setFreeAdDates(String freeAdDates)
  {
    this.freeAdDates = freeAdDates;
  }
  
  public void setListen(boolean listen)
  {
    this.listen = listen;
  }
  
  public void setListenLen(int listenLen)
  {
    this.listenLen = listenLen;
  }
  
  public void setLoginName(String loginName)
  {
    this.loginName = loginName;
  }
}
