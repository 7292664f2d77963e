package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google sign-in of Play services (not rebuilt): Play services must be installed or
 * updated first.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	private final int status_;

	public GooglePlayServicesAvailabilityException(int status, String message, Intent intent)
	{
		super(message, intent);
		status_ = status;
	}

	public int getConnectionStatusCode()
	{
		return status_;
	}
}
