// Stand-in for the VK Android SDK, written for this project: a parsed answer of the stand-in server.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
