package com.calvotor.common_lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.calvotor.common_lib.utils.Utils;

/**
 * A row of round marks, one per page, centred in the view; the mark of the current page is filled
 * white, the others half transparent. It follows a ViewPager, or is set by hand through setCount
 * and setItemIndex.
 */
public class ViewPagerIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    // distance between the centres of two marks
    private final float mStep;
    private int mCount;
    private int mItemIndex;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = Utils.DPtoPixels(context, 3f);
        mStep = Utils.DPtoPixels(context, 12f);
        mPaint.setColor(0x80FFFFFF);
        mCurrentPaint.setColor(0xFFFFFFFF);
        // a thin dark border keeps the marks visible on light pictures
        mBorderPaint.setColor(0x60000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(Utils.DPtoPixels(context, 1f));
    }

    /**
     * Takes the count and the current page from the pager, which must have its adapter already,
     * and follows its page changes from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        setCount(viewPager.getAdapter().getCount());
        setItemIndex(viewPager.getCurrentItem());
    }

    /**
     * The listener gets every page event of the pager set by setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    public void setItemIndex(int itemIndex) {
        mItemIndex = itemIndex;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(mCount * mStep);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(mStep);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float x = left + (getWidth() - left - getPaddingRight() - mCount * mStep) / 2 + mStep / 2;
        float y = top + (getHeight() - top - getPaddingBottom()) / 2f;
        for (int i = 0; i < mCount; i++) {
            canvas.drawCircle(x, y, mRadius, i == mItemIndex ? mCurrentPaint : mPaint);
            canvas.drawCircle(x, y, mRadius, mBorderPaint);
            x += mStep;
        }
    }

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            setItemIndex(position);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
