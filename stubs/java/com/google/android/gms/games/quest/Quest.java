package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Games (not rebuilt): a quest with one milestone. Objects handed out are
 * copies of the server's state at that time. States: 1 upcoming, 2 open, 3 accepted,
 * 4 completed, 5 expired, 6 failed.
 */
public class Quest implements Parcelable
{
	final String id_;
	final String name_;
	int state_;
	final long end_;
	final Milestone milestone_;
	// Server side only: the event's count when the quest was accepted.
	long base_ = 0;

	Quest(String id, String name, int state, long end, Milestone milestone)
	{
		id_ = id;
		name_ = name;
		state_ = state;
		end_ = end;
		milestone_ = milestone;
	}

	Quest copy()
	{
		return new Quest(id_, name_, state_, end_, milestone_.copy());
	}

	/**
	 * A copy that outlives the buffer it came from.
	 */
	public Quest freeze()
	{
		return copy();
	}

	public String getQuestId()
	{
		return id_;
	}

	public String getName()
	{
		return name_;
	}

	public int getState()
	{
		return state_;
	}

	public long getEndTimestamp()
	{
		return end_;
	}

	public Milestone getCurrentMilestone()
	{
		return milestone_;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		Milestone m = milestone_;
		out.writeString(id_);
		out.writeString(name_);
		out.writeInt(state_);
		out.writeLong(end_);
		out.writeString(m.id_);
		out.writeString(m.event_);
		out.writeInt(m.state_);
		out.writeLong(m.progress_);
		out.writeLong(m.target_);
		out.writeByteArray(m.reward_);
	}

	public static final Parcelable.Creator<Quest> CREATOR = new Parcelable.Creator<Quest>()
	{
		public Quest createFromParcel(Parcel in)
		{
			return new Quest(in.readString(), in.readString(), in.readInt(), in.readLong(),
				new Milestone(in.readString(), in.readString(), in.readInt(), in.readLong(), in.readLong(), in.createByteArray()));
		}

		public Quest[] newArray(int size)
		{
			return new Quest[size];
		}
	};
}
