/*
 * Turns translucent status and navigation bars on or off for an activity's window by adding or
 * clearing the matching WindowManager flag; both public methods go through one helper.
 */
package com.selsatec.android.x;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 窗口外观工具.
 */
public class XToolKits
{
	/**
	 * 设置状态栏是否透明（透明时内容延伸到状态栏下）.
	 */
	public static void setStatusBarTranslucent(Activity activity, boolean translucent)
	{
		setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, translucent);
	}

	/**
	 * 设置导航栏是否透明（透明时内容延伸到导航栏下）.
	 */
	public static void setNavigationBarTranslucent(Activity activity, boolean translucent)
	{
		setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, translucent);
	}

	private static void setWindowFlag(Activity activity, int flag, boolean on)
	{
		// Adds the flag when on and clears it otherwise, so a later call with false undoes an
		// earlier true.
		if(on)
			activity.getWindow().addFlags(flag);
		else
			activity.getWindow().clearFlags(flag);
	}
}
