/*
 * Stand-in for FloatMenu (com.noober.floatmenu), which no registry here serves (the published one
 * has another package and lacks setTargetView and show()): a popup list of icon-and-text entries,
 * shown under a target view or at a point of the screen.
 */
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class FloatMenu extends PopupWindow
{
	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final int widthPx;
	private View targetView;
	private OnItemClickListener onItemClickListener;
	private final LinearLayout list;

	/**
	 * @param targetView the view to show the menu under (may be set later)
	 * @param widthDp the menu's width in dp
	 */
	public FloatMenu(Activity activity, View targetView, int widthDp)
	{
		super(activity);
		this.activity = activity;
		this.targetView = targetView;
		this.widthPx = (int) (widthDp * activity.getResources().getDisplayMetrics().density);
		this.list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		setContentView(list);
		setWidth(widthPx);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public FloatMenu(Activity activity, int widthDp)
	{
		this(activity, null, widthDp);
	}

	public void items(List<MenuItem> items)
	{
		list.removeAllViews();
		int padding = widthPx / 10;
		for(int i = 0; i < items.size(); i++)
		{
			MenuItem item = items.get(i);
			TextView tv = new TextView(activity);
			tv.setText(item.getItem());
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(padding, padding, padding, padding);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.getItemResId(), 0, 0, 0);
			tv.setCompoundDrawablePadding(padding / 2);
			final int position = i;
			tv.setOnClickListener(v -> {
				dismiss();
				if(onItemClickListener != null)
					onItemClickListener.onClick(v, position);
			});
			list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	public void setTargetView(View targetView)
	{
		this.targetView = targetView;
	}

	/** Shows the menu under the target view. */
	public void show()
	{
		showAsDropDown(targetView);
	}

	/** Shows the menu at a point of the screen. */
	public void show(Point point)
	{
		showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, point.x, point.y);
	}
}
