/*
 * Keeps the last fetched goods list in one list instance that screens can hold on to, plus a flag
 * saying whether a fetch has ever succeeded. The nested task, created by a screen, queries the
 * goods in the background. On success it replaces the list's contents in place, sets the flag, and
 * then calls the subclass hooks in this order: hide progress, then data loaded.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Device;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品数据的缓存器：保存最近一次从服务端查到的商品列表.
 */
public class GoodsProvider
{
	private final ArrayList<Device> rosterData = new ArrayList<Device>();
	/** 是否已从服务端加载过 */
	private boolean hasInit = false;

	/**
	 * 缓存的商品列表（同一个实例，刷新时只替换其中的内容）.
	 */
	public ArrayList<Device> getRosterData()
	{
		return rosterData;
	}

	public boolean isHasInit()
	{
		return hasInit;
	}

	/**
	 * 从服务端查询当前可售的商品列表并更新到缓存中；查询期间显示子类的进度条，成功后通知子类刷新界面.
	 */
	public static abstract class DataRefreshAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private final GoodsProvider provider;

		public DataRefreshAsyncTask(Activity activity, GoodsProvider provider)
		{
			super(activity, false);
			this.provider = provider;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			_showProgessBar();
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return MallGlobal.getMallProviderInstance(context).getRobotimeMall().getNoNeedAuthedService()
					.sendObjToServer(DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(8));
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is the server's return value as a JSON string of goods. On a failed query
			// only the progress bar is hidden, and the old list stays.
			List<Device> goods = new Gson().fromJson((String) result, new TypeToken<List<Device>>(){}.getType());
			provider.rosterData.clear();
			provider.rosterData.addAll(goods);
			provider.hasInit = true;
			_hideProgessBar();
			_dataLoadSucess();
		}

		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			_hideProgessBar();
		}

		protected abstract void _showProgessBar();

		protected abstract void _hideProgessBar();

		/** 商品列表已更新（UI主线程） */
		protected abstract void _dataLoadSucess();
	}
}
