/*
 * Lays out a post feed as two fixed header rows (action-bar and tab-bar layouts), then one row per
 * PostModel, then an optional progress row. Adapter positions are offset by two against mModels,
 * so position 2 binds model 0. Binding the progress row calls OnProgressShowListener, which the
 * feed uses to load more. Binding a post calls OnPostBindListener and may send a throttled
 * analytics event.
 */
package com.melvirix.vkgames.post;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.MainApplication;
import com.melvirix.vkgames.R;

import java.util.ArrayList;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int POST_TYPE = 0;
	private static final int PROGRESS_TYPE = 1;
	private static final int HEADER_TYPE = 2;
	private static final int TAB_BAR_HEADER_TYPE = 3;

	private ArrayList<PostModel> mModels = null;
	private boolean mIsShowProgress = true;
	private OnProgressShowListener mOnProgressShowListener;
	private OnPostBindListener mBindListener;
	/**
	 * Model index of the last post that produced an analytics event; -1 until the first one.
	 */
	private long mLastBindIndex = -1;
	
	public interface OnProgressShowListener {
		public void onShow();
	}

	public interface OnPostBindListener {
		public void onBind(PostModel model);
	}

	public void setBindListener(OnPostBindListener listener) {
		mBindListener = listener;
	}

	public ArrayList<PostModel> getModels() {
		return mModels;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder = null;
		switch (viewType) {
			case POST_TYPE:
				holder = PostViewHolder.create(viewGroup, true);
				break;
			case PROGRESS_TYPE:
				holder = ProgressViewHolder.create(viewGroup);
				break;

			case HEADER_TYPE:
			case TAB_BAR_HEADER_TYPE:
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
				final View view = inflater.inflate(viewType == HEADER_TYPE ? R.layout.item_header_actionbar : R.layout.item_header_tabbar, viewGroup, false);
				// ViewHolder is abstract, so header rows use an empty anonymous subclass.
				holder = new RecyclerView.ViewHolder(view) {};
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof PostViewHolder) {
			PostViewHolder postViewHolder = (PostViewHolder) viewHolder;
			// the first two rows are headers
			final PostModel model = mModels.get(position-2);
			postViewHolder.bind(model, true);
			if (mBindListener != null) {
				mBindListener.onBind(model);
			}
			long currentIndex = position-2;
			// Logs only when the index moves ten or more from the last logged one: after logging
			// 0, indexes 1 to 9 stay silent and 10 logs. Scrolling back from 10 to 0 then logs
			// again.
			if (mLastBindIndex < 0 || Math.abs(currentIndex - mLastBindIndex) >= 10L) {
				String actionEvent = "show_post" + MainApplication.getGAFeedName(model.getGroupId());
				MainApplication.analyticsUserEvent(actionEvent, Long.toString(currentIndex));
				mLastBindIndex = currentIndex;
			}
		} else if (viewHolder instanceof ProgressViewHolder) {
			if (mOnProgressShowListener != null) {
				mOnProgressShowListener.onShow();
			}
		}
	}

	@Override
	public int getItemCount() {
		// Null models give no rows at all; otherwise 5 models give 7 rows, or 8 with the progress
		// row.
		return mModels == null ? 0 : (mIsShowProgress ? 2 + mModels.size() +1 : 2 + mModels.size());
	}

	@Override
	public int getItemViewType(int position) {
		int type = POST_TYPE;
		// Positions at or past size+2 exist only when the progress row is shown; with 5 models,
		// position 7 is the progress row.
		if (mModels == null || position == 0) type = HEADER_TYPE;
		else if (position == 1) type = TAB_BAR_HEADER_TYPE;
		else if (position >= mModels.size()+2) type = PROGRESS_TYPE;

		return type;
	}

	public void setData(ArrayList<PostModel> models, boolean isShowProgress) {
		// Keeps the caller's list by reference and redraws every row; isShowProgress decides
		// whether the trailing progress row exists.
		mModels = models;
		mIsShowProgress = isShowProgress;
		notifyDataSetChanged();
	}

	public void setOnProgressShowListener(OnProgressShowListener listener) {
		mOnProgressShowListener = listener;
	}

}
