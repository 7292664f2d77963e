package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Vungle video ad network (not rebuilt): an ad is ready kAdLoadMillis after
 * start-up and again after each one has been shown. Playing one ends on the main looper with a
 * completed view, or with an early close when a test's own call to closeNextAdEarly asked for it.
 */
public class VunglePub
{
	public interface EventListener
	{
		void onAdEnd(boolean completed_view);
	}

	public static final long kAdLoadMillis = 2000;
	private static volatile boolean close_next_early_ = false;
	private final Handler main_ = new Handler(Looper.getMainLooper());
	private EventListener listener_ = null;
	private boolean ready_ = false;

	public VunglePub(Context context, String app_id)
	{
		loadAd();
	}

	/**
	 * A test's own call: the next ad played is closed before its end.
	 */
	public static void closeNextAdEarly()
	{
		close_next_early_ = true;
	}

	private void loadAd()
	{
		main_.postDelayed(new Runnable()
		{
			public void run()
			{
				ready_ = true;
			}
		}, kAdLoadMillis);
	}

	public void setEventListener(EventListener listener)
	{
		listener_ = listener;
	}

	public boolean isAdPlayable()
	{
		return ready_;
	}

	public void playAd()
	{
		if (!ready_)
		{
			return;
		}
		ready_ = false;
		final boolean completed = !close_next_early_;
		close_next_early_ = false;
		main_.post(new Runnable()
		{
			public void run()
			{
				if (listener_ != null)
				{
					listener_.onAdEnd(completed);
				}
				loadAd();
			}
		});
	}
}
