package com.fenvolia.towermadness2;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game (library tmjni): every static native that the Java side calls
 * records its call with its arguments in calls and prints one line. soundThreadMain plays the
 * engine's mixer.
 */
@Implements(NativeBindings.class)
public class ShadowNativeBindings
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile int audio_writes_ = 0;
	private static volatile boolean stop_sound_ = false;

	private static void record(String name, Object... args)
	{
		StringBuilder call = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; ++i)
		{
			Object a = args[i];
			call.append(i > 0 ? "," : "").append(a instanceof byte[] ? new String((byte[])a, StandardCharsets.UTF_8) : a);
		}
		calls.add(call.append(")").toString());
		System.out.println("[native] " + call);
	}

	/**
	 * The game's own call that ends the mixer loop.
	 */
	public static void stopSound()
	{
		stop_sound_ = true;
	}

	/**
	 * The game's frame loop: each frame lets the main looper run and drains the main-thread
	 * queue, until done holds or ten seconds have passed.
	 */
	public static boolean runFramesUntil(NativeBindings bindings, BooleanSupplier done)
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			bindings.runMainThreadQueue();
			if (done.getAsBoolean())
			{
				return true;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}

	public static boolean runFramesUntil(NativeBindings bindings, String call)
	{
		return runFramesUntil(bindings, () -> calls.contains(call));
	}

	/**
	 * Empties what the stand-in has recorded; the tests call it after each test.
	 */
	public static void reset()
	{
		calls.clear();
		audio_writes_ = 0;
		stop_sound_ = false;
	}

	@Implementation
	protected static void NativeLog(String message)
	{
		record("NativeLog", message);
	}

	@Implementation
	protected static void HTTPRequestResult(int rid, String error, byte[] data)
	{
		record("HTTPRequestResult", rid, error, data);
	}

	@Implementation
	protected static void ResetMenus()
	{
		record("ResetMenus");
	}

	@Implementation
	protected static void setPlayerID(String player_id)
	{
		record("setPlayerID", player_id);
	}

	@Implementation
	protected static void addFriend(String id, String public_id)
	{
		record("addFriend", id, public_id);
	}

	@Implementation
	protected static void setFriendMapScore(String id, int campaign, int mode, int score)
	{
		record("setFriendMapScore", id, campaign, mode, score);
	}

	@Implementation
	protected static void reportDriveToken(String token)
	{
		record("reportDriveToken", token);
	}

	@Implementation
	protected static void IAPResult(String product, boolean success)
	{
		record("IAPResult", product, success);
	}

	@Implementation
	protected static void IAPRestore(String product)
	{
		record("IAPRestore", product);
	}

	@Implementation
	protected static void IAPRestoreFinished(boolean success)
	{
		record("IAPRestoreFinished", success);
	}

	@Implementation
	protected static void VungleReward()
	{
		record("VungleReward");
	}

	@Implementation
	protected static void setActiveQuest(String id, boolean completed, boolean claimed)
	{
		record("setActiveQuest", id, completed, claimed);
	}

	@Implementation
	protected static void syncQuests()
	{
		record("syncQuests");
	}

	@Implementation
	protected static void startLoadingSnapshot()
	{
		record("startLoadingSnapshot");
	}

	@Implementation
	protected static void loadingSnapshotFailed()
	{
		record("loadingSnapshotFailed");
	}

	@Implementation
	protected static void loadSnapshot(byte[] data)
	{
		record("loadSnapshot", data);
	}

	@Implementation
	protected static void forceNewSnapshotToken()
	{
		record("forceNewSnapshotToken");
	}

	@Implementation
	protected static void downloadedDriveData(int ref, byte[] data)
	{
		record("downloadedDriveData", ref, data);
	}

	/**
	 * The engine's mixer: hands the sample buffer to audioWrite until stopSound or an interrupt.
	 */
	@Implementation
	protected static void soundThreadMain(NativeBindings bindings, AudioTrack at, short[] samples)
	{
		record("soundThreadMain", samples.length);
		try
		{
			while (!stop_sound_ && bindings.audioWrite(at, samples, 0, samples.length) >= 0)
			{
				++audio_writes_;
				Thread.sleep(1);
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
