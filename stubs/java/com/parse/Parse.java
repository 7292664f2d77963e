package com.parse;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Parse SDK (not rebuilt; Parse's server is gone): initialize keeps the
 * application id, client key and application context. Each application has its own Parse state,
 * its side of the stand-in server (ParseServer) included.
 */
public class Parse
{
	static class State
	{
		String application_id_;
		String client_key_;
		Class<? extends Activity> push_callback_;
		ParseInstallation installation_;
		// Server side: saved installations by installation id, and saves still on their way.
		final Map<String, Map<String, Object>> saved_ = new HashMap<String, Map<String, Object>>();
		int pending_ = 0;
	}

	private static final WeakHashMap<Context, State> states_ = new WeakHashMap<Context, State>();
	// The last initialised application, as the SDK keeps it; each new application replaces it.
	private static WeakReference<Context> app_ = new WeakReference<Context>(null);

	public static void initialize(Context context, String application_id, String client_key)
	{
		Context app = context.getApplicationContext();
		State state = state(app);
		state.application_id_ = application_id;
		state.client_key_ = client_key;
		app_ = new WeakReference<Context>(app);
	}

	static synchronized State state(Context context)
	{
		Context app = context.getApplicationContext();
		State state = states_.get(app);
		if (state == null)
		{
			state = new State();
			states_.put(app, state);
		}
		return state;
	}

	static Context context()
	{
		Context app = app_.get();
		if (app == null)
		{
			throw new IllegalStateException("Parse.initialize was not called");
		}
		return app;
	}
}
