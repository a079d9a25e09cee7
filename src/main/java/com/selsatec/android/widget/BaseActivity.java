/*
 * Common base activity that asks for dark status-bar icons on creation and reports each resume and
 * pause to AppManager.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.AppManager;

/**
 * 应用所有Activity的基类.
 */
public class BaseActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		configStatusBarTextColorDark();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppManager.activityResumed(this);
	}

	@Override
	protected void onPause()
	{
		AppManager.activityPaused(this);
		super.onPause();
	}

	/**
	 * 状态栏文字及图标用深色（适合浅色的界面顶部），子类可覆盖以保持系统默认.
	 */
	protected void configStatusBarTextColorDark()
	{
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older versions keep the default
		// icons; the flag is ORed in so other system UI flags stay set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}

	/**
	 * 取字符串资源.
	 */
	public String $$(int resId)
	{
		return getString(resId);
	}

	public Activity self()
	{
		return this;
	}
}
