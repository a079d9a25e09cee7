/*
 * Loads the friend roster off the UI thread and passes the parsed users to a subclass through
 * postData. doInBackground delegates to FriendsListProvider; onPostExecute parses only a
 * successful result and logs a failed or null one without calling postData.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 为好友列表抽象共用封装获取逻辑的类。
 */
public abstract class RefreshRosterAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = RefreshRosterAsync.class.getSimpleName();
	private Context context = null;

	public RefreshRosterAsync(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return FriendsListProvider.getRosterDatasFromServer(this.context);
	}

	@Override
	protected void onPostExecute(DataFromServer data)
	{
		if(data != null && data.isSuccess())
		{
			String jsonFromServer = (String)data.getReturnValue();
			ArrayList<UserEntity> dataList = HttpRestHelper.parseGetRosterFromServer(jsonFromServer);

			if(dataList != null && dataList.size() > 0)
			{
				for(UserEntity user: dataList)
				{
					user.setLiveStatus(user.getLiveStatus());
				}
			}

			// postData is called even when the parsed list is null or empty, so implementations
			// have to accept both.
			postData(dataList);

			Log.d(TAG, "好友列表读取成功，共有好友数："+ (dataList != null? dataList.size():0));
		}
		else
		{
			Log.e(TAG, "好友列表从服务端获取失败.");
		}
	}

	protected abstract void postData(ArrayList<UserEntity> data);

}
