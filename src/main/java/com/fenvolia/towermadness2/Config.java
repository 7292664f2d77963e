/*
 * Compile-time constants: boolean switches for in-app purchases, kiRate and expansion-file
 * download, three service key strings and the application package name.
 */
package com.fenvolia.towermadness2;

public class Config
{
	final public static boolean kHasIAPs = true;
	final public static boolean kiRate = true;

	final public static boolean kDownloadOBB = false;

	final public static String kHockeyApp = "YOUR_HOCKEYAPP_APP_ID";

	final public static String kFlurryID = "YOUR_FLURRY_API_KEY";

	final public static String kParseAppKey = "YOUR_PARSE_APP_KEY";
	final public static String kParseClientKey = "YOUR_PARSE_CLIENT_KEY";

	final public static String kPackageName = "com.fenvolia.towermadness2";
}
