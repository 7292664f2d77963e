/*
 * Connects the native game to Google Play Games services: sign-in, per-map leaderboards,
 * achievements, quests and saved-game snapshots. Leaderboard ids are looked up from campaign and
 * map indexes packed into one int, and mapped back the same way when scores come in. An action
 * that needs a signed-in player can be parked in post_signing_intent_; onSignInSucceeded runs it,
 * then reloads quests and retries any pending snapshot save. Service results arrive in
 * ResultCallbacks and are passed on through tasks queued with
 * activity_.bindings().addMainThreadTask, which also update the shared quest map and snapshot
 * token. The host activity must forward onCreate, onStart, onStop and its activity results here.
 */
package com.fenvolia.towermadness2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.fenvolia.towermadness2.gpgs.GameHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sign-in outcomes arrive through GameHelperListener and server-side quest completions through
 * QuestUpdateListener; both paths update the same quest state.
 */
public class GPGSClient implements GameHelper.GameHelperListener, QuestUpdateListener
{
	private GameHelper game_helper_;
	private FenvoliaNativeActivity activity_;
	/**
	 * Holds at most one action waiting for sign-in; a later request replaces it, and it is dropped
	 * on sign-in failure or an explicit GPGSSignIn.
	 */
	private Runnable post_signing_intent_ = null;
	/**
	 * This map and the next are kept in step by addLeaderboard, so a leaderboard id found in a
	 * score result can be turned back into a campaign and map.
	 */
	private Map<String, Integer> leaderboard_to_id_ = new HashMap<String, Integer>();
	private Map<Integer, String> id_to_leaderboard_ = new HashMap<Integer, String>();
	/**
	 * Request code sent with the saved-game picker; HandleActivityResult matches on it to route
	 * the picker's answer.
	 */
	public static final int kSnapshotIntentId = 9003;
	/**
	 * Request code for the quest list screen, matched the same way in HandleActivityResult.
	 */
	private static int kQuestPickerIntent = 9002;
	/**
	 * Maps the name strings the game passes to unlockAchievement onto service achievement ids.
	 */
	private Map<String, String> achievements_ = new HashMap<String, String>();
	
	public
	GPGSClient(
			final FenvoliaNativeActivity native_activity)
	{
	    NativeBindings.NativeLog("Starting GPGS...");
	    activity_ = native_activity;
		
	    game_helper_ = new GameHelper(activity_, 9);
		// Debug logging on the helper is switched on unconditionally.
		game_helper_.enableDebugLog(true);
	    
		// Seven campaigns of ten maps each are registered, 70 leaderboards; a campaign and map
		// pair not listed here gives null from leaderboardID.
		addLeaderboard(MapID(0, 0), "CgkIoaqCtooBEAIQBg");
		addLeaderboard(MapID(0, 1), "CgkIoaqCtooBEAIQBw");
		addLeaderboard(MapID(0, 2), "CgkIoaqCtooBEAIQCw");
		addLeaderboard(MapID(0, 3), "CgkIoaqCtooBEAIQDA");
		addLeaderboard(MapID(0, 4), "CgkIoaqCtooBEAIQDQ");
		addLeaderboard(MapID(0, 5), "CgkIoaqCtooBEAIQDg");
		addLeaderboard(MapID(0, 6), "CgkIoaqCtooBEAIQDw");
		addLeaderboard(MapID(0, 7), "CgkIoaqCtooBEAIQEA");
		addLeaderboard(MapID(0, 8), "CgkIoaqCtooBEAIQEQ");
		addLeaderboard(MapID(0, 9), "CgkIoaqCtooBEAIQEg");
		addLeaderboard(MapID(1, 0), "CgkIoaqCtooBEAIQEw");
		addLeaderboard(MapID(1, 1), "CgkIoaqCtooBEAIQFA");
		addLeaderboard(MapID(1, 2), "CgkIoaqCtooBEAIQFQ");
		addLeaderboard(MapID(1, 3), "CgkIoaqCtooBEAIQFg");
		addLeaderboard(MapID(1, 4), "CgkIoaqCtooBEAIQFw");
		addLeaderboard(MapID(1, 5), "CgkIoaqCtooBEAIQGA");
		addLeaderboard(MapID(1, 6), "CgkIoaqCtooBEAIQGQ");
		addLeaderboard(MapID(1, 7), "CgkIoaqCtooBEAIQGg");
		addLeaderboard(MapID(1, 8), "CgkIoaqCtooBEAIQGw");
		addLeaderboard(MapID(1, 9), "CgkIoaqCtooBEAIQHA");
		addLeaderboard(MapID(2, 0), "CgkIoaqCtooBEAIQHQ");
		addLeaderboard(MapID(2, 1), "CgkIoaqCtooBEAIQHg");
		addLeaderboard(MapID(2, 2), "CgkIoaqCtooBEAIQHw");
		addLeaderboard(MapID(2, 3), "CgkIoaqCtooBEAIQIA");
		addLeaderboard(MapID(2, 4), "CgkIoaqCtooBEAIQIQ");
		addLeaderboard(MapID(2, 5), "CgkIoaqCtooBEAIQIg");
		addLeaderboard(MapID(2, 6), "CgkIoaqCtooBEAIQIw");
		addLeaderboard(MapID(2, 7), "CgkIoaqCtooBEAIQJA");
		addLeaderboard(MapID(2, 8), "CgkIoaqCtooBEAIQJQ");
		addLeaderboard(MapID(2, 9), "CgkIoaqCtooBEAIQJg");
		addLeaderboard(MapID(3, 0), "CgkIoaqCtooBEAIQJw");
		addLeaderboard(MapID(3, 1), "CgkIoaqCtooBEAIQKA");
		addLeaderboard(MapID(3, 2), "CgkIoaqCtooBEAIQKQ");
		addLeaderboard(MapID(3, 3), "CgkIoaqCtooBEAIQKg");
		addLeaderboard(MapID(3, 4), "CgkIoaqCtooBEAIQKw");
		addLeaderboard(MapID(3, 5), "CgkIoaqCtooBEAIQLA");
		addLeaderboard(MapID(3, 6), "CgkIoaqCtooBEAIQLQ");
		addLeaderboard(MapID(3, 7), "CgkIoaqCtooBEAIQLg");
		addLeaderboard(MapID(3, 8), "CgkIoaqCtooBEAIQLw");
		addLeaderboard(MapID(3, 9), "CgkIoaqCtooBEAIQMA");
		addLeaderboard(MapID(4, 0), "CgkIoaqCtooBEAIQNg");
		addLeaderboard(MapID(4, 1), "CgkIoaqCtooBEAIQNw");
		addLeaderboard(MapID(4, 2), "CgkIoaqCtooBEAIQOA");
		addLeaderboard(MapID(4, 3), "CgkIoaqCtooBEAIQOQ");
		addLeaderboard(MapID(4, 4), "CgkIoaqCtooBEAIQOg");
		addLeaderboard(MapID(4, 5), "CgkIoaqCtooBEAIQOw");
		addLeaderboard(MapID(4, 6), "CgkIoaqCtooBEAIQPA");
		addLeaderboard(MapID(4, 7), "CgkIoaqCtooBEAIQPQ");
		addLeaderboard(MapID(4, 8), "CgkIoaqCtooBEAIQPg");
		addLeaderboard(MapID(4, 9), "CgkIoaqCtooBEAIQPw");
		addLeaderboard(MapID(5, 0), "CgkIoaqCtooBEAIQQA");
		addLeaderboard(MapID(5, 1), "CgkIoaqCtooBEAIQQQ");
		addLeaderboard(MapID(5, 2), "CgkIoaqCtooBEAIQQg");
		addLeaderboard(MapID(5, 3), "CgkIoaqCtooBEAIQQw");
		addLeaderboard(MapID(5, 4), "CgkIoaqCtooBEAIQRA");
		addLeaderboard(MapID(5, 5), "CgkIoaqCtooBEAIQRQ");
		addLeaderboard(MapID(5, 6), "CgkIoaqCtooBEAIQRg");
		addLeaderboard(MapID(5, 7), "CgkIoaqCtooBEAIQRw");
		addLeaderboard(MapID(5, 8), "CgkIoaqCtooBEAIQSA");
		addLeaderboard(MapID(5, 9), "CgkIoaqCtooBEAIQSQ");
		
		addLeaderboard(MapID(6, 0), "CgkIoaqCtooBEAIQiAE");
		addLeaderboard(MapID(6, 1), "CgkIoaqCtooBEAIQiQE");
		addLeaderboard(MapID(6, 2), "CgkIoaqCtooBEAIQigE");
		addLeaderboard(MapID(6, 3), "CgkIoaqCtooBEAIQiwE");
		addLeaderboard(MapID(6, 4), "CgkIoaqCtooBEAIQjAE");
		addLeaderboard(MapID(6, 5), "CgkIoaqCtooBEAIQjQE");
		addLeaderboard(MapID(6, 6), "CgkIoaqCtooBEAIQjgE");
		addLeaderboard(MapID(6, 7), "CgkIoaqCtooBEAIQjwE");
		addLeaderboard(MapID(6, 8), "CgkIoaqCtooBEAIQkAE");
		addLeaderboard(MapID(6, 9), "CgkIoaqCtooBEAIQkQE");
		
		// Two entries per campaign, fourteen in all; a name not registered here makes
		// unlockAchievement pass a null id.
		addAchievement("com.fenvolia.tm2.c1.beaten", "CgkIoaqCtooBEAIQAQ");
		addAchievement("com.fenvolia.tm2.c1.perfect", "CgkIoaqCtooBEAIQAg");
		addAchievement("com.fenvolia.tm2.c2.beaten", "CgkIoaqCtooBEAIQAw");
		addAchievement("com.fenvolia.tm2.c2.perfect", "CgkIoaqCtooBEAIQBA");
		addAchievement("com.fenvolia.tm2.c3.beaten", "CgkIoaqCtooBEAIQBQ");
		addAchievement("com.fenvolia.tm2.c3.perfect", "CgkIoaqCtooBEAIQMQ");
		addAchievement("com.fenvolia.tm2.c4.beaten", "CgkIoaqCtooBEAIQMg");
		addAchievement("com.fenvolia.tm2.c4.perfect", "CgkIoaqCtooBEAIQMw");
		addAchievement("com.fenvolia.tm2.c5.beaten", "CgkIoaqCtooBEAIQNA");
		addAchievement("com.fenvolia.tm2.c5.perfect", "CgkIoaqCtooBEAIQNQ");
		addAchievement("com.fenvolia.tm2.c6.beaten", "CgkIoaqCtooBEAIQSg");
		addAchievement("com.fenvolia.tm2.c6.perfect", "CgkIoaqCtooBEAIQSw");
		addAchievement("com.fenvolia.tm2.c7.beaten", "CgkIoaqCtooBEAIQhgE");
		addAchievement("com.fenvolia.tm2.c7.perfect", "CgkIoaqCtooBEAIQhwE");
	}
	
	protected void
	onCreate(
			Bundle savedInstanceState)
	{
		// Registers this object as the helper's listener, which is what routes onSignInSucceeded
		// and onSignInFailed here.
		game_helper_.setup(this);
	}
	
	protected void
	onStart()
	{
		game_helper_.onStart(activity_);
	}
	
	protected void
	onStop()
	{
		game_helper_.onStop();
	}

	public boolean
	isLoggedIn()
	{
		return game_helper_.isSignedIn();
	}

	public void
	GPGSSignIn()
	{
		if (! game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("Signing in to GPGS");
			// Clears any parked action so a plain sign-in does not also open a screen left over
			// from an earlier request.
			post_signing_intent_ = null;
			game_helper_.beginUserInitiatedSignIn();
		}
	}

	public void
	GPGSSignOut()
	{
		if (game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("Signing out of GPGS");
			game_helper_.signOut();
		}
	}

	/**
	 * Packs the campaign into bits 8 to 15 and the map into bits 0 to 7. For campaign 6, map 3: (6
	 * << 8) | 3 = 1536 + 3 = 1539. Each index is masked to 8 bits, so 256 wraps to 0.
	 */
	public int
	MapID(
			int campaign,
			int map)
	{
		int mapid = (campaign & 0xff) << 8;
		mapid |= (map & 0xff) << 0;
		return mapid;
	}

	public int
	MapIDCampaignIndex(
			int mapid)
	{
		// Inverse of MapID: 1539 & 0xff00 is 1536, shifted right by 8 gives campaign 6.
		return (mapid & 0xff00) >> 8;
	}

	public int
	MapIDMapIndex(
			int mapid)
	{
		// For 1539 the low byte is 3, the map index.
		return mapid & 0xff;
	}

	public void
	addLeaderboard(
			final int mapid,
			final String leaderboard_id)
	{
		// A second call with the same leaderboard id or the same mapid overwrites the earlier
		// entry in the matching map.
		leaderboard_to_id_.put(leaderboard_id, mapid);
		id_to_leaderboard_.put(mapid, leaderboard_id);
	}
	
	public void
	addAchievement(
			final String name,
			final String achievement_id)
	{
		achievements_.put(name, achievement_id);
	}

	@Override
	public void
	onSignInSucceeded()
	{
	    NativeBindings.NativeLog("GPGS signin succeeded");
		// The work is queued with addMainThreadTask, and the signed-in check is repeated inside
		// because the state can change before the task runs.
		activity_.bindings().addMainThreadTask(new Runnable()
		{
			@Override
			public void run()
			{
				if (game_helper_ != null)
				{
					if (game_helper_.isSignedIn())
					{
						// The player id is handed to the native side before the parked action
						// runs.
						NativeBindings.setPlayerID(Games.Players.getCurrentPlayerId(game_helper_.getApiClient()));
						if (post_signing_intent_ != null)
						{
							// The parked action runs once and is then cleared, so a later sign-in
							// will not repeat it.
							post_signing_intent_.run();
							post_signing_intent_ = null;
						}
						// Reloads quests and, through UpdateSnapshots, retries a save that was
						// scheduled before sign-in completed.
						UpdateQuests();
						UpdateSnapshots();
					}
				}
			}
		});
	}

	@Override
	public void
	onSignInFailed()
	{
	    NativeBindings.NativeLog("GPGS signin failed");
		// Dropping the parked action means a later, unrelated sign-in will not open the screen
		// that was asked for now.
		post_signing_intent_ = null;
	}

	public String
	leaderboardID(
			int campaign,
			int map)
	{
		return id_to_leaderboard_.get(MapID(campaign, map));
	}

	/**
	 * Returns true for the three request codes it recognises, even when their result is a cancel
	 * or has no extras, and false for any other code so the caller can handle it.
	 */
	public boolean
	HandleActivityResult(
			int requestCode,
			int responseCode,
			Intent intent)
	{
		boolean processed = true;

		if (requestCode == kSnapshotIntentId)
		{
			if (intent != null && intent.getExtras() != null)
			{
				if (responseCode == Activity.RESULT_OK)
				{
					Bundle extras = intent.getExtras();
					// The picker's result bundle carries the chosen snapshot's metadata under this
					// key.
					SnapshotMetadata metadata = extras.getParcelable("com.google.android.gms.games.SNAPSHOT_METADATA");
					if (metadata == null)
					{
						// The add-new button answers no snapshot: the next save starts a new one.
						activity_.bindings().addMainThreadTask(new Runnable()
						{
							@Override
							public void
							run()
							{
								NativeBindings.forceNewSnapshotToken();
							}
						});
						return processed;
					}
					
					// The chosen snapshot is opened by its unique name with creation disabled, and
					// the result is handled by open_snapshot_callback_.
					final String sid = metadata.getUniqueName();
					activity_.bindings().addMainThreadTask(new Runnable()
					{
						@Override
						public void
						run()
						{
						    // Tells the native side a load has begun; loadSnapshot or
						    // loadingSnapshotFailed in open_snapshot_callback_ ends it.
						    NativeBindings.startLoadingSnapshot();
							Games.Snapshots.open(game_helper_.getApiClient(), sid, false).setResultCallback(open_snapshot_callback_);
						}
					});
				}
			}
		}
		else if (requestCode == kQuestPickerIntent)
		{
		    NativeBindings.NativeLog("Quest picker result:");
			NativeBindings.NativeLog("  code: " + responseCode);
			if (intent != null && intent.getExtras() != null && responseCode == Activity.RESULT_OK)
			{
				Bundle extras = intent.getExtras();
				
				// The quest returned by the quest screen replaces any stored copy with the same
				// id, and quests_ is created if no load has filled it yet.
				final Quest quest = extras.getParcelable("quest");
				if (quest != null)
				{
					activity_.bindings().addMainThreadTask(new Runnable()
					{
						public void
						run()
						{
						    NativeBindings.NativeLog("  quest_id: " + quest.getQuestId());
							if (quests_ == null)
							{
								quests_ = new HashMap<String, Quest>();
							}
							quests_.put(quest.getQuestId(), quest);
							// Local state is refreshed at once from this copy, and UpdateQuests
							// then fetches the full list from the server.
							UpdateQuestEventCounts();
							FindNextQuest();
							NativeBindings.syncQuests();
							UpdateQuests();
							boolean completed = false;
							// The flags follow the same states as questIsCompleted (4) and
							// questIsAccepted (3).
							if (quest.getState() == 4)
							{
								completed = true;
							}
							boolean accepted = false;
							if (quest.getState() == 3)
							{
								accepted = true;
							}
							NativeBindings.setActiveQuest(quest.getQuestId(), accepted, completed);
						}
					});
				}
			}
		}
		else if (requestCode == GameHelper.kResolutionRequest)
		{
			try
			{
				// Any exception from the helper is printed and swallowed; the request still counts
				// as handled.
				game_helper_.onActivityResult(requestCode, responseCode, intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Request code 0, used by the leaderboard and achievement screens, ends up here and
			// returns false.
			processed = false;
		}
		
		return processed;
	}
	
	public void
	showLeaderboard(
			final int campaign,
			final int map)
	{
		// Opening the screen is wrapped in a Runnable so it can either run now or be parked until
		// sign-in succeeds.
		Runnable r = new Runnable()
		{
			@Override public void run()
			{
				String lid = leaderboardID(campaign, map);
				activity_.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(game_helper_.getApiClient(), lid), 0);
			}
		};

		if (! game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("GPGS: Auto-signing in user");
			// Sign-in starts before the action is parked; onSignInSucceeded picks it up from
			// post_signing_intent_.
			game_helper_.beginUserInitiatedSignIn();
			post_signing_intent_ = r;
		}
		else
		{
			r.run();
		}
	}
	
	public void
	showGPGSScreen()
	{
		Runnable r = new Runnable()
		{
			@Override public void run()
			{
				activity_.startActivityForResult(Games.Achievements.getAchievementsIntent(game_helper_.getApiClient()), 0);
			}
		};

		if (! game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("GPGS: Auto-signing in user");
			post_signing_intent_ = r;
			// Unlike showLeaderboard, this starts the sign-in through runOnUiThread after parking
			// the action.
			activity_.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					game_helper_.beginUserInitiatedSignIn();
				}
			});
		}
		else
		{
			r.run();
		}
	}

	public void
	reportScore(
			int campaign,
			int map,
			int time)
	{
		// While signed out the score is dropped, not queued for later.
		if (game_helper_.isSignedIn())
		{
			String lid = leaderboardID(campaign, map);
			Games.Leaderboards.submitScore(game_helper_.getApiClient(), lid, time);
		}
	}

	/**
	 * Handles loadTopScores results from fetchFriendScores: every score except the current
	 * player's is sent to the native side as a friend entry with a score for that map.
	 */
	ResultCallback<Leaderboards.LoadScoresResult>
	scores_listener_ = new ResultCallback<Leaderboards.LoadScoresResult>()
	{
		@Override
		public void
		onResult(
				final Leaderboards.LoadScoresResult result)
		{
			if (result.getStatus().isSuccess() && game_helper_.isSignedIn())
			{
				final Leaderboard lb = result.getLeaderboard();
				final LeaderboardScoreBuffer scores = result.getScores();
			
				// Recovers campaign and map from the leaderboard id through leaderboard_to_id_.
				int mapid = leaderboard_to_id_.get(lb.getLeaderboardId());
				final int campaign = MapIDCampaignIndex(mapid);
				final int map = MapIDMapIndex(mapid);

				final int scores_count = scores.getCount();
				final String current_id = Games.Players.getCurrentPlayerId(game_helper_.getApiClient());
				
				for (int i = 0; i < scores_count; ++i)
				{
					LeaderboardScore score = scores.get(i);
					Player player = score.getScoreHolder();
					// The signed-in player's own entry is skipped, so only other players become
					// friends.
					if (! player.getPlayerId().equals(current_id))
					{
						final String pid = player.getPlayerId();
						final String name = player.getDisplayName();
						// The raw score is a long and is narrowed to int here.
						final int pscore = (int)score.getRawScore();
						// Plain values are copied into finals before queuing, so the task does not
						// touch the score buffer after release.
						activity_.bindings().addMainThreadTask(new Runnable()
						{
							@Override
							public void
							run()
							{
								NativeBindings.addFriend(pid, name);
								NativeBindings.setFriendMapScore(pid, campaign, map, pscore);
							}
						});
					}
				}
				
				// The buffer is released only on the success path, after every entry has been
				// read.
				scores.release();
			}
		}
	};

	public void
	fetchFriendScores(
			int campaign,
			int map)
	{
		if (game_helper_.isSignedIn())
		{
			String lid = leaderboardID(campaign, map);
			// time span 2, collection 1, up to 3 results
			Games.Leaderboards.loadTopScores(game_helper_.getApiClient(), lid, 2, 1, 3, false).setResultCallback(scores_listener_);
		}
	}
	
	public void
	unlockAchievement(
			String name)
	{
		if (game_helper_.isSignedIn())
		{
			// A name not registered through addAchievement gives null here.
			String
			aid = achievements_.get(name);
			Games.Achievements.unlock(
					game_helper_.getApiClient(),
					aid);
		}
	}
	
	/**
	 * Set while a quest load is running, so UpdateQuests cannot start a second one.
	 */
	private boolean update_quests_in_progress_ = false;
	/**
	 * Null until the first quest list is stored; hasCheckedForQuests tests exactly this.
	 */
	private Map<String, Quest> quests_ = null;
	private String next_quest_ = null;
	private int quest_badge_count_ = 0;
	/**
	 * Last event count reported per quest id, used by questSetEventCount to send only the
	 * increase.
	 */
	private Map<String, Long> quest_event_count_ = new HashMap<String, Long>();
	
	public void
	showQuestsScreen()
	{
		// Using kQuestPickerIntent routes the chosen quest back to HandleActivityResult.
		Intent questsIntent = Games.Quests.getQuestsIntent(game_helper_.getApiClient(), new int[] {1, 5, 4, 2, 102, 3, 101});
		activity_.startActivityForResult(questsIntent, kQuestPickerIntent);
	}
	
	/**
	 * Adds a count only for quests not yet tracked, taken from the current milestone's progress;
	 * counts already stored are kept even when the server's progress differs. Each caller makes
	 * sure quests_ is non-null first.
	 */
	public void
	UpdateQuestEventCounts()
	{
		for (Map.Entry<String, Quest> entry : quests_.entrySet())
		{
			Quest q = entry.getValue();
			long progress = q.getCurrentMilestone().getCurrentProgress();
			if (! quest_event_count_.containsKey(q.getQuestId()))
			{
				quest_event_count_.put(q.getQuestId(), progress);
			}
		}
	}

	public void
	UpdateQuests()
	{
		if (! update_quests_in_progress_)
		{
			if (! game_helper_.isSignedIn())
			{
				NativeBindings.NativeLog("Can't fetch quests, not logged in...");
			}
			else
			{
				// The listener is registered on every load, which is what lets onQuestCompleted
				// fire.
				Games.Quests.registerQuestUpdateListener(game_helper_.getApiClient(), this);
		
				NativeBindings.NativeLog("Fetching quests...");
				int[] selector = new int[] {2, 102, 3, 101};
				// The flag is set before the request and cleared first thing in the callback,
				// whether the load succeeded or not.
				update_quests_in_progress_ = true;
				Games.Quests.load(game_helper_.getApiClient(), selector, 1, false).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>()
				{
					@Override public void
					onResult(
							Quests.LoadQuestsResult result)
					{
						update_quests_in_progress_ = false;
						if (! result.getStatus().isSuccess())
						{
						    NativeBindings.NativeLog("Failed to fetch quests");
						}
						else
						{
							QuestBuffer	qb = result.getQuests();
							int quest_count = qb.getCount();

						    NativeBindings.NativeLog("Successfully fetched " + quest_count + " quests");
							
							final Map<String, Quest> nqs = new HashMap<String, Quest>();
							double now = System.currentTimeMillis();
							for (int i = 0; i < quest_count; ++i)
							{
								// freeze() gives a copy that stays valid after the buffer is
								// released.
								final Quest q = qb.get(i).freeze();
								nqs.put(q.getQuestId(), q);

						        NativeBindings.NativeLog("  Quest " + i + " [" + q.getQuestId() + "]: '" + q.getName() + "'");
						        NativeBindings.NativeLog("    state:    " + q.getState() + "/" + q.getCurrentMilestone().getState());
						        // Only used in the log line: an end time 7,200,000 ms after now
						        // prints as "2.00 hours".
						        double delta = q.getEndTimestamp() - now;
						        NativeBindings.NativeLog("    end:      " + q.getEndTimestamp() + " (in " + String.format("%.2f", delta / (3600.0 * 1000.0)) + " hours)");
							}
							// The map holds frozen copies, so the buffer can go.
							qb.release();
							activity_.bindings().addMainThreadTask(new Runnable()
							{
								@Override public void
								run()
								{
									// The whole map is swapped in one queued task, so readers see
									// either the old list or the new one.
									quests_ = nqs;
									UpdateQuestEventCounts();

									FindNextQuest();
									NativeBindings.syncQuests();
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Counts quests in state 2, 3 or 4 whose current milestone is not in state 4 as badges, and
	 * picks among them the one that ends soonest. With two such quests ending at 1000 and 500, the
	 * badge count is 2 and the next quest is the one ending at 500. With none, next_quest_ stays
	 * null.
	 */
	public void
	FindNextQuest()
	{
		double now = System.currentTimeMillis();
		double lowest_end = Double.MAX_VALUE;
		next_quest_ = null;
		quest_badge_count_ = 0;

		for (Map.Entry<String, Quest> entry : quests_.entrySet())
		{
			Quest q = entry.getValue();
			
			int qst = q.getState();
			if (qst == 2 || qst == 3 || qst == 4)
			{
				int outstanding = q.getCurrentMilestone().getState();
				if (outstanding != 4)
				{
					++quest_badge_count_;

					double endts = q.getEndTimestamp();
					if (endts < lowest_end)
					{
						lowest_end = endts;
						next_quest_ = q.getQuestId();
					}
				}
			}
		}
	}
	
	public double
	questEndTimestamp(
			String quest_id)
	{
		// An unknown id or an unloaded map gives 0.0.
		double rval = 0.0;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				rval = q.getEndTimestamp();
			}
		}
		
		return rval;
	}
	
	public byte[]
	questRewardData(
			String quest_id)
	{
		byte[] rval = null;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// Reward data comes from the current milestone; null for an unknown id.
				rval = q.getCurrentMilestone().getCompletionRewardData();
			}
		}
		
		return rval;
	}
	
	public boolean
	questKnownWithID(
			String quest_id)
	{
		// This reads quests_ without a null check, so it is only for use once hasCheckedForQuests
		// is true; questHasActive below has the same rule.
		Quest q = quests_.get(quest_id);
		if (q != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean
	questHasActive()
	{
		return ! quests_.isEmpty();
	}
	
	public boolean
	questHasNext()
	{
		return next_quest_ != null;
	}

	public boolean
	hasCheckedForQuests()
	{
		return quests_ != null;
	}
	
	public void
	questRefresh()
	{
		UpdateQuests();
	}

	@Override
	public void onQuestCompleted(
			Quest quest)
	{
		// Completions pushed before the first load are ignored; otherwise the stored copy is
		// replaced and the same refresh steps run as after the quest screen.
		if (quests_ != null)
		{
		    NativeBindings.NativeLog("Quest " + quest.getQuestId() + " completed!\n");
			quests_.put(quest.getQuestId(), quest);
			UpdateQuestEventCounts();
			FindNextQuest();
			NativeBindings.syncQuests();
			UpdateQuests();
		}
	}

	public String
	nextQuestID()
	{
		return next_quest_;
	}

	public boolean
	questIsExpired(
			String quest_id)
	{
		boolean rval = false;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// States 5 and 6 count as expired; state 6 is also counted as accepted by
				// questIsAccepted.
				switch (q.getState())
				{
					case 5:
					case 6:
						rval = true;
						break;
				}
			}
		}
		return rval;
	}

	public boolean
	questIsAccepted(
			String quest_id)
	{
		boolean rval = false;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// States 3, 4 and 6 count as accepted.
				switch (q.getState())
				{
					case 3:
					case 4:
					case 6:
						rval = true;
						break;
				}
			}
		}
		
		return rval;
	}

	public void
	questAccept(
			final String quest_id)
	{
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// Only a quest in state 2 can be accepted; any other state is just logged.
				switch (q.getState())
				{
					case 2:
						PendingResult<Quests.AcceptQuestResult> pr = Games.Quests.accept(game_helper_.getApiClient(), quest_id);
						pr.setResultCallback(new ResultCallback<Quests.AcceptQuestResult>()
						{
							@Override public void
							onResult(
									Quests.AcceptQuestResult result)
							{
								if (! result.getStatus().isSuccess())
								{
								    NativeBindings.NativeLog("Unable to accept quest " + quest_id + ": " + result.getStatus());
								}
								else
								{
									final Quest nq = result.getQuest();
									activity_.bindings().addMainThreadTask(new Runnable()
									{
										@Override public void
										run()
										{
											// The accepted quest replaces the stored copy before
											// the native side is synced and the list reloaded.
											quests_.put(nq.getQuestId(), nq);
											NativeBindings.syncQuests();
											UpdateQuests();
										}
									});
								}
							}
						});
						break;
						
					default:
					    NativeBindings.NativeLog("Unable to accept quest '" + quest_id + "', not in the right state (" + q.getState() + ").");
				}
			}
		}
	}

	public boolean
	questIsCompleted(
			String quest_id)
	{
		boolean rval = false;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				switch (q.getState())
				{
					case 4:
						rval = true;
						break;
				}
			}
		}
		
		return rval;
	}
	
	public int
	questNumSteps(
			String quest_id)
	{
		int rval = 0;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// The milestone target is a long and is narrowed to int; an unknown id gives 0.
				long amt = q.getCurrentMilestone().getTargetProgress();
				rval = (int)amt;
			}
		}
		
		return rval;
	}

	/**
	 * Sends only the increase over the last count reported for this quest. With a stored count of
	 * 2 and a count of 5, the event grows by 3 and 5 is stored; a count of 1 gives a delta of -1
	 * and nothing is sent.
	 */
	public void
	questSetEventCount(
			String quest_id,
			int count)
	{
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				Long cur_progress = quest_event_count_.get(q.getQuestId());

				NativeBindings.NativeLog("Current quest " + quest_id + " progress " + cur_progress);
				
				String event = q.getCurrentMilestone().getEventId();
				// For an untracked quest the event grows by exactly 1 whatever the count, and the
				// count is then stored as the new baseline.
				if (cur_progress == null)
				{
				    NativeBindings.NativeLog("New count! Really shouldn't happen.");
					Games.Events.increment(game_helper_.getApiClient(), event, 1);
					quest_event_count_.put(quest_id, (long)count);
				}
				else
				{
					int delta = (int)(count - cur_progress);
					if (delta > 0)
					{
					    NativeBindings.NativeLog("  increasing by " + delta + " to " + count);
						Games.Events.increment(game_helper_.getApiClient(), event, delta);
						quest_event_count_.put(quest_id, (long)count);
					}
				}
			}
		}
	}
	
	public void
	questComplete(
			String quest_id)
	{
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				String event = q.getCurrentMilestone().getEventId();
				// Adds one to the milestone's event without touching quest_event_count_.
				Games.Events.increment(game_helper_.getApiClient(), event, 1);
			}
		}
	}

	public boolean
	questIsClaimed(
			String quest_id)
	{
		boolean rval = false;
		
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// Milestone state 4 is what this method counts as claimed.
				if (q.getCurrentMilestone().getState() == 4)
				{
					rval = true;
				}
			}
		}
		
		return rval;
	}
	
	public void
	questClaim(
			String quest_id)
	{
		if (quests_ != null)
		{
			Quest q = quests_.get(quest_id);
			if (q != null)
			{
				// A claim is sent only when the quest is in state 4 and its current milestone in
				// state 3.
				if (q.getState() != 4 || q.getCurrentMilestone().getState() != 3)
				{
				    NativeBindings.NativeLog("Quest not in right state to be claimed!\n");
				}
				else
				{
					Games.Quests.claim(game_helper_.getApiClient(), q.getQuestId(), q.getCurrentMilestone().getMilestoneId()).setResultCallback(
						new ResultCallback<Quests.ClaimMilestoneResult>()
						{
							@Override public void
							onResult(
									Quests.ClaimMilestoneResult result)
							{
								if (! result.getStatus().isSuccess())
								{
								    NativeBindings.NativeLog("Unable to claim quest reward: " + result.getStatus());
								}
								else
								{
									final Quest nq = result.getQuest();
									activity_.bindings().addMainThreadTask(new Runnable()
									{
										@Override public void
										run()
										{
											// The updated quest replaces the stored copy and the
											// same refresh steps run as after the quest screen.
											quests_.put(nq.getQuestId(), nq);
											UpdateQuestEventCounts();
											FindNextQuest();
											NativeBindings.syncQuests();
											UpdateQuests();
										}
									});
								}
							}
						});
				}
			}
		}
	}

	public int
	questBadgeCount()
	{
		// Value from the last FindNextQuest run; it is 0 before any quests are loaded.
		return quest_badge_count_;
	}

	public void
	reportEvent(
			String event,
			int increment)
	{
		if (game_helper_.isSignedIn())
		{
			Games.Events.increment(game_helper_.getApiClient(), event, increment);
		}
	}
	
	/**
	 * Returns true when the requested version is no higher than the app's version code. With a
	 * requested version of 12 and a code of 10, a dialog is shown on the UI thread and false is
	 * returned.
	 */
	public boolean
	questCheckVersion(
			int version)
	{
		int desired = version;
		int mine = activity_.bindings().appVersionCode();
		
		boolean matches = false;
		if (desired <= mine)
		{
			matches = true;
		}
		else
		{
			activity_.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
					
					builder
						.setTitle(activity_.getString(R.string.quest_version_title))
						.setMessage(activity_.getString(R.string.quest_version_text))
						.setCancelable(true);
					
					// Create the AlertDialog object and show it
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		
		return matches;
	}
	
	/**
	 * Id of the snapshot that still has a save pending; commitSnapshot sets it back to null once
	 * the save is committed.
	 */
	private String current_snapshot_token_ = null;
	/**
	 * The data, play time and title are replaced on every saveSnapshot call, so a commit writes
	 * the latest ones.
	 */
	private byte[] current_snapshot_data_ = null;
	private float current_snapshot_playtime_ = 0.0f;
	private String current_snapshot_title_ = "";
	/**
	 * Counts token regenerations after failed opens, up to five in a row; a successful open resets
	 * it.
	 */
	private int num_retries_ = 0;
	/**
	 * Counts saves skipped while a save of the same id is pending.
	 */
	private int current_snapshot_counter_ = 0;

	public void
	UpdateSnapshots()
	{
		// Called after sign-in: retries a save still pending and resets the skip counter.
		if (current_snapshot_token_ != null)
		{
			trySaveSnapshot();
		}
		current_snapshot_counter_ = 0;
	}
	
	
	public void
	showSnapshotIntent()
	{
		Runnable r = new Runnable()
		{
			@Override public void
			run()
			{
				// The picker shows the given title with both the add and delete buttons enabled.
				Intent intent = Games.Snapshots.getSelectSnapshotIntent(
						game_helper_.getApiClient(),
						"TowerMadness 2 Saved Games",
						true,
						true,
						-1);
				activity_.startActivityForResult(intent, kSnapshotIntentId);
			}
		};
		
		if (! game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("GPGS: Auto-signing in user");
			post_signing_intent_ = r;
			activity_.runOnUiThread(new Runnable()
			{
				@Override public void
				run()
				{
					game_helper_.beginUserInitiatedSignIn();
				}
			});
		}
		else
		{
			r.run();
		}
	}

	public void
	trySaveSnapshot()
	{
		// The id is captured now; the success path compares the opened snapshot with the token as
		// it is later.
		final String sid = current_snapshot_token_;
		final ResultCallback<Snapshots.OpenSnapshotResult> save_snapshot_callback = new ResultCallback<Snapshots.OpenSnapshotResult>()
		{
			@Override
			public void onResult(Snapshots.OpenSnapshotResult result)
			{
				if (!result.getStatus().isSuccess())
				{
				    NativeBindings.NativeLog("Failed to open snapshot, not saving");
					NativeBindings.NativeLog("  status = " + result.getStatus());
					// For status code 4004 the native side is asked for a new token, at most five
					// times in a row as counted by num_retries_.
					if (result.getStatus().getStatusCode() == 4004)
					{
						activity_.bindings().addMainThreadTask(new Runnable()
						{
							@Override public void
							run()
							{
								if (num_retries_ < 5)
								{   // Must create a new snapshot to force a new token to clear.
								    NativeBindings.NativeLog("  Generating new Snapshot token and trying again");
									NativeBindings.forceNewSnapshotToken();
									++num_retries_;
									return;
								}
							}
						});
					}
				}
				else
				{
					final Snapshot snapshot = result.getSnapshot();
					final SnapshotMetadata metadata = snapshot.getMetadata();
					activity_.bindings().addMainThreadTask(new Runnable()
					{
						@Override public void
						run()
						{
							num_retries_ = 0;
							String sid = metadata.getUniqueName();
							// If the token changed while the snapshot was opening, this snapshot
							// is discarded instead of being written.
							if (sid.equals(current_snapshot_token_))
							{
								commitSnapshot(snapshot);
							}
							else
							{
							    NativeBindings.NativeLog("Skipping save for invalidated snapshot id");
								if (game_helper_.isSignedIn())
								{
									Games.Snapshots.discardAndClose(game_helper_.getApiClient(), snapshot);
								}
							}
						}
					});
				}
			}
		};
		
		// Opened with creation enabled, so a new id gets a new snapshot.
		Games.Snapshots.open(game_helper_.getApiClient(), sid, true).setResultCallback(save_snapshot_callback);
	}
	
	/**
	 * Load path for a snapshot picked in the saved-game screen: the bytes go to the native side,
	 * and the snapshot is discarded since nothing is written back.
	 */
	ResultCallback<Snapshots.OpenSnapshotResult> open_snapshot_callback_ = new ResultCallback<Snapshots.OpenSnapshotResult>()
	{
		@Override
		public void onResult(Snapshots.OpenSnapshotResult result)
		{
			if (!result.getStatus().isSuccess())
			{
			    NativeBindings.loadingSnapshotFailed();
			    NativeBindings.NativeLog("Failed to open snapshot for loading");
				NativeBindings.NativeLog("  status = " + result.getStatus());
			}
			else
			{
				final Snapshot snapshot = result.getSnapshot();
				
				activity_.bindings().addMainThreadTask(new Runnable()
				{
					@Override public void run()
					{
						NativeBindings.loadSnapshot(snapshot.readFully());
						if (game_helper_.isSignedIn())
						{
							Games.Snapshots.discardAndClose(game_helper_.getApiClient(), snapshot);
						}
					}
				});
			}
		}
	};
	
	public void
	saveSnapshot(
			final String sid,
			final byte[] data,
			float playtime,
			String title)
	{
		// Signed-out calls change nothing; otherwise the data is stored before the scheduling
		// decision, so a skipped call still updates what the pending save will write.
		if (game_helper_.isSignedIn())
		{
			current_snapshot_data_ = data;
			current_snapshot_playtime_ = playtime;
			current_snapshot_title_ = title;
			
			// Saves to the same pending id are skipped up to 11 times: the counter goes from 0 to
			// 11, and the call after that opens the snapshot again and resets the counter to 0.
			if (current_snapshot_token_ != null && current_snapshot_token_.equals(sid) && current_snapshot_counter_ <= 10)
			{ // A save for this snapshot is already scheduled, skip the update.
			    NativeBindings.NativeLog("Skipping snapshot save, already scheduled. (" + current_snapshot_counter_ + ")");
				++current_snapshot_counter_;
			}
			else
			{
			    NativeBindings.NativeLog("Scheduling snapshot save " + sid);
				current_snapshot_token_ = sid;
			    current_snapshot_counter_ = 0;
			    trySaveSnapshot();
			}
		}
	}
	
	private void
		commitSnapshot(
			final Snapshot snapshot)
	{
		if (game_helper_.isSignedIn())
		{
		    NativeBindings.NativeLog("Commiting snapshot");
			
			// Writes the latest stored data and title, not the values held when the save was
			// scheduled.
			snapshot.writeBytes(current_snapshot_data_);
			SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
			builder.fromMetadata(snapshot.getMetadata());
			builder.setDescription(current_snapshot_title_);
			// The float play time is cut to a long: 1234.9 becomes 1234.
			builder.setPlayedTimeMillis((long)current_snapshot_playtime_);
			
			// The cover image is the last screenshot passed to setSnapshotScreenshot, and it is
			// reused for every commit until replaced.
			if (snapshot_screenshot_ != null)
			{
				builder.setCoverImage(snapshot_screenshot_);
			}
			else
			{
			    NativeBindings.NativeLog("  No Screenshot!");
			}
			
			Games.Snapshots.commitAndClose(game_helper_.getApiClient(), snapshot, builder.build());
			// Clearing the token ends the pending save, so the next saveSnapshot opens the
			// snapshot again.
			current_snapshot_token_ = null;
		}
	}
	
	
	private Bitmap snapshot_screenshot_ = null;
	
	public void
	setSnapshotScreenshot(
			final int[] pixels,
			int width,
			int height)
	{
		// Pixels are ARGB ints in rows; the array must hold at least width * height entries.
		snapshot_screenshot_ = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	public static String
	newSnapshotID()
	{
		// A random UUID with its four dashes removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
}
