package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the Play expansion file downloader service (not served): when started it runs the
 * licence check with the app's public key and salt, keeps its answer and stops. Nothing is
 * downloaded; the licensing stand-in never allows it.
 */
public abstract class DownloaderService extends Service
{
	public static final int kNotChecked = -1;
	private int licence_ = kNotChecked;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/**
	 * The licence check's answer (LicenseChecker.LICENSED or NOT_LICENSED), or kNotChecked.
	 */
	public int getLicenceStatus()
	{
		return licence_;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id)
	{
		licence_ = new LicenseChecker(this, getPublicKey(), getSALT()).check();
		stopSelf(start_id);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Null here; the library's service binds clients to its messenger.
		return null;
	}
}
