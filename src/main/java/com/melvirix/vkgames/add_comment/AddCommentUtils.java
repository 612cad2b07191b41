/*
 * Sends a comment typed into an EditText to one of two back ends and sends both outcomes to shared
 * success and failure handlers. The post's flags choose the route. On success the field is
 * cleared, the post's comments are reloaded and the caller's listener is told. Any failure on
 * either route shows a toast and then calls onError.
 */
package com.melvirix.vkgames.add_comment;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.comment.CommentUtils;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.VkHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Отправка комментария: посты групп VK идут через VK API, остальные (свои, гибридные, рекламные)
 * через свой сервер.
 */
public class AddCommentUtils {

	public interface OnResultListener {
		void onSuccess();

		void onError();
	}

	public static void addComment(final PostModel postModel, final EditText editText, final OnResultListener listener) {
		final Context context = editText.getContext();
		// The text is read once, before sending, so edits made while the request is in flight
		// don't change what is sent; onAdded still clears the field afterwards.
		final String text = editText.getText().toString();
		if (postModel.isVk() && !postModel.isGibrid() && !postModel.isAds()) {
			// стена группы в VK адресуется отрицательным owner_id
			VkHelper.addComment(context, -postModel.getGroupId(), postModel.getPostId(), text, new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					onAdded(context, postModel, editText, listener);
				}

				@Override
				public void onError(VKError error) {
					onFailed(context, listener);
				}
			});
		} else {
			// Own-server route: a token is fetched first, signing in if needed, and a failure at
			// the token step or the send step ends in the same onFailed path.
			ApiHelper.getTokenAndAuthIfNeed(context, new ApiHelper.OnGetTokenListener() {
				@Override
				public void onSuccess(String token) {
					ApiHelper.addComment(context, token, postModel, text, new ApiHelper.OnSendCommentListener() {
						@Override
						public void onSuccess() {
							onAdded(context, postModel, editText, listener);
						}

						@Override
						public void onError(String error) {
							onFailed(context, listener);
						}
					});
				}

				@Override
				public void onError(VKError error) {
					onFailed(context, listener);
				}
			});
		}
	}

	private static void onAdded(Context context, PostModel postModel, EditText editText, OnResultListener listener) {
		editText.setText("");
		// перезагружаем комментарии с начала, чтобы показать новый
		CommentUtils.getComments(context, postModel, true);
		listener.onSuccess();
	}

	private static void onFailed(Context context, OnResultListener listener) {
		Toast.makeText(context, R.string.toast_comment_error, Toast.LENGTH_SHORT).show();
		listener.onError();
	}
}
