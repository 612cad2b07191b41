/*
 * Serves a fragment pager of attachment pages, ordered by each model's getIndex(). setData must
 * supply the list before pages are created, because instantiateItem reads the model at the
 * requested position. Every page is a bare AttachFragment. Its model and listeners are set in
 * instantiateItem on whatever fragment the superclass returns, and those listeners turn fragment
 * callbacks into position-based calls on the two interfaces at the end. destroyItem clears the
 * listeners before handing the page back to the superclass.
 */
package com.melvirix.vkgames.attach;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.calvotor.common_lib.adapter.FragmentsPagerAdapter;
import com.calvotor.common_lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AttachPagerAdapter extends FragmentsPagerAdapter {
    /**
     * Same list object the caller passed to setData, so the sort there reorders the caller's list
     * as well. It is null until setData runs, and getCount then reports 0.
     */
    private ArrayList<AttachModel> mModels;
    private OnImageLoadListener mImageLoadListener;
    private OnImageClickListener mImageClickListener;

    public AttachPagerAdapter(FragmentManager fm, OnImageLoadListener listener, OnImageClickListener imageClickListener) {
        super(fm);
        mImageLoadListener = listener;
        mImageClickListener = imageClickListener;
    }

    public void setData(ArrayList<AttachModel> models) {
        mModels = models;
        Collections.sort(mModels, new Comparator<AttachModel>() {
            @Override
            public int compare(final AttachModel lhs, final AttachModel rhs) {
                return Utils.compareInt(lhs.getIndex(), rhs.getIndex());
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // No model is passed here; instantiateItem binds it afterwards.
        return AttachFragment.newInstance();
    }

    @Override
    public int getCount() {
        return mModels == null ? 0 : mModels.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        if (fragment != null && fragment instanceof AttachFragment) {
            AttachFragment attachFragment = (AttachFragment) fragment;
            // position is captured by the listeners below, so load and click callbacks report the
            // page index rather than the fragment. Each callback checks for a null outer listener.
            attachFragment.setAttachModel(mModels.get(position));
            attachFragment.setOnImageLoadListener(new AttachFragment.OnImageLoadListener() {
                @Override
                public void onImageLoad(AttachFragment fragment, int height) {
                    if (mImageLoadListener != null)
                        mImageLoadListener.onImageLoad(position, height);
                }
            });
            attachFragment.setOnImageClickListener(new AttachFragment.OnImageClickListener() {
                @Override
                public void onImageClick(AttachFragment fragment) {
                    if (mImageClickListener != null)
                        mImageClickListener.onImageClick(position);
                }
            });
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = getFragment(position);
        if (fragment != null && fragment instanceof AttachFragment) {
            AttachFragment attachFragment = (AttachFragment) fragment;
            // Detached so a fragment that outlives its page cannot report to this adapter with a
            // stale position.
            attachFragment.setOnImageLoadListener(null);
            attachFragment.setOnImageClickListener(null);
        }

        super.destroyItem(container, position, object);
    }

    public interface OnImageLoadListener {
        void onImageLoad(int position, int imageHeight);
    }

    public interface OnImageClickListener {
        void onImageClick(int position);
    }
}
