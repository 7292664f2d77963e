package com.google.android.gms.games.quest;

import java.util.List;

/**
 * Stand-in for Google Play Games (not rebuilt): the quests a load answered.
 */
public class QuestBuffer
{
	private final List<Quest> quests_;

	QuestBuffer(List<Quest> quests)
	{
		quests_ = quests;
	}

	public int getCount()
	{
		return quests_.size();
	}

	public Quest get(int i)
	{
		return quests_.get(i);
	}

	/**
	 * Does nothing here, unlike the library's release, which frees the buffer's data.
	 */
	public void release()
	{
	}
}
