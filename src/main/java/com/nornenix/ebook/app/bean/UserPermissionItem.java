/*
 * Describes one permission entry by an int type, an int icon value, a title and whether it is
 * unlocked; it is not persisted, and getTitle returns an empty string for null.
 */
package com.nornenix.ebook.app.bean;

public class UserPermissionItem
{
  private int icon;
  private boolean isUnlock;
  private String title;
  private int type;
  
  /**
   * Argument order is type, icon, title, unlock flag; the ints are stored without range checks.
   */
  public UserPermissionItem(int type, int icon, String title, boolean isUnlock)
  {
    this.type = type;
    this.icon = icon;
    this.title = title;
    this.isUnlock = isUnlock;
  }
  
  public int getIcon()
  {
    return this.icon;
  }
  
  public String getTitle()
  {
    if (this.title == null) {
      return "";
    }
    return this.title;
  }
  
  public int getType()
  {
    return this.type;
  }
  
  /**
   * Reads the isUnlock field; setUnlock is its matching setter.
   */
  public boolean isUnlock()
  {
    return this.isUnlock;
  }
  
  public void setIcon(int icon)
  {
    this.icon = icon;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public void setUnlock(boolean isUnlock)
  {
    this.isUnlock = isUnlock;
  }
}
