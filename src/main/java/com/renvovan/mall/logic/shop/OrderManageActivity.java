/*
 * Shows the logged-in user's orders. initViews builds the list with an empty view. queryData asks
 * the authed mall service for the orders of that uid. refreshToView parses the returned JSON into
 * SO rows and redraws the list. The adapter reads the status names once, when it is built, and
 * shows each row's goods, price with currency sign, time and status name.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.ObjectFactory;
import com.renvovan.mall.Utility;
import com.renvovan.mall.shop.dto.SO;
import com.renvovan.rbchat.R;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.epc.common.dto.IdName;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 我的订单：当前登录用户的订单列表（最新的在前）.
 */
public class OrderManageActivity extends DataLoadableActivity
{
	private OrderListAdapter listAdapter = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.common_mall_order_manage_titleBar;
		setContentView(R.layout.common_mall_order_manage);
		setTitle(R.string.common_mall_order_manage_title);

		ListView listView = findViewById(R.id.common_mall_order_manage_listView);
		listView.setEmptyView(findViewById(R.id.common_mall_order_manage_emptyView));
		listAdapter = new OrderListAdapter();
		listView.setAdapter(listAdapter);
	}

	@Override
	protected DataFromServer queryData(String... parameters)
	{
		MallGlobal mall = MallGlobal.getMallProviderInstance(this).getRobotimeMall();
		JSONObject query = new JSONObject();
		query.put("user_uid", mall.getLoginedUserUid());
		return mall.getAuthedService().sendObjToServer(
				DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(10).setNewData(query.toJSONString()));
	}

	@Override
	protected void refreshToView(Object data)
	{
		// The data is the server's return value as a JSON array string of orders; it replaces the
		// adapter's list before the redraw.
		listAdapter.setListData(JSON.parseArray((String) data, SO.class));
		listAdapter.notifyDataSetChanged();
	}

	private class OrderListAdapter extends AListAdapter2<SO>
	{
		private final IdName[] statusNames = ObjectFactory.createSOStatusRenderer(OrderManageActivity.this).getItems();

		OrderListAdapter()
		{
			super(OrderManageActivity.this, R.layout.common_mall_order_manage_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when one is given; otherwise it inflates the item layout
			// without attaching it to the list.
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, parent, false);
			SO so = listData.get(position);
			((TextView) convertView.findViewById(R.id.common_mall_order_manage_item_goodsView)).setText(so.getGoods_desc());
			((TextView) convertView.findViewById(R.id.common_mall_order_manage_item_priceView)).setText(Utility.DEFAULT_CURRENCY_TYPE_NAME + so.getTotal_price());
			((TextView) convertView.findViewById(R.id.common_mall_order_manage_item_timeView)).setText(so.getCreate_time());
			// Looks up the order's status code among the renderer's ids by string equality. When
			// no id matches, the status view is left as it was.
			for (IdName status : statusNames)
			{
				if (status.getId().equals(so.getStatus()))
					((TextView) convertView.findViewById(R.id.common_mall_order_manage_item_statusView)).setText(status.getName());
			}
			return convertView;
		}
	}
}
