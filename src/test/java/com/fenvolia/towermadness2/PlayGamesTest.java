/*
 * Plays out Play Games flows through NativeBindings: sign-in and its resolution screen, friend
 * scores and the leaderboard screen, achievements, quests from refresh to claim, and saved games.
 * Results arrive as recorded native calls, so most steps run frames until an expected call
 * appears. after clears the record first, so that call must come from the step just taken. Screens
 * started for a result are answered through Robolectric's shadow activity, as the picker or system
 * screen would answer them.
 */
package com.fenvolia.towermadness2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Play Games from the native game's calls, against the Play Games stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends TestGame
{
	/**
	 * Native call made once a player is signed in with the test account.
	 */
	private static final String kAlice = "setPlayerID(g:alice@example.com)";
	/**
	 * Extra key under which the snapshot screen returns the picked snapshot's metadata.
	 */
	private static final String kPicked = "com.google.android.gms.games.SNAPSHOT_METADATA";

	private static FenvoliaNativeActivity signedIn()
	{
		// The account exists before the start, so the quiet sign-in on start succeeds.
		TestGame.addGoogleAccount("alice@example.com");
		FenvoliaNativeActivity a = TestGame.start();
		TestGame.frames(a, kAlice);
		return a;
	}

	/**
	 * Forgets the native calls so far, does action, then runs frames until call.
	 */
	private static void after(FenvoliaNativeActivity a, Runnable action, String call)
	{
		ShadowNativeBindings.calls.clear();
		action.run();
		TestGame.frames(a, call);
	}

	private static void pick(FenvoliaNativeActivity a, IntentForResult screen, String extra, android.os.Parcelable picked)
	{
		shadowOf(a).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(extra, picked));
	}

	@Test
	public void signInWithoutAccountGoesThroughAccountPicker()
	{
		FenvoliaNativeActivity a = TestGame.start();
		NativeBindings b = a.bindings();
		// With no account, the quiet sign-in on start fails.
		TestGame.frames(a, "NativeLog(GPGS signin failed)");
		b.GPGSSignIn();
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// The resolution screen comes back under GameHelper's request code 9001.
		assertEquals(9001, picker.requestCode);
		TestGame.addGoogleAccount("alice@example.com");
		// The account is added before RESULT_OK, so the reconnect that follows succeeds.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		TestGame.frames(a, kAlice);
		assertTrue(b.isGPGSLoggedIn());
		b.GPGSSignOut();
		assertFalse(b.isGPGSLoggedIn());
	}

	@Test
	public void cancelledSignInStopsQuietSignInOnStart()
	{
		FenvoliaNativeActivity a = TestGame.start();
		a.bindings().GPGSSignIn();
		// Cancelling the resolution turns quiet sign-in off in the stored preference, which
		// carries over to the next start.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		TestGame.addGoogleAccount("alice@example.com");
		FenvoliaNativeActivity again = TestGame.start();
		// Lets any connection attempt from the start finish before checking that it did not sign
		// in.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.bindings().isGPGSLoggedIn());
		// An explicit sign-in still works, and its success turns the flag back on.
		again.bindings().GPGSSignIn();
		TestGame.frames(again, kAlice);
	}

	@Test
	public void friendScoresAndLeaderboardScreen()
	{
		FenvoliaNativeActivity a = signedIn();
		NativeBindings b = a.bindings();
		String lid = a.gpgs_client().leaderboardID(0, 3);
		// Another player scores 900 on the same board; the signed-in player's own score is 700.
		Leaderboards.submitScoreOf(a, new Player("bob@example.com"), lid, 900);
		b.reportScore(0, 3, 700);
		b.fetchFriendScores(0, 3);
		TestGame.frames(a, "setFriendMapScore(g:bob@example.com,0,3,900)");
		assertTrue(TestGame.called("addFriend(g:bob@example.com,bob)"));
		// The signed-in player is never reported as a friend.
		assertFalse(ShadowNativeBindings.calls.toString().contains("Friend(g:alice"));

		// Signed out, the screen waits for the sign-in.
		b.GPGSSignOut();
		// showLeaderboard waits for the sign-in. The screen opens once setPlayerID has been
		// called.
		after(a, () -> b.showLeaderboard(0, 3), kAlice);
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shown.getAction());
		assertEquals(lid, shown.getStringExtra("leaderboard_id"));
	}

	@Test
	public void unlockAchievementByName()
	{
		FenvoliaNativeActivity a = signedIn();
		a.bindings().unlockAchievement("com.fenvolia.tm2.c2.perfect");
		a.bindings().showGPGSScreen();
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.getAction());
		// The screen's unlocked list holds the one ID mapped from the achievement name.
		assertEquals(Arrays.asList("CgkIoaqCtooBEAIQBA"), shown.getStringArrayListExtra("unlocked"));
	}

	@Test
	public void questFromRefreshToClaim()
	{
		FenvoliaNativeActivity a = signedIn();
		NativeBindings b = a.bindings();
		// A sign-in syncs quests by itself. With none on the server, nothing is active.
		TestGame.frames(a, "syncQuests()");
		assertTrue(b.hasCheckedForQuests());
		assertFalse(b.questHasActive());

		// Ends two hours from now: 7200000 ms.
		long end = System.currentTimeMillis() + 7200000;
		Quests.addQuest(a, "q1", "Ten towers", "ev1", 3, end, "gold".getBytes());
		after(a, b::questRefresh, "syncQuests()");
		assertTrue(b.questKnownWithID("q1"));
		assertEquals("q1", b.nextQuestID());
		assertEquals(end, b.questEndTimestamp("q1"), 0);
		assertEquals(3, b.questNumSteps("q1"));
		// The badge count is 1 while the one quest is not yet accepted.
		assertEquals(1, b.questBadgeCount());
		assertFalse(b.questIsAccepted("q1"));

		after(a, () -> b.questAccept("q1"), "syncQuests()");
		assertTrue(b.questIsAccepted("q1"));
		// Target 3: one from the game's event, one over the last count, one from questComplete.
		b.reportEvent("ev1", 1);
		b.questSetEventCount("q1", 1);
		b.questComplete("q1");
		// The log text ends with a newline, which is matched as is.
		TestGame.frames(a, "NativeLog(Quest q1 completed!\n)");
		assertTrue(b.questIsCompleted("q1"));
		assertEquals("gold", new String(b.questRewardData("q1")));
		after(a, () -> b.questClaim("q1"), "syncQuests()");
		assertTrue(b.questIsClaimed("q1"));

		b.showQuestsScreen();
		IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
		// Picks the first quest shown on the quests screen.
		pick(a, screen, "quest", screen.intent.getParcelableArrayListExtra("quests", Quest.class).get(0));
		TestGame.frames(a, "setActiveQuest(q1,false,true)");
	}

	@Test
	public void questForNewerVersionShowsDialog()
	{
		NativeBindings b = signedIn().bindings();
		// A quest that needs a newer version code than the app's fails the check and shows a
		// dialog.
		assertTrue(b.questCheckVersion(b.appVersionCode()));
		assertFalse(b.questCheckVersion(b.appVersionCode() + 1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void savedGameLoadsBackAndConflicts()
	{
		FenvoliaNativeActivity a = signedIn();
		NativeBindings b = a.bindings();
		String sid = b.newSnapshotID();
		// A 2 by 2 screenshot, as four pixels, is set before the saves.
		b.setSnapshotScreenshot(new int[4], 2, 2);
		// A save while one is scheduled is skipped, but the commit writes its newer data.
		b.saveSnapshot(sid, "level=3".getBytes(), 1400f, "Campaign 1");
		after(a, () -> b.saveSnapshot(sid, "level=4".getBytes(), 1500f, "Campaign 1"), "NativeLog(Commiting snapshot)");
		assertTrue(TestGame.called("NativeLog(Skipping snapshot save, already scheduled. (0))"));

		b.showSnapshotIntent();
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// The snapshot picker uses GPGSClient's own request code.
		assertEquals(GPGSClient.kSnapshotIntentId, picker.requestCode);
		pick(a, picker, kPicked, picker.intent.getParcelableArrayListExtra("snapshots", SnapshotMetadata.class).get(0));
		// Loading the picked snapshot must give the newer data, level=4, and startLoadingSnapshot
		// must have been called.
		TestGame.frames(a, "loadSnapshot(level=4)");
		assertTrue(TestGame.called("startLoadingSnapshot()"));

		// The add button picks none: the next save goes to a new snapshot.
		b.showSnapshotIntent();
		after(a, () -> shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true)), "forceNewSnapshotToken()");

		// A save opened as the player signs out stays open, so its retry after sign-in conflicts.
		b.saveSnapshot(sid, "level=5".getBytes(), 1600f, "Campaign 1");
		b.GPGSSignOut();
		// Idling the looper and draining the queue let the sign-out and the open save settle
		// before signing in again.
		shadowOf(Looper.getMainLooper()).idle();
		b.runMainThreadQueue();
		// The retried save conflicts, which shows up as forceNewSnapshotToken.
		after(a, b::GPGSSignIn, "forceNewSnapshotToken()");

		b.showSnapshotIntent();
		// Metadata for a snapshot that does not exist makes the load fail.
		pick(a, shadowOf(a).getNextStartedActivityForResult(), kPicked, new SnapshotMetadata("missing"));
		TestGame.frames(a, "loadingSnapshotFailed()");
	}
}
