/*
 * Reposts a post model to the user's VK wall. After VK init delivers the token through
 * onGetOwnToken, a background task downloads the post's photo into the cache dir, uploads it as a
 * wall photo and posts it with the store link; with no photo, only the link is posted. When the
 * wall post completes, posts with isVk true are marked reposted locally. Other posts are reported
 * to the app's server through ApiHelper.addRepost.
 */
package com.melvirix.vkgames.repost;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.PostUtils;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.utils.Utils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class RepostUtils
{
	public static void repost(Context context, PostModel model)
	{
		VkHelper.init(context, new VkHelper.OnVkInitListener()
		{
			@Override
			public void onSuccess(VKAccessToken vkAccessToken)
			{

			}

			@Override
			public void onError(VKError error)
			{

			}

			@Override
			public void onGetOwnToken(String token)
			{
				// This token is later sent as the cookie of ApiHelper.addRepost. The onSuccess and
				// onError callbacks above do nothing, so a failed init ends the repost without any
				// feedback.
				uploadWallPhoto(context, model, token);
			}
		});
	}

	private static void uploadWallPhoto(final Context context, final PostModel model, final String token)
	{
		// Runs on the thread pool so the download and file I/O stay off the main thread.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					String photo = model.getPhoto();
					if(Utils.isStringEmpty(photo))
					{
						// Zero owner and media ids are the pair postWall reads as "no photo", so
						// only the store link is attached.
						postWall(context, 0L, 0L, token, model);
					} else
					{
						// downloadFile returns null after a failed download; then the repost ends
						// silently, like a failed VK init.
						final File imageFile = downloadFile(context, model.getPhoto());
						if (imageFile == null)
							return null;
						VKRequest request = VKApi.uploadWallPhotoRequest(imageFile, 0L, 0);
						request.executeWithListener(new VKRequest.VKRequestListener()
						{
							@Override
							public void onComplete(VKResponse response)
							{
								super.onComplete(response);
								try
								{
									// The temporary file is deleted before the response is parsed,
									// so it is removed even when parsing throws.
									imageFile.delete();
									// Reads the first element of the "response" array; its
									// owner_id and id become the photo attachment built in
									// postWall.
									JSONObject json = response.json.getJSONArray("response").getJSONObject(0);
									postWall(context, json.getLong("owner_id"), json.getLong("id"), token, model);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}


							@Override
							public void onError(VKError error)
							{
								super.onError(error);
								imageFile.delete();
							}
						});
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void postWall(final Context context, long ownerId, long mediaId, String token, final PostModel model)
	{
		// Builds the attachments value. With owner 7 and media 99 it is "photo7_99," followed by
		// GP_URL; with both zero it is GP_URL alone.
		VKParameters params = VKParameters.from("attachments",
				(ownerId == 0L && mediaId == 0L) ? AppUtils.GP_URL :
						("photo" + ownerId + "_" + mediaId + "," + AppUtils.GP_URL));
		// Only onComplete is overridden, so a failed wall.post changes nothing and shows nothing.
		VKRequest request = new VKRequest("wall.post", params);
		request.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse response)
			{
				if(model.isVk())
				{
					model.setIsReposted(true);
					PostUtils.updateModel(context, model);
					Toast.makeText(context, R.string.toast_repost_success, Toast.LENGTH_SHORT).show();
				} else
				{
					// For other posts, the server call updates the model and shows the success
					// toast, but only when its answer carries a repost count.
					ApiHelper.addRepost(context, token, model);
				}
			}
		});
	}

	/**
	 * Returns the cache file, or null when the download failed; a partial file is deleted.
	 */
	private static File downloadFile(Context context, String link)
	{
		InputStream input = null;
		FileOutputStream output = null;
		File outputFile = null;
		try
		{
			URL url = new URL(link);
			URLConnection connection = url.openConnection();
			input = connection.getInputStream();

			// A random UUID name in the cache dir keeps parallel downloads apart; the ".jpg"
			// suffix is fixed whatever the content.
			outputFile = new File(context.getCacheDir().getPath() + File.separator + Utils.createUUID() + ".jpg");
			output = new FileOutputStream(outputFile);
			byte data[] = new byte[1024];
			int count;
			// Copies the stream in 1024-byte chunks until read returns -1.
			while ((count = input.read(data)) != -1)
			{
				output.write(data, 0, count);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if (outputFile != null)
				outputFile.delete();
			outputFile = null;
		}

		// Runs after success and after failure alike; close errors are only logged and do not
		// change the returned file.
		try
		{
			if (output != null)
			{
				output.close();
			}
			if (input != null)
			{
				input.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return outputFile;
	}
}
