package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not rebuilt): names a service a GoogleApiClient is built for.
 */
public final class Api
{
	private final String name_;

	public Api(String name)
	{
		name_ = name;
	}

	@Override
	public String toString()
	{
		return name_;
	}
}
