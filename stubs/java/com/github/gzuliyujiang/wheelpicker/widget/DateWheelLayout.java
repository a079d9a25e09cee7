/*
 * Stand-in for the AndroidPicker library (com.github.gzuliyujiang.wheelpicker), which no registry
 * here serves: the date wheel, here the platform's spinner date picker.
 */
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.DatePicker;

public class DateWheelLayout extends DatePicker
{
	/** 0: year, month and day; 1: year and month (the day is then 1) */
	private int dateMode = 0;

	public DateWheelLayout(Context context)
	{
		super(context);
	}

	public void setDateMode(int dateMode)
	{
		this.dateMode = dateMode;
	}

	public int getSelectedYear()
	{
		return getYear();
	}

	public int getSelectedMonth()
	{
		return getMonth() + 1;
	}

	public int getSelectedDay()
	{
		return dateMode == 1 ? 1 : getDayOfMonth();
	}
}
