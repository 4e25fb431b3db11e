/*
 * Stand-in for the app packer's runtime class com.stub.StubApp, which ships with no registry: the packed
 * classes call interface11(n) to have their hidden methods restored (here the methods are plain Java, so it
 * does nothing), and getOrigApplicationContext to reach the app's own context.
 */
package com.stub;

import android.content.Context;

public final class StubApp {

    private StubApp() {
    }

    public static void interface11(int index) {
    }

    public static Context getOrigApplicationContext(Context context) {
        return context == null ? null : context.getApplicationContext();
    }
}
