package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Google Play Games (not rebuilt): one player's score on a leaderboard.
 */
public class LeaderboardScore
{
	private final Player holder_;
	private final long score_;

	LeaderboardScore(Player holder, long score)
	{
		holder_ = holder;
		score_ = score;
	}

	public Player getScoreHolder()
	{
		return holder_;
	}

	public long getRawScore()
	{
		return score_;
	}
}
