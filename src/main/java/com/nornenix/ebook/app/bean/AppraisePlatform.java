/*
 * Holds one app store entry as four plain strings with a getter and a setter each and no logic of
 * its own. Other code fills the fields and reads them back.
 */
package com.nornenix.ebook.app.bean;

/** An app store where the user may rate the app. */
public class AppraisePlatform {
    private String id;
    private String defaultX;
    private String mktname;
    private String mktpgk;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDefaultX() { return defaultX; }
    public void setDefaultX(String defaultX) { this.defaultX = defaultX; }
    public String getMktname() { return mktname; }
    public void setMktname(String mktname) { this.mktname = mktname; }
    public String getMktpgk() { return mktpgk; }
    public void setMktpgk(String mktpgk) { this.mktpgk = mktpgk; }
}
