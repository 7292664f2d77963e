package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Games leaderboards (not rebuilt): each player's best score per
 * leaderboard id, per application. One all-time board: time span and collection are not modelled
 * (every player counts as in the player's circles).
 */
public class Leaderboards
{
	public static class LoadScoresResult implements Result
	{
		private final Leaderboard leaderboard_;
		private final LeaderboardScoreBuffer scores_;

		LoadScoresResult(Leaderboard leaderboard, LeaderboardScoreBuffer scores)
		{
			leaderboard_ = leaderboard;
			scores_ = scores;
		}

		/**
		 * This is always success, where Play services can answer a failed status, for example on
		 * network errors.
		 */
		public Status getStatus()
		{
			return Status.SUCCESS;
		}

		public Leaderboard getLeaderboard()
		{
			return leaderboard_;
		}

		public LeaderboardScoreBuffer getScores()
		{
			return scores_;
		}
	}

	// leaderboard id -> player id -> best score, per application
	private static final WeakHashMap<Context, Map<String, Map<String, LeaderboardScore>>> boards_ = new WeakHashMap<Context, Map<String, Map<String, LeaderboardScore>>>();

	private static Map<String, LeaderboardScore> board(Context context, String leaderboard_id)
	{
		return boards_.computeIfAbsent(context.getApplicationContext(), k -> new HashMap<String, Map<String, LeaderboardScore>>()).computeIfAbsent(leaderboard_id, k -> new HashMap<String, LeaderboardScore>());
	}

	/**
	 * Records a score of player (also a test's own call, for other players). One rule: the higher
	 * raw score is the better one (a leaderboard's usual order; GPGSClient names no other).
	 */
	public static void submitScoreOf(Context context, Player player, String leaderboard_id, long score)
	{
		Map<String, LeaderboardScore> board = board(context, leaderboard_id);
		LeaderboardScore best = board.get(player.getPlayerId());
		if (best == null || score > best.getRawScore())
		{
			board.put(player.getPlayerId(), new LeaderboardScore(player, score));
		}
	}

	public void submitScore(GoogleApiClient client, String leaderboard_id, long score)
	{
		submitScoreOf(client.getContext(), Games.player(client), leaderboard_id, score);
	}

	/**
	 * Answers up to max_results best scores, best first, with their holders.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboard_id, int span, int collection, int max_results, boolean force_reload)
	{
		Games.player(client);
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>(board(client.getContext(), leaderboard_id).values());
		scores.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
		// max_results is not checked here; Play services accepts only 1 to 25.
		scores = scores.subList(0, Math.min(max_results, scores.size()));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Leaderboard(leaderboard_id), new LeaderboardScoreBuffer(scores)));
	}

	/**
	 * The leaderboard screen for leaderboard_id (extra "leaderboard_id").
	 */
	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboard_id)
	{
		Games.player(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboard_id);
	}
}
