// Stand-in for the SSP ad SDK's splash listener (com.ssp.a, names as the app's code has them): a() dismissed,
// a(long) tick, a(String) failed, b() clicked, c() shown. Ads are not rebuilt.
package com.ssp.a;

public interface e {
    void a();

    void a(long millisUntilFinished);

    void a(String message);

    void b();

    void c();
}
