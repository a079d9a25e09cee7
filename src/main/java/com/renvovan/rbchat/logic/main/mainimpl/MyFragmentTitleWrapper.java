package com.renvovan.rbchat.logic.main.mainimpl;

import com.selsatec.android.widget.ActivityRoot;

/**
 * 程序“我的”页面的自定义标题栏功能处理的包装类。
 */
public class MyFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	public MyFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		super(parentActivity);
	}

	public void loadTitle()
	{
		// Only clears the bar, since this page has no title buttons of its own.
		resetTitle();
	}


}
