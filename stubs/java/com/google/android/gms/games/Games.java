package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Games (not rebuilt): the entry points. Server state lives in memory,
 * per application (a fresh Application starts empty); the game's server is not rebuilt.
 */
public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final PlayersApi Players = new PlayersApi();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final EventsApi Events = new EventsApi();
	public static final Quests Quests = new Quests();
	public static final Snapshots Snapshots = new Snapshots();

	/**
	 * The signed-in player; like the service, throws when the client is not connected to Games.
	 */
	public static Player player(GoogleApiClient client)
	{
		if (!client.isConnected() || !client.has(API))
		{
			throw new IllegalStateException("GoogleApiClient is not connected to Games");
		}
		return new Player(client.accountName());
	}

	public static PendingResult<Status> signOut(GoogleApiClient client)
	{
		player(client);
		return new PendingResult<Status>(Status.SUCCESS);
	}

	public static final class PlayersApi
	{
		public String getCurrentPlayerId(GoogleApiClient client)
		{
			return player(client).getPlayerId();
		}
	}

	/**
	 * Only unlock and the screen are here; Play services also has increment, reveal, setSteps and
	 * load.
	 */
	public static final class AchievementsApi
	{
		// Unlocked achievement ids by player id, per application.
		private final WeakHashMap<Context, Map<String, Set<String>>> unlocked_ = new WeakHashMap<Context, Map<String, Set<String>>>();

		public void unlock(GoogleApiClient client, String achievement_id)
		{
			unlocked(client).add(achievement_id);
		}

		/**
		 * The achievements screen; it shows the player's unlocked ids (extra "unlocked").
		 */
		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked(client)));
		}

		private Set<String> unlocked(GoogleApiClient client)
		{
			String pid = player(client).getPlayerId();
			return unlocked_.computeIfAbsent(client.getContext().getApplicationContext(), k -> new HashMap<String, Set<String>>()).computeIfAbsent(pid, k -> new LinkedHashSet<String>());
		}
	}

	public static final class EventsApi
	{
		/**
		 * Counts are kept by Quests, which advance the accepted quests that track the event.
		 */
		public void increment(GoogleApiClient client, String event_id, int amount)
		{
			player(client);
			Quests.eventIncremented(client, event_id, amount);
		}
	}
}
