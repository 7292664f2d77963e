package com.parse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Parse's server (gone): it keeps the installations that the current application
 * saved and sends it pushes. Both are a test's own calls.
 */
public class ParseServer
{
	private static final String kChannel = "parse_push";

	/**
	 * The fields last saved for installation_id, once the saves under way have arrived (waits up
	 * to five seconds); null when none was saved.
	 */
	public static Map<String, Object> saved(String installation_id) throws InterruptedException
	{
		Parse.State state = Parse.state(Parse.context());
		long end = System.currentTimeMillis() + 5000;
		synchronized (state)
		{
			while (state.pending_ > 0 && System.currentTimeMillis() < end)
			{
				state.wait(100);
			}
			Map<String, Object> fields = state.saved_.get(installation_id);
			return fields == null ? null : new HashMap<String, Object>(fields);
		}
	}

	/**
	 * Pushes message to the current application: a notification whose tap opens the default push
	 * callback activity. Without a callback the push is dropped.
	 */
	public static void push(String message)
	{
		Context context = Parse.context();
		Class<?> activity = Parse.state(context).push_callback_;
		if (activity == null)
		{
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(kChannel, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, kChannel);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
			.setContentText(message)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
