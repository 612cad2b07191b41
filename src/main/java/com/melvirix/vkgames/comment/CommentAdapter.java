/*
 * Feeds the comment screen's list with five row kinds: a header placeholder at 0, the post at 1,
 * the comments from 2 on, and a trailing progress row while more comments may exist. The post row
 * uses the attachment-pager holder when the attachment list has more than one entry, which, with
 * the post itself at index 0, means at least one real attachment. Binding the progress row calls
 * OnProgressShowListener, which the activity uses to fetch more. For example, with a post, 3
 * comments and mIsEnd false, the count is 6: rows 2 to 4 are comments and row 5 is the progress
 * row.
 */
package com.melvirix.vkgames.comment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostViewHolder;
import com.melvirix.vkgames.post.ProgressViewHolder;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final int POST_TYPE = 0;
    private static final int POST_TYPE_EX = 1;
    private static final int COMMENT_TYPE = 2;
    private static final int PROGRESS_TYPE = 3;
    private static final int HEADER_TYPE = 4;

    private PostModel mPostModel = null;
    private ArrayList<AttachModel> mAttachModels;
    private ArrayList<CommentModel> mModels = null;
    private int mInitialImageIndex;
    private boolean mIsEnd = false;

    private OnProgressShowListener mOnProgressShowListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case POST_TYPE: {
                viewHolder = PostViewHolder.create(viewGroup, false);
                break;
            }
            case POST_TYPE_EX: {
                viewHolder = PostViewHolderEx.create(viewGroup);
                break;
            }
            case COMMENT_TYPE: {
                viewHolder = CommentViewHolder.create(viewGroup);
                break;
            }
            case PROGRESS_TYPE: {
                viewHolder = ProgressViewHolder.create(viewGroup);
                break;
            }
            case HEADER_TYPE: {
                // RecyclerView.ViewHolder is abstract, so the header row uses an empty anonymous
                // subclass around the inflated placeholder.
                viewHolder = new RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_header_actionbar, viewGroup, false)) {
                };
                break;
            }
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PostViewHolderEx) {
            PostViewHolderEx postViewHolder = (PostViewHolderEx) viewHolder;
            // The last-row flag is true only when this row is the final one, e.g. a post with no
            // comments once mIsEnd is set.
            postViewHolder.bind(mPostModel, mAttachModels, position == getItemCount() - 1,
                    mInitialImageIndex);

        } else if (viewHolder instanceof PostViewHolder) {
            PostViewHolder postViewHolder = (PostViewHolder) viewHolder;
            postViewHolder.bind(mPostModel, position == getItemCount() - 1);

        } else if (viewHolder instanceof CommentViewHolder) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
            // отнимаем 2, потому что 0 - actionbar placeholder, 1 - post
            CommentModel model = mModels.get(position - 2);
            commentViewHolder.bind(model, position == getItemCount() - 1);

        } else if (viewHolder instanceof ProgressViewHolder) {
            // Fires on every bind of this row, including rebinds after notifyDataSetChanged, so
            // the listener may be asked to load more than once.
            if (mOnProgressShowListener != null)
                mOnProgressShowListener.onShow();
        }
    }

    @Override
    public int getItemCount() {
        int result = 1; // 1 -это actionbar placehold
        result += mPostModel == null ? 0 : 1; //  пост
        result += mModels == null ? 0 : mModels.size();
        // Before setData supplies comments (mModels null) there is no progress row, even when
        // mIsEnd is false.
        result += !mIsEnd && mModels != null ? 1 : 0; // +1 загрузка комментов

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int result = POST_TYPE_EX;
        if (position == 0)
            result = HEADER_TYPE;
        else if (position == 1) { // пост
            // mAttachModels must already be set when row 1 is requested.
            result = (mAttachModels.size() > 1) ? POST_TYPE_EX : POST_TYPE;
        } else {
            // Any row at or beyond 2 plus the comment count is the progress row; with 3 comments,
            // row 5 gives 5 - 2 = 3 >= 3.
            result = mModels == null ? PROGRESS_TYPE : (position - 2) >= mModels.size() ?
                    PROGRESS_TYPE : COMMENT_TYPE;
        }

        return result;
    }

    public ArrayList<CommentModel> getModels() {
        return mModels;
    }

    /**
     * Установка моделей
     */
    public void setData(PostModel postModel, ArrayList<AttachModel> attachModels,
                        ArrayList<CommentModel> models, int initialImageIndex) {
        mPostModel = postModel;
        mAttachModels = attachModels;
        mModels = models;
        mInitialImageIndex = initialImageIndex;

        // Keeps the post's comment count equal to the loaded list size; this writes to the
        // PostModel object the caller passed in.
        if (mPostModel != null && mModels != null)
            mPostModel.setComments(mModels.size());

        notifyDataSetChanged();
    }

    /**
     * Сообщаем адаптеру, что больше комментов нет
     */
    public void setIsEnd(boolean isEnd) {
        mIsEnd = isEnd;
        // Rebinding can show the progress row again and re-trigger its listener when mIsEnd goes
        // back to false.
        notifyDataSetChanged();
    }

    public void setOnProgressShowListener(OnProgressShowListener listener) {
        mOnProgressShowListener = listener;
    }

    public interface OnProgressShowListener {
        void onShow();
    }
}
