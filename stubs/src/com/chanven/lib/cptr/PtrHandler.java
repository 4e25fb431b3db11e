/*
 * Stand-in for cptr (com.chanven.lib.cptr, pull to refresh), which no registry here serves:
 * what a PtrFrameLayout asks of its owner.
 */
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {

    /** Whether a pull may start now (the content sits at its top). */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
