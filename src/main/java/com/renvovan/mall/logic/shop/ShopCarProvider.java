/*
 * Keeps the cart's total item count from the last successful fetch, zero before any. The nested
 * task queries the count for the logged-in user through the authed service in the background. It
 * then parses the returned string into the provider and calls the subclass hook.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.mall.MallGlobal;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 购物车数据的缓存器：保存最近一次从服务端查到的购物车商品总件数.
 */
public class ShopCarProvider
{
	/** 购物车中所有商品的总件数 */
	private int goodsCount = 0;

	public int getGoodsCount()
	{
		return goodsCount;
	}

	/**
	 * 从服务端查询当前登录用户购物车中的商品总件数，成功后通知子类刷新界面.
	 */
	public static abstract class DataRefreshAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private final ShopCarProvider provider;

		public DataRefreshAsyncTask(Activity activity, ShopCarProvider provider)
		{
			super(activity, false);
			this.provider = provider;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			MallGlobal mall = MallGlobal.getMallProviderInstance(context).getRobotimeMall();
			JSONObject query = new JSONObject();
			query.put("user_uid", mall.getLoginedUserUid());
			return mall.getAuthedService().sendObjToServer(
					DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(9).setNewData(query.toJSONString()));
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The return value is a decimal string, so "3" sets the count to 3; a non-numeric
			// value makes parseInt throw.
			provider.goodsCount = Integer.parseInt((String) result);
			_dataLoadSucess();
		}

		/** 件数已更新（UI主线程） */
		protected abstract void _dataLoadSucess();
	}
}
