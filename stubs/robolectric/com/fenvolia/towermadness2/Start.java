package com.fenvolia.towermadness2;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program under Robolectric, the Android host here, with the stand-ins (the native
 * game's shadow and the Drive server replacement): TM2Application, then FenvoliaNativeActivity
 * through its lifecycle on a device with a Google account, running frames as the native game
 * does; prints what the native stand-in received, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run()
	{
		DriveServer.start();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@gmail.com", "com.google"));
		ActivityController<FenvoliaNativeActivity> game = Robolectric.buildActivity(FenvoliaNativeActivity.class).setup();
		NativeBindings bindings = game.get().bindings();
		ShadowNativeBindings.runFramesUntil(bindings, "setPlayerID(g:player@gmail.com)");
		System.out.println("device " + bindings.deviceName() + ", version " + bindings.appVersion() + ", language " + bindings.language());
		bindings.purchaseIAP("gems");
		ShadowNativeBindings.runFramesUntil(bindings, "IAPResult(gems,false)");
		game.pause().stop().destroy();
		System.out.println("The native game received:");
		for (String call : ShadowNativeBindings.calls)
		{
			System.out.println("  " + call);
		}
	}
}
