// Stand-in for the CSJ (Pangle China) ad SDK's TTImage, com.bytedance.sdk.openadsdk: ads are not rebuilt.
// Only the members that the app calls; the stand-in loaders never hand one out.
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    boolean isValid();

    String getImageUrl();
}
