// Stand-in for the VK Android SDK, written for this project: an `error` answer of the stand-in
// server, or a failed request (errorCode -1).
package com.vk.sdk.api;

public class VKError {
    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
