// Stand-in for the VK Android SDK, written for this project: remembers the activity on top
// (sign-in needs no screen here, so no activity result is awaited).
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity sTopActivity;

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity)
            sTopActivity = null;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
