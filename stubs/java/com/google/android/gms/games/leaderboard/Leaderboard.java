package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Google Play Games (not rebuilt): a leaderboard, by id.
 */
public class Leaderboard
{
	private final String id_;

	Leaderboard(String id)
	{
		id_ = id;
	}

	public String getLeaderboardId()
	{
		return id_;
	}
}
