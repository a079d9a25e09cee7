package com.renvovan.lan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;

/**
 * Small helpers of the lan screens: a key-value store, the app language, the soft keyboard and
 * view utilities.
 */
public class LanUtil
{
	private static final String PREFERENCES_NAME = "lan_data";

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** @return the stored value, or "" when there is none */
	public static String getStringData(Context context, String key)
	{
		return preferences(context).getString(key, "");
	}

	public static void saveData(Context context, String key, String value)
	{
		preferences(context).edit().putString(key, value).apply();
	}

	public static void removeData(Context context, String key)
	{
		preferences(context).edit().remove(key).apply();
	}

	public static boolean contains(Context context, String key)
	{
		return preferences(context).contains(key);
	}

	/** @return the language code of the app's current locale, e.g. "en" or "zh" */
	public static String getAppLanguage(Context context)
	{
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** @return whether s is a phone number: 5 to 15 digits */
	public static boolean checkPhone(String s)
	{
		return s != null && s.matches("\\d{5,15}");
	}

	public static int dip2px(Context context, float dp)
	{
		return WidgetUtils.dip2px(context, dp);
	}

	public static void hide_keyboard_from(Context context, View view)
	{
		ToolKits.hideInputMethod(context, view);
	}

	public static void show_keyboard_from(Context context, View view)
	{
		ToolKits.showInputMethod(context, view);
	}

	public static void showKeyboard(Activity activity, View view)
	{
		ToolKits.showInputMethod(activity, view);
	}

	public static void changeStatusBarColor(Window window, int color)
	{
		window.setStatusBarColor(color);
	}

	/** Enables or disables view and everything in it. */
	public static void setViewAndChildrenEnabled(View view, boolean enabled)
	{
		view.setEnabled(enabled);
		if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); i++)
				setViewAndChildrenEnabled(group.getChildAt(i), enabled);
		}
	}

	/** @return text (null as "") wholly coloured by span */
	public static CharSequence getSpan(String text, ForegroundColorSpan span)
	{
		SpannableString s = new SpannableString(text == null ? "" : text);
		s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
