/*
 * Hosts the native game and owns its platform clients: bindings, Play Games, Drive, billing and
 * the ad SDK are built in onCreate, then receive the lifecycle calls and activity results.
 * Billing, restore and ad callbacks never call native code directly. Each posts a Runnable to the
 * bindings' main thread queue, so the native IAPResult, IAPRestore and VungleReward calls run when
 * the game drains that queue. Store SKUs are turned back into native product names on the way in.
 */
package com.fenvolia.towermadness2;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBilling;
import com.vungle.publisher.VunglePub;

import java.util.List;

/**
 * The game's activity: the native library tmjni runs inside it. It creates the platform clients
 * that NativeBindings reaches and passes the lifecycle and activity results on to them.
 */
public class FenvoliaNativeActivity extends NativeActivity implements VunglePub.EventListener
{
	// Version of the main expansion file, the same as the manifest's versionCode.
	public static final int kOBBVersion = 1;
	// Store products carry this suffix (see NativeBindings.purchaseIAP); native code knows them
	// without it.
	private static final String kProductSuffix = "_android";

	/**
	 * All five are set in onCreate, and the other methods read them without null checks, so none
	 * of them may be used before onCreate has run.
	 */
	private NativeBindings bindings_;
	private GPGSClient gpgs_client_;
	private DriveClient drive_client_;
	private InAppBilling billing_;
	private VunglePub vungle_;

	/**
	 * The Play licence key for billing and the expansion downloader's licence check.
	 */
	public static String BillingLicense()
	{
		return "YOUR_PLAY_LICENSE_KEY";
	}

	public NativeBindings bindings()
	{
		return bindings_;
	}

	public GPGSClient gpgs_client()
	{
		return gpgs_client_;
	}

	public DriveClient drive_client()
	{
		return drive_client_;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NativeBindings.NativeLog("Activity onCreate");
		super.onCreate(savedInstanceState);

		bindings_ = new NativeBindings(this);
		gpgs_client_ = new GPGSClient(this);
		gpgs_client_.onCreate(savedInstanceState);
		drive_client_ = new DriveClient(this);

		billing_ = new InAppBilling(this, BillingLicense());
		vungle_ = new VunglePub(this, "YOUR_VUNGLE_APP_ID");
		vungle_.setEventListener(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		gpgs_client_.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		drive_client_.onResume();
	}

	@Override
	protected void onPause()
	{
		// Clients are paused and stopped before the superclass. This is the reverse of onStart and
		// onResume, where the superclass goes first.
		drive_client_.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		gpgs_client_.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		drive_client_.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Play Games sees each result first. Drive is offered it only when HandleActivityResult
		// returned false.
		if (!gpgs_client_.HandleActivityResult(requestCode, resultCode, data))
		{
			drive_client_.HandleActivityResult(requestCode, resultCode, data);
		}
	}

	private static String productID(String iap)
	{
		// Strips the store suffix when present: "gems_android" becomes "gems", while "gems" stays
		// as it is.
		return iap.endsWith(kProductSuffix) ? iap.substring(0, iap.length() - kProductSuffix.length()) : iap;
	}

	public boolean PurchaseIAP(String iap)
	{
		// False means no purchase was started. True only means the store flow began; the outcome
		// comes later as IAPResult.
		if (!Config.kHasIAPs)
		{
			return false;
		}
		billing_.purchase(this, iap, new InAppBilling.PurchaseListener()
		{
			public void onPurchaseFinished(final String sku, final boolean purchased)
			{
				bindings_.addMainThreadTask(new Runnable()
				{
					public void run()
					{
						NativeBindings.IAPResult(productID(sku), purchased);
					}
				});
			}
		});
		return true;
	}

	public void RestoreIAPs()
	{
		billing_.loadOwned(new InAppBilling.OwnedListener()
		{
			public void onOwnedLoaded(final boolean success, final List<String> skus)
			{
				bindings_.addMainThreadTask(new Runnable()
				{
					public void run()
					{
						// Every owned SKU is reported before IAPRestoreFinished, inside the same
						// queued task, so native code has the full list before the finish call.
						for (String sku : skus)
						{
							NativeBindings.IAPRestore(productID(sku));
						}
						NativeBindings.IAPRestoreFinished(success);
					}
				});
			}
		});
	}

	public boolean VungleAdAvailable()
	{
		return vungle_.isAdPlayable();
	}

	public boolean VunglePlay()
	{
		// Returns false without starting anything when no ad is ready.
		if (!vungle_.isAdPlayable())
		{
			return false;
		}
		vungle_.playAd();
		return true;
	}

	/**
	 * Only a completed view earns the reward; an ad closed early gives nothing.
	 */
	@Override
	public void onAdEnd(boolean completed_view)
	{
		if (completed_view)
		{
			bindings_.addMainThreadTask(new Runnable()
			{
				public void run()
				{
					NativeBindings.VungleReward();
				}
			});
		}
	}
}
