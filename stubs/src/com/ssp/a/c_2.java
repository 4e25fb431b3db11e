// Stand-in for the SSP ad SDK's video listener (com.ssp.a, names as the app's code has them): a() loaded,
// a(String) failed, b() rewarded. Ads are not rebuilt.
package com.ssp.a;

public interface c_2 {
    void a();

    void a(String message);

    void b();
}
