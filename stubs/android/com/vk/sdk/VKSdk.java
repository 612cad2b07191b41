// Stand-in for the VK Android SDK, written for this project: the sign-in state. authorize() asks
// the project's stand-in server (auth.login) for a token instead of opening VK's login screen.
package com.vk.sdk;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class VKSdk {
    private static VKSdkListener sListener;
    private static VKAccessToken sAccessToken;

    /**
     * The appId is ignored in this stub; the VK SDK keeps it for its sign-in.
     */
    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sListener = listener;
        sAccessToken = token;
    }

    public static boolean isLoggedIn() {
        return sAccessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    /** The answer goes to the listener that is set when it arrives, on the main thread. */
    public static void authorize(String... scope) {
        StringBuilder scopes = new StringBuilder();
        for (String s : scope)
            scopes.append(scopes.length() > 0 ? "," : "").append(s);
        new VKRequest("auth.login", VKParameters.from("scope", scopes.toString())).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKAccessToken token = new VKAccessToken();
                token.accessToken = response.json.optString("access_token", null);
                token.userId = response.json.optString("user_id", null);
                sAccessToken = token;
                if (sListener != null)
                    sListener.onReceiveNewToken(token);
            }

            @Override
            public void onError(VKError error) {
                if (sListener != null)
                    sListener.onAccessDenied(error);
            }
        });
    }

    public static void logout() {
        sAccessToken = null;
    }
}
