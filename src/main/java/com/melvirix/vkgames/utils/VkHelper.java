/*
 * Wraps the VK SDK for the app. It restores a VK token saved in shared preferences under
 * "vk_token", starts VK authorization when needed, and runs like, comment and video requests. The
 * like and comment methods go through init, which initializes the SDK with a fresh callback. Init
 * then either reports success to its OnVkInitListener at once or starts authorization. In the
 * second case, success arrives later through onReceiveNewToken, which also sends the token to the
 * app server via ApiHelper and returns the server's own token through onGetOwnToken. A static list
 * of OnVkAuthListener objects is told about logins, user info and logouts.
 */
package com.melvirix.vkgames.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostUtils;
import com.calvotor.common_lib.utils.Utils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkHelper {

    private static final String APP_ID = "YOUR_VK_APP_ID";
    /**
     * OWN and the ids below are positive group ids. The like and video requests negate them,
     * because VK identifies communities by negative owner ids.
     */
    public static final long OWN = 0;
    public static final long OWN_ADS = 1;
    public static final long GAMES_ID = 9802860;
    public static final long GAMES_INFORMER_ID = 93057020;
    public static final long LIVETV_ID = 13717984;
    /**
     * Requested on every authorize call, including re-authorization after a token expires.
     */
    private static final String[] sMyScope = new String[]{VKScope.FRIENDS, VKScope.GROUPS, VKScope.WALL, VKScope.PHOTOS, VKScope.VIDEO};
    /**
     * Holds each registered listener until removeVkAuthListener is called with it.
     */
    private static ArrayList<OnVkAuthListener> mVkAuthListeners = new ArrayList<>();

    public static void addVkAuthListener(OnVkAuthListener listener) {
        mVkAuthListeners.add(listener);
    }

    public static void removeVkAuthListener(OnVkAuthListener listener) {
        mVkAuthListeners.remove(listener);
    }

    /**
     * Restores the stored token and reports whether that gives a VK session. It never calls
     * authorize, so it shows no login screen. Unlike init, it does not require the app server
     * token. On failure the listener gets onError with a null error.
     */
    public static boolean initWithoutAuth(final Context context, final OnVkInitListener listener) {
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(context, "vk_token");
        init(context, token, listener);
        boolean result = VKSdk.isLoggedIn();
        if (result) {
            if (listener != null) {
                listener.onSuccess(VKSdk.getAccessToken());
            }
            for (OnVkAuthListener completeListener : mVkAuthListeners) {
                completeListener.onLogin();
                completeListener.onGetUserInfo(ApiHelper.getSelfName(context), ApiHelper.getSelfAvatar(context));
            }
        } else if (listener != null) {
            listener.onError(null);
        }
        return result;
    }

    /**
     * Has three outcomes. With no VK session, it authorizes. With a session but no stored server
     * token, it authorizes again. With both, it reports success and the server token at once and
     * notifies every auth listener.
     */
    public static void init(final Context context, final OnVkInitListener listener) {
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(context, "vk_token");
        init(context, token, listener);
        if (VKSdk.isLoggedIn()) {
            String ownToken = ApiHelper.getToken(context);
            if (Utils.isStringEmpty(ownToken)) {
                // Re-authorizing leads to onReceiveNewToken, which is where the VK token is sent
                // to the app server and the server token is obtained.
                VKSdk.authorize(sMyScope);
            } else {
                if (listener != null) {
                    listener.onSuccess(VKSdk.getAccessToken());
                    listener.onGetOwnToken(ownToken);
                }
                for (OnVkAuthListener completeListener : mVkAuthListeners) {
                    completeListener.onLogin();
                    completeListener.onGetUserInfo(ApiHelper.getSelfName(context), ApiHelper.getSelfAvatar(context));
                }
            }
        } else {
            VKSdk.authorize(sMyScope);
        }
    }

    /**
     * Each call gives the SDK a new callback bound to this call's context and listener. Tokens
     * obtained later are reported to that listener.
     */
    private static void init(final Context context, VKAccessToken token, final OnVkInitListener listener) {
        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onAccessDenied(VKError authorizationError) {
                if (listener != null) {
                    listener.onError(authorizationError);
                }
            }

            @Override
            public void onReceiveNewToken(VKAccessToken newToken) {
                super.onReceiveNewToken(newToken);
                // Saving first lets later init and initWithoutAuth calls restore this session on
                // the next launch.
                newToken.saveTokenToSharedPreferences(context, "vk_token");
                if (listener != null)
                    listener.onSuccess(newToken);
                for (OnVkAuthListener completeListener : mVkAuthListeners) {
                    completeListener.onLogin();
                }
                // Server failures reach only this call's listener. The user name and avatar
                // returned by the server go to all auth listeners.
                ApiHelper.sendTokenToServer(context, newToken, new ApiHelper.OnGetTokenListener() {
                    @Override
                    public void onSuccess(String token) {
                        if (listener != null)
                            listener.onGetOwnToken(token);
                    }

                    @Override
                    public void onError(VKError error) {
                        if (listener != null)
                            listener.onError(error);
                    }

                    @Override
                    public void onGetUserInfo(String name, String avatar) {
                        for (OnVkAuthListener completeListener : mVkAuthListeners) {
                            completeListener.onGetUserInfo(name, avatar);
                        }
                    }
                });
            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {
                // An expired token triggers a new authorization with the same scopes instead of an
                // error report.
                VKSdk.authorize(sMyScope);
            }

            @Override
            public void onCaptchaError(VKError captchaError) {
                new VKCaptchaDialog(captchaError).show();
            }
        }, APP_ID, token);

    }

    /**
     * Exceptions from the SDK logout are ignored, so the stored token and ApiHelper state are
     * still cleared and listeners are still notified.
     */
    public static void logout(Context context) {
        try {
            VKSdk.logout();
        } catch (Exception ignored) {

        }
        VKAccessToken.removeTokenAtKey(context, "vk_token");
        ApiHelper.logout(context);
        for (OnVkAuthListener completeListener : mVkAuthListeners) {
            completeListener.onLogout();
        }
    }

    /**
     * Toggles the like. It asks likes.isLiked, then calls addLike when the result is 0 or less and
     * removeLike otherwise. Each of those runs init again before its own request. Example: liked=1
     * leads to removeLike.
     */
    public static void like(final Context context, final PostModel postModel) {
        init(context, new OnVkInitListener() {
            @Override
            public void onSuccess(VKAccessToken vkAccessToken) {
                VKRequest vkRequest = new VKRequest("likes.isLiked",
                        VKParameters.from("type", "post", "owner_id", -postModel.getGroupId(), "item_id", postModel.getPostId()));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject result = response.json.getJSONObject("response");
                            // A response without "liked" changes nothing.
                            if (result.has("liked")) {
                                if (result.getInt("liked") <= 0)
                                    addLike(context, postModel);
                                else
                                    removeLike(context, postModel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }

            // Authorization errors are not passed on to the caller of like.
            @Override
            public void onError(VKError vkError) {

            }

            @Override
            public void onGetOwnToken(String token) {

            }
        });
    }

    /**
     * Adds a like to the post and, on a response that contains "likes", marks the model as liked
     * and stores it through PostUtils.updateModel.
     */
    public static void addLike(final Context context, final PostModel postModel) {
        init(context, new OnVkInitListener() {
            @Override
            public void onSuccess(VKAccessToken vkAccessToken) {
                VKRequest vkRequest = new VKRequest("likes.add",
                        VKParameters.from("type", "post", "owner_id", -postModel.getGroupId(), "item_id", postModel.getPostId()));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject result = response.json.getJSONObject("response");
                            if (result.has("likes")) {
                                postModel.setIsLiked(true);
                                // Takes the total count from the server rather than adding one
                                // locally, so concurrent likes by others are reflected.
                                postModel.setLikes(result.getInt("likes"));
                                PostUtils.updateModel(context, postModel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }

            @Override
            public void onError(VKError vkError) {

            }

            @Override
            public void onGetOwnToken(String token) {

            }
        });
    }

    /**
     * Mirror of addLike: on success it marks the model as not liked and stores the server's new
     * total.
     */
    public static void removeLike(final Context context, final PostModel postModel) {
        init(context, new OnVkInitListener() {
            @Override
            public void onSuccess(VKAccessToken vkAccessToken) {
                VKRequest vkRequest = new VKRequest("likes.delete",
                        VKParameters.from("type", "post", "owner_id", -postModel.getGroupId(), "item_id", postModel.getPostId()));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            JSONObject result = response.json.getJSONObject("response");
                            if (result.has("likes")) {
                                postModel.setIsLiked(false);
                                postModel.setLikes(result.getInt("likes"));
                                PostUtils.updateModel(context, postModel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }

            @Override
            public void onError(VKError vkError) {

            }

            @Override
            public void onGetOwnToken(String token) {

            }
        });
    }

    /**
     * Only three ids have names: OWN gets the app name, and two group ids get drawer labels. Every
     * other id, including OWN_ADS and LIVETV_ID, gets an empty string.
     */
    public static String getGroupName(Context context, long groupId) {
        if (groupId == OWN) {
            return context.getString(R.string.app_name);
        } else if (groupId == GAMES_INFORMER_ID) {
            return context.getString(R.string.drawer_item1);
        } else if (groupId == GAMES_ID) {
            return context.getString(R.string.drawer_item2);
        }
        return "";
    }

    /**
     * Unlike the like methods, ownerId is sent exactly as given, so the caller supplies the sign.
     * Both authorization errors and request results go to the caller's listener.
     */
    public static void addComment(Context context, long ownerId, long postId, String text, VKRequest.VKRequestListener listener) {
        init(context, new OnVkInitListener() {
            @Override
            public void onSuccess(VKAccessToken vkAccessToken) {
                VKRequest vkRequest = new VKRequest("wall.addComment",
                        VKParameters.from("owner_id", ownerId, "post_id", postId, "text", text));
                vkRequest.executeWithListener(listener);
            }

            @Override
            public void onError(VKError vkError) {
                listener.onError(vkError);
            }

            @Override
            public void onGetOwnToken(String token) {

            }
        });
    }

    /**
     * Skips init, so the caller must already have restored a session, as GetVideo does with
     * initWithoutAuth. The "videos" value joins the owner and video ids, e.g. "-123" and "456"
     * give "-123_456".
     */
    public static void openVideoPostWoInit(final Context context, final GetVideo.VideoAttachInterface videoAttachInterface) {
        VKRequest vkRequest = new VKRequest("video.get",
                VKParameters.from("owner_id", -videoAttachInterface.getGroupId(), "videos", videoAttachInterface.getVideoOwnerId() + "_" + videoAttachInterface.getVideoId()));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject result = response.json.getJSONObject("response");
                    if (result.has("items")) {
                        JSONArray data = result.getJSONArray("items");
                        // Only the first item's player URL is used. An empty items array throws
                        // here, and that failure leads to the fallback below.
                        String url = data.getJSONObject(0).getString("player");
                        if (!Utils.isStringEmpty(url)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when "items" is missing, the player URL is empty, or parsing throws. The
                // attachment's own link is opened instead.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoAttachInterface.getLinkUrl()));
                    context.startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // A failed request opens nothing, because the link fallback only runs in
                // onComplete.
                super.onError(error);
            }
        });
    }

    /**
     * Listeners receive onLogin and onGetUserInfo both from init paths that find an existing
     * session and after a new token.
     */
    public interface OnVkAuthListener {
        void onLogin();

        void onGetUserInfo(String name, String avatar);

        void onLogout();
    }

    /**
     * onSuccess is called either directly from init or later when a new token arrives.
     * onGetOwnToken carries the token issued by the app server, not the VK token.
     */
    public static abstract class OnVkInitListener {
        public abstract void onSuccess(VKAccessToken vkAccessToken);

        public abstract void onError(VKError vkError);

        public abstract void onGetOwnToken(String ownToken);
    }

}
