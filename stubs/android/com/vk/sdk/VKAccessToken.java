// Stand-in for the VK Android SDK, written for this project (calls the project's stand-in server):
// the sign-in token, kept in the app's shared preferences.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class VKAccessToken {
    public String accessToken;
    public String userId;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.vk.sdk", Context.MODE_PRIVATE);
    }

    /** Null when no token was saved under the key. */
    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(key + ".access_token"))
            return null;
        VKAccessToken token = new VKAccessToken();
        token.accessToken = preferences.getString(key + ".access_token", null);
        token.userId = preferences.getString(key + ".user_id", null);
        return token;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        preferences(context).edit().putString(key + ".access_token", accessToken).putString(key + ".user_id", userId).apply();
    }

    public static void removeTokenAtKey(Context context, String key) {
        preferences(context).edit().remove(key + ".access_token").remove(key + ".user_id").apply();
    }
}
