package com.renvovan.lan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that holds its page against swipes: only setCurrentItem changes it (the tabs do).
 */
public class HoldViewPager extends ViewPager
{
	public HoldViewPager(Context context)
	{
		super(context);
	}

	public HoldViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return false;
	}
}
