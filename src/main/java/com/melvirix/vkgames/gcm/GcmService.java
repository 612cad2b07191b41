/*
 * Turns each incoming GCM message into one system notification. Tapping it opens MainActivity with
 * the received Bundle under the "vk_gcm_data" extra. The notification uses the default
 * notification sound and dismisses itself when tapped.
 */
package com.melvirix.vkgames.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.melvirix.vkgames.MainActivity;
import com.melvirix.vkgames.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmService extends GcmListenerService {

	/**
	 * A fixed id means each new message replaces the notification already shown instead of adding
	 * another one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("vk_gcm_data", data);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent is reused with its
		// extras replaced, so a tap delivers the latest message data.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = "title";
		String text = "text";

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pIntent);

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


}
