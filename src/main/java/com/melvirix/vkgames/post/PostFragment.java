/*
 * Shows one post feed, chosen by FeedSource and held as a group id, in a RecyclerView with
 * swipe-to-refresh. On view creation it registers with PostUtils. Then updateAsync reads the
 * group's cached posts from the database, sorts them, mixes in ad posts, publishes them and
 * requests fresh posts. Results for every feed arrive through the shared PostUtils listener and
 * are filtered by group id. Reaching the progress row loads further pages, and scrolling shows or
 * hides the MainActivity action bar; both listeners are removed in onDestroy.
 */
package com.melvirix.vkgames.post;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.MainActivity;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class PostFragment extends Fragment {

	/**
	 * The group id goes into a field, not into arguments, so after recreation it comes back only
	 * through the value saved in onSaveInstanceState.
	 */
	public static PostFragment newInstance(FeedSource feedSource) {
		PostFragment fragment = new PostFragment();
		switch (feedSource) {
			case OWN:
				fragment.mGroupId = VkHelper.OWN;
				break;
			case VK_GAMES_INFORMER:
				fragment.mGroupId = VkHelper.GAMES_INFORMER_ID;
				break;
			case VK_GAMES:
				fragment.mGroupId = VkHelper.GAMES_ID;
				break;
			case VK_LIVETV:
				fragment.mGroupId = VkHelper.LIVETV_ID;
				break;
		}
		return fragment;
	}

	public enum FeedSource {
		OWN,
		VK_GAMES_INFORMER,
		VK_GAMES,
		VK_LIVETV
	}

	private RecyclerView mRecyclerView;
	private PostAdapter mPostAdapter;
	private long mGroupId;
	/**
	 * Adapter position to restore once data arrives; -1 means none. It is set from saved state or
	 * setCurrentPosition and cleared after first use.
	 */
	private int mFirstVisiblePosition = -1;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private PostUtils.OnPostChangeListener mGetPostListener = new PostUtils.OnPostChangeListener() {

		@Override
		public void postsChange(long groupId, ArrayList<PostModel> postModels, boolean isAddedNewModels) {
			// PostUtils delivers to every registered fragment, so results for other feeds are
			// dropped here.
			if (groupId != mGroupId) {
				return;
			}

			mSwipeRefreshLayout.setRefreshing(false);
			// isAddedNewModels decides whether the progress row is shown, so a load that added
			// posts lets the user page further.
			mPostAdapter.setData(postModels, isAddedNewModels);
			// Position 0 is not restored, since the list already starts there.
			if (mFirstVisiblePosition > 0) {
				mRecyclerView.scrollToPosition(mFirstVisiblePosition);
				mFirstVisiblePosition = -1;
			}
		}

		@Override
		public void postChange(PostModel model) {
			if (model.getGroupId() == mGroupId) {
				// A single changed post triggers a reload from the database only, without a
				// network request.
				updateAsync(false);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mGroupId = savedInstanceState.getLong("groupId");
			mFirstVisiblePosition = savedInstanceState.getInt("position", -1);
		}
		View rootView = inflater.inflate(R.layout.fragment_post, container, false);

		mPostAdapter = new PostAdapter();
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mPostAdapter);
		mRecyclerView.addOnScrollListener(mScrollListener);

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swype_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getPosts(true);
			}
		});
		//noinspection SuspiciousNameCombination
		int swypeTop = (int) (getResources().getDimension(R.dimen.abc_action_bar_default_height_material) + getResources().getDimension(R.dimen.tab_bar_height));
		mSwipeRefreshLayout.setProgressViewOffset(false, swypeTop , Utils.DPtoPixels(getActivity(), 50) + swypeTop);


		PostUtils.addPostListener(mGetPostListener);
		mPostAdapter.setOnProgressShowListener(new PostAdapter.OnProgressShowListener() {
			@Override
			public void onShow() {
				getPosts(false);
			}
		});
		// Initial load: cached posts first, then a network refresh.
		updateAsync(true);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("groupId", mGroupId);
		outState.putInt("position", getCurrentPosition());
		super.onSaveInstanceState(outState);
	}

	public void setCurrentPosition(int value) {
		mFirstVisiblePosition = value;
	}

	public int getCurrentPosition() {
		int positon = -1;
		// Returns -1 when the position cannot be read, for example before onCreateView has set
		// mRecyclerView.
		try {
			LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			positon = layoutManager.findFirstVisibleItemPosition();
		} catch (Exception e) {}
		return positon;
	}

	private void getPosts(boolean isTop) {
		// A non-zero group id loads that group's VK posts; group id 0 uses the other PostUtils
		// source.
		if (PostModel.isVk(mGroupId)) {
			PostUtils.getPostsFromVk(getActivity(), isTop, mGroupId);
		} else {
			PostUtils.getPosts(getActivity(), isTop);
		}
	}


	@Override
	public void onDestroy() {
		PostUtils.removePostListener(mGetPostListener);
		mRecyclerView.removeOnScrollListener(mScrollListener);
		super.onDestroy();
	}

	private void updateAsync(final boolean isReloadFromInet) {
		new AsyncTask<Void, Void, Void>() {

			ArrayList<PostModel> mModels = null;

			@Override
			protected Void doInBackground(Void... params) {
				mModels = Model.getModelsByQuery(getActivity(), PostModel.class, "groupId=?", new String[]{Long.toString(mGroupId)});
				// Pinned posts first, then newest first, before ad posts are inserted into the
				// list.
				Collections.sort(mModels, PostModel.getComparator());

				PostUtils.injectAdPosts(getActivity(), mGroupId, mModels, false);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// An empty cache leaves the adapter's current data untouched.
				if (mModels != null && mModels.size() > 0) {
					mGetPostListener.postsChange(mGroupId, mModels, true);
				}

				// A detached fragment has no activity to load for.
				if (isReloadFromInet && getActivity() != null) {
					getPosts(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// -1 shows the action bar, 1 hides it and 0 leaves it as is. Within the two header
			// rows it is always shown; otherwise scrolling down more than 5 pixels hides it and
			// scrolling up more than 5 shows it.
			int isShow = 0;
			// the first two rows are headers
			if (getCurrentPosition() < 2) {
				isShow = -1;
			} else if (dy > 5) {
				isShow = 1;
			} else if (dy < -5) {
				isShow = -1;
			}

			// The host activity must be MainActivity for this cast to succeed.
			MainActivity mainActivity = (MainActivity) getActivity();
			if (isShow == -1) {
				mainActivity.showActionBar();
			} else if (isShow == 1) {
				mainActivity.hideActionBar();
			}
		}
	};

	public void onShow() {
		// Replays the scroll check with no movement, so only the header rule can act: at position
		// 0 the action bar is shown, while further down nothing changes.
		mScrollListener.onScrolled(mRecyclerView, 0, 0);
	}
}
