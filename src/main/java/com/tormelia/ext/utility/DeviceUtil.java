/*
 * Builds and posts one auto-cancelling notification whose tap opens the given activity, with sound
 * and vibration chosen by two flags.
 */
package com.tormelia.ext.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DeviceUtil
{
	/** Posts a notification that opens activityClass, with sound when voice and vibration when vibrate. */
	public static void generateNotification(Context context, Class<?> activityClass, int icon, String title, String message, boolean voice, boolean vibrate)
	{
		Intent intent = new Intent(context, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
		// replaces the extras of an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// For example, voice true and vibrate false give DEFAULT_SOUND alone; both false leave
		// every default off.
		int defaults = 0;
		if (voice)
			defaults |= Notification.DEFAULT_SOUND;
		if (vibrate)
			defaults |= Notification.DEFAULT_VIBRATE;

		Notification notification = new Notification.Builder(context)
			.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setTicker(message)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setDefaults(defaults)
			.build();

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the one before instead of stacking.
		manager.notify(0, notification);
	}
}
