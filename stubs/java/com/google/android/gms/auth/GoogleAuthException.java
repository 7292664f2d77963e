package com.google.android.gms.auth;

/**
 * Stand-in for Google sign-in of Play services (not rebuilt): a token could not be given.
 */
public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
