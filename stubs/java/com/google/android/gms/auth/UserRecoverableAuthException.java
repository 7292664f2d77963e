package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google sign-in of Play services (not rebuilt): the user must act first, in the
 * activity the intent starts.
 */
public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent intent_;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		intent_ = intent;
	}

	public Intent getIntent()
	{
		return intent_ == null ? null : new Intent(intent_);
	}
}
