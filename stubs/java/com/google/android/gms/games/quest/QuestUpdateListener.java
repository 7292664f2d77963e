package com.google.android.gms.games.quest;

/**
 * Stand-in for Google Play Games (not rebuilt): told on the main looper when a quest completes.
 */
public interface QuestUpdateListener
{
	void onQuestCompleted(Quest quest);
}
