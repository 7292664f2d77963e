package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Play expansion file downloader library (not served): starts the downloader
 * service only when the app's main expansion file is missing from its OBB folder.
 */
public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, Intent notification, Class<?> service) throws PackageManager.NameNotFoundException
	{
		// notification goes unused and only the main file's presence decides, where the library
		// also checks its download records.
		String name = context.getPackageName();
		PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
		File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name + "/main." + info.versionCode + "." + name + ".obb");
		if (main.exists())
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, service));
		return DOWNLOAD_REQUIRED;
	}
}
