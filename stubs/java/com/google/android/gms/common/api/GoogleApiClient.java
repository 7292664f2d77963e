package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services (not rebuilt): the connection to the services. Connecting
 * signs in with the device's first Google account; without one it fails with SIGN_IN_REQUIRED.
 * The outcome reaches the listeners on the main looper.
 */
public class GoogleApiClient
{
	/**
	 * Play services' interface also has onConnectionSuspended(int); this one has only onConnected.
	 */
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle hint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient client_;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed)
		{
			client_ = new GoogleApiClient(context, callbacks, failed);
		}

		public Builder addApi(Api api)
		{
			client_.granted_.add(api);
			return this;
		}

		public Builder addScope(Scope scope)
		{
			client_.granted_.add(scope);
			return this;
		}

		public GoogleApiClient build()
		{
			return client_;
		}
	}

	private final Context context_;
	private final ConnectionCallbacks callbacks_;
	private final OnConnectionFailedListener failed_;
	private final Set<Object> granted_ = new HashSet<Object>();
	private boolean connecting_ = false;
	private String account_ = null;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed)
	{
		context_ = context;
		callbacks_ = callbacks;
		failed_ = failed;
	}

	public Context getContext()
	{
		return context_;
	}

	/**
	 * Whether the client was built with this Api or Scope.
	 */
	public boolean has(Object api_or_scope)
	{
		return granted_.contains(api_or_scope);
	}

	/**
	 * The signed-in Google account's name, or null while not connected.
	 */
	public String accountName()
	{
		return account_;
	}

	public boolean isConnected()
	{
		return account_ != null;
	}

	/**
	 * Does nothing while connected or connecting; a disconnect before the outcome drops it.
	 */
	public void connect()
	{
		if (connecting_ || isConnected())
		{
			return;
		}
		connecting_ = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!connecting_)
				{
					return;
				}
				connecting_ = false;
				Account[] accounts = AccountManager.get(context_).getAccountsByType("com.google");
				if (accounts.length > 0)
				{
					account_ = accounts[0].name;
					callbacks_.onConnected(null);
				}
				else
				{
					failed_.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public void disconnect()
	{
		connecting_ = false;
		account_ = null;
	}
}
