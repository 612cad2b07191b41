/*
 * Builds one attachment page for the view-based pager. The constructor inflates item_attach, wires
 * its listeners, starts the photo load and adds the root view to the container itself, so the
 * adapter only keeps the holder and returns getRootView(). Image size changes and clicks are
 * reported with the page position, and the play button is visible and active only for video
 * models. destroy() drops the listeners, while removing the view is left to the adapter.
 */
package com.melvirix.vkgames.attach;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.GetVideo;
import com.calvotor.common_lib.listener.OnSingleClickListener;
import com.calvotor.common_lib.utils.Utils;
import com.calvotor.common_lib.view.ResizableImageView;

public class AttachViewHolder {
    private View mRootView;
    private ResizableImageView mImageView;
    private View mVideoPlayButton;

    public AttachViewHolder(ViewGroup container, final int position, final AttachModel attachModel,
                            final AttachViewPagerAdapter.OnImageLoadListener imageLoadListener,
                            final AttachViewPagerAdapter.OnImageClickListener imageClickListener) {
        Context context = container.getContext();
        // Inflated without attaching so listeners and content are set up first; the view joins the
        // container at the end of the constructor.
        mRootView = LayoutInflater.from(context).inflate(R.layout.item_attach, container, false);

        mImageView = (ResizableImageView) mRootView.findViewById(R.id.image_view);
        mVideoPlayButton = mRootView.findViewById(R.id.video_play_button);

        // заполняем контент
        mImageView.setOnSizeChangeListener(new ResizableImageView.OnSizeChangeListener() {
            // Starts at -1 so the first reported height always passes; after that only height
            // changes reach the listener. For example, heights 0, 300, 300, 250 report 0, 300 and
            // 250, and width-only changes report nothing.
            private int mImageHeight = -1;

            @Override
            public void onSizeChange(int width, int height) {
                if (imageLoadListener != null && mImageHeight != height) {
                    mImageHeight = height;
                    imageLoadListener.onImageLoad(position, height);
                }
            }
        });
        mImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (imageClickListener != null)
                    imageClickListener.onImageClick(position);
            }
        });
        AppUtils.loadImage(context, mImageView, attachModel.getPhoto());

        // The click handler below checks isVideo() again, so a non-video model never starts
        // GetVideo even if the button receives a click.
        mVideoPlayButton.setVisibility(attachModel.isVideo() ? View.VISIBLE : View.GONE);
        mVideoPlayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (attachModel.isVideo())
                    GetVideo.execute(v.getContext(), attachModel);
            }
        });

        container.addView(mRootView);
    }

    /**
     * Drops listeners so a destroyed page holding the position and model no longer fires
     * callbacks; the adapter detaches the views.
     */
    public void destroy() {
        mImageView.setOnSizeChangeListener(null);
        mImageView.setOnClickListener(null);
        mVideoPlayButton.setOnClickListener(null);
    }

    public View getRootView() {
        return mRootView;
    }

    public int getImageHeight() {
        // Never below 40dp: before layout getHeight() is 0, and the 40dp pixel value is returned
        // instead.
        return Math.max(Utils.DPtoPixels(mImageView.getContext(), 40), mImageView.getHeight());
    }
}
