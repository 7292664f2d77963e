package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services (not rebuilt): a call's answer, handed to the callback later
 * on the main looper, never inside the call or setResultCallback.
 */
public class PendingResult<R extends Result>
{
	private final R result_;

	public PendingResult(R result)
	{
		result_ = result;
	}

	/**
	 * Play services also offers a blocking await(), absent here.
	 */
	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onResult(result_);
			}
		});
	}
}
