package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not rebuilt): a status code, 0 for success.
 */
public class Status implements Result
{
	public static final Status SUCCESS = new Status(0, "success");

	private final int code_;
	private final String message_;

	public Status(int code, String message)
	{
		code_ = code;
		message_ = message;
	}

	public boolean isSuccess()
	{
		// Negative codes fail here but succeed in Play services.
		return code_ == 0;
	}

	public int getStatusCode()
	{
		return code_;
	}

	@Override
	public Status getStatus()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return "Status{" + code_ + ", " + message_ + "}";
	}
}
