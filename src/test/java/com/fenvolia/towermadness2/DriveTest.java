/*
 * Exercises Drive sign-in, token folders and file transfer through NativeBindings, observing
 * results as native calls recorded in ShadowNativeBindings.calls. Drive work finishes on pool
 * threads and reaches native code through frames, so every check polls with until, which keeps
 * running frames until a condition holds. settle instead waits for the pool to go idle. The
 * helpers build on each other: signIn uses pick and started, push uses download, and tokens lists
 * folders by parsing reportDriveToken calls.
 */
package com.fenvolia.towermadness2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drive sync as the native game calls it, against the Drive server stand-in. Each test has its
 * own account.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest extends TestGame
{
	/**
	 * The app-folder scope, granted or refused per account in the consent test.
	 */
	private static final String kScope = "https://www.googleapis.com/auth/drive.appdata";

	@Before
	public void setUp()
	{
		DriveServer.start();
	}

	/**
	 * Runs frames until value gives something other than null or false; DriveClient works on its
	 * own threads.
	 */
	private static <T> T until(FenvoliaNativeActivity activity, Supplier<T> value)
	{
		// A one-element list holds the latest value because the lambda cannot assign a captured
		// local. The value returned is the one that ended the wait.
		List<T> seen = new ArrayList<T>(Arrays.asList((T)null));
		assertTrue("timed out", ShadowNativeBindings.runFramesUntil(activity.bindings(), () ->
		{
			seen.set(0, value.get());
			// Both null and Boolean.FALSE keep the wait going, so the same helper waits for
			// objects and for boolean conditions.
			return seen.get(0) != null && !Boolean.FALSE.equals(seen.get(0));
		}));
		return seen.get(0);
	}

	/**
	 * Waits rounds times until the pool's three threads are free at once: each round, the tasks
	 * queued before it have run, and those that they queued are queued.
	 */
	private static void settle(FenvoliaNativeActivity activity, int rounds) throws Exception
	{
		for (int i = 0; i < rounds; ++i)
		{
			// Four parties: the three pool tasks and this thread. The barrier trips only when all
			// three tasks are running at the same time.
			CyclicBarrier free = new CyclicBarrier(4);
			for (int t = 0; t < 3; ++t)
			{
				activity.drive_client().Execute(() ->
				{
					try
					{
						free.await(10, TimeUnit.SECONDS);
					}
					catch (Exception e)
					{
					}
				});
			}
			// If the pool never frees up, this await times out after ten seconds and the exception
			// leaves settle. The pool tasks swallow their own exceptions.
			free.await(10, TimeUnit.SECONDS);
		}
	}

	private static Intent started(FenvoliaNativeActivity activity)
	{
		return until(activity, () -> shadowOf(activity).getNextStartedActivityForResult()).intent;
	}

	private static void pick(FenvoliaNativeActivity activity, String account)
	{
		activity.bindings().manualDriveSignin();
		Intent picker = started(activity);
		// The picker must be limited to Google accounts.
		assertArrayEquals(new String[] {"com.google"}, picker.getStringArrayExtra("allowableAccountTypes"));
		// Answers the picker with the account name, as the account chooser would.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	private static FenvoliaNativeActivity signIn(String account)
	{
		TestGame.addGoogleAccount(account);
		FenvoliaNativeActivity activity = TestGame.start();
		pick(activity, account);
		until(activity, () -> activity.bindings().isSignedInToDrive());
		return activity;
	}

	private static String savedAccount(Context context)
	{
		// The account kept for connecting on the next launch; null means no account is kept.
		return context.getSharedPreferences("TM2DriveSettings", Context.MODE_PRIVATE).getString("AutoConnectName", null);
	}

	/**
	 * The token folders that listDriveTokens reports, once there are count of them.
	 */
	private static List<String> tokens(FenvoliaNativeActivity activity, int count)
	{
		return until(activity, () ->
		{
			// Each attempt starts from an empty call list and asks for a fresh listing, which ends
			// at the reportDriveToken(null) marker.
			ShadowNativeBindings.calls.clear();
			activity.bindings().listDriveTokens();
			TestGame.frames(activity, "reportDriveToken(null)");
			List<String> folders = new ArrayList<String>();
			for (String call : new ArrayList<String>(ShadowNativeBindings.calls))
			{
				if (call.startsWith("reportDriveToken(") && !call.equals("reportDriveToken(null)"))
				{
					// 17 is the length of "reportDriveToken(", so "reportDriveToken(abc)" yields
					// "abc".
					folders.add(call.substring(17, call.length() - 1));
				}
			}
			// A different count returns null, so until lists again.
			return folders.size() == count ? folders : null;
		});
	}

	private static String download(FenvoliaNativeActivity activity, String folder, String name)
	{
		ShadowNativeBindings.calls.clear();
		// Request id 7 tags the answer. Calls are cleared first so that an older answer for 7
		// cannot match.
		activity.bindings().downloadDriveFile(folder, name, 7);
		return until(activity, () ->
		{
			for (String call : new ArrayList<String>(ShadowNativeBindings.calls))
			{
				if (call.startsWith("downloadedDriveData(7,"))
				{
					// 22 is the length of "downloadedDriveData(7,", so
					// "downloadedDriveData(7,one)" yields "one". A missing file comes back as the
					// text "null".
					return call.substring(22, call.length() - 1);
				}
			}
			return null;
		});
	}

	/**
	 * Pushes content as name, then waits until the folder gives it back.
	 */
	private static void push(FenvoliaNativeActivity activity, String folder, String name, String content) throws Exception
	{
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		activity.bindings().pushDriveFile(file.getPath(), name);
		// Each poll issues a new download, so the wait ends once the server returns the pushed
		// content.
		until(activity, () -> content.equals(download(activity, folder, name)));
	}

	// The picked account connects with a token folder, and the next launch connects by
	// itself with the same folder until driveSignOut; a launch whose folder lookup fails makes no
	// second one.
	@Test
	public void pickedAccountConnectsAndIsKeptUntilSignOut() throws Exception
	{
		FenvoliaNativeActivity first = signIn("kept@example.com");
		List<String> folders = tokens(first, 1);
		assertEquals("kept@example.com", savedAccount(first));

		// The next launch's folder listing fails, yet that launch must still connect and end up
		// with the same single folder.
		DriveServer.failNextList();
		FenvoliaNativeActivity failed = TestGame.start();
		until(failed, () -> failed.bindings().isSignedInToDrive());
		// Three idle rounds let any follow-up work from the failed lookup run before the folders
		// are counted.
		settle(failed, 3);
		assertEquals(folders, tokens(failed, 1));

		FenvoliaNativeActivity next = TestGame.start();
		until(next, () -> next.bindings().isSignedInToDrive());
		assertEquals(folders, tokens(next, 1));
		next.bindings().driveSignOut();
		// Checked right after the call, so sign-out and clearing the saved account take effect
		// without waiting for frames.
		assertFalse(next.bindings().isSignedInToDrive());
		assertNull(savedAccount(next));
	}

	@Test
	public void cancelledPickerStaysSignedOut()
	{
		TestGame.addGoogleAccount("cancel@example.com");
		FenvoliaNativeActivity activity = TestGame.start();
		activity.bindings().manualDriveSignin();
		// The cancel comes back with no data Intent.
		shadowOf(activity).receiveResult(started(activity), Activity.RESULT_CANCELED, null);
		assertTrue(TestGame.called("NativeLog(Drive: User cancelled account picking)"));
		assertFalse(activity.bindings().isSignedInToDrive());
		assertNull(savedAccount(activity));
	}

	// Without the scope the consent screen comes (kAuthorize): declining signs out, granting
	// connects.
	@Test
	public void consentDeclinedSignsOutAndGrantedConnects()
	{
		String account = "consent@example.com";
		TestGame.addGoogleAccount(account);
		FenvoliaNativeActivity activity = TestGame.start();
		// The account starts without the scope, so picking it leads to a consent screen instead of
		// a connection.
		GoogleAuthUtil.setGranted(activity, account, kScope, false);
		pick(activity, account);
		shadowOf(activity).receiveResult(started(activity), Activity.RESULT_CANCELED, null);
		// Declining consent leaves no account kept.
		assertNull(savedAccount(activity));

		pick(activity, account);
		Intent consent = started(activity);
		// Granted before the result arrives, so the connection made after RESULT_OK finds the
		// scope.
		GoogleAuthUtil.setGranted(activity, account, kScope, true);
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		until(activity, () -> activity.bindings().isSignedInToDrive());
		assertEquals(account, savedAccount(activity));
	}

	// Deleting the current token folder empties it; newDriveToken makes a second folder,
	// and deleting the other one removes it.
	@Test
	public void tokenFoldersAreListedMadeEmptiedAndRemoved() throws Exception
	{
		FenvoliaNativeActivity activity = signIn("tokens@example.com");
		String first = tokens(activity, 1).get(0);
		push(activity, first, "save", "one");
		activity.bindings().deleteDriveToken(first);
		// The emptied folder no longer has the save but stays in the listing.
		until(activity, () -> "null".equals(download(activity, first, "save")));
		assertEquals(Arrays.asList(first), tokens(activity, 1));

		activity.bindings().newDriveToken();
		// The new folder is expected second in the listing.
		String second = tokens(activity, 2).get(1);
		activity.bindings().deleteDriveToken(first);
		assertEquals(Arrays.asList(second), tokens(activity, 1));
	}

	// A second push to the same name updates the one file, also when the first has not
	// made it yet; a missing name or a failed listing downloads null; a download still waiting for
	// the busy pool is cancelled and never answers.
	@Test
	public void pushedFileIsUpdatedDownloadedAndCancelled() throws Exception
	{
		FenvoliaNativeActivity activity = signIn("files@example.com");
		String folder = tokens(activity, 1).get(0);
		push(activity, folder, "save", "one");
		// The second push must replace the content "one" with "abc".
		push(activity, folder, "save", "abc");
		assertEquals("null", download(activity, folder, "missing"));
		DriveServer.failNextList();
		// A failed listing also downloads "null", even though the file exists.
		assertEquals("null", download(activity, folder, "save"));

		File file = new File(activity.getFilesDir(), "twice");
		Files.write(file.toPath(), "one".getBytes(StandardCharsets.UTF_8));
		activity.bindings().pushDriveFile(file.getPath(), "twice");
		Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));
		// Pushed again without waiting for the first push of the same name to finish.
		activity.bindings().pushDriveFile(file.getPath(), "twice");
		until(activity, () -> "two".equals(download(activity, folder, "twice")));
		ShadowNativeBindings.calls.clear();
		activity.drive_client().dumpDir(folder, "");
		// Only one entry for "twice" may appear in the folder dump.
		assertEquals(1, ShadowNativeBindings.calls.stream().filter(call -> call.endsWith(" twice 3)")).count());

		CountDownLatch busy = new CountDownLatch(1);
		// Three tasks hold the three pool threads on the latch, so the downloads below wait in the
		// queue.
		for (int i = 0; i < 3; ++i)
		{
			activity.drive_client().Execute(() ->
			{
				try
				{
					busy.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			});
		}
		activity.bindings().downloadDriveFile(folder, "save", 8);
		// Cancelled while still queued. Request 9, for the same file, is queued after it.
		activity.bindings().cancelDriveDownload(8);
		activity.bindings().downloadDriveFile(folder, "save", 9);
		busy.countDown();
		// The save file holds "abc" from the pushes above. Once request 9 has answered, request 8
		// must never have answered.
		TestGame.frames(activity, "downloadedDriveData(9,abc)");
		assertFalse(ShadowNativeBindings.calls.contains("downloadedDriveData(8,abc)"));
	}
}
