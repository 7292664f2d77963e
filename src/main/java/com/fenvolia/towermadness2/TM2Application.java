package com.fenvolia.towermadness2;

import android.app.Application;

import com.parse.Parse;
import com.parse.PushService;

/**
 * Makes Parse functionality available for notifications.
 */
public class TM2Application extends Application
{
	@Override
	public void onCreate() 
	{
		NativeBindings.NativeLog("Application onCreate");
		
		super.onCreate();
		
		// Parse is used for push notifications.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		// Opening a push notification launches FenvoliaNativeActivity by default.
		PushService.setDefaultPushCallback(this, FenvoliaNativeActivity.class);
	}
}
