package com.fenvolia.towermadness2;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class is used with the downloader library for downloading expansion files from the Android Market.
 */
public class TM2DownloaderService extends DownloaderService 
{
	// Salt for the license check obfuscator
	public static final byte[] SALT = new byte[] 
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	  0, 0, 0, 0 };

	@Override
	public String getPublicKey() 
	{
		// The license key comes from FenvoliaNativeActivity, so both use one value.
		return FenvoliaNativeActivity.BillingLicense();
	}

	@Override
	public byte[] getSALT() 
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() 
	{
		// Download alarms set by the library are delivered to TM2AlarmReceiver, which restarts
		// this service.
		return TM2AlarmReceiver.class.getName();
	}
}
