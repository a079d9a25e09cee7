/*
 * Holds a task that fetches, off the main thread, how many album photos and voice intros a user
 * has. It then hands each count to its own subclass callback on the UI thread.
 */
package com.renvovan.rbchat.logic.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.network.http.HttpRestHelper;

/**
 * 个人资料（相册照片、语音介绍）相关的辅助方法.
 */
public class ProfileHelper
{
	private final static String TAG = ProfileHelper.class.getSimpleName();

	/**
	 * 异步查询用户的相册照片数和语音介绍数（服务端返回{"photo_count":n,"pvoice_count":n}），
	 * 查询失败时两者都按0处理.
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		protected Context context = null;
		private String userUid = null;

		public QueryPhotosAndPVoiceCountAsyncTask(Context context, String userUid)
		{
			this.context = context;
			this.userUid = userUid;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.queryPhotosOrVoicesCountFromServer(userUid);
		}

		@Override
		protected void onPostExecute(DataFromServer dfs)
		{
			// Both counts start at 0. A null answer, a failed call, a null return value or
			// unparsable JSON therefore all report 0. A key missing from the JSON also gives 0
			// through getIntValue.
			int photoCount = 0, pvoiceCount = 0;
			if(dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null)
			{
				try
				{
					JSONObject counts = JSONObject.parseObject((String)dfs.getReturnValue());
					photoCount = counts.getIntValue("photo_count");
					pvoiceCount = counts.getIntValue("pvoice_count");
				}
				catch (Exception e)
				{
					Log.w(TAG, e.getMessage(), e);
				}
			}
			// The photo callback always runs before the voice callback, and both run even when the
			// query failed.
			onPostExecute_findPhotoCount(photoCount);
			onPostExecute_findPVoiceCount(pvoiceCount);
		}

		/** 照片数查询完成（运行于UI线程） */
		protected abstract void onPostExecute_findPhotoCount(int photoCount);

		/** 语音介绍数查询完成（运行于UI线程） */
		protected abstract void onPostExecute_findPVoiceCount(int pvoiceCount);
	}
}
