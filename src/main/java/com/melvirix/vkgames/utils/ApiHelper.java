/*
 * A client for the app's own HTTP server, plus a private SharedPreferences store, "AUTH_INFO",
 * that holds the server token and the user's id, name and avatar. sendTokenToServer trades a VK
 * access token for a server token taken from a Set-Cookie header and saves it with the profile.
 * getTokenAndAuthIfNeed returns the saved token or falls back to VK init. Comments, likes, reposts
 * and statistics go through ApiRequest, an AsyncTask that starts itself when it is built and posts
 * multipart form data with the token as a cookie. getCommentCount and getAdPosts run on the
 * caller's thread.
 */
package com.melvirix.vkgames.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostUtils;
import com.melvirix.vkgames.post.adpost.AdPostModel;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHelper
{
	private static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences("AUTH_INFO", Context.MODE_PRIVATE);
	}

	/**
	 * A non-empty stored token reaches the listener at once, on the calling thread. Otherwise the
	 * listener hears back only through VK init's onGetOwnToken or onError.
	 */
	public static void getTokenAndAuthIfNeed(final Context context, final OnGetTokenListener listener)
	{
		String token = getToken(context);
		if(Utils.isStringEmpty(token))
		{
			VkHelper.init(context, new VkHelper.OnVkInitListener()
			{
				@Override
				public void onSuccess(VKAccessToken vkAccessToken)
				{
					// ничего не делаем
				}

				@Override
				public void onError(VKError error)
				{
					listener.onError(error);
				}

				@Override
				public void onGetOwnToken(String token)
				{
					listener.onSuccess(token);
				}
			});
		} else
		{
			listener.onSuccess(token);
		}
	}

	public static String getToken(Context context)
	{
		// Returns "" before login and after logout; callers check it with Utils.isStringEmpty.
		return getSharedPreferences(context).getString("token", "");
	}

	public static String getSelfId(Context context)
	{
		return getSharedPreferences(context).getString("selfId", "");
	}

	public static String getSelfName(Context context)
	{
		return getSharedPreferences(context).getString("selfName", "");
	}

	public static String getSelfAvatar(Context context)
	{
		return getSharedPreferences(context).getString("selfAvatar", "");
	}

	private static void setParams(Context context, String token, String selfId, String selfName, String selfAvatar)
	{
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// getToken sees the new value right away.
		getSharedPreferences(context)
				.edit()
				.putString("token", token)
				.putString("selfId", selfId)
				.putString("selfName", selfName)
				.putString("selfAvatar", selfAvatar)
				.apply();
	}

	public static void logout(Context context)
	{
		// Removes all four keys, after which every getter returns "".
		getSharedPreferences(context)
				.edit()
				.remove("token")
				.remove("selfId")
				.remove("selfName")
				.remove("selfAvatar")
				.apply();
	}

	public static void sendTokenToServer(final Context context, final VKAccessToken vkAccessToken, final OnGetTokenListener listener)
	{
		new AsyncTask<Void, Void, Void>()
		{
			// These fields are filled in doInBackground and read in onPostExecute, on the main
			// thread.
			private String mToken = "";
			private String mSelfId = "";
			private String mSelfName = "";
			private String mSelfAvatar = "";

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					HttpClient httpClient = new DefaultHttpClient();
					// The VK user id and access token travel as query parameters of a GET request.
					String getURL = AppUtils.API_ENDPOINT + "/auth/getByVK?uid=" + vkAccessToken.userId + "&token=" + vkAccessToken.accessToken;
					HttpGet httpGet = new HttpGet(getURL);
					HttpResponse responseGet = httpClient.execute(httpGet);

					// The profile is read before the cookies. If a profile field is missing,
					// getString throws and the cookie loop is skipped.
					JSONObject jsonObject = AppUtils.extractJson(responseGet);
					httpClient.getConnectionManager().shutdown();
					if (jsonObject != null)
					{
						mSelfId = jsonObject.getString("id");
						mSelfName = jsonObject.getString("name");
						mSelfAvatar = jsonObject.getString("avatar");
					}

					Header[] headers = responseGet.getHeaders("Set-Cookie");
					if (headers != null)
					{
						for (Header h : headers)
						{
							List<HttpCookie> cookies = HttpCookie.parse(h.getValue());
							for (HttpCookie c : cookies)
							{
								// The cookie name is compared without regard to case. The break
								// leaves only the inner loop, so a later Set-Cookie header with
								// another token cookie can still replace mToken.
								if(Utils.isStringsEqualsNonCaseSensitive(c.getName(), "token"))
								{
									mToken = c.getValue();
									if(!Utils.isStringEmpty(mToken))
									{
										break;
									}
								}
							}
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// A failed request or an answer without the token or a profile field leaves the
				// token empty: then nothing is stored and onError gets a null VKError.
				if (Utils.isStringEmpty(mToken))
				{
					listener.onError(null);
					return;
				}
				// The values are stored before the listener runs, so the callbacks can already
				// read them through the getters.
				setParams(context, mToken, mSelfId, mSelfName, mSelfAvatar);
				listener.onSuccess(mToken);
				// Called only here, after onSuccess and with the stored name and avatar.
				listener.onGetUserInfo(mSelfName, mSelfAvatar);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * An anonymous subclass starts as soon as it is constructed; doInBackground runs on the thread
	 * pool and onPostExecute on the main thread. An empty mError means success to the subclasses
	 * that read it.
	 */
	private abstract static class ApiRequest extends AsyncTask<Void, Void, Void>
	{
		protected String mError = "";

		public ApiRequest()
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Sends each parameter as a UTF-8 text part to API_ENDPOINT plus urlPath. It returns the
		 * parsed object, or null with mError set: "answer error [body]" for a body that is not
		 * JSON, or the exception message for a request failure.
		 */
		protected JSONObject execute(String urlPath, String token, Map<String, String> params)
		{
			try
			{
				MultipartEntityBuilder entity = MultipartEntityBuilder.create();
				entity.setMode(HttpMultipartMode.RFC6532);
				ContentType utf8Type = ContentType.create("text/plain", "UTF-8");
				for (String key : params.keySet())
				{
					entity.addTextBody(key, params.get(key), utf8Type);
				}

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(AppUtils.API_ENDPOINT + urlPath);
				httpPost.setEntity(entity.build());
				httpPost.addHeader("Cookie", "token=" + token + ";");

				HttpResponse response = httpClient.execute(httpPost);
				String json = Utils.responseToString(response);
				httpClient.getConnectionManager().shutdown();
				JSONObject jsonObject;
				try
				{
					jsonObject = new JSONObject(json);
				} catch(Exception ex)
				{
					mError = "answer error [" + json + "]";
					jsonObject = null;
				}

				return jsonObject;
			} catch (Exception e)
			{
				mError = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
	}

	public static void addComment(final Context context, final String token, final PostModel postModel, final String text, final OnSendCommentListener listener)
	{
		new ApiRequest()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					// Posts with isGibrid true also send group_id and use /vkwall.addComment
					// instead of /wall.addComment.
					HashMap<String, String> hashMap = new HashMap<>(2);
					hashMap.put("post_id", Long.toString(postModel.getPostId()));
					hashMap.put("text", text);
					if(postModel.isGibrid())
					{
						hashMap.put("group_id", Long.toString(postModel.getGroupId()));
					}

					JSONObject json = execute(postModel.isGibrid() ? "/vkwall.addComment" : "/wall.addComment", token, hashMap);
					// A "reason" field in the answer counts as a server error. An answer without
					// it counts as success, and a null answer keeps the mError set by execute.
					if(json != null && json.has("reason"))
					{
						mError = json.getString("reason");
					}
				} catch (Exception ignored)
				{
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// Any exception thrown inside doInBackground is swallowed, so success is judged
				// only by mError.
				if(Utils.isStringEmpty(mError))
				{
					listener.onSuccess();
				} else
				{
					listener.onError(mError);
				}
			}
		};
	}

	public static void like(final Context context, final PostModel model)
	{
		// When authentication fails, onError does nothing, so the like is dropped with no
		// feedback; a successful like updates the model on the background thread.
		getTokenAndAuthIfNeed(context, new OnGetTokenListener()
		{
			@Override
			public void onSuccess(final String token)
			{
				new ApiRequest()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						try
						{
							HashMap<String, String> hashMap = new HashMap<>(1);
							hashMap.put("post_id", Long.toString(model.getPostId()));
							JSONObject json = execute("/like", token, hashMap);
							if (json != null && json.has("likes"))
							{
								int oldLikes = model.getLikes();
								int newLikes = json.getInt("likes");
								model.setLikes(newLikes);
								// The liked state is taken from the change in the count: 10 likes
								// becoming 11 gives true, and 10 becoming 10 or 9 gives false.
								model.setIsLiked(newLikes > oldLikes);
								PostUtils.updateModel(context, model);
							}
						} catch (Exception ignored)
						{
						}
						return null;
					}
				};
			}

			@Override
			public void onError(VKError vkError)
			{
			}
		});
	}

	public static void addRepost(final Context context, final String token, final PostModel model)
	{
		new ApiRequest()
		{
			// No initializer: it would run after the constructor has started the request and
			// could overwrite the result.
			boolean mIsOk;

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					HashMap<String, String> hashMap = new HashMap<>(1);
					hashMap.put("post_id", Long.toString(model.getPostId()));
					JSONObject json = execute("/repost", token, hashMap);
					// The model is marked reposted only when the answer contains "reposts"; the
					// toast is then shown from onPostExecute on the main thread.
					if (json != null && json.has("reposts"))
					{
						model.setIsReposted(true);
						model.setReposts(json.getInt("reposts"));
						PostUtils.updateModel(context, model);
						mIsOk = true;
					}
				} catch (Exception ignored)
				{
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (mIsOk)
				{
					Toast.makeText(context, R.string.toast_repost_success, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	public static void sendStatistics(final Context context,final String deviceId, final JSONArray events)
	{
		// A null or empty array sends nothing and creates no task.
		if(events == null || events.length() == 0)
		{
			return;
		}
		new ApiRequest()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("deviceId", deviceId);
					json.put("events", events);

					// The token is read when the task runs; an empty token gives the cookie
					// "token=;".
					String token = ApiHelper.getToken(context);
					HashMap<String, String> hashMap = new HashMap<>(1);
					hashMap.put("data", json.toString());
					// The answer is ignored, and a failed send is only logged and not retried.
					execute("/stat/pack", token, hashMap);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		};
	}

	/**
	 * Does its network I/O on the calling thread, so on Android it must be called from a
	 * background thread.
	 */
	public static void getCommentCount(long groupId, Collection<PostModel> models)
	{

		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder postIds = new StringBuilder();
			for (PostModel model : models)
			{
				postIds.append(model.getPostId()).append(";");
			}
			// Drops the trailing separator: ids 11 and 12 become "11;12". An empty collection
			// sends "posts=" with no ids.
			if (postIds.length() > 0)
			{
				postIds.deleteCharAt(postIds.length() - 1);
			}
			String getURL = AppUtils.API_ENDPOINT + "/vkwall.getCommentCount?posts=" + postIds.toString() + "&group_id=" + groupId;
			HttpGet httpGet = new HttpGet(getURL);
			httpGet.addHeader("Accept-Encoding", "gzip");
			HttpResponse responseGet = httpClient.execute(httpGet);
			JSONObject jsonObject = AppUtils.extractJson(responseGet);
			httpClient.getConnectionManager().shutdown();
			if (jsonObject != null)
			{
				for (PostModel model : models)
				{
					String key = Long.toString(model.getPostId());
					// The answer maps post ids, as strings, to counts. Models absent from it, or
					// every model after a failure, keep their old counts.
					if (jsonObject.has(key))
					{
						model.setComments(jsonObject.getInt(key));
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static ArrayList<AdPostModel> getAdPosts(Context context, long feed)
	{
		ArrayList<AdPostModel> models = new ArrayList<>();
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			// The OWN feed is requested as VkHelper.OWN_ADS, but each AdPostModel is still built
			// with the original feed value.
			String getURL = AppUtils.API_ENDPOINT + "/ad.get?feed=" + (feed == VkHelper.OWN ? VkHelper.OWN_ADS : feed);
			HttpGet httpGet = new HttpGet(getURL);
			httpGet.addHeader("Accept-Encoding", "gzip");
			String token = getToken(context);
			if (!Utils.isStringEmpty(token))
			{
				httpGet.addHeader("Cookie", "token=" + token + ";");
			}

			HttpResponse responseGet = httpClient.execute(httpGet);
			JSONArray jsonArray = AppUtils.extractJsonArray(responseGet);
			httpClient.getConnectionManager().shutdown();
			// A response with no entity makes jsonArray null. The loop then throws into the outer
			// catch, before the database is touched; an item that fails to parse is skipped alone.
			for (int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					AdPostModel postModel = new AdPostModel(context, feed, jsonObj);
					models.add(postModel);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Stored ad posts are replaced only after the whole response is parsed; all
			// AdPostModel rows are deleted before this list is inserted.
			Model.deleteAllModelsFromDB(context, AdPostModel.class);
			Model.updateOrInsertModelsInDb(models, context);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Sorts the list even after a failure, so the caller gets an empty or partial list in
		// order.
		Collections.sort(models, AdPostModel.getComparator());

		return models;
	}

	public interface OnSendCommentListener
	{
		void onSuccess();

		void onError(String error);
	}

	/**
	 * An abstract class rather than an interface, so onGetUserInfo can be left out by listeners
	 * that don't need it.
	 */
	public static abstract class OnGetTokenListener
	{
		public abstract void onSuccess(String token);

		public abstract void onError(VKError error);

		public void onGetUserInfo(String name, String avatar)
		{
		}
	}
}
