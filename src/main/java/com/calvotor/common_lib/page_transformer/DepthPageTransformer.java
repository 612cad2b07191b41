package com.calvotor.common_lib.page_transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformation where the page leaving to the left slides away as usual and the page
 * leaving to the right fades out and shrinks in place, as if it lay below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    public static void setToViewPager(ViewPager viewPager) {
        viewPager.setPageTransformer(true, new DepthPageTransformer());
    }

    /**
     * position: -1 is one page to the left, 0 the page on screen, 1 one page to the right.
     */
    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            view.setAlpha(0);
        } else if (position <= 0) {
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else {
            view.setAlpha(1 - position);
            // Cancels the pager's own sliding, so the page stays in place below the next one.
            view.setTranslationX(view.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
