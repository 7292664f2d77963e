package com.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Parse SDK's installation (not rebuilt): one per application, with its own
 * installation id. saveInBackground sends a copy of its fields to the stand-in server on a
 * background thread.
 */
public class ParseInstallation
{
	private final Parse.State state_;
	/**
	 * A new id in each process here, since nothing is stored; the SDK keeps its installation id
	 * across launches.
	 */
	private final String installation_id_ = UUID.randomUUID().toString();
	private final Map<String, Object> fields_ = new HashMap<String, Object>();

	private ParseInstallation(Parse.State state)
	{
		state_ = state;
	}

	public static ParseInstallation getCurrentInstallation()
	{
		Parse.State state = Parse.state(Parse.context());
		synchronized (state)
		{
			if (state.installation_ == null)
			{
				state.installation_ = new ParseInstallation(state);
			}
			return state.installation_;
		}
	}

	public String getInstallationId()
	{
		return installation_id_;
	}

	public synchronized void put(String key, Object value)
	{
		fields_.put(key, value);
	}

	public void saveInBackground()
	{
		final Map<String, Object> copy;
		synchronized (this)
		{
			copy = new HashMap<String, Object>(fields_);
		}
		synchronized (state_)
		{
			state_.pending_++;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				synchronized (state_)
				{
					state_.saved_.put(installation_id_, copy);
					state_.pending_--;
					state_.notifyAll();
				}
			}
		}, "ParseSave").start();
	}
}
