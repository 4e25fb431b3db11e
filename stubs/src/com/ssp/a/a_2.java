// Stand-in for the SSP ad SDK's native listener (com.ssp.a, names as the app's code has them): a() loaded,
// a(String) failed. Ads are not rebuilt.
package com.ssp.a;

public interface a_2 {
    void a();

    void a(String message);
}
