/*
 * Static helpers that read and write booleans and longs in one private SharedPreferences file.
 * Writes use apply(), which returns at once and saves in the background.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于SharedPreferences的简单键值存储.
 */
public class LocationSPUtils
{
	/** 本类所有键值所在的SharedPreferences文件名 */
	private final static String SP_NAME = "__location_sp__";

	private static SharedPreferences sp(Context context)
	{
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		return sp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		sp(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * @return 不存在该键时返回-1
	 */
	public static long getLong(Context context, String key)
	{
		// -1 stands for "absent", so a value of -1 that was really stored looks the same as a
		// missing key.
		return sp(context).getLong(key, -1);
	}

	public static void putLong(Context context, String key, long value)
	{
		sp(context).edit().putLong(key, value).apply();
	}
}
