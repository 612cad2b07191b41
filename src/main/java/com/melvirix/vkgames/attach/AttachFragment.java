/*
 * Shows one attachment in a ResizableImageView loaded with Picasso, with a play button visible
 * only for video attachments. The model may be set before or after the view exists: setAttachModel
 * stores it and binds only when the image view is present, onCreateView binds any stored model,
 * and a saved bundle replaces it after recreation. Image height changes go to OnImageLoadListener
 * and taps to OnImageClickListener.
 */
package com.melvirix.vkgames.attach;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.GetVideo;
import com.calvotor.common_lib.listener.OnSingleClickListener;
import com.calvotor.common_lib.utils.Utils;
import com.calvotor.common_lib.view.ResizableImageView;
import com.squareup.picasso.Picasso;

public class AttachFragment extends Fragment {
    private OnImageLoadListener mListener;
    /**
     * Starts at -1 so the first real height always differs and is reported.
     */
    private int mImageHeight = -1;
    private ResizableImageView mImageView;
    private AttachModel mAttachModel;
    private OnImageClickListener mImageClickListener;
    private View mVideoPlayButton;

    public static AttachFragment newInstance(){
        return new AttachFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View r = inflater.inflate(R.layout.item_attach, container, false);

        mImageView = (ResizableImageView) r.findViewById(R.id.image_view);
        mVideoPlayButton = r.findViewById(R.id.video_play_button);

        if (savedInstanceState!=null)
            mAttachModel = savedInstanceState.getParcelable("attachModel");

        mImageView.setOnSizeChangeListener(new ResizableImageView.OnSizeChangeListener() {
            @Override
            public void onSizeChange(int w, int h) {
                // Equal heights are not reported twice; without a listener the height is not
                // recorded, so a listener set later still receives the next size.
                if (mListener!=null && mImageHeight!=h){
                    mImageHeight = h;
                    mListener.onImageLoad(AttachFragment.this, h);

                }
            }
        });

        mImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mImageClickListener!=null)
                    mImageClickListener.onImageClick(AttachFragment.this);
            }
        });

        if (mAttachModel!=null)
            setAttachModel(mAttachModel);
        return r;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mAttachModel!=null)
            outState.putParcelable("attachModel", mAttachModel);
        super.onSaveInstanceState(outState);
    }

    public int getImageHeight(){
        // Floors the height at 40dp, for example while the image view still measures 0; it needs
        // onCreateView to have run, since mImageView is set there.
        return Math.max(Utils.DPtoPixels(getActivity(), 40), mImageView.getHeight());
    }

    public void setAttachModel(AttachModel attachModel){
        mAttachModel = attachModel;
        if (mImageView!=null && mAttachModel!=null) {
            // Picasso shows the placeholder while loading and the error drawable on load failure;
            // an exception thrown by the call itself is caught and the error drawable is set
            // directly.
            try {
                Picasso.with(getActivity()).load(mAttachModel.getPhoto()).placeholder(R.drawable.image_not_loaded).error(R.drawable.image_error).into(mImageView);
            }catch (Exception e){
                Utils.log("IMAGE EXCEPTION", mAttachModel.getPhoto());
                e.printStackTrace();
                mImageView.setImageResource(R.drawable.image_error);
            }
            mVideoPlayButton.setVisibility(mAttachModel.isVideo()?View.VISIBLE:View.GONE);
            // The same listener is reused on every bind and rechecks isVideo at click time.
            mVideoPlayButton.setOnClickListener(mOnVideoClick);
        }
    }

    private OnSingleClickListener mOnVideoClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (mAttachModel!=null && mAttachModel.isVideo())
                GetVideo.execute(v.getContext(), mAttachModel);
        }
    };

    /**
     * Callback interface
     * */
    public interface OnImageLoadListener {
        public void onImageLoad(AttachFragment fragment, int imageHeight);
    }

    public interface OnImageClickListener {
        public void onImageClick(AttachFragment fragment);
    }

    public void setOnImageLoadListener(OnImageLoadListener listener){
        mListener = listener;
    }

    public void setOnImageClickListener(OnImageClickListener listener){
        mImageClickListener = listener;
    }
}
