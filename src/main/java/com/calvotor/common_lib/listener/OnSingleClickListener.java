package com.calvotor.common_lib.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops the clicks coming sooner than MIN_CLICK_INTERVAL after the last one it
 * passed on, so a double tap opens a screen or sends only once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    // Starts one interval back, so the very first click always passes.
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(v);
    }
}
