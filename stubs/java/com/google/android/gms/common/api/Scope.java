package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not rebuilt): an OAuth scope a GoogleApiClient asks for.
 */
public final class Scope
{
	private final String uri_;

	public Scope(String uri)
	{
		uri_ = uri;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Scope && ((Scope)o).uri_.equals(uri_);
	}

	@Override
	public int hashCode()
	{
		return uri_.hashCode();
	}
}
