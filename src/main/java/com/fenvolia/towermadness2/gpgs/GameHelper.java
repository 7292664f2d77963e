/*
 * Wraps a GoogleApiClient that setup builds with the Games API, adding the Drive app-folder scope
 * when the clients mask has the snapshot bit. setup must run before onStart or any sign-in call,
 * because they all use client_. A shared preference flag decides whether onStart connects, and
 * every successful connection sets it again. Failures are kept in failure_ and become a resolution
 * screen only while user_initiated_ is set; onConnected and onActivityResult clear that flag.
 */
package com.fenvolia.towermadness2.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Play Games for an activity: quietly on start, and on the user's request,
 * when a failure can be resolved through another activity (request code 9001, handed back to
 * onActivityResult). A cancelled sign-in or a sign-out turns the quiet sign-in on start off until
 * the next successful sign-in.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	// The clients mask's saved-games bit (games is 1, so 9 asks for both).
	public static final int CLIENT_SNAPSHOT = 8;
	public static final int kResolutionRequest = 9001;
	private static final String kAppFolderScope = "https://www.googleapis.com/auth/drive.appdata";
	private static final String kAutoSignIn = "gpgs_auto_sign_in";

	private Activity activity_;
	private final int clients_;
	private boolean debug_ = false;
	private GameHelperListener listener_;
	private GoogleApiClient client_;
	private boolean user_initiated_ = false;
	// The last failure, kept until the user starts a sign-in that resolves it.
	private ConnectionResult failure_ = null;

	public GameHelper(Activity activity, int clients)
	{
		activity_ = activity;
		clients_ = clients;
	}

	public void enableDebugLog(boolean enabled)
	{
		debug_ = enabled;
	}

	private void log(String message)
	{
		if (debug_)
		{
			Log.d("GameHelper", message);
		}
	}

	public void setup(GameHelperListener listener)
	{
		listener_ = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity_, this, this).addApi(Games.API).addScope(Games.SCOPE_GAMES);
		if ((clients_ & CLIENT_SNAPSHOT) != 0)
		{
			builder.addScope(new Scope(kAppFolderScope));
		}
		client_ = builder.build();
	}

	private void setAutoSignIn(boolean on)
	{
		activity_.getSharedPreferences("gpgs", Context.MODE_PRIVATE).edit().putBoolean(kAutoSignIn, on).apply();
	}

	public void onStart(Activity activity)
	{
		activity_ = activity;
		// A missing preference reads as true, so a first launch always tries the quiet sign-in.
		if (activity_.getSharedPreferences("gpgs", Context.MODE_PRIVATE).getBoolean(kAutoSignIn, true))
		{
			log("onStart: quiet sign-in");
			client_.connect();
		}
		else
		{
			log("onStart: no quiet sign-in, the user cancelled or signed out before");
		}
	}

	public void onStop()
	{
		// Disconnects on every stop. A later onStart reconnects only if the flag still allows it.
		client_.disconnect();
	}

	public boolean isSignedIn()
	{
		return client_ != null && client_.isConnected();
	}

	public GoogleApiClient getApiClient()
	{
		return client_;
	}

	public void beginUserInitiatedSignIn()
	{
		// When already connected, reports success at once and leaves user_initiated_ unset.
		if (client_.isConnected())
		{
			listener_.onSignInSucceeded();
			return;
		}
		log("user-initiated sign-in");
		user_initiated_ = true;
		// A kept failure is resolved directly. Otherwise connect, and onConnectionFailed resolves
		// any new failure because user_initiated_ is now set.
		if (failure_ != null)
		{
			resolve();
		}
		else
		{
			client_.connect();
		}
	}

	private void resolve()
	{
		log("resolving " + failure_);
		// failure_ is cleared before the resolution screen starts, so each kept failure is used
		// for at most one resolution.
		ConnectionResult failure = failure_;
		failure_ = null;
		failure.startResolutionForResult(activity_, kResolutionRequest);
	}

	public void signOut()
	{
		// When not connected this does nothing, and the auto sign-in flag keeps its value.
		if (client_.isConnected())
		{
			log("signing out");
			Games.signOut(client_);
			client_.disconnect();
			setAutoSignIn(false);
		}
	}

	/**
	 * A resolution is tried once per user request: the connection after it reports its own outcome.
	 */
	public void onActivityResult(int request_code, int result_code, Intent data)
	{
		if (request_code != kResolutionRequest)
		{
			return;
		}
		// Cleared whatever the result, so if the reconnect below fails, the failure goes to
		// onSignInFailed instead of opening another resolution screen.
		user_initiated_ = false;
		if (result_code == Activity.RESULT_OK)
		{
			log("resolution done, connecting again");
			client_.connect();
		}
		else
		{
			log("sign-in cancelled (" + result_code + ")");
			setAutoSignIn(false);
			listener_.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle hint)
	{
		log("connected");
		user_initiated_ = false;
		failure_ = null;
		setAutoSignIn(true);
		listener_.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		log("connection failed: " + result);
		failure_ = result;
		// Quiet sign-ins, and failures with no resolution, only report failure. The result stays
		// in failure_ for the next beginUserInitiatedSignIn.
		if (user_initiated_ && result.hasResolution())
		{
			resolve();
		}
		else
		{
			listener_.onSignInFailed();
		}
	}
}
