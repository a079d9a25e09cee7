package com.renvovan.rbchat.logic.main.mainimpl;

import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;

/**
 * 所有Fragment的自定义标题栏功能处理的包装类基类。
 */
public abstract class AbstractFragmentTitleWrapper
{
	/** 引用的总容器Activity（已便于使用其方法，如getSystemService()等） */
	protected ActivityRoot parentActivity;

	protected  Button leftGeneralBtn = null;
	protected  Button rightGeneralBtn = null;
	protected  Button leftBackBtn = null;

	public AbstractFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		this.parentActivity = parentActivity;

		// Buttons are fetched once, at construction, from the parent's title bar. The activity
		// must already have its title bar when a wrapper is created, and every reset acts on these
		// cached references.
		this.leftBackBtn = this.getTitleBar().getLeftBackButton();
		this.leftGeneralBtn = this.getTitleBar().getLeftGeneralButton();
		this.rightGeneralBtn = this.getTitleBar().getRightGeneralButton();
	}

	/**
	 * 复位整个导航条。包括标题内容、左边按钮、右边按钮。
	 */
	public void resetTitle()
	{
		// Clears the title before the buttons, so each subclass's loadTitle starts from an empty
		// bar.
		parentActivity.setTitle("");

		resetleftBackBtn();
		resetleftGeneralBtn();
		resetrightGeneralBtn();
	}

	/**
	 * 复位左边返回按钮。
	 */
	protected void resetleftBackBtn()
	{
		resetButton(leftBackBtn);
	}

	/**
	 * 复位左边按钮。
	 */
	protected void resetleftGeneralBtn()
	{
		resetButton(leftGeneralBtn);
	}

	/**
	 * 复位右边按钮。
	 */
	protected void resetrightGeneralBtn()
	{
		resetButton(rightGeneralBtn);
	}

	/**
	 * 复位Button的操作逻辑及外观。
	 *
	 * @param btn 待复位的Button对象
	 */
	protected void resetButton(Button btn)
	{
		// A null button is skipped, so a bar without that button still resets.
		if(btn != null )
		{
			btn.setText("");
			btn.setOnClickListener(null);
			btn.setVisibility(View.GONE);
			btn.setOnTouchListener(null);
		}
	}

	/**
	 * 返回自定义的导航条对象。
	 *
	 * @return 自定义的导航条对象
	 */
	protected CustomeTitleBar getTitleBar()
	{
		return parentActivity.getCustomeTitleBar();
	}
}
