package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;

/**
 * 导航栏未读数红点（BadgeView）显示的包装类。
 */
public class NavigationBageViewWrapper
{
	/** 未读数字消息显示的布局 */
	private View mBadgeLayoutView = null;
	/** 未读数字消息显示时的红色底文字内容展示view */
	private TextView mBadgeNumView = null;
	/** 未读数（不一定是消息数，只是跟消息有关的未读事件数）  */
	protected int mBadgeNumber;

	/**
	 * Creates a new NavigationBageViewWrapper object.
	 *
	 * @param context  the context
	 * @param targetView the parent view used for inflating the layout
	 */
	public NavigationBageViewWrapper(Context context, ViewGroup targetView)
	{
		// Inflated with attachToRoot false: targetView only supplies layout params. The caller
		// must add getBadgeLayoutView() to a parent.
		mBadgeLayoutView = LayoutInflater.from(context).inflate(R.layout.main_navigation_msg_num, targetView ,false);
		mBadgeNumView = (TextView) mBadgeLayoutView.findViewById(R.id.tv_main_navigation_msg_count);
	}

	/**
	 * 获得未读数显示view的布局view对象。
	 * @return
	 */
	public View getBadgeLayoutView()
	{
		return this.mBadgeLayoutView;
	}

	/**
	 * 设置未读数并刷新其显示内容。
	 * @param number
	 * @return
	 */
	public NavigationBageViewWrapper setNumber(int number)
	{
		this.mBadgeNumber = number;

		String content = ToolKits.getBadgeViewString(number);
		// An empty or null badge string hides the whole layout. The number is stored anyway, so
		// getNumber returns it even while the badge is hidden.
		if(content==null || content.length() <= 0)
		{
			this.mBadgeLayoutView.setVisibility(View.GONE);
			mBadgeNumView.setText("");
		}
		else
		{
			this.mBadgeLayoutView.setVisibility(View.VISIBLE);
			mBadgeNumView.setText(content);
		}

		this.mBadgeLayoutView.invalidate();//强制刷新UI显示

		return this;
	}

	/**
	 * Gets the number.
	 *
	 * 获得未读数字
	 * @return the number
	 */
	public int getNumber()
	{
		return mBadgeNumber;
	}

}
