// Stand-in for the SSP ad SDK's view listener (com.ssp.listener): ads are not rebuilt.
package com.ssp.listener;

public interface SspAdListener {
    void onAdLoaded();

    void onAdFailed(String message);
}
