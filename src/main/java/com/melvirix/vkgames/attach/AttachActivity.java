/*
 * Shows a list of AttachModel items full screen, choosing a layout once in onCreate by comparing
 * the reported phone RAM with a fixed threshold. The list and start index come from the launching
 * Intent, or from the saved bundle after recreation, and onSaveInstanceState writes the current
 * position back under the same keys. With a ViewPager, ImagePagerAdapter builds the pages; without
 * one, SingleImageAdapter swaps a single child view and the next/prev buttons drive it. Both
 * adapters build either a zoomable TouchImageView or an inflated video layout, load the photo URL
 * with AppUtils.loadImage and attach one shared toggle listener. SystemUiHider visibility changes
 * slide the controls and indicator and restart a Handler-based auto-hide; the download and
 * wallpaper buttons act on whatever getCurrentAttachModel resolves.
 */
package com.melvirix.vkgames.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvirix.vkgames.MainApplication;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.GetVideo;
import com.calvotor.common_lib.listener.OnSingleClickListener;
import com.calvotor.common_lib.page_transformer.DepthPageTransformer;
import com.calvotor.common_lib.utils.SystemUiHider;
import com.calvotor.common_lib.utils.Utils;
import com.calvotor.common_lib.view.TouchImageView;
import com.calvotor.common_lib.view.ViewPagerIndicator;

import java.util.ArrayList;

/**
 * Full-screen viewer for a list of attachments. Above a RAM threshold it uses a swiping ViewPager
 * layout; otherwise a layout without the pager, where one view at a time is rebuilt by
 * SingleImageAdapter and stepped with next/prev buttons.
 */
public class AttachActivity extends Activity {

    /**
     * Time the UI stays visible before hiding again; the visibility listener passes it to
     * delayedHide each time the UI becomes visible.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int HIDER_FLAGS = 0;
    /**
     * Assigned only on the no-pager path, so setNextPrevVisibility, which dereferences both, may
     * only run there.
     */
    private View mNextButton;
    private View mPrevButton;

    /**
     * Convenience for a single attachment; the list overload logs the analytics event.
     */
    public static void show(Context ctx, AttachModel attachModel) {
        ArrayList<AttachModel> list = new ArrayList<>(1);
        list.add(attachModel);
        // Index 0 is the first item on both paths; the pager path skips setCurrentItem for it.
        show(ctx, 0, list);
    }

    /**
     * initIndex is not range-checked here; the pager path ignores values of 0 or less, and
     * SingleImageAdapter clamps it into the list.
     */
    public static void show(Context ctx, int initIndex, ArrayList<AttachModel> attachModels) {
        Intent i = new Intent(ctx, AttachActivity.class);
        // These extra keys must match the ones onCreate reads, and the ones onSaveInstanceState
        // writes for recreation.
        i.putExtra("initIndex", initIndex);
        i.putParcelableArrayListExtra("attachModels", attachModels);
        ctx.startActivity(i);
        // Guards the get(0) below; an empty list still starts the activity but logs no event, and
        // the feed name comes from the first item's group only.
        if (attachModels.size()>0)
        MainApplication.analyticsUserEvent("post_fullscreen", MainApplication.getGAFeedName(attachModels.get(0).getGroupId()));
    }

    /**
     * Created in onCreate; the toggle listener and the hide runnable both dereference it, so
     * neither may fire before onCreate.
     */
    private SystemUiHider mSystemUiHider;

    private ViewPager mViewPager;
    private ViewPagerIndicator mViewPagerIndicator;
    private SingleImageAdapter mSingleImageAdapter;
    /**
     * Shared by both adapters, state saving and getCurrentAttachModel; it is not copied, so every
     * path sees the same list.
     */
    private ArrayList<AttachModel> mAttachModels;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chosen layout decides whether R.id.view_pager exists; the rest of onCreate branches
        // on mViewPager being null, not on this flag.
        boolean useAdapter = Utils.getPhoneRam(this)>700000000L;
        setContentView(useAdapter?R.layout.activity_attach:R.layout.activity_attach2);

        final View controlsView = findViewById(R.id.content_controls);

        mViewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.view_pager_indicator);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        final int initIndex;
        // A restored bundle wins over the Intent, so the position saved before recreation is kept
        // instead of reverting to the launch index.
        if (savedInstanceState==null){
            initIndex = getIntent().getIntExtra("initIndex", 0);
            mAttachModels = getIntent().getParcelableArrayListExtra("attachModels");
        }else{
            initIndex = savedInstanceState.getInt("initIndex", 0);
            mAttachModels = savedInstanceState.getParcelableArrayList("attachModels");
        }
        // The hider is anchored to the pager when it exists, otherwise to the image_block view of
        // the other layout.
        mSystemUiHider = SystemUiHider.getInstance(this, mViewPager==null?findViewById(R.id.image_block):mViewPager, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // When hidden, the controls move up by their own height and the indicator moves
                // down by its height plus 8dp, so both leave the screen.
                controlsView.animate().translationY( visible ? 0 : -controlsView.getHeight()).setDuration(shortAnimTime);
                mViewPagerIndicator.animate().translationY( visible ? 0 : (mViewPagerIndicator.getHeight() + Utils.DPtoPixels(AttachActivity.this, 8))).setDuration(shortAnimTime);
                // Restarting the timer on every show means the UI always hides
                // AUTO_HIDE_DELAY_MILLIS after the last time it appeared.
                if (visible)
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
        });

        findViewById(R.id.download_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
               // Null when the list is missing or the index is out of range, in which case the
               // click does nothing.
               AttachModel model = getCurrentAttachModel();
                if (model!=null) {
                    String url = model.getPhoto();
                    Utils.downloadFileWithDownloadManager(AttachActivity.this, url, R.string.toast_download_success, R.string.toast_download_error);
                    MainApplication.analyticsUserEvent("image_download", MainApplication.getGAFeedName(model.getGroupId()));

                }
            }
        });

        findViewById(R.id.wallpaper_button).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                AttachModel model = getCurrentAttachModel();
                if (model!=null) {
                    String url = model.getPhoto();
                    Utils.setWallpaper(AttachActivity.this, url, new Utils.OnSetWallpaperResultListener() {
                        @Override
                        public void onResult(boolean isOk) {
                            Toast.makeText(AttachActivity.this, isOk ? R.string.toast_wallpaper_success : R.string.toast_wallpaper_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    MainApplication.analyticsUserEvent("install_wallpaper", MainApplication.getGAFeedName(model.getGroupId()));
                }
            }
        });

        // Low-RAM path. Next/prev must refresh the indicator and button visibility themselves,
        // because nothing observes mSingleImageAdapter.
        if (mViewPager==null){
            // The constructor clamps initIndex and immediately builds and shows that item.
            mSingleImageAdapter = new SingleImageAdapter(initIndex);
            mNextButton = findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mSingleImageAdapter.next();
                    // The index is read after clamping, so pressing next on the last item leaves
                    // both the indicator and the view on that item.
                    mViewPagerIndicator.setItemIndex(mSingleImageAdapter.mItemIndex);
                    setNextPrevVisibility();
                }
            });
            mPrevButton = findViewById(R.id.prev_button);
            mPrevButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mSingleImageAdapter.prev();
                    mViewPagerIndicator.setItemIndex(mSingleImageAdapter.mItemIndex);
                    setNextPrevVisibility();
                }
            });
            // With no ViewPager to observe, the indicator gets its count and position set by hand
            // here and after every step.
            mViewPagerIndicator.setCount(mAttachModels.size());
            mViewPagerIndicator.setItemIndex(mSingleImageAdapter.mItemIndex);
            setNextPrevVisibility();
        }else{
            ImagePagerAdapter adapter = new ImagePagerAdapter();
            mViewPager.setAdapter(adapter);
            DepthPageTransformer.setToViewPager(mViewPager);
            // Page 0 is already the pager's starting page, so only positive indices are applied.
            if (initIndex > 0)
                mViewPager.setCurrentItem(initIndex);
            // Bound after the current item is set, so the indicator starts on the chosen page.
            mViewPagerIndicator.setViewPager(mViewPager);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.fbLog(this);
    }

    /**
     * For 3 items, index 2 hides next and shows prev, while index 0 shows next and hides prev;
     * with 1 item, or an empty list where the index is -1, both are hidden.
     */
    private void setNextPrevVisibility(){
        mNextButton.setVisibility(mSingleImageAdapter.mItemIndex<mAttachModels.size()-1?View.VISIBLE:View.GONE);
        mPrevButton.setVisibility(mSingleImageAdapter.mItemIndex>0?View.VISIBLE:View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mAttachModels!=null) {
            // The saved index comes from whichever navigation is active, so a restored activity
            // reopens on the item that was showing.
            int initIndex = mViewPager == null ? mSingleImageAdapter.mItemIndex : mViewPager.getCurrentItem();
            outState.putInt("initIndex", initIndex);
            outState.putParcelableArrayList("attachModels", mAttachModels);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the system UI shortly after start, once the views exist.
        delayedHide(100);
    }

    /**
     * One listener instance shared by every image view built by either adapter.
     */
    private OnSingleClickListener mToggleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            mSystemUiHider.toggle();
        }
    };

    /**
     * Any exception, such as a null list or index -1 on an empty list, is swallowed and yields
     * null, which both button handlers treat as nothing to do.
     */
    private AttachModel getCurrentAttachModel(){
        AttachModel r = null;
        try {
            r = mViewPager == null ? mAttachModels.get(mSingleImageAdapter.mItemIndex) : mAttachModels.get(mViewPager.getCurrentItem());
        }catch (Exception ignored){}

        return r;
    }

    /**
     * One Handler and one Runnable instance, so removeCallbacks in delayedHide can cancel the
     * pending hide before a new one is posted.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Each page's root view is also its key object, which isViewFromObject compares by identity
     * and destroyItem removes from the container.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // An absent list gives an empty pager rather than a crash.
            return mAttachModels ==null?0: mAttachModels.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View r;
            final ImageView imageView;
            final AttachModel model = mAttachModels.get(position);
            // Video items inflate item_video_attach, whose image_view shows the thumbnail and
            // whose play button hands the model to GetVideo; other items become a TouchImageView
            // directly.
            if (model.isVideo()) {
                LayoutInflater inflater = LayoutInflater.from(AttachActivity.this);
                r = inflater.inflate(R.layout.item_video_attach, container, false);
                imageView = (ImageView) r.findViewById(R.id.image_view);
                r.findViewById(R.id.video_play_button).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        GetVideo.execute(v.getContext(), model);
                    }
                });


            }else{
                imageView = new TouchImageView(container.getContext());
                r = imageView;
            }
            container.addView(r, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            String url = mAttachModels.get(position).getPhoto();
            AppUtils.loadImage(AttachActivity.this, imageView, url);
            // The toggle is set on the image view, not the page root, so only taps on the image
            // show or hide the UI.
            imageView.setOnClickListener(mToggleClick);
            return r;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Keeps the current index and rebuilds the single child of R.id.container on every index
     * change, without reusing views.
     */
    class SingleImageAdapter {

        /**
         * Read directly by the activity for the indicator, button visibility, state saving and
         * current-model lookup.
         */
        private int mItemIndex = 0;
        private ViewGroup mContainer;
        public SingleImageAdapter(int initValue){
            setItemIndex(initValue);
        }

        public void next(){
            setItemIndex(mItemIndex+1);
        }

        public void prev(){
            setItemIndex(mItemIndex-1);
        }

        /**
         * Clamps to [0, size-1]. With an empty list the index becomes -1 and nothing is shown.
         */
        private void setItemIndex(int value){
            if (value<0)
                value = 0;
            // With 3 items, next from index 2 asks for 3 and is clamped back to 2, so the same
            // item's view is rebuilt; prev from 0 asks for -1, which becomes 0.
            mItemIndex = value<mAttachModels.size()?value: mAttachModels.size()-1;
            if (mItemIndex<0)
                return;
            // The container is looked up once on first display and then cached.
            if (mContainer==null)
                mContainer = (ViewGroup) findViewById(R.id.container);
            final View r;
            final ImageView imageView;
            final AttachModel model = mAttachModels.get(mItemIndex);
            if (model.isVideo()) {
                LayoutInflater inflater = LayoutInflater.from(AttachActivity.this);
                r = inflater.inflate(R.layout.item_video_attach, mContainer, false);
                imageView = (ImageView) r.findViewById(R.id.image_view);
                r.findViewById(R.id.video_play_button).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        GetVideo.execute(v.getContext(), model);
                    }
                });

            }else{
                imageView = new TouchImageView(mContainer.getContext());
                r = imageView;
            }
            // The new view is built before the old one is removed, leaving exactly one child in
            // the container.
            mContainer.removeAllViews();

            mContainer.addView(r, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            String url = mAttachModels.get(mItemIndex).getPhoto();
            AppUtils.loadImage(AttachActivity.this, imageView, url);
            imageView.setOnClickListener(mToggleClick);
        }
    }
}
