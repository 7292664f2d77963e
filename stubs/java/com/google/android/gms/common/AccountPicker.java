/*
 * Passes every argument unchanged to the platform's account chooser, while Play services returns
 * an intent for its own picker.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Play services' account picker (not rebuilt): the platform's account chooser.
 */
public final class AccountPicker
{
	public static Intent newChooseAccountIntent(Account selected, ArrayList<Account> allowable, String[] types, boolean always_prompt, String description, String token_type, String[] features, Bundle options)
	{
		return AccountManager.newChooseAccountIntent(selected, allowable, types, always_prompt, description, token_type, features, options);
	}
}
