/*
 * Immutable values set once in the constructor. The ad helpers branch on getType and pass
 * getSlotId to the SDK. extra is stored but has no getter in this class.
 */
package com.nornenix.ebook.app.ad.model;

import java.io.Serializable;

/**
 * One entry of an ad slot's "list": the SDK type ("adpt": swl, gdt, ssp, csj, csjsp, ...), the slot id of that SDK
 * ("adid") and a second id or image ("adidmiddle"). Serializable, so it can travel in an Intent extra.
 */
public class AdItem implements Serializable {
    private String type;
    private String slotId;
    private String extra;

    public AdItem(String type, String slotId, String extra) {
        this.type = type;
        this.slotId = slotId;
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public String getSlotId() {
        return slotId;
    }
}
