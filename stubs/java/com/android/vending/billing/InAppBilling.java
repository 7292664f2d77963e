package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for Google Play's in-app billing (the store is not rebuilt). It answers on the main
 * looper, never inside the call. Nothing is ever bought through it: a purchase answers not bought
 * and the owned list is empty, unless a test's own call to grant has given the player a product.
 * The player's products are kept on the device, in the app's preferences.
 */
public class InAppBilling
{
	public interface PurchaseListener
	{
		void onPurchaseFinished(String sku, boolean purchased);
	}

	public interface OwnedListener
	{
		void onOwnedLoaded(boolean success, List<String> skus);
	}

	private static final String kStore = "InAppBillingStandIn";
	private final Context context_;
	private final Handler main_ = new Handler(Looper.getMainLooper());

	public InAppBilling(Context context, String public_key)
	{
		context_ = context.getApplicationContext();
	}

	private static SharedPreferences owned(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(kStore, Context.MODE_PRIVATE);
	}

	/**
	 * A test's own call: the player owns sku from now on.
	 */
	public static void grant(Context context, String sku)
	{
		owned(context).edit().putBoolean(sku, true).commit();
	}

	public void purchase(Activity activity, final String sku, final PurchaseListener listener)
	{
		final boolean purchased = owned(context_).contains(sku);
		main_.post(new Runnable()
		{
			public void run()
			{
				listener.onPurchaseFinished(sku, purchased);
			}
		});
	}

	public void loadOwned(final OwnedListener listener)
	{
		final List<String> skus = new ArrayList<String>(new TreeSet<String>(owned(context_).getAll().keySet()));
		main_.post(new Runnable()
		{
			public void run()
			{
				listener.onOwnedLoaded(true, skus);
			}
		});
	}
}
