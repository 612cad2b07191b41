/*
 * Drives a CarouselView laid out 300 px wide with a five-item adapter of 100 px TextViews, sending
 * synthetic taps and running the main looper so scrolls settle. One test checks that tapping the
 * centred item reports a click. Tapping a neighbour instead scrolls it to the centre and reports
 * scroll offsets. The other test checks that a position set before layout, or right after an
 * adapter swap, is applied once layout runs.
 */
package com.calvotor.common_lib.view.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvirix.vkgames.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class CarouselViewTest extends AppTestBase {

    /**
     * Down and up at the same point 50 ms apart, at y = 50 within the 100 px height. One second of
     * looper time then lets any triggered scroll finish before asserting.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 50, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static CarouselAdapter adapter() {
        return new CarouselAdapter() {
            @Override
            protected int getItemsCount() {
                // Positions 0..4, each labelled with its number so scroll reports can be
                // identified by text.
                return 5;
            }

            @Override
            protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            protected void onBind(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(Integer.toString(position));
            }

            @Override
            protected float getItemWidth(Context context) {
                // Matches the 100 px layout width of each item view.
                return 100;
            }
        };
    }

    /** 300 px wide: padding 100, item 0 centred at 100..200, item 1 at 200..300. */
    private static CarouselView show(Activity activity, int position) {
        CarouselView carousel = new CarouselView(activity);
        carousel.setAdapter(adapter());
        // -1 skips setCurrentPosition, so the carousel starts on item 0.
        if (position >= 0)
            carousel.setCurrentPosition(position);
        FrameLayout root = new FrameLayout(activity);
        root.addView(carousel, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // The tap coordinates below depend on this width.
        assertEquals(300, carousel.getWidth());
        return carousel;
    }

    @Test
    public void tapReportsCentredItemAndCentresAnother() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CarouselView carousel = show(activity, -1);

        final List<Integer> clicks = new ArrayList<>();
        final List<String> scrolls = new ArrayList<>();
        carousel.setOnItemClickListener(new CarouselView.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                clicks.add(position);
            }
        });
        carousel.setOnScrollListener(new CarouselView.OnScrollListener() {
            @Override
            public void onScroll(View view, float offset) {
                scrolls.add(((TextView) view).getText() + " " + Math.round(offset * 100));
            }
        });

        // x = 150 falls in item 0's span 100..200, the centred item, so it counts as a click.
        tap(carousel, 150);
        assertEquals(Arrays.asList(0), clicks);

        // x = 250 hits item 1, which is not centred: no click, and the carousel scrolls it to the
        // centre.
        tap(carousel, 250);
        assertEquals(Arrays.asList(0), clicks);
        assertEquals(1, carousel.getCurrentPosition());
        // item 0 leaves to the left (offset 0 .. -0.5), then item 1 comes in (0.5 .. 0)
        assertTrue(scrolls.toString(), scrolls.get(0).startsWith("0 -"));
        // Offsets are multiplied by 100 and rounded in the listener, so "1 0" means item 1 ended
        // exactly centred.
        assertEquals("1 0", scrolls.get(scrolls.size() - 1));

        // Item 1 now spans 100..200, so the same x = 150 clicks position 1.
        tap(carousel, 150);
        assertEquals(Arrays.asList(0, 1), clicks);
    }

    @Test
    public void positionSetBeforeLayoutOrWithNewAdapterIsAppliedOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The position is set before the view is attached, so only the first layout can apply it.
        CarouselView carousel = show(activity, 2);
        assertEquals(2, carousel.getCurrentPosition());

        // a new adapter has no items laid out until the next layout pass
        carousel.setAdapter(adapter());
        carousel.setCurrentPosition(3);
        // Running the looper lets the pending layout pass apply position 3.
        ShadowLooper.idleMainLooper();
        assertEquals(3, carousel.getCurrentPosition());
    }
}
