package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;

/**
 * Stand-in for Google Play services (not rebuilt): why a connection failed. SIGN_IN_REQUIRED is
 * resolved by the user picking a Google account (the system account picker, for result).
 */
public class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;

	private final int code_;

	public ConnectionResult(int code)
	{
		code_ = code;
	}

	public boolean hasResolution()
	{
		// Here only SIGN_IN_REQUIRED has a resolution; Play services answers true whenever a
		// resolution PendingIntent is attached.
		return code_ == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int request_code)
	{
		activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null), request_code);
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{" + code_ + "}";
	}
}
