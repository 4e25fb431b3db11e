// Stand-in for the SWL ad SDK's ad bean (com.xyz.mobads.sdk.bean): ads are not rebuilt. Only the fields that the
// app reads or sets.
package com.xyz.mobads.sdk.bean;

public class BqAdView {
    private String adid;
    private String adtitle;
    private String subtitle;
    private String addesc;
    private String score;
    private String adurl;
    private String imgurl;
    private String browser;
    private String landingtype;

    public String getAdid() {
        return adid;
    }

    public String getAdtitle() {
        return adtitle;
    }

    public void setAdtitle(String adtitle) {
        this.adtitle = adtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAddesc() {
        return addesc;
    }

    public String getScore() {
        return score;
    }

    public String getAdurl() {
        return adurl;
    }

    public void setAdurl(String adurl) {
        this.adurl = adurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getBrowser() {
        return browser;
    }

    public void setLandingtype(String landingtype) {
        this.landingtype = landingtype;
    }
}
