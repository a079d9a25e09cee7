/*
 * Loads the local user's group list off the UI thread and hands the parsed list to a subclass
 * through postData. doInBackground delegates to GroupsProvider, and onPostExecute parses the JSON
 * only for a successful result; a failed or null result is just logged and postData is not called.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 为个人群列表抽象共用封装获取逻辑的类。
 */
public abstract class RefreshGroupsAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = "RefreshRosterAsync";
	private Context context = null;

	public RefreshGroupsAsync(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return GroupsProvider.getGroupsListFromServer(this.context);
	}

	@Override
	protected void onPostExecute(DataFromServer data)
	{
		if(data != null && data.isSuccess())
		{
			String jsonFromServer = (String)data.getReturnValue();
			// postData receives the parser's list as it is, and the log line after it reads that
			// list's size.
			ArrayList<GroupEntity> dataList = HttpRestHelper.parseGetGroupsListFromServer(jsonFromServer);
			postData(dataList);

			Log.d(TAG, "群组列表读取成功，共有群组数："+dataList.size());
		}
		else
		{
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}

	protected abstract void postData(ArrayList<GroupEntity> data);

}
