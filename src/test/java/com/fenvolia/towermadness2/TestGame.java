/*
 * Robolectric's setup() takes the activity through create, start and resume before a test sees it.
 * The tests then run frames until a call shows up in the static call log of ShadowNativeBindings,
 * which is emptied after every test so one test's calls never reach the next.
 */
package com.fenvolia.towermadness2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the game as Android does and runs its frames, for the tests, which extend it so that
 * each starts with an empty native stand-in.
 */
public class TestGame
{
	@After
	public void clearNative()
	{
		ShadowNativeBindings.reset();
	}

	static ActivityController<FenvoliaNativeActivity> launch(Intent intent)
	{
		return Robolectric.buildActivity(FenvoliaNativeActivity.class, intent).setup();
	}

	static FenvoliaNativeActivity start()
	{
		return launch(null).get();
	}

	/**
	 * Runs frames until the native game has received call.
	 */
	static void frames(FenvoliaNativeActivity activity, String call)
	{
		// On failure the message lists every call that did arrive, so a missing call shows what
		// came instead.
		assertTrue("no " + call + " in " + ShadowNativeBindings.calls, ShadowNativeBindings.runFramesUntil(activity.bindings(), call));
	}

	static boolean called(String call)
	{
		return ShadowNativeBindings.calls.contains(call);
	}

	static void addGoogleAccount(String name)
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}
}
