/*
 * Fetches, off the UI thread, the friend requests sent to the local user while offline, then on
 * the UI thread turns them into one merged alarm in the message box and an unread badge count.
 * doInBackground delegates to queryOfflineBeAddFriendsReq, which needs a logged-in local user.
 * onPostExecute parses the returned JSON and calls calculateUnreadFriendReqCount, which compares
 * each request's ex10 timestamp with the last-read timestamp kept in preferences.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;

public class QueryOfflineFriendsReqAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;

	public QueryOfflineFriendsReqAsync(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return QueryOfflineFriendsReqAsync.queryOfflineBeAddFriendsReq(this.context);
	}

	@Override
	protected void onPostExecute(DataFromServer data)
	{
		if(data != null && data.isSuccess())
		{
			String jsonFromServer = (String)data.getReturnValue();
			ArrayList<UserEntity> dataList = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer(jsonFromServer);

			if(dataList != null && dataList.size() > 0)
			{
				Log.d("QueryOfflineFriendsReqAsync", "离线好友请求读取成功，共有请求数："+dataList.size());

				// Element 0 is taken as the newest request; its uid, nickname and ex10 timestamp
				// label the merged alarm, while the count covers the whole list.
				UserEntity latestRid = dataList.get(0);
				long latestFriendReqTime = CommonUtils.getLongValue(latestRid.getEx10());
				int latestFriendReqCount = calculateUnreadFriendReqCount(dataList);

				/* 写入消息盒子的数据库，以展示有新的好友添加请求 */
				((MyApplication)MyApplication.getInstance(this.context)).getIMClientManager().getAlarmsProvider()
					.addAddFriendReqMergeAlarm(latestRid.getUser_uid(), latestRid.getNickname()
							, latestFriendReqTime
							, latestFriendReqCount
							, true, false);
				/* 更新应用未读数生成（进行应用图标上的红色气泡数字提醒） */
				MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().setUnreadCount(latestFriendReqCount, true);
			}
		}
		else
		{
			Log.e("QueryOfflineFriendsReqAsync", "离线好友请求从服务端获取失败.");
		}
	}

	/**
	 * 获取的离线加好友请求数组中，时间戳都是从大到小排序的，有未读加好友请求时，新的
	 * 将排在最上面，已读过的旧加好友请求排在下面且有时间戳都是已读的。通过返回的离
	 * 线加好友请求列表计算出本次登录后将有多少加好友请求为“未读”的
	 *
	 * @param latestFRList 离线加好友请求dta列表
	 * @return 算出本次获取的离线请求中将有多少条为未读状态的
	 */
	public static int calculateUnreadFriendReqCount(ArrayList<UserEntity> latestFRList)
	{
		long s = System.currentTimeMillis();

		// The -1 start value never survives, because both branches below assign result.
		int result = -1;
		long hasReadLatestFriendReqTimestamp = PreferencesToolkits.getHasReadLatestFriendReqTimestamp(MyApplication.getInstance2());

		// Any stored value of 0 or less is treated as having no read history.
		if(hasReadLatestFriendReqTimestamp > 0)
		{
			int countForUnread = 0;
			// Example with last-read time 500 and ex10 values 900, 0, 700, 400, 800: 900 counts, 0
			// is skipped, 700 counts, 400 stops the loop so 800 is never seen, and the result is
			// 2.
			for(UserEntity user: latestFRList)
			{
				long t_ex10 = CommonUtils.getLongValue(user.getEx10(), 0l);
				if(t_ex10 <= 0)
					continue;// 已读的加好友请求为：0或者null
				if(t_ex10 <= hasReadLatestFriendReqTimestamp)
					break;// 已读的离线加好友请求时间戳小于最后读取的好友请求的最大时间戳
				else
					countForUnread ++;// 未读的（即新的）离线加好友请求时间戳大于最后读取的好友请求的最大时间戳
			}
			result = countForUnread;
		}
		else
		{
			result = latestFRList.size();// 第一次取离线加好友请求，未读的个数就是全部
		}

		Log.i("QueryOfflineFriendsReqAsync", "计算出的本次\"未读\"加好友请求总数是 "+result+"，总耗时"+(System.currentTimeMillis()-s)+"ms !");
		return result;
	}


	/**
	 * 请求服务端获取当前用户"被"加好友的offline请求数据.
	 */
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		UserEntity u = ((MyApplication)MyApplication.getInstance(context)).getIMClientManager().getLocalUserInfo();
		// With no local user, a fatal-error alert is raised and a default failed result is
		// returned, which onPostExecute reports only as a failed fetch.
		if(u == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		else
			return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(u.getUser_uid());
	}
}
