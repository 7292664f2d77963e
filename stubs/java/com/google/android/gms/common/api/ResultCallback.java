package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not rebuilt): receives a call's answer on the main looper.
 */
public interface ResultCallback<R extends Result>
{
	void onResult(R result);
}
