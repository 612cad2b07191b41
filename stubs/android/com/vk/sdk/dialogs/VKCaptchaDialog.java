// Stand-in for the VK Android SDK, written for this project: there is no captcha service, so it
// only shows the error's message on the activity on top, if any.
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError mError;

    public VKCaptchaDialog(VKError error) {
        mError = error;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity != null)
            new AlertDialog.Builder(activity).setMessage(mError.errorMessage).setPositiveButton(android.R.string.ok, null).show();
    }
}
