// Stand-in for the SSP ad SDK's entry point (com.ssp, class name as the app's code has it): ads are not rebuilt.
// a() gives the instance; a(host, sspId, sspKey, gdtId) only records the settings.
package com.ssp;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private String host;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(String host, String sspId, String sspKey, String gdtId) {
        this.host = host;
    }
}
