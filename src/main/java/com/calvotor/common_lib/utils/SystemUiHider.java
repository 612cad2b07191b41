package com.calvotor.common_lib.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system UI of an activity (status bar through the window, navigation bar
 * dimmed through the anchor view) and reports each change of visibility.
 */
public class SystemUiHider {
    private final Activity mActivity;
    private final View mAnchorView;
    private final int mHideFlags;
    private boolean mVisible = true;
    private OnVisibilityChangeListener mListener;

    /**
     * flags: extra View.SYSTEM_UI_FLAG_* bits set on the anchor view while hidden, e.g.
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION; 0 only dims the navigation bar.
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | flags;
    }

    /**
     * Follows the changes that the system makes itself, e.g. when a touch brings the bars back.
     */
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setVisible((visibility & mHideFlags) == 0);
            }
        });
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(false);
    }

    private void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisible(true);
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    /**
     * Reports only real changes, so a repeated hide() does not report again.
     */
    private void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mListener != null) {
                mListener.onVisibilityChange(visible);
            }
        }
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}
