package com.google.android.gms.games.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Games quests (not rebuilt). The quest list is server data that a test
 * adds (addQuest); quests, event counts and listeners are kept per application. An accepted
 * quest's milestone counts its event's increments since the accept; reaching the target
 * completes the quest and tells the registered listeners.
 */
public class Quests
{
	public static class LoadQuestsResult implements Result
	{
		private final QuestBuffer quests_;

		LoadQuestsResult(List<Quest> quests)
		{
			quests_ = new QuestBuffer(quests);
		}

		public Status getStatus()
		{
			// Always success here, where a load through the library can also answer a failed
			// status.
			return Status.SUCCESS;
		}

		public QuestBuffer getQuests()
		{
			return quests_;
		}
	}

	public static class AcceptQuestResult implements Result
	{
		private final Status status_;
		private final Quest quest_;

		AcceptQuestResult(Status status, Quest quest)
		{
			status_ = status;
			quest_ = quest;
		}

		public Status getStatus()
		{
			return status_;
		}

		public Quest getQuest()
		{
			return quest_;
		}
	}

	public static class ClaimMilestoneResult extends AcceptQuestResult
	{
		ClaimMilestoneResult(Status status, Quest quest)
		{
			super(status, quest);
		}
	}

	// "Ending soon": open or accepted quests that end within a day.
	private static final long kEndingSoonMillis = 24 * 3600 * 1000L;

	private static class Server
	{
		final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();
		final Map<String, Long> events = new HashMap<String, Long>();
		// Weak, so a listener lives only as long as its owner.
		final Set<QuestUpdateListener> listeners = Collections.newSetFromMap(new WeakHashMap<QuestUpdateListener, Boolean>());
	}

	private static final WeakHashMap<Context, Server> servers_ = new WeakHashMap<Context, Server>();

	/**
	 * Past its end an open quest expires (5) and an accepted one fails (6).
	 */
	private static Server server(Context context)
	{
		Server s = servers_.computeIfAbsent(context.getApplicationContext(), k -> new Server());
		long now = System.currentTimeMillis();
		for (Quest q : s.quests.values())
		{
			if (now > q.end_ && (q.state_ == 2 || q.state_ == 3))
			{
				q.state_ = q.state_ == 2 ? 5 : 6;
			}
		}
		return s;
	}

	private static Server server(GoogleApiClient client)
	{
		Games.player(client);
		return server(client.getContext());
	}

	/**
	 * A test's own call: the server offers an open quest whose one milestone needs target
	 * increments of event_id.
	 */
	public static void addQuest(Context context, String id, String name, String event_id, long target, long end_timestamp, byte[] reward_data)
	{
		server(context).quests.put(id, new Quest(id, name, 2, end_timestamp, new Milestone(id + "/1", event_id, 2, 0, target, reward_data)));
	}

	/**
	 * Selectors name quest states 1-6; 101 selects completed quests whose reward is not claimed,
	 * 102 open or accepted quests ending soon.
	 */
	private static List<Quest> select(Server s, int[] selectors)
	{
		List<Quest> found = new ArrayList<Quest>();
		long now = System.currentTimeMillis();
		for (Quest q : s.quests.values())
		{
			for (int sel : selectors)
			{
				if (sel == q.state_
					|| sel == 101 && q.state_ == 4 && q.milestone_.state_ == 3
					|| sel == 102 && (q.state_ == 2 || q.state_ == 3) && q.end_ - now < kEndingSoonMillis)
				{
					found.add(q.copy());
					break;
				}
			}
		}
		return found;
	}

	/**
	 * sort_order and force_reload are ignored here: quests come back in the order addQuest made
	 * them, where the library sorts them by sort_order.
	 */
	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] selectors, int sort_order, boolean force_reload)
	{
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(select(server(client), selectors)));
	}

	/**
	 * The quests screen with its selectors (extra "selectors") and the quests it lists (extra
	 * "quests"); the quest the user picks comes back in extra "quest".
	 */
	public Intent getQuestsIntent(GoogleApiClient client, int[] selectors)
	{
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("selectors", selectors)
			.putParcelableArrayListExtra("quests", new ArrayList<Quest>(select(server(client), selectors)));
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener)
	{
		server(client).listeners.add(listener);
	}

	/**
	 * Moves an open quest (2) to accepted (3); any other quest gives a failed status.
	 */
	public PendingResult<AcceptQuestResult> accept(GoogleApiClient client, String quest_id)
	{
		Server s = server(client);
		Quest q = s.quests.get(quest_id);
		if (q == null || q.state_ != 2)
		{
			return new PendingResult<AcceptQuestResult>(new AcceptQuestResult(new Status(1, "quest " + quest_id + " is not open"), null));
		}
		q.state_ = 3;
		Long count = s.events.get(q.milestone_.event_);
		q.base_ = count == null ? 0 : count;
		return new PendingResult<AcceptQuestResult>(new AcceptQuestResult(Status.SUCCESS, q.copy()));
	}

	/**
	 * Claims the completed milestone (3 to 4) of a completed quest; anything else fails.
	 */
	public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String quest_id, String milestone_id)
	{
		Quest q = server(client).quests.get(quest_id);
		if (q == null || q.state_ != 4 || q.milestone_.state_ != 3 || !q.milestone_.id_.equals(milestone_id))
		{
			return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult(new Status(1, "no completed milestone " + milestone_id + " to claim"), null));
		}
		q.milestone_.state_ = 4;
		return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult(Status.SUCCESS, q.copy()));
	}

	/**
	 * Games.Events.increment's part: counts the event and advances the accepted quests tracking it.
	 */
	public void eventIncremented(GoogleApiClient client, String event_id, int amount)
	{
		Server s = server(client);
		long count = s.events.merge(event_id, (long)amount, Long::sum);
		for (Quest q : s.quests.values())
		{
			Milestone m = q.milestone_;
			if (q.state_ == 3 && m.event_.equals(event_id))
			{
				m.progress_ = Math.min(m.target_, count - q.base_);
				if (m.progress_ == m.target_)
				{
					q.state_ = 4;
					m.state_ = 3;
					final Quest done = q.copy();
					for (final QuestUpdateListener l : new ArrayList<QuestUpdateListener>(s.listeners))
					{
						new Handler(Looper.getMainLooper()).post(() -> l.onQuestCompleted(done));
					}
				}
			}
		}
	}
}
