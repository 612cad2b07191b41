/*
 * Shows one feed post as a RecyclerView row and turns taps on it into actions. create inflates the
 * row, and the constructor finds the views and attaches the click listeners once. bind then fills
 * the views from a PostModel and keeps it in mModel, which each listener reads at tap time, so
 * bind must run before any tap can work. Taps open comments, play a video, show an attachment or
 * link, like the post, or start a repost after confirmation. Posts whose isAds is true are also
 * reported to StatisticUtils when bound and when a link in their text is tapped.
 */
package com.melvirix.vkgames.post;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.vkgames.MainApplication;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.attach.AttachActivity;
import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.comment.CommentActivity;
import com.melvirix.vkgames.repost.RepostUtils;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.GetVideo;
import com.melvirix.vkgames.utils.StatisticUtils;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.listener.OnSingleClickListener;
import com.calvotor.common_lib.utils.Utils;
import com.calvotor.common_lib.view.WebTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PostViewHolder extends RecyclerView.ViewHolder {
	private TextView mCommentsText;
	private TextView mShareText;
	private TextView mLikeText;
	private View mBottomBorder;
	private View mSeparator;
	private View mViewPlayButton;
	private WebTextView mTextView;
	private ImageView mImageView;
	/**
	 * Shown or hidden as a whole by bindImage, depending on whether the post has a photo URL.
	 */
	protected View mImageBlock;
	
	/**
	 * Null until the first bind; afterwards it is the most recently bound post, which every
	 * listener acts on.
	 */
	private PostModel mModel;

	/**
	 * Set only in the constructor, so the comment-opening mode never changes for a recycled
	 * holder.
	 */
	private boolean mIsOpenComments;
	
	public static PostViewHolder create(ViewGroup parent, boolean isOpenComments) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View view = inflater.inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view, isOpenComments);
    }
	
	protected PostViewHolder(View itemView, boolean isOpenComments) {
		super(itemView);

        this.mIsOpenComments = isOpenComments;
		
        mTextView = (WebTextView) itemView.findViewById(R.id.text_view);
        mImageView = (ImageView) itemView.findViewById(R.id.image_view);
        mImageBlock = itemView.findViewById(R.id.image_block);
        mCommentsText = (TextView) itemView.findViewById(R.id.comments_text);
        mShareText = (TextView) itemView.findViewById(R.id.share_text);
        mLikeText = (TextView) itemView.findViewById(R.id.like_text);
        mBottomBorder = itemView.findViewById(R.id.bottom_border);
        mSeparator = itemView.findViewById(R.id.separator);
        mViewPlayButton = itemView.findViewById(R.id.video_play_button);
        
        // The image and play button are wired only when the layout contains them.
        if (mImageView!=null) {
        	mImageView.setOnClickListener(mOnImageClick);
        }
        
        if (mViewPlayButton!=null) {
        	mViewPlayButton.setOnClickListener(mOnVideoClick);
        }
        
        // The listener fields are initialised before this constructor body runs, so mOnItemClick
        // is already set here. In comment mode both the whole row and the comment count open
        // comments. Otherwise the count is plain text with a transparent background.
        if(isOpenComments) {
        	itemView.setOnClickListener(mOnItemClick);
        	mCommentsText.setClickable(true);
        	mCommentsText.setBackgroundResource(R.drawable.clickable_background);
        	mCommentsText.setOnClickListener(mOnItemClick);
        } else {
        	mCommentsText.setClickable(false);
        	mCommentsText.setBackgroundColor(0x00000000);
        }

        mTextView.setOnLinkClickListener(new WebTextView.OnLinkClickListener() {
			@Override
			public void onLinkClick(WebTextView textView, String url) {
				// Runs the inherited link handling first, then records the tap, but only for ad
				// posts.
				super.onLinkClick(textView, url);
				if (mModel.isAds()) {
					StatisticUtils.trackAdPostUrl(textView.getContext(), mModel.getGroupId(), mModel.getPostId());
				}
			}
		});
	}
	
	/**
	 * Every view is set on each call because a recycled holder still shows the state of the post
	 * it held before.
	 */
	public void bind(PostModel postModel, boolean isLastItem) {
		mModel = postModel;
		Context context = itemView.getContext();

		String text = postModel.getText();
		mTextView.setHtml(text);
		// An empty or missing text hides the text view so it takes no space.
		mTextView.setVisibility(Utils.isStringEmpty(text) ? View.GONE : View.VISIBLE);
		
		mCommentsText.setText(Integer.toString(postModel.getComments()));
		// The count is filled even when hidden, so it is already correct whenever isCanComment is
		// true.
		mCommentsText.setVisibility(postModel.isCanComment() ? View.VISIBLE : View.GONE);
		
		mLikeText.setText(Integer.toString(postModel.getLikes()));
		mShareText.setText(Integer.toString(postModel.getReposts()));

        // Both branches attach the same clickable share listener. Only the icon and text colour
        // mark whether the user has already reposted.
        if (postModel.isReposted()) {
			mShareText.setClickable(true);
			mShareText.setBackgroundResource(R.drawable.clickable_background);
			mShareText.setOnClickListener(mOnShareClick);
			mShareText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_hot, 0 , 0, 0);
			mShareText.setTextColor(context.getResources().getColor(R.color.text_primary));
        } else {
        	mShareText.setClickable(true);
			mShareText.setBackgroundResource(R.drawable.clickable_background);
        	mShareText.setOnClickListener(mOnShareClick);
        	mShareText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share, 0 , 0, 0);
			mShareText.setTextColor(context.getResources().getColor(R.color.text_secondary));
        }
        
        // As with sharing, the like count stays clickable in both states, and only the icon and
        // colour differ.
        if (postModel.isLiked()) {
        	mLikeText.setClickable(true);
			mLikeText.setBackgroundResource(R.drawable.clickable_background);
        	mLikeText.setOnClickListener(mOnLikeClick);
        	mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes_hot, 0 , 0, 0);
			mLikeText.setTextColor(context.getResources().getColor(R.color.text_primary));
        } else {
        	mLikeText.setClickable(true);
			mLikeText.setBackgroundResource(R.drawable.clickable_background);
        	mLikeText.setOnClickListener(mOnLikeClick);
        	mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.likes, 0 , 0, 0);
			mLikeText.setTextColor(context.getResources().getColor(R.color.text_secondary));
        }
        
        // Exactly one of the two is visible: the last row shows the bottom border and every other
        // row shows the separator.
        mBottomBorder.setVisibility(isLastItem ? View.VISIBLE : View.GONE);
        mSeparator.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        
        bindImage(context);
        
        // This runs on every bind, so an ad post scrolled back into view is reported again.
        if (postModel.isAds()) {
        	StatisticUtils.trackAdPostViewed(context, postModel.getGroupId(), postModel.getPostId());
        }
	}

	/**
	 * Loads the photo asynchronously with Picasso. The play button's visibility depends only on
	 * isVideo, not on whether there is a photo.
	 */
	protected void bindImage(Context context) {
		if (Utils.isStringEmpty(mModel.getPhoto())) {
			mImageBlock.setVisibility(View.GONE);
		} else {
            mImageBlock.setVisibility(View.VISIBLE);
			// An exception thrown while the load is being set up is logged and replaced by the
			// error image. A failed download reaches onError, which only logs it, because .error()
			// already shows the error image.
			try {
				Picasso.with(context)
	                .load(mModel.getPhoto())
					.placeholder(R.drawable.image_not_loaded)
					.error(R.drawable.image_error)
	                .into(mImageView, new Callback() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onError() {
							Utils.log("IMAGE ERROR", mModel.getPhoto());
						}
					});
			} catch (Exception e) {
				Utils.log("IMAGE EXCEPTION", mModel.getPhoto());
				e.printStackTrace();
				mImageView.setImageResource(R.drawable.image_error);
			}
		}
		
		mViewPlayButton.setVisibility(mModel.isVideo() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Attached only in comment mode; it opens the comment screen for the bound post.
	 */
	private OnSingleClickListener mOnItemClick = new OnSingleClickListener() {
		
		@Override
		public void onSingleClick(View v) {
			CommentActivity.show(itemView.getContext(), mModel);
		}
	};
	
	private OnSingleClickListener mOnImageClick = new OnSingleClickListener() {
		
		@Override
		public void onSingleClick(View v) {
			Context context = v.getContext();
			// In comment mode an image tap behaves like a row tap. Otherwise a video post is
			// played through GetVideo. A post with a link URL opens it with ACTION_VIEW, and any
			// other post opens AttachActivity at attachment index 0.
			if (mIsOpenComments) {
				CommentActivity.show(itemView.getContext(), mModel);
			} else {
				try {
					if(mModel.isVideo()) {
						GetVideo.execute(context, mModel);
					} else {
						String linkUrl = mModel.getLinkUrl();
						if (Utils.isStringEmpty(linkUrl)) {
							AttachModel attachModel = new AttachModel(mModel, 0);
							AttachActivity.show(context, attachModel);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
							itemView.getContext().startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private OnSingleClickListener mOnLikeClick = new OnSingleClickListener() {
		
		@Override
		public void onSingleClick(View view) {			
			// Non-VK posts and ad posts are liked through ApiHelper, and VK posts through
			// VkHelper. The analytics event is sent right after the call, whatever its outcome.
			Context context = view.getContext().getApplicationContext();
			PostModel model = mModel;
			if ( !model.isVk() || model.isAds() ) {
				ApiHelper.like(context, model);
			} else {
				VkHelper.like(context, model);
			}
			
			MainApplication.analyticsUserEvent("like", MainApplication.getGAFeedName(mModel.getGroupId()));
		}
	};
	
	private OnSingleClickListener mOnShareClick = new OnSingleClickListener() {
		
		@Override
		public void onSingleClick(View v) {
			final Context context = v.getContext();
			// The repost and its analytics event happen only after the user confirms in
			// AddPostDialog. They use whichever post is bound at that moment.
			AddPostDialog.OnOkListener listener = new AddPostDialog.OnOkListener() {
				
				@Override
				public void onOk() {
					RepostUtils.repost(context, mModel);
				
					MainApplication.analyticsUserEvent("repost", MainApplication.getGAFeedName(mModel.getGroupId()));
				}
			};
			AddPostDialog.show(context, listener);
		}
	};
	
	private OnSingleClickListener mOnVideoClick = new OnSingleClickListener() {
		
		@Override
		public void onSingleClick(View v) {
			// Taps on a post that is not a video do nothing and are not counted.
			if(mModel.isVideo()) {
				GetVideo.execute(v.getContext(), mModel);
				MainApplication.analyticsUserEvent("play_video", MainApplication.getGAFeedName(mModel.getGroupId()));
			}
		}
	};
}
