/*
 * Holds the mall's default currency sign, a helper that sizes a ListView to show every row, and
 * the goods preview icon, which ignores the name and returns one drawable.
 */
package com.renvovan.mall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvovan.rbchat.R;

/**
 * 商城界面的小工具.
 */
public class Utility
{
	/** 商品价格的默认货币符号（同ObjectFactory.createCurrencyTypeRenderer） */
	public static final String DEFAULT_CURRENCY_TYPE_NAME = "＄";

	/**
	 * 把ListView的高度设为其全部item的高度之和（ListView放在可滚动的布局中时全部显示出来）.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows: three 40 px rows with 2 px dividers give 120
		// + 4 = 124, and with no rows max keeps the divider count at zero.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * 商品的预览图标（商品列表中显示），目前所有商品都是同一个默认图标.
	 */
	public static int getDefaultGoodPreviewIconRes(String goodName)
	{
		return R.drawable.common_mall_default_pic;
	}
}
