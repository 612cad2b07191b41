/*
 * Robolectric tests of the attachment viewer, reached the way a user reaches it: posts are loaded,
 * own post "0_1" is opened on the comments screen, its second photo is tapped, and AttachActivity
 * is built from the intent that tap started. Before the viewer is built, setRam sets the total
 * memory reported through the ActivityManager shadow. With HIGH_RAM the tests expect a swipeable
 * ViewPager, and with LOW_RAM a single container stepped by next and previous buttons. The tests
 * then wait for server photos, read the indicator's private index, send touch events and check
 * downloads, wallpaper and the showing and hiding of the controls.
 */
package com.melvirix.vkgames.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calvotor.common_lib.view.ViewPagerIndicator;
import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.comment.CommentActivity;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AttachActivityTest extends AppTestBase {
    /**
     * HIGH_RAM is 1 << 30 = 1,073,741,824 bytes (1 GiB) and LOW_RAM is 512 << 20 = 536,870,912
     * bytes (512 MiB), written into MemoryInfo.totalMem by setRam.
     */
    private static final long HIGH_RAM = 1L << 30, LOW_RAM = 512L << 20;

    @Test
    public void photoTapOnCommentsOpensPagerWithEveryAttachment() throws Exception {
        Intent intent = tapSecondPhotoOnComments();
        assertEquals(AttachActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 would show up only if the extra were missing; 1 is the tapped second
        // photo.
        assertEquals(1, intent.getIntExtra("initIndex", -1));
        ArrayList<AttachModel> models = intent.getParcelableArrayListExtra("attachModels");
        assertEquals(3, models.size());
        // "abc".charAt(i) gives a, b, c for i = 0..2, so the list must hold /img/own1a, /img/own1b
        // and /img/own1c in that order.
        for (int i = 0; i < 3; i++)
            assertTrue(models.get(i).getPhoto().endsWith("/img/own1" + "abc".charAt(i)));

        // The memory figure is set after the comments screen has finished and just before the
        // viewer is built, which is where the layout is expected to follow it.
        setRam(HIGH_RAM);
        AttachActivity activity = Robolectric.buildActivity(AttachActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        ViewPagerIndicator indicator = (ViewPagerIndicator) activity.findViewById(R.id.view_pager_indicator);
        // The pager and the indicator both start on initIndex 1, not on page 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, itemIndex(indicator));
        // from the middle page all three pages are live; each shows its photo from the server
        waitFor(() -> pager.getChildCount() == 3 && loaded(pager.getChildAt(0)) && loaded(pager.getChildAt(1)) && loaded(pager.getChildAt(2)));
        // No looper time passes between these calls and their assertions, so the indicator must
        // follow each page change at once.
        pager.setCurrentItem(2);
        assertEquals(2, itemIndex(indicator));
        pager.setCurrentItem(0);
        assertEquals(0, itemIndex(indicator));
    }

    @Test
    public void lowRamLayoutStepsWithNextPrevAndDownloadsShownPhoto() throws Exception {
        // open() taps the second photo, so the stepping layout also starts at index 1.
        AttachActivity activity = open(LOW_RAM);
        assertNull(activity.findViewById(R.id.view_pager));
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        ViewPagerIndicator indicator = (ViewPagerIndicator) activity.findViewById(R.id.view_pager_indicator);
        View next = activity.findViewById(R.id.next_button), prev = activity.findViewById(R.id.prev_button);
        assertEquals(1, itemIndex(indicator));
        // On the middle photo there is a photo before it, so the previous button shows; one step
        // forward reaches the last index, 2, and hides next.
        assertEquals(View.VISIBLE, prev.getVisibility());
        next.performClick();
        assertEquals(2, itemIndex(indicator));
        assertEquals(View.GONE, next.getVisibility());
        // The stepping layout keeps one view, the photo now shown, rather than neighbouring pages.
        assertEquals(1, container.getChildCount());
        waitFor(() -> loaded(container.getChildAt(0)));

        activity.findViewById(R.id.download_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_download_success), ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The single download request is for own1c, the photo at index 2, so the download follows
        // the shown photo and not the one first opened.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/img/own1c"));

        prev.performClick();
        // Main-looper time is run between the two steps back so the first step's posted work
        // finishes before the second click.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        prev.performClick();
        // Two steps back from 2 reach index 0, where previous hides and next shows again.
        assertEquals(0, itemIndex(indicator));
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void lowRamLayoutOpensEmptyListWithoutPhoto() {
        setRam(LOW_RAM);
        Context app = RuntimeEnvironment.getApplication();
        // The intent carries only an empty list and no initIndex, so the layout must cope with
        // nothing to show.
        Intent intent = new Intent(app, AttachActivity.class).putParcelableArrayListExtra("attachModels", new ArrayList<AttachModel>());
        AttachActivity activity = Robolectric.buildActivity(AttachActivity.class, intent).setup().get();
        // No photo view is added, and next is hidden because there is no item to step to.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void tapTogglesUiAndDoubleTapZooms() throws Exception {
        AttachActivity activity = open(HIGH_RAM);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Waits until the page whose left edge equals the pager's scroll offset exists and shows a
        // server photo.
        waitFor(() -> currentPage(pager) != null && loaded(currentPage(pager)));
        ImageView page = currentPage(pager);
        // hidden shortly after start
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertUi(activity, false);

        // A single tap brings the controls back once the 400 ms have passed, and 3000 ms later
        // they are hidden again.
        tap(page, SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertUi(activity, true);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertUi(activity, false);

        // Unzoomed, the image cannot scroll right, which gives a baseline for the zoom check.
        assertFalse(page.canScrollHorizontally(1));
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each with its UP 50 ms after its DOWN, form a double tap.
        tap(page, now);
        tap(page, now + 100);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Zoomed in, the image can scroll both ways, and the UI stays hidden, so the double tap
        // does not also toggle the controls.
        assertTrue(page.canScrollHorizontally(1) && page.canScrollHorizontally(-1));
        assertUi(activity, false);
    }

    /**
     * Robolectric 4.18.1's ShadowWallpaperManager names an SDK 36 class (WallpaperDescription) in its
     * methods, so WallpaperManager fails to load on SDK 35 (NoClassDefFoundError): this shadow stands in.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Keeps the last bitmap handed to setStream; it is static because the shadow instance is
         * not reachable from the test.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which) {
            // Decodes the stream the activity writes so the test can check the bitmap's size; it
            // returns 1 and no real wallpaper is changed.
            wallpaper = BitmapFactory.decodeStream(stream);
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void setAsWallpaperUsesPhotoFromServer() throws Exception {
        // Cleared first so a bitmap left by an earlier test cannot satisfy the width check.
        WallpaperShadow.wallpaper = null;
        AttachActivity activity = open(HIGH_RAM);
        activity.findViewById(R.id.wallpaper_button).performClick();
        // Waits for the success toast, which shows the wallpaper step has ended.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_wallpaper_success), ShadowToast.getTextOfLatestToast());
        // the stand-in server draws its photos 320 x 200
        assertEquals(320, WallpaperShadow.wallpaper.getWidth());
    }

    /** Opens own post 1 on the comments screen, taps its second photo and answers the started intent. */
    private Intent tapSecondPhotoOnComments() throws Exception {
        // A one-element array lets the anonymous listener pass the post it finds back to this
        // method.
        final PostModel[] post = new PostModel[1];
        PostUtils.addPostListener(new PostUtils.OnPostChangeListener() {
            @Override
            public void postsChange(long groupId, ArrayList<PostModel> models, boolean isAddedNewModels) {
                // Each postsChange call scans its models, and only the post whose getIdl is "0_1"
                // is kept.
                for (PostModel model : models)
                    if (model.getIdl().equals("0_1"))
                        post[0] = model;
            }

            @Override
            public void postChange(PostModel postModel) {
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        // The listener is registered before loading starts so the posts' arrival cannot be missed.
        PostUtils.getPosts(app, true);
        waitFor(() -> post[0] != null);
        Intent intent = new Intent(app, CommentActivity.class).putExtra("post", post[0]);
        final CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // Waits until the image_block pager exists and has more than one child, so a second page
        // can be tapped.
        waitFor(() -> comments.findViewById(R.id.image_block) != null && ((ViewGroup) comments.findViewById(R.id.image_block)).getChildCount() > 1);
        ViewPager pager = (ViewPager) comments.findViewById(R.id.image_block);
        pager.setCurrentItem(1);
        // Clicks the image view inside the pager's second child after selecting item 1.
        pager.getChildAt(1).findViewById(R.id.image_view).performClick();
        // getNextStartedActivity hands back and consumes the intent that the photo click started.
        return shadowOf(comments).getNextStartedActivity();
    }

    private AttachActivity open(long ram) throws Exception {
        Intent intent = tapSecondPhotoOnComments();
        // Memory is set only after the comments screen has run and before the viewer is built.
        setRam(ram);
        return Robolectric.buildActivity(AttachActivity.class, intent).setup().get();
    }

    private static void setRam(long bytes) {
        // Only totalMem is filled in; the other MemoryInfo fields keep their defaults.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The indicator only draws its current mark, so the test reads it. */
    private static int itemIndex(ViewPagerIndicator indicator) throws Exception {
        // Reads the private mItemIndex by reflection; if the field is renamed,
        // NoSuchFieldException fails the test.
        Field field = ViewPagerIndicator.class.getDeclaredField("mItemIndex");
        field.setAccessible(true);
        return field.getInt(indicator);
    }

    /** True once the view shows a photo of the stand-in server (320 px wide), not the placeholder. */
    private static boolean loaded(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // A width of 320 px tells a server photo from the placeholder, and the instanceof check
        // covers views that have no drawable.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 320;
    }

    private static ImageView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return (ImageView) pager.getChildAt(i);
        return null;
    }

    private static void tap(View view, long time) {
        // DOWN and UP share one down time and one point (160, 200), 50 ms apart, which makes a tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 160, 200, 0));
    }

    /** Shown: no full screen flag, controls in place; hidden: full screen, controls slid up by their height. */
    private static void assertUi(AttachActivity activity, boolean shown) {
        View controls = activity.findViewById(R.id.content_controls);
        // A positive height is needed first, or the hidden and shown translations would both be 0
        // and could not be told apart.
        assertTrue(controls.getHeight() > 0);
        assertEquals(shown ? 0 : -controls.getHeight(), controls.getTranslationY(), 0.5f);
        int flags = activity.getWindow().getAttributes().flags;
        // Full screen must be set exactly when the controls are hidden.
        assertEquals(!shown, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
