/*
 * Builds the main expansion file's name from a version number and the app's package name.
 */
package com.fenvolia.towermadness2;

import android.content.Context;

/**
 * Expansion file naming for the downloader. Config.kDownloadOBB is off, so there is no download
 * screen.
 */
public class TM2DownloaderActivity
{
	/**
	 * The main expansion file's name, for example "main.1.com.fenvolia.towermadness2.obb".
	 */
	public static String expansionFileName(Context context, int version)
	{
		return "main." + version + "." + context.getPackageName() + ".obb";
	}
}
