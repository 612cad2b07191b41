/*
 * Shows a post with its attachments in a swipeable pager whose height follows the image on the
 * current page. bind fills the base post fields, gives the pager an adapter over the attachments,
 * jumps to the requested page and hooks up the page indicator. Both image loads and page changes
 * lead to resizeToImage, which animates the pager's layout height through the getAnimation and
 * setAnimation pair.
 */
package com.melvirix.vkgames.comment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.attach.AttachActivity;
import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.attach.AttachViewPagerAdapter;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostViewHolder;
import com.calvotor.common_lib.view.ViewPagerIndicator;

import java.util.ArrayList;

public class PostViewHolderEx extends PostViewHolder {
    private ObjectAnimator mAnimator;
    private boolean isResized = false;

    public static PostViewHolderEx create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The item_post_ex layout's image block must be a ViewPager, since the constructor casts
        // it to one.
        View view = inflater.inflate(R.layout.item_post_ex, parent, false);
        return new PostViewHolderEx(view);
    }

    protected PostViewHolderEx(View itemView) {
        super(itemView, false);

        mViewPager = (ViewPager) mImageBlock;
        mViewPagerIndicator = (ViewPagerIndicator) itemView.findViewById(R.id.view_pager_indicator);
    }

    private ViewPager mViewPager;
    private ArrayList<AttachModel> mAttachModels;
    private ViewPagerIndicator mViewPagerIndicator;

    @SuppressWarnings("deprecation")
    public void bind(PostModel model, final ArrayList<AttachModel> attachModels, boolean isBottom, int initImage) {
        super.bind(model, isBottom);

        mAttachModels = attachModels;

        final FragmentActivity activity = (FragmentActivity) mViewPager.getContext();
        AttachViewPagerAdapter adapter = new AttachViewPagerAdapter(new AttachViewPagerAdapter.OnImageLoadListener() {
            @Override
            public void onImageLoad(int idx, int height) {
                // Images on other pages can finish loading off screen, so only the visible page's
                // height may set the pager size.
                if (idx == mViewPager.getCurrentItem())
                    resizeToImage(idx, height);
            }
        }, new AttachViewPagerAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(int idx) {
                AttachActivity.show(activity, idx, attachModels);
            }
        });
        adapter.setData(mAttachModels);
        mViewPager.setAdapter(adapter);

        // прокручиваем до нужноый картинки
        mViewPager.setCurrentItem(initImage);

        // вешаем индикатор
        mViewPagerIndicator.setViewPager(mViewPager);
        mViewPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Passing -1 makes resizeToImage read the height the adapter recorded for that
                // page.
                resizeToImage(position, -1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void bindImage(Context context) {
        // не рисуем ничего в этом коде
    }

    private void resizeToImage(int idx, int height) {
        try {
            if (height < 0) {
                AttachViewPagerAdapter adapter = (AttachViewPagerAdapter) mViewPager.getAdapter();
                height = adapter.getImageHeight(idx);
            }

            // Cancelling first keeps two animations from fighting over the height.
            if (mAnimator != null)
                mAnimator.cancel();

            // The property name "Animation" makes the animator call getAnimation and setAnimation
            // on this holder. Given one target value, the animation starts from the pager's
            // current height.
            mAnimator = ObjectAnimator.ofInt(this, "Animation", height);
            // A holder's first resize takes 10 ms, so the initial size appears almost at once, and
            // later resizes take 100 ms. isResized is never reset, so a recycled holder keeps the
            // longer duration.
            mAnimator.setDuration(isResized?100:10);
            isResized=true;
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----Блок анимации
    public int getAnimation() {
        // The layout height the animator reads as its starting value.
        return mViewPager.getLayoutParams().height;
    }

    public void setAnimation(int animation) {
        ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
        params.height = animation;
        mViewPager.setLayoutParams(params);
    }
    //-----------------

    public int getViewPagerIndex() {
        // The current page, which can be passed back to bind as initImage to restore the position.
        return mViewPager.getCurrentItem();
    }
}
