package com.fenvolia.towermadness2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * This class is used with the downloader library for downloading expansion files from the Android Market.
 */
public class TM2AlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{
			// Starts TM2DownloaderService only if the library finds expansion files still need
			// downloading.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, TM2DownloaderService.class);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// A failed package lookup is only logged, and the broadcast ends normally.
			e.printStackTrace();
		}
	}
}
