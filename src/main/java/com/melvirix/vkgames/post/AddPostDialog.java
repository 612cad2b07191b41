/*
 * Builds and shows a confirmation AlertDialog with OK and Cancel, and forwards only the OK press
 * to the listener.
 */
package com.melvirix.vkgames.post;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melvirix.vkgames.R;

/**
 * Спрашивает подтверждение репоста на стену пользователя; onOk вызывается только по кнопке OK.
 */
public class AddPostDialog {

	public interface OnOkListener {
		void onOk();
	}

	/**
	 * The listener is dereferenced only when OK is clicked, so it must be non-null by then.
	 */
	public static void show(Context context, final OnOkListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.repost_dialog_title)
				.setMessage(R.string.repost_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
