/*
 * Shows one post with its comments in a RecyclerView and lets the user add a comment. The post
 * comes in as the "post" parcelable from show() or from saved state, which also carries the post
 * pager's "image_index". getData() reads comments from the local database, newest first, then
 * extractAttachments() loads the post's attachments and passes everything to
 * CommentAdapter.setData. Network fetches go through CommentUtils.getComments. Their completion
 * arrives in mGetCommentListener, which reloads from the database, so fetched comments reach the
 * list only through that reload.
 */
package com.melvirix.vkgames.comment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.melvirix.vkgames.MainApplication;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.add_comment.AddCommentUtils;
import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostUtils;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.listener.OnSingleClickListener;
import com.calvotor.common_lib.utils.Utils;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentActivity extends AppCompatActivity {
    private PostModel mPostModel;
    /**
     * Page of the post's attachment pager to show first; restored from "image_index" and otherwise
     * 0.
     */
    private int mInitialImageIndex = 0;

    private RecyclerView mRecyclerView;
    private CommentAdapter mCommentAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mEditText;
    private View mSendButton, mProgressBar;

    /**
     * Starts the activity with the post in its extras and logs a post_enter analytics event for
     * the post's group.
     */
    public static void show(Context context, PostModel postModel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", postModel);

        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtras(bundle);

        context.startActivity(intent);

        MainApplication.analyticsUserEvent("post_enter",
                MainApplication.getGAFeedName(postModel.getGroupId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Saved state wins over the launch intent, so after recreation the saved post and pager
        // page are used. A fresh launch has no "image_index" and falls back to 0.
        Bundle bundle = null;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                bundle = intent.getExtras();
            }
        }

        mInitialImageIndex = 0;
        if (bundle != null) {
            mPostModel = bundle.getParcelable("post");
            mInitialImageIndex = bundle.getInt("image_index", 0);
        }

        if (actionBar != null && mPostModel != null)
            actionBar.setTitle(VkHelper.getGroupName(this, mPostModel.getGroupId()));

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addOnScrollListener(mScrollListener);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mSendButton = findViewById(R.id.send_button);
        mProgressBar = findViewById(R.id.progress_bar);

        // прячем строку ввода, если пользователь не может комментировать
        if (mPostModel != null && !mPostModel.isCanComment()) {
            findViewById(R.id.message_block).setVisibility(View.GONE);
            findViewById(R.id.message_shadow).setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swype_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getComments(true);
            }
        });

        // The refresh spinner is offset below the action-bar height and travels 50dp further down.
        int swypeTop = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        mSwipeRefreshLayout.setProgressViewOffset(false, swypeTop, swypeTop + Utils.DPtoPixels(this, 50));
        // The swipe gesture starts disabled, so the onRefresh path above runs only when the layout
        // is enabled.
        mSwipeRefreshLayout.setEnabled(false);

        // слушаем изменения постов
        PostUtils.addPostListener(mOnPostChange);

        // слушаем загрузку комментов
        CommentUtils.addCommentListener(mGetCommentListener);

        mCommentAdapter = new CommentAdapter();
        // When commenting is not allowed, the adapter is marked as ended, so no progress row
        // appears and no older-comment fetch is triggered.
        if (mPostModel != null && !mPostModel.isCanComment())
            mCommentAdapter.setIsEnd(true);
        mRecyclerView.setAdapter(mCommentAdapter);
        // The adapter calls this whenever it binds its progress row, which is how further comments
        // get fetched.
        mCommentAdapter.setOnProgressShowListener(new CommentAdapter.OnProgressShowListener() {
            @Override
            public void onShow() {
                getComments(false);
            }
        });

        // получаем комменты из базы
        getData();

        mSendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Nothing is sent when the text is empty per Utils.isStringEmpty.
                if (Utils.isStringEmpty(mEditText.getText().toString()))
                    return;

                // The send button is swapped for a spinner until AddCommentUtils reports back.
                // Both outcomes restore the button and log add_comment, with 0 for success and 1
                // for error.
                mSendButton.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);

                AddCommentUtils.addComment(mPostModel, mEditText, new AddCommentUtils.OnResultListener() {
                    @Override
                    public void onSuccess() {
                        mSendButton.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);

                        MainApplication.analyticsUserEvent("add_comment",
                                MainApplication.getGAFeedName(mPostModel.getGroupId()), 0L);
                    }

                    @Override
                    public void onError() {
                        mSendButton.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);

                        MainApplication.analyticsUserEvent("add_comment",
                                MainApplication.getGAFeedName(mPostModel.getGroupId()), 1L);
                    }
                });
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // поле ввода становится активным с задержкой
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the runnable runs there 200 ms after
        // onPostCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEditText.setClickable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.setFocusable(true);
            }
        }, 200);
    }

    /**
     * isTop is true for a swipe refresh and false for loading more from the progress row. Nothing
     * is returned here; results arrive in mGetCommentListener.
     */
    private void getComments(boolean isTop) {
        CommentUtils.getComments(this, mPostModel, isTop);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("post", mPostModel);

        // Only the first visible PostViewHolderEx is saved. If the post row is scrolled away or
        // the post has no attachment pager, no "image_index" is written and the restore falls back
        // to 0.
        for (int i = 0; i < mRecyclerView.getChildCount(); ++i) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (viewHolder instanceof PostViewHolderEx) {
                bundle.putInt("image_index", ((PostViewHolderEx) viewHolder).getViewPagerIndex());
                break;
            }
        }

        super.onSaveInstanceState(bundle);
    }

    private void getData() {
        new AsyncTask<Void, Void, Void>() {
            // Filled on the background thread and read in onPostExecute on the main thread.
            private ArrayList<CommentModel> mModels = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Reads mPostModel, so the post must be set before this runs; comments are matched
                // on both post id and group id.
                mModels = Model.getModelsByQuery(CommentActivity.this, CommentModel.class, "postId=? AND groupId=?",
                        new String[]{
                                Long.toString(mPostModel.getPostId()),
                                Long.toString(mPostModel.getGroupId()),
                        });

                Collections.sort(mModels, new Comparator<CommentModel>() {
                    @Override
                    public int compare(CommentModel lhs, CommentModel rhs) {
                        // Arguments are reversed, giving descending date order: the newest comment
                        // comes first.
                        return rhs.getDate().compareTo(lhs.getDate());
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Comments are not shown directly; attachments are loaded first and both go to the
                // adapter together.
                if (mModels != null)
                    extractAttachments(mModels);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // убираем слушателя измения постов
        PostUtils.removePostListener(mOnPostChange);

        // убираем слушателя комментов
        CommentUtils.removeCommentListener(mGetCommentListener);

        // убираем скролл листенер
        mRecyclerView.removeOnScrollListener(mScrollListener);

        super.onDestroy();

        // The VK SDK helper receives the same destroy, resume and activity-result events as this
        // activity.
        VKUIHelper.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        AppUtils.fbLog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // Up/home simply finishes this activity.
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Загружаем аттачи поста и передаём их вместе с комментами в адаптер
     */
    private void extractAttachments(final ArrayList<CommentModel> commentModels) {
        new AsyncTask<Void, Void, Void>() {
            private ArrayList<AttachModel> mAttachModels;

            @Override
            protected Void doInBackground(Void... params) {
                // получаем список аттачей поста
                mAttachModels = Model.getModelsByQuery(CommentActivity.this, AttachModel.class,
                        "postId=?", new String[]{mPostModel.getIdl()});

                // кинем сам пост, как 0 элемент для пейджера с фотками
                mAttachModels.add(0, new AttachModel(mPostModel, 0));

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread. The comment list comes from the caller: either a fresh
                // database read or the adapter's current list after a post change.
                mCommentAdapter.setData(mPostModel, mAttachModels, commentModels, mInitialImageIndex);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Текущая позиция списка, т.е. номер 1-го показанного элемента
     */
    private int getCurrentPosition() {
        // -1 means the position could not be read, for example when the layout manager is not a
        // LinearLayoutManager; the scroll listener treats it like the top of the list.
        int result = -1;

        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            result = layoutManager.findFirstVisibleItemPosition();
        } catch (Exception e) {
        }

        return result;
    }

    private CommentUtils.OnGetCommentsListener mGetCommentListener = new CommentUtils.OnGetCommentsListener() {
        @Override
        public void onGetComment(boolean isEnd) {
            // The swipe spinner is stopped before the list is rebuilt.
            mSwipeRefreshLayout.setRefreshing(false);

            // сообщаем адаптеру есть ли еще комментарии
            mCommentAdapter.setIsEnd(isEnd);

            // получаем комменты из базы
            getData();
        }
    };

    private PostUtils.OnPostChangeListener mOnPostChange = new PostUtils.OnPostChangeListener() {
        @Override
        public void postsChange(long groupId, ArrayList<PostModel> postModels, boolean isAddedNewModels) {
        }

        @Override
        public void postChange(PostModel postModel) {
            // Only changes to the post shown here are taken. The new model replaces the old one,
            // and attachments are reloaded around the adapter's current comments, which are still
            // null if the first database read has not finished.
            if (Utils.isStringsEquals(mPostModel.getIdl(), postModel.getIdl())) {
                mPostModel = postModel;
                extractAttachments(mCommentAdapter.getModels());
            }
        }
    };

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // -1 shows the action bar, +1 hides it and 0 leaves it alone. Near the top (first
            // visible row 0, or -1) the bar is always shown. Otherwise, scrolling down by more
            // than 5px hides it and scrolling up by more than 5px shows it, so a dy of 3 changes
            // nothing.
            int isShow = 0;
            if (getCurrentPosition() < 1)
                isShow = -1;
            else if (dy > 5)
                isShow = +1;
            else if (dy < -5)
                isShow = -1;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // isShowing() is checked so show() and hide() are only called when the state
                // actually flips.
                if (isShow == -1 && !actionBar.isShowing())
                    actionBar.show();
                else if (isShow == 1 && actionBar.isShowing())
                    actionBar.hide();
            }
        }
    };
}
