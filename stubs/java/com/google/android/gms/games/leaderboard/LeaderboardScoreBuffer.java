package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Stand-in for Google Play Games (not rebuilt): the scores a load answered, best first.
 */
public class LeaderboardScoreBuffer
{
	private final List<LeaderboardScore> scores_;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		scores_ = scores;
	}

	public int getCount()
	{
		return scores_.size();
	}

	public LeaderboardScore get(int i)
	{
		return scores_.get(i);
	}

	/**
	 * Empty: the scores stay readable, unlike Play services' released buffers.
	 */
	public void release()
	{
	}
}
