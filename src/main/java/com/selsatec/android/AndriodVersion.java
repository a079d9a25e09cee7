/*
 * Reports whether the device's SDK level is at least KitKat or at least Q, and builds a log-tag
 * suffix from the Q check.
 */
package com.selsatec.android;

import android.os.Build;

/**
 * Android系统版本判断.
 */
public class AndriodVersion
{
	/**
	 * 是否为Android 4.4（KitKat）及以上.
	 */
	public static boolean isAndroidKitKat_greater$equal()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * 是否为Android 10（Q）及以上.
	 */
	public static boolean isAndroidQ_greater$equal()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * 日志TAG的后缀，标明是否按Android Q及以上的方式运行.
	 */
	public static String QFlag()
	{
		// An empty suffix below Q leaves log tags on older devices unchanged.
		return isAndroidQ_greater$equal() ? "[Q]" : "";
	}
}
