package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google sign-in of Play services (not rebuilt): access tokens for the device's
 * "com.google" accounts. A token is cached in the AccountManager per account and scope, as on a
 * device, and registered JVM-wide (a system property, seen from every class loader) so that a
 * server can check it. A scope is granted unless a test's own call withheld it; then getToken
 * throws with the consent screen.
 */
public final class GoogleAuthUtil
{
	private static final String kAccountType = "com.google";
	private static final String kTokenKey = "gms.auth.token.";
	private static final String kWithheldKey = "gms.auth.withheld:";
	private static final String kConsentAction = "com.google.android.gms.auth.CONSENT";
	private static final String kScopeExtra = "scope";

	private static Account account(Context context, String name)
	{
		for (Account a : AccountManager.get(context).getAccountsByType(kAccountType))
		{
			if (a.name.equals(name))
			{
				return a;
			}
		}
		return null;
	}

	public static String getToken(Context context, String account_name, String scope) throws IOException, GoogleAuthException
	{
		AccountManager manager = AccountManager.get(context);
		Account account = account(context, account_name);
		if (account == null)
		{
			throw new GoogleAuthException("Unknown account " + account_name);
		}
		// scope is "oauth2:" and the OAuth scopes asked for, separated by spaces.
		for (String s : scope.replaceFirst("^oauth2:", "").trim().split(" +"))
		{
			if (manager.getUserData(account, kWithheldKey + s) != null)
			{
				// The consent screen; its result goes to whoever started it.
				Intent consent = new Intent(kConsentAction).putExtra(AccountManager.KEY_ACCOUNT_NAME, account_name).putExtra(kScopeExtra, s);
				throw new UserRecoverableAuthException("NeedPermission", consent);
			}
		}
		synchronized (GoogleAuthUtil.class)
		{
			String token = manager.peekAuthToken(account, scope);
			if (token == null || accountOf(token) == null)
			{
				// This is a random UUID made on the device, where Play services fetches an OAuth
				// token from Google's servers. Only that fetch can throw IOException, which this
				// code never throws.
				token = UUID.randomUUID().toString();
				manager.setAuthToken(account, scope, token);
				System.setProperty(kTokenKey + token, account_name);
			}
			return token;
		}
	}

	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException
	{
		System.clearProperty(kTokenKey + token);
		AccountManager.get(context).invalidateAuthToken(kAccountType, token);
	}

	/**
	 * The account a token was given for, or null when it was never given or was cleared.
	 */
	public static String accountOf(String token)
	{
		return token == null ? null : System.getProperty(kTokenKey + token);
	}

	/**
	 * A test's own call: the user grants or withholds an OAuth scope for the account.
	 */
	public static void setGranted(Context context, String account_name, String scope, boolean granted)
	{
		AccountManager.get(context).setUserData(account(context, account_name), kWithheldKey + scope, granted ? null : "1");
	}
}
