/*
 * Despite its name this is a plain class that posts a notification directly. It ensures the learn
 * coach channel exists on Android 8 and later, then builds a notification. Tapping the
 * notification opens the learn coach screen with the uuid as an extra.
 */
package com.meltavex.meltavex2.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.meltavex.meltavex2.R;
import com.meltavex.meltavex2.ui.learncoach.RNLearnCoachActivity;

public class BYNotificationIntentService {
	/**
	 * Channel id, used both when creating the channel and when building each notification.
	 */
	private static final String CHANNEL_ID = "MeltavexLearnCoach";

	/**
	 * One notification per uuid; tapping it opens the learn coach screen for that uuid.
	 */
	public void showLearnCoachNotification(Context context, String title, String description, String statusText, String uuid) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android 8. Creating one with an existing id adds no duplicate
		// but updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.menu_learncoach), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, RNLearnCoachActivity.class).putExtra("uuid", uuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The uuid's hash as request code gives each uuid its own PendingIntent, so
		// FLAG_UPDATE_CURRENT does not rewrite another slot's extras. Two uuids with equal hashes
		// would share one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, uuid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// The same hash as notification id makes a newer notification for a uuid replace the older
		// one. setAutoCancel removes it when tapped.
		manager.notify(uuid.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_action_sync_grey)
				.setContentTitle(title)
				.setContentText(description)
				.setSubText(statusText)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build());
	}
}
