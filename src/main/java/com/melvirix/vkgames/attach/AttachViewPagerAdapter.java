/*
 * Pager adapter that builds plain-view pages instead of fragments, one AttachViewHolder per
 * instantiated position, over attachment models sorted by getIndex(). Holders are kept by position
 * so getImageHeight can ask a live page for its height. destroyItem tears the holder down and
 * removes its view.
 */
package com.melvirix.vkgames.attach;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.common_lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AttachViewPagerAdapter extends PagerAdapter{
    private ArrayList<AttachModel> mModels;

    /**
     * Holds only pages that are currently instantiated, keyed by position;
     * getImageHeight(position) and destroyItem expect an entry for that key.
     */
    private SparseArray<AttachViewHolder> mViewHolders = new SparseArray<>();
    private OnImageLoadListener mImageLoadListener;
    private OnImageClickListener mImageClickListener;

    public AttachViewPagerAdapter(OnImageLoadListener listener, OnImageClickListener imageClickListener) {
        mImageLoadListener = listener;
        mImageClickListener = imageClickListener;
    }

    public void setData(ArrayList<AttachModel> models) {
        mModels = models;
        // Sorts the caller's list in place, since mModels is that same object.
        Collections.sort(mModels, new Comparator<AttachModel>() {
            @Override
            public int compare(final AttachModel lhs, final AttachModel rhs) {
                return Utils.compareInt(lhs.getIndex(), rhs.getIndex());
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mModels == null ? 0 : mModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the root view itself, so identity is the match test.
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        AttachViewHolder viewHolder = new AttachViewHolder(container, position, mModels.get(position),
                mImageLoadListener, mImageClickListener);
        mViewHolders.append(position, viewHolder);

        return viewHolder.getRootView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The holder's listeners are cleared first so the page's position-bound callbacks stop
        // before its view leaves the container.
        mViewHolders.get(position).destroy();
        mViewHolders.remove(position);
        container.removeView((View) object);
    }

    public int getImageHeight(int position) {
        AttachViewHolder viewHolder = mViewHolders.get(position);
        return viewHolder.getImageHeight();
    }

    public interface OnImageLoadListener {
        void onImageLoad(int position, int imageHeight);
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
