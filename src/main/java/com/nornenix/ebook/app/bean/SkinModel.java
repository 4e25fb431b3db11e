/*
 * Plain value object that groups a background colour string with a title and a tag; it is not
 * persisted, and each getter turns a null field into an empty string.
 */
package com.nornenix.ebook.app.bean;

public class SkinModel
{
  private String bgColor;
  private String tag;
  private String title;
  
  /**
   * Arguments come in the order colour, title, tag, which differs from the field order, so callers
   * must not swap the last two.
   */
  public SkinModel(String bgColor, String title, String tag)
  {
    this.bgColor = bgColor;
    this.title = title;
    this.tag = tag;
  }
  
  public String getBgColor()
  {
    if (this.bgColor == null) {
      return "";
    }
    return this.bgColor;
  }
  
  public String getTag()
  {
    if (this.tag == null) {
      return "";
    }
    return this.tag;
  }
  
  public String getTitle()
  {
    if (this.title == null) {
      return "";
    }
    return this.title;
  }
  
  public void setBgColor(String bgColor)
  {
    this.bgColor = bgColor;
  }
  
  public void setTag(String tag)
  {
    this.tag = tag;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
}
