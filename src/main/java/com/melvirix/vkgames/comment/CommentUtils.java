/*
 * Fetches a post's comments from a server in the background, merges them with the comments already
 * stored for that post and tells registered listeners when the work is done. getComments picks one
 * of two tasks by post type. Each task reads the stored comments, builds a paged request, turns
 * each reply item into a CommentModel and keeps only those not stored yet. The first task stores
 * its result directly, while the VK task hands new comments to a third task that looks up author
 * names and photos before storing them. All tasks report to one static listener list from
 * onPostExecute, that is, on the main thread.
 */
package com.melvirix.vkgames.comment;

import android.content.Context;
import android.os.AsyncTask;

import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.utils.AppUtils;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.JsonHelper;
import com.calvotor.common_lib.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUtils {
    /**
     * Number of comments asked of the server per request.
     */
    private static final int COMMENT_COUNT = 5;
    /**
     * How many already stored comments a follow-up request reaches back over. The new page then
     * shares comments with the stored ones, and that overlap can be detected.
     */
    private static final int COMMENT_LAPPING = 2;
    /**
     * Shared by all tasks and never cleared here, so a listener stays registered until it is
     * removed. A listener must not add or remove listeners inside onGetComment, because the
     * for-each loops in onPostExecute would then throw ConcurrentModificationException.
     */
    private static final ArrayList<OnGetCommentsListener> mCommentListeners = new ArrayList<OnGetCommentsListener>();

    public interface OnGetCommentsListener {
        void onGetComment(boolean isEmpty);
    }

    public static void addCommentListener(OnGetCommentsListener onGetCommentsListener) {
        mCommentListeners.add(onGetCommentsListener);
    }

    public static void removeCommentListener(OnGetCommentsListener onGetCommentsListener) {
        mCommentListeners.remove(onGetCommentsListener);
    }

    /**
     * Posts that are not VK posts, or are hybrid or ads, go to the app's own endpoint, and plain
     * VK posts go to the VK endpoint. Each task starts itself in its constructor, so the created
     * object need not be kept. isTop asks for the first page instead of continuing after the
     * stored comments.
     */
    public static void getComments(Context activity, PostModel post, boolean isTop) {
        if (!post.isVk() || post.isGibrid() || post.isAds())
            new GetCommentsTask(activity, post.isGibrid(), post.getGroupId(), post.getPostId(), isTop);
        else
            new GetCommentsTaskVK(activity, post.getGroupId(), post.getPostId(), isTop);
    }

    private static class GetCommentsTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private long mGroupId, mPostId;
        private ArrayList<CommentModel> mModels = new ArrayList<CommentModel>();
        private boolean mIsLapping = false, mIsGibrid, mIsTop;

        public GetCommentsTask(Context context, boolean isGibrid, long groupId, long postId, boolean isTop) {
            mContext = context;
            mIsGibrid = isGibrid;
            mGroupId = groupId;
            mPostId = postId;
            mIsTop = isTop;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // получим текущие комменты
                ArrayList<CommentModel> oldModels = CommentModel.getModelsByQuery(mContext, CommentModel.class, "postId=? AND groupId=?",
                        new String[]{Long.toString(mPostId), Long.toString(mGroupId)});
                HashSet<String> ids = new HashSet<String>(oldModels.size());
                for (CommentModel model : oldModels)
                    ids.add(model.getIdl());

                // Инициализировать стандартные параметры
                HttpClient httpclient = new DefaultHttpClient();
                String getUrl = AppUtils.API_ENDPOINT + (mIsGibrid ? "/vkwall.getComments" : "/wall.getComments") + "?post_id=" + Long.toString(mPostId) + "&count=" + COMMENT_COUNT;
                if (mIsGibrid)
                    getUrl += "&group_id=" + mGroupId;
                // Paging example: with 7 stored comments and isTop false, the offset is 5, so the
                // page starts on two comments the client already holds. With 2 or fewer stored, no
                // offset is sent and the first page is fetched.
                if (!mIsTop && oldModels.size() > COMMENT_LAPPING)
                    getUrl += "&offset=" + (oldModels.size() - COMMENT_LAPPING);
                HttpGet httpget = new HttpGet(getUrl);
                httpget.addHeader("Accept-Encoding", "gzip");
                HttpResponse response = httpclient.execute(httpget);
                JSONObject json = AppUtils.extractJson(response);
                httpclient.getConnectionManager().shutdown();
                // When there is no usable body, the task ends with no models, so listeners hear
                // isEmpty true.
                if (json == null)
                    return null;
                JSONArray array = json.getJSONArray("response");
                if (array == null)
                    return null;

                // ставим комменты
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        CommentModel model = new CommentModel(mGroupId, mPostId, object);
                        // A comment already stored marks the page as overlapping and is not added
                        // again, which leaves mModels with only the new comments.
                        if (ids.contains(model.getIdl()))
                            mIsLapping = true;
                        else
                            mModels.add(model);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // If the page overlapped stored comments, it continues the same list and only the
                // new ones are upserted. Otherwise the stored list is treated as stale: every
                // comment of this post is deleted before the new page is saved.
                if (mIsLapping)
                    Model.updateOrInsertModelsInDb(mModels, mContext);
                else {
                    CommentModel.deleteModelsByQuery(mContext, CommentModel.class, "postId=? AND groupId=?", new String[]{Long.toString(mPostId), Long.toString(mGroupId)});
                    Model.updateOrInsertModelsInDb(mModels, mContext);
                }
            } catch (Exception e) {
                // Any failure, network or database, is only printed, and listeners are still
                // notified from onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // isEmpty is true when the request brought no new comments, including when it failed
            // or only repeated stored ones.
            for (OnGetCommentsListener listener : mCommentListeners)
                listener.onGetComment(mModels.size() == 0);
        }
    }

    private static class GetCommentsTaskVK extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private long mGroupId, mPostId;
        private ArrayList<CommentModel> mModels = new ArrayList<CommentModel>();
        private boolean mIsLapping = false, mIsTop;

        public GetCommentsTaskVK(Context context, long groupId, long postId, boolean isTop) {
            mContext = context;
            mGroupId = groupId;
            mPostId = postId;
            mIsTop = isTop;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // получим текущие комменты
                ArrayList<CommentModel> oldModels = CommentModel.getModelsByQuery(mContext, CommentModel.class, "postId=? AND groupId=?",
                        new String[]{Long.toString(mPostId), Long.toString(mGroupId)});
                HashSet<String> ids = new HashSet<String>(oldModels.size());
                for (CommentModel model : oldModels)
                    ids.add(model.getIdl());

                // Инициализировать стандартные параметры
                HttpClient httpclient = new DefaultHttpClient();
                // The minus sign before the group id forms the owner_id of a group wall, and
                // sort=desc asks for the newest comments first.
                String getUrl = AppUtils.VK_API_ENDPOINT + "/wall.getComments?owner_id=-" + Long.toString(mGroupId)
                        + "&post_id=" + Long.toString(mPostId) + "&sort=desc&count=" + COMMENT_COUNT;
                if (!mIsTop && oldModels.size() > COMMENT_LAPPING)
                    getUrl += "&offset=" + (oldModels.size() - COMMENT_LAPPING);
                HttpGet httpget = new HttpGet(getUrl);
                httpget.addHeader("Accept-Encoding", "gzip");
                HttpResponse response = httpclient.execute(httpget);
                List<Object> listComments = extractResponseArray(response);
                httpclient.getConnectionManager().shutdown();
                if (listComments == null)
                    return null;

                // сохраняем комментарии
                for (Object object : listComments) {
                    // Reply items that did not parse to a map are skipped.
                    if (object instanceof Map) {
                        CommentModel model = new CommentModel(mGroupId, mPostId, (Map) object);
                        if (ids.contains(model.getIdl()))
                            mIsLapping = true;
                        else
                            mModels.add(model);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With nothing new, the chain ends here with isEmpty true. Otherwise author details
            // are fetched before anything is stored or listeners are told.
            if (mModels.size() == 0) {
                for (OnGetCommentsListener listener : mCommentListeners)
                    listener.onGetComment(true);
            } else
                new FillDataComments(mContext, mModels, mIsLapping, mGroupId, mPostId);
        }
    }

    /**
     * Reads the gzip-decoded body, parses it into nested maps and returns what Utils.map2list
     * gives for the "response" key. It returns null when there is no entity or the body does not
     * parse. The stream is closed after reading, and an IOException passes to the caller, whose
     * catch block prints it.
     */
    private static ArrayList<Object> extractResponseArray(HttpResponse response) throws IOException {
        ArrayList<Object> list = null;
        // получим записи в object
        HttpEntity entityGet = response.getEntity();
        if (entityGet != null) {
            // получить текст ответа
            InputStream inputStream = Utils.gzipInputStream(entityGet.getContent());
            String res = Utils.inputStreamToString(inputStream);
            Map<String, Object> posts = JsonHelper.toMap(res);
            inputStream.close();
            if (posts == null)
                return null;
            list = Utils.map2list(posts, "response");
        }
        return list;
    }

    /**
     * Third step of the VK path: resolves each new comment's author, then stores the comments
     * under the same overlap rule as GetCommentsTask.
     */
    private static class FillDataComments extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private boolean mIsLapping;
        private long mGroupId, mPostId;
        private ArrayList<CommentModel> mModels = new ArrayList<CommentModel>();

        public FillDataComments(Context context, ArrayList<CommentModel> models, boolean isLapping, long groupId, long postId) {
            mContext = context;
            mModels = models;
            mIsLapping = isLapping;
            mGroupId = groupId;
            mPostId = postId;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Инициализировать стандартные параметры
                StringBuilder sb = new StringBuilder();
                // Each author id is followed by a comma, so ids 3 and 8 give "3,8," for the uids
                // parameter. An author with several comments appears several times.
                for (CommentModel model : mModels)
                    sb.append(model.getFromId() + ",");
                HttpClient httpclient = new DefaultHttpClient();
                String getUsers = AppUtils.VK_API_ENDPOINT + "/users.get?uids=" + sb.toString() + "&fields=photo_100";
                HttpGet httpget = new HttpGet(getUsers);
                httpget.addHeader("Accept-Encoding", "gzip");
                HttpResponse response = httpclient.execute(httpget);
                List<Object> users = extractResponseArray(response);
                httpclient.getConnectionManager().shutdown();
                if (users != null) {
                    // Indexes the users by uid so each comment finds its author with one lookup.
                    HashMap<Long, Map> map = new HashMap<Long, Map>(users.size());
                    for (Object object : users)
                        if (object instanceof Map) {
                            Map user = (Map) object;
                            map.put(Utils.map2long(user, "uid"), user);
                        }

                    for (CommentModel model : mModels) {
                        Map user = map.get(model.getFromId());
                        // A comment whose author is missing from the reply keeps an empty name and
                        // photo.
                        if (user != null) {
                            model.setUserName(Utils.map2string(user, "first_name") + " " + Utils.map2string(user, "last_name"));
                            model.setUserPhoto(Utils.map2string(user, "photo_100"));
                        }
                    }

                    // сохраним новые значения
                    if (mIsLapping)
                        Model.updateOrInsertModelsInDb(mModels, mContext);
                    else {
                        CommentModel.deleteModelsByQuery(mContext, CommentModel.class, "postId=? AND groupId=?",
                                new String[]{Long.toString(mPostId), Long.toString(mGroupId)});
                        Model.updateOrInsertModelsInDb(mModels, mContext);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Always reports isEmpty false, since this task starts only with a non-empty list,
            // whether or not the save succeeded.
            for (OnGetCommentsListener listener : mCommentListeners)
                listener.onGetComment(false);
        }
    }
}
