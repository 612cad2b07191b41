/*
 * Fetches wall posts for a feed, merges them with the PostModel rows cached in the database, and
 * sends the merged, sorted list to registered listeners. The app's own feed is read from the app
 * API in getPosts. Community feeds go through getPostsFromVk, which loads the cache and tries a VK
 * SDK request; on an init or request error it repeats the request over plain HTTP, and both routes
 * end in savePostsFromVk. Each route matches fetched posts to cached ones by getIdl, updates
 * changed rows, inserts new ones and drops pinned posts that no longer appear on a top refresh. It
 * wipes the feed's cache when a page has no non-pinned overlap with it, and then splices ad posts
 * into the final list.
 */
package com.melvirix.vkgames.post;

import android.content.Context;
import android.os.AsyncTask;

import com.melvirix.vkgames.post.adpost.AdPostModel;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.JsonHelper;
import com.calvotor.common_lib.utils.Utils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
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

public class PostUtils {

    /**
     * Page size for every wall.get request, on the app API and on both VK routes.
     */
    private static final int POST_COUNT = 15;
    /**
     * How many cached posts an older-page request steps back over, so the new page overlaps what
     * is stored. For example, 40 cached posts give offset 38.
     */
    private static final int POST_LAPPING = 2;
    /**
     * Shared by every fetch task. It is iterated in onPostExecute on the main thread, and in
     * updateModel on the caller's thread.
     */
    private static final ArrayList<OnPostChangeListener> mPostListeners = new ArrayList<>();

    public static void addPostListener(OnPostChangeListener listener){
        mPostListeners.add(listener);
    }
    public static void removePostListener(OnPostChangeListener listener){
        mPostListeners.remove(listener);
    }


    /**
     * Refreshes the app's own feed in one background task. isTop true asks for the newest page
     * with no offset; false asks for the page after the cached posts. Listeners receive the full
     * cached list, sorted and with ads, even when the request fails, because the reload runs after
     * the fetch.
     */
    public static void getPosts(final Context context, final boolean isTop){
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<PostModel> mModels = new ArrayList<>();
            // A top refresh always reports new models, whatever the response holds. An older-page
            // load reports new models only when an unknown post arrives.
            private boolean mIsAddedNewModels = isTop;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final long feedId = VkHelper.OWN;  //common feed has 0 id
                    boolean isLapping = false;
                    ArrayList<PostModel> oldModels = Model.getModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});
                    // Past 1000 cached rows, the whole PostModel table is cleared, which removes
                    // every feed's posts and not only this one. The merge then treats everything
                    // as new.
                    if (oldModels.size() > 1000) { //rough limit
                        Model.deleteAllModelsFromDB(context, PostModel.class);
                        oldModels = new ArrayList<>();
                    }

                    // Index of cached posts by id, used to tell known posts from new ones and to
                    // compare content.
                    HashMap<String, PostModel> ids = new HashMap<>(oldModels.size());
                    for(PostModel model : oldModels){
                        ids.put(model.getIdl(), model);
                    }
                    // Only a top refresh checks pinned posts. Cached pinned posts that the new
                    // page does not return as pinned are deleted below.
                    HashMap<String, PostModel> pinnedModels = null;
                    if (isTop) {
                        pinnedModels = new HashMap<>();
                        for(PostModel model : oldModels){
                            if(model.isPinned()){
                                pinnedModels.put(model.getIdl(), model);
                            }
                        }
                    }
                    HttpClient client = new DefaultHttpClient();
                    String getURL = AppUtils.API_ENDPOINT + "/wall.get?count=" + POST_COUNT;
                    // With 2 or fewer cached posts, no offset is sent, so the request returns the
                    // newest page.
                    if(!isTop && (oldModels.size() > POST_LAPPING)) {
                        getURL += "&offset=" + (oldModels.size() - POST_LAPPING);   //get posts not only new, but undownloaded old too
                    }
                    HttpGet get = new HttpGet(getURL);
                    get.addHeader("Accept-Encoding", "gzip");
                    String token = ApiHelper.getToken(context);
                    // The session token goes in a cookie only when one is stored. Otherwise the
                    // request goes out anonymous.
                    if(!Utils.isStringEmpty(token)) {
                        get.addHeader("Cookie", "token=" + token + ";");
                    }
                    HttpResponse responseGet = client.execute(get);
                    JSONObject jsonObject = AppUtils.extractJson(responseGet);
                    // The connection manager is shut down only after extractJson has consumed the
                    // response body.
                    client.getConnectionManager().shutdown();
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.getJSONArray("response");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                PostModel postModel = new PostModel(context, feedId, jsonObj);
                                // A known non-pinned post proves the page connects to the cache.
                                // Pinned posts do not count, because a pinned post can show up on
                                // any page.
                                if (ids.keySet().contains(postModel.getIdl())) { //this model already known
                                    if(!postModel.isPinned()){
                                        isLapping = true;
                                    }
                                    PostModel oldModel = ids.get(postModel.getIdl());
                                    if (!oldModel.isEqual(postModel)) {
                                        Model.updateOrInsertModelInDb(postModel, context);
                                    }
                                } else {
                                    mModels.add(postModel);        //else insert to db
                                    mIsAddedNewModels = true;
                                }
                                // Whatever remains in pinnedModels after the loop is a cached
                                // pinned post that was not returned as pinned.
                                if((pinnedModels != null) && postModel.isPinned() && pinnedModels.containsKey(postModel.getIdl())){
                                    pinnedModels.remove(postModel.getIdl()); //pinned post still present - keep it
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Each stale pinned post is deleted from the database and looked for among the
                    // new models of this run.
                    if((pinnedModels != null) && (pinnedModels.size() > 0)){
                        for(String id : pinnedModels.keySet()) {    //remove old pinned posts that are no longer returned as pinned
                            PostModel deletedModel = pinnedModels.get(id);
                            Model.deleteModel(context, deletedModel);
                            for(PostModel model : mModels){
                                if(model.getIdl() == deletedModel.getIdl()){
                                    mModels.remove(pinnedModels.get(id));
                                    break;
                                }
                            }
                        }
                    }

                    // If no fetched post overlapped the cache, the stored feed cannot be joined to
                    // the new page. The feed's rows are deleted first, so only the new models
                    // remain.
                    if( mModels.size() > 0){
                        if(isLapping) {
                            Model.updateOrInsertModelsInDb(mModels, context);
                        } else{  //no lapping to previous posts, so this and older posts are obsolete - delete
                            Model.deleteModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});
                            Model.updateOrInsertModelsInDb(mModels, context);
                        }
                    }

                    // The list from the database is reloaded so listeners get the cached posts and
                    // the new ones together, not only this page.
                    mModels = Model.getModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});    //everything in db (previous and new)
                    Collections.sort(mModels, PostModel.getComparator());
                    // Ads are inserted after sorting, so their positions count from the top of the
                    // sorted feed.
                    injectAdPosts(context, feedId, mModels, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs even if doInBackground threw. In that case mModels holds whatever it had
                // reached, possibly still the empty initial list.
                for(OnPostChangeListener listener : mPostListeners){
                    listener.postsChange(VkHelper.OWN, mModels, mIsAddedNewModels);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * First step for a community feed. It reads the cache and works out the offset in the
     * background, then starts the network request from the main thread.
     */
    public static void getPostsFromVk(final Context context, final boolean isTop, final long feedId){
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<PostModel> mOldModels;
            // -1 means no offset. It is set only for an older-page load with more than
            // POST_LAPPING cached posts.
            private int mOffset = -1;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mOldModels = Model.getModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});
                    if (mOldModels.size() > 1000) { //rough limit
                        Model.deleteAllModelsFromDB(context, PostModel.class);
                        mOldModels = new ArrayList<>();
                    }
                    if(!isTop && (mOldModels.size() > POST_LAPPING)) {
                        mOffset = mOldModels.size() - POST_LAPPING;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // mOldModels stays null if the database read threw, and it is passed on unchanged.
                requestPostsFromVk(context, isTop, feedId, mOldModels, mOffset);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Tries the authenticated VK SDK route. Both an init failure and a request failure fall back
     * to the plain HTTP route with the same arguments, so the caller always ends up in
     * savePostsFromVk.
     */
    private static void requestPostsFromVk(final Context context, final boolean isTop, final long feedId, final ArrayList<PostModel> oldModels, final int offset) {
        VkHelper.initWithoutAuth(context, new VkHelper.OnVkInitListener(){
            @Override
            public void onSuccess(VKAccessToken token) {
                VKParameters params;
                // The owner id is negated because the VK API addresses community walls by negative
                // owner ids. An offset of 0 or -1 is left out.
                if(offset > 0){
                    params = VKParameters.from("owner_id", -feedId, "count", POST_COUNT, "offset", offset);
                } else{
                    params = VKParameters.from("owner_id", -feedId, "count", POST_COUNT);
                }
                VKRequest postsRequest = new VKRequest("wall.get", params);
                postsRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // The SDK response nests posts under response.items. If the JSON does not
                        // convert to a map, null goes on, and no new posts are merged.
                        Map<String, Object> map = JsonHelper.toMap(response.json);
                        if(map != null){
                            map = Utils.map2map(map, "response");
                        }
                        // isAuth true lets the update below overwrite the stored like state.
                        savePostsFromVk(context, isTop, feedId, oldModels, map == null ? null : Utils.map2list(map, "items"), true);
                    }
                    @Override
                    public void onError(VKError error) {
                        getPostsFromVkWoAuth(context, isTop, feedId, oldModels, offset);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                getPostsFromVkWoAuth(context, isTop, feedId, oldModels, offset);
            }

            @Override
            public void onGetOwnToken(String token) {
            }
        });
    }


    /**
     * Plain HTTP fallback with no token. If the request or parsing throws, mResponseList stays
     * null, and savePostsFromVk still runs and just reloads and reports the cache.
     */
    private static void getPostsFromVkWoAuth(final Context context, final boolean isTop, final long feedId, final ArrayList<PostModel> oldModels, final int offset) {
        new AsyncTask<Void, Void, Void>() {

            private List<Object> mResponseList = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    // The same negated owner id and page size as the SDK route, built into the URL
                    // by hand.
                    String getURL = AppUtils.VK_API_ENDPOINT + "/wall.get?owner_id=-" + Long.toString(feedId) + "&count=" + POST_COUNT;
                    if(offset > 0){
                        getURL += ("&offset=" + offset);
                    }
                    HttpGet get = new HttpGet(getURL);
                    get.addHeader("Accept-Encoding", "gzip");
                    HttpResponse responseGet = client.execute(get);
                    // This route reads the posts straight from the top-level response list, not
                    // from response.items as the SDK route does.
                    mResponseList = extractResponseArray(responseGet);
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                savePostsFromVk(context, isTop, feedId, oldModels, mResponseList, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared merge step for both VK routes. It takes the cached posts passed in, reconciles the
     * fetched maps against them with the same lapping and pinned rules as getPosts, and notifies
     * listeners with this feedId.
     */
    private static void savePostsFromVk(final Context context, final boolean isTop, final long feedId, final ArrayList<PostModel> oldModels, final List<Object> responseList, final boolean isAuth) {
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<PostModel> mModels = new ArrayList<>();
            // As in getPosts, a top refresh always reports new models.
            private boolean mIsAddedNewModels = isTop;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    boolean isLapping = false;
                    HashMap<String, PostModel> pinnedModels = null;
                    if (isTop) {
                        pinnedModels = new HashMap<>();
                        for(PostModel model : oldModels){
                            if(model.isPinned()){
                                pinnedModels.put(model.getIdl(), model);
                            }
                        }
                    }
                    ArrayList<PostModel> tempModels = new ArrayList<>();
                    if(responseList != null) {
                        for(Object obj : responseList){
                            // Entries that are not maps are ignored, and a map that PostModel
                            // fails to parse is skipped without logging.
                            if(obj instanceof Map){
                                try {
                                    PostModel postModel = new PostModel(context, feedId, (Map) obj);
                                    tempModels.add(postModel);
                                } catch (Exception e) { //skip entries that fail to parse
                                }
                            }
                        }
                    }
                    // For feeds where PostModel.isGibrid is true, comment counts are filled in
                    // through ApiHelper before the comparison with cached posts, so count changes
                    // count as content changes.
                    if(PostModel.isGibrid(feedId)){
                        ApiHelper.getCommentCount(feedId, tempModels);
                    }
                    HashMap<String, PostModel> ids = new HashMap<>(oldModels.size());
                    for(PostModel model : oldModels){
                        ids.put(model.getIdl(), model);
                    }
                    for(PostModel postModel : tempModels) {
                        if (ids.keySet().contains(postModel.getIdl())) { //this model already known
                            if(!postModel.isPinned()){
                                isLapping = true;
                            }
                            PostModel oldModel = ids.get(postModel.getIdl());
                            if (!oldModel.isEqual(postModel)) {
                                // isReposted is always passed as excluded to the update. isLiked
                                // is excluded too when the data came from the fallback route with
                                // no token.
                                HashSet<String> excludeFields = new HashSet<>();
                                if(!isAuth){
                                    excludeFields.add("isLiked");
                                }
                                excludeFields.add("isReposted");
                                Model.updateOrInsertModelInDbEx(postModel, context, excludeFields);
                            }
                        } else {
                            mModels.add(postModel);        //else insert to db
                            mIsAddedNewModels = true;
                        }
                        if(pinnedModels != null && postModel.isPinned() && pinnedModels.containsKey(postModel.getIdl())){
                            pinnedModels.remove(postModel.getIdl()); //pinned post still present - keep it
                        }
                    }

                    if((pinnedModels != null) && (pinnedModels.size() > 0)){
                        for(String id : pinnedModels.keySet()) {    //remove old pinned posts that are no longer returned as pinned
                            PostModel deletedModel = pinnedModels.get(id);
                            Model.deleteModel(context, deletedModel);
                            for(PostModel model : mModels){
                                if(model.getIdl() == deletedModel.getIdl()){
                                    mModels.remove(pinnedModels.get(id));
                                    break;
                                }
                            }
                        }
                    }

                    // The same rule as in getPosts: new models with no overlap replace the feed's
                    // whole cache.
                    if(mModels.size() > 0){
                        if(isLapping) {
                            Model.updateOrInsertModelsInDb(mModels, context);
                        } else{  //no lapping to previous posts, so this and older posts are obsolete - delete
                            Model.deleteModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});
                            Model.updateOrInsertModelsInDb(mModels, context);
                        }
                    }
                    // Reloads this feed's rows, so listeners get cached and new posts sorted
                    // together.
                    mModels = Model.getModelsByQuery(context, PostModel.class, "groupId=?", new String[]{Long.toString(feedId)});    //everything in db (previous and new)
                    Collections.sort(mModels, PostModel.getComparator());
                    injectAdPosts(context, feedId, mModels, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for(OnPostChangeListener listener : mPostListeners){
                    listener.postsChange(feedId, mModels, mIsAddedNewModels);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves one changed post and notifies listeners on the calling thread right away, with no
     * background task.
     */
    public static void updateModel(Context context, PostModel model){
        Model.updateOrInsertModelInDb(model, context);
        for(OnPostChangeListener listener : mPostListeners){
            listener.postChange(model);
        }

    }

    /**
     * Reads the gzipped entity into a map and returns its response list. It returns null when
     * there is no entity, the body is not a JSON object, or the key is absent.
     */
    private static ArrayList<Object> extractResponseArray(HttpResponse response) throws IOException {
        ArrayList<Object> list = null;
        HttpEntity entityGet = response.getEntity();
        if (entityGet != null) {
            InputStream inputStream = Utils.gzipInputStream(entityGet.getContent());
            Map<String, Object> map = JsonHelper.toMap(Utils.inputStreamToString(inputStream));
            inputStream.close();
            if(map != null){
                list = Utils.map2list(map, "response");
            }
        }
        return list;
    }

    /**
     * postsChange carries a feed's full refreshed list and whether a new post arrived. postChange
     * carries a single updated post.
     */
    public interface OnPostChangeListener{
        void postsChange(long feedId, ArrayList<PostModel> models, boolean isAddedNewModels);
        void postChange(PostModel model);
    }

    /**
     * Inserts ad posts into models in place. isFromInet chooses a fresh ad list from ApiHelper
     * over the ads cached for the feed. Since the inserts go into an ArrayList<PostModel>,
     * AdPostModel is a PostModel subtype.
     */
    public static void injectAdPosts(Context context, long feedId, ArrayList<PostModel> models, boolean isFromInet){
        ArrayList<AdPostModel> adModels;
        if(isFromInet){
            adModels = ApiHelper.getAdPosts(context, feedId);
        } else{
            adModels = Model.getModelsByQuery(context, AdPostModel.class, "groupId=?", new String[]{Long.toString(feedId)});
        }
        // With no ads, the list is left unchanged.
        if((adModels == null) || (adModels.size() == 0)){
            return;
        }
        // Ads go at indexes 3, 19, 39, 59 and on, in steps of 20, counted in the list as it grows.
        // Because of the i < size test, an ad is never appended at the end. For example, 50 posts
        // and 2 ads give ad0 at 3, ad1 at 19 and ad0 at 39; then 59 is past the size of 53, so the
        // loop stops.
        for(int i=3, adCount = 0; i < models.size(); adCount++, i = (i <= 3) ? 19 : i + 20){
            AdPostModel adPostModel = adModels.get(adCount);
            models.add(i, adPostModel);
            // After the last ad, the counter is set to -1 so the loop's increment brings it back
            // to 0, and the ads cycle in order.
            if(adCount >= adModels.size() - 1){
                adCount = -1;
            }
        }
    }

}
