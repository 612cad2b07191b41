/*
 * Makes a horizontal RecyclerView scroll a CarouselAdapter's items so that one item sits at the
 * centre, with a padding item at each end whose width onMeasure sets to half the leftover width.
 * Positions passed in and out are item indices, one less than the RecyclerView position because of
 * the leading padding item. A target set before layout is stored in mInitialPosition and applied
 * on the next measure or layout. touchEvent turns a tap into a smooth scroll to the tapped item,
 * or into a click on the centred item, and fling moves by whole items.
 */
package com.calvotor.common_lib.view.carousel;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The extended CarouselView of RecyclerView
 * Extends the view and make the view act like carousel
 */
public class CarouselView extends RecyclerView {
    /**
     * Width of each padding item, (measured width - item width) / 2; for example a 1080 wide view
     * with 600 wide items gives 240, which puts item 0's centre at the view's centre.
     */
    private int mPaddingWidth;
    private OnItemClickListener mOnItemClickListener;
    private OnScrollListener mOnScrollListener;
    /**
     * Pending target index, or -1 for none; starting at 0 makes the first measure centre item 0.
     */
    private int mInitialPosition = 0;

    private float mInitialX;
    private float mInitialY;
    /**
     * Scaled distance a pointer may move and still count as a tap.
     */
    private float mTouchSlop;

    public CarouselView(Context context) {
        super(context);
        init(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mOnScrollListener != null) {
                    View centerView = getCurrentView();
                    int itemWidth = getItemWidth();
                    if (centerView != null && itemWidth > 0) {
                        float viewCenter = centerView.getLeft() + itemWidth / 2.0F;
                        // The centre view's offset from the middle, in item widths: a 600 wide
                        // item with left 200 in a 1080 wide view gives (500 - 540) / 600, about
                        // -0.067.
                        float offset = (viewCenter - (getWidth() / 2)) / itemWidth;
                        mOnScrollListener.onScroll(centerView, offset);
                    }
                }
            }
        });
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Integer division turns the velocity into whole items: 3000 with 600 wide items moves 5.
        // Any slower fling moves 0 items and re-centres the current one. Returning true stops the
        // default fling.
        int dxPosition = velocityX / getItemWidth();
        setCurrentPositionSmooth(getCurrentPosition() + dxPosition);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Adapter adapter = getAdapter();
        // The measured spec size is used because getWidth may still be 0 here. It is pushed to the
        // adapter so that padding holders created later get the new width.
        if (adapter != null && adapter instanceof CarouselAdapter) {
            CarouselAdapter carouselAdapter = (CarouselAdapter) adapter;
            int itemWidth = (int) carouselAdapter.getItemWidth(getContext());
            mPaddingWidth = (MeasureSpec.getSize(widthMeasureSpec) - itemWidth) / 2;
            carouselAdapter.setPaddingWidth(mPaddingWidth);
        }
        // A position requested before layout is applied once here and cleared to -1 so later
        // measures do not scroll again; while the view is still not laid out, setCurrentPosition
        // stores it again for onLayout.
        if (mInitialPosition >= 0) {
            int position = mInitialPosition;
            mInitialPosition = -1;
            setCurrentPosition(position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout comes after the first measures, so a position that they stored again
        // is applied here, once the width and the items are known.
        if (mInitialPosition >= 0) {
            int position = mInitialPosition;
            mInitialPosition = -1;
            setCurrentPosition(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ret;
        // When disabled, touches are consumed with no scroll or click, and onInterceptTouchEvent
        // also returns true.
        if (!this.isEnabled()) {
            ret = true;
        } else {
            ret = super.onTouchEvent(e);
            // Runs after the default handling, so dragging still scrolls the list.
            touchEvent(e);
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!this.isEnabled()) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    public void touchEvent(MotionEvent e) {
        int actionMasked = MotionEventCompat.getActionMasked(e);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = e.getX();
                mInitialY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float x = e.getX();
                float y = e.getY();
                // Only a tap released within touch slop on both axes counts as a click; a drag or a
                // cancelled gesture ends here unhandled.
                if (actionMasked == MotionEvent.ACTION_UP && Math.abs(x - mInitialX) < mTouchSlop && Math.abs(y - mInitialY) < mTouchSlop) {
                    int curPostion = getCurrentPosition();
                    int newPostion = getClickPosition((int)x);
                    if (newPostion >= 0) {
                        // Tapping the centred item fires the click; tapping a side item only
                        // scrolls it to the centre.
                        if (curPostion == newPostion) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onClick(curPostion);
                            }
                        } else {
                            setCurrentPositionSmooth(newPostion);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Scans the visible children for the first whose left to right range holds x. It returns that
     * item's index, or -1 when x is on no child or on either padding item, since the leading one
     * maps to -1 and the trailing one maps to the item count.
     */
    private int getClickPosition(int x) {
        int clickPosition = -1;
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleView = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleView = layoutManager.findLastVisibleItemPosition();

        for (int i = firstVisibleView; i <= lastVisibleView; i++) {
            View view = layoutManager.findViewByPosition(i);
            int left = view.getLeft();
            int right = view.getRight();

            if (x >= left && x <= right) {
                int adapterIndex = i - 1;   //Position 0 is the leading padding item
                if (adapterIndex < ((CarouselAdapter) getAdapter()).getItemsCount()) {
                    clickPosition = adapterIndex;
                }
                break;
            }
        }

        return clickPosition;
    }

    /**
     * The item under the horizontal centre of the view, or -1.
     */
    public int getCurrentPosition() {
        return getClickPosition(getWidth() / 2);
    }

    private int getDxToPosition(int value) {
        int dx;
        // Before layout there is no width or laid out item to measure against, so the target is
        // stored for onMeasure or onLayout and no scroll happens.
        if (getWidth() == 0 || getChildCount() == 0) {
            mInitialPosition = value;
            dx = 0;
        } else {

            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int firstVisibleView = layoutManager.findFirstVisibleItemPosition();
            View firstView = layoutManager.findViewByPosition(firstVisibleView);
            final int itemWidth = getItemWidth();

            int currentOffset;
            // Past the leading padding, the content to the left of the first visible view is the
            // padding plus (first - 1) item widths.
            if (firstVisibleView >= 1) {
                currentOffset = (firstVisibleView - 1) * itemWidth + mPaddingWidth - firstView.getLeft();
            } else {
                currentOffset = -firstView.getLeft();
            }

            // Scroll that would put item value's left edge at (width - itemWidth) / 2, which
            // centres it. With width 1080, items 600 wide and padding 240, item 2 needs 1200. If
            // position 1 is first visible with left -100, the current offset is 340, so dx is 860.
            int futureOffset = value * itemWidth + mPaddingWidth - (getWidth() - itemWidth) / 2;
            dx = futureOffset - currentOffset;
        }

        return dx;
    }

    /**
     * Jumps at once, while setCurrentPositionSmooth animates; both scroll 0 before layout and keep
     * the target for later.
     */
    public void setCurrentPosition(int value) {
        final int dx = getDxToPosition(value);
        scrollBy(dx, 0);
    }

    public void setCurrentPositionSmooth(int value) {
        final int dx = getDxToPosition(value);
        smoothScrollBy(dx, 0);
    }

    /**
     * Casts the adapter to CarouselAdapter and truncates the float width.
     */
    private int getItemWidth() {
        CarouselAdapter carouselAdapter = (CarouselAdapter) getAdapter();
        return (int) carouselAdapter.getItemWidth(getContext());
    }

    public View getCurrentView() {
        int position = getCurrentPosition();

        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // Adds 1 to turn the item index into a RecyclerView position, so a current position of -1
        // gives the leading padding view.
        return layoutManager.findViewByPosition(position + 1);
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener(OnScrollListener mOnScrollListener) {
        this.mOnScrollListener = mOnScrollListener;
    }

    /**
     * Gets the index of the centred item that was tapped.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * The offset is in item widths and is negative while the view's centre lies left of the
     * carousel's centre.
     */
    public interface OnScrollListener {
        void onScroll(View view, float offset);
    }
}
