/*
 * Holds a book id and a read date as strings, persisted as a database row through LitePal's
 * LitePalSupport; both getters return an empty string in place of null.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.LitePalSupport;

public class NavAppBean
  extends LitePalSupport
{
  private String bookId;
  private String readDate;
  
  public String getBookId()
  {
    if (this.bookId == null) {
      return "";
    }
    return this.bookId;
  }
  
  public String getReadDate()
  {
    if (this.readDate == null) {
      return "";
    }
    return this.readDate;
  }
  
  public void setBookId(String bookId)
  {
    this.bookId = bookId;
  }
  
  public void setReadDate(String readDate)
  {
    this.readDate = readDate;
  }
}
