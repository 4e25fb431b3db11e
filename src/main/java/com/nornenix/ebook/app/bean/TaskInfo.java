/*
 * Records a named url task, persisted through LitePal, with a finish flag that starts as "0" and
 * is tested against "1", and an optional book id that falls back to the url.
 */
package com.nornenix.ebook.app.bean;

import android.text.TextUtils;

import org.litepal.crud.LitePalSupport;

public class TaskInfo
  extends LitePalSupport
{
  private String bookId;
  private String finish;
  private String name;
  private String url;
  
  /**
   * Each new task starts with finish "0"; bookId stays null, so getBookId returns the url until
   * setBookId is called.
   */
  public TaskInfo(String name, String url)
  {
    this.name = name;
    this.url = url;
    this.finish = "0";
  }
  
  // Falls back to the url when no book id has been set
  public String getBookId()
  {
    // TextUtils.isEmpty treats null and "" alike, so an empty id also falls back to the url.
    if (TextUtils.isEmpty(this.bookId)) {
      return this.url;
    }
    return this.bookId;
  }
  
  public String getFinish()
  {
    return this.finish;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  /**
   * Checks the passed state, not this task's own field; pass getFinish() to test this task, and
   * null yields false.
   */
  public boolean isFinishTask(String finishState)
  {
    return "1".equals(finishState);
  }
  
  public void setBookId(String bookId)
  {
    this.bookId = bookId;
  }
  
  public void setFinish(String finish)
  {
    this.finish = finish;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setUrl(String url)
  {
    this.url = url;
  }
}
