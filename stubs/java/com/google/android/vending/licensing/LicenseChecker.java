package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play's licensing service (not served): every check is refused.
 */
public class LicenseChecker
{
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;

	/**
	 * Ignores all its arguments.
	 */
	public LicenseChecker(Context context, String public_key, byte[] salt)
	{
	}

	public int check()
	{
		return NOT_LICENSED;
	}
}
