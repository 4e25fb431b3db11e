// Stand-in for the SWL ad SDK's ErrorInfo (com.xyz.mobads.sdk.bean): ads are not rebuilt.
package com.xyz.mobads.sdk.bean;

public class ErrorInfo {
    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
