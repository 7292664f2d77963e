package com.google.android.gms.games.quest;

/**
 * Stand-in for Google Play Games (not rebuilt): a quest's milestone: its event, progress towards
 * the target and reward. States: 2 not completed, 3 completed and not claimed, 4 claimed.
 */
public class Milestone
{
	final String id_;
	final String event_;
	int state_;
	long progress_;
	final long target_;
	final byte[] reward_;

	Milestone(String id, String event, int state, long progress, long target, byte[] reward)
	{
		id_ = id;
		event_ = event;
		state_ = state;
		progress_ = progress;
		target_ = target;
		reward_ = reward;
	}

	Milestone copy()
	{
		return new Milestone(id_, event_, state_, progress_, target_, reward_);
	}

	public String getMilestoneId()
	{
		return id_;
	}

	public String getEventId()
	{
		return event_;
	}

	public int getState()
	{
		return state_;
	}

	public long getCurrentProgress()
	{
		return progress_;
	}

	public long getTargetProgress()
	{
		return target_;
	}

	public byte[] getCompletionRewardData()
	{
		return reward_;
	}
}
