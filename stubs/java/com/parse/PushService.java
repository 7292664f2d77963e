package com.parse;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Parse SDK's push service (not rebuilt): the activity that opening a push
 * notification starts (see ParseServer.push).
 */
public class PushService
{
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> activity)
	{
		Parse.state(context).push_callback_ = activity;
	}
}
