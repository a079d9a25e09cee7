/*
 * Opens a group's info screen and refreshes the group from the server when possible.
 * gotoWatchGroupInfo uses a supplied group directly. Otherwise it queries the server if connected
 * and a local user is known, then falls back to the cached group list, and finally shows a warning
 * toast. The task keeps gid and the user id in fields so the result handler can log them. A parsed
 * group that lists the user updates the cache and opens the info screen for a result; a group
 * without the user is removed from the cache and, like any failed response, ends in a not-found
 * dialog.
 */
package com.renvovan.rbchat.network.http.async;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 查询指定群组信息的异步类。
 *
 */
public class QueryGroupInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
{
	private static final String TAG = "QueryGroupInfo";

	private String gid = null;
	private String myUserId = null;

	public static void gotoWatchGroupInfo(Activity context, String gid, GroupEntity groupInfo)
	{
		if(groupInfo != null)
		{
			context.startActivityForResult(IntentFactory.createGroupInfoIntent(context, groupInfo), ActivityRequestCode.REQUEST_CODE_FOR_VIEW_GROUP_INFO);
		}
		else
		{
			// The server path needs both a live connection and a local user. If either is missing,
			// control drops through to the cache lookup instead of failing.
			boolean isConnectToServer = ClientCoreSDK.getInstance().isConnectedToServer();
			if(isConnectToServer)
			{
				UserEntity localMe = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
				if(localMe != null)
				{
					new QueryGroupInfo(context).execute(gid, localMe.getUser_uid());
					return;
				}
			}

			// 无法从服务端查询时，尝试使用本地群列表缓存
			GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
			if(gp != null)
			{
				GroupEntity testGroupInfo = gp.getGroupInfoByGid(gid);
				if(testGroupInfo != null)
				{
					context.startActivityForResult(IntentFactory.createGroupInfoIntent(context, testGroupInfo), ActivityRequestCode.REQUEST_CODE_FOR_VIEW_GROUP_INFO);
					return;
				}
			}

			// Reached only when neither the server nor the cache can supply the group.
			WidgetUtils.showToastLong(context , context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
		}
	}

	public QueryGroupInfo(Activity context)
	{
		super(context, false);
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// Expects (gid, own uid) in that order, as passed by gotoWatchGroupInfo.
		gid = (String)params[0];
		myUserId = (String)params[1];
		return HttpRestHelper.submitGetGroupInfoToServer(gid, myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object rs)
	{
		// 是否要提示的标识
		boolean showNoGroupDailog = true;

		// rs is cast to String as the response text. A null value, or text that parses to no
		// group, leaves showNoGroupDailog true.
		if(rs != null)
		{
			GroupEntity g = HttpRestHelper.parseGetGroupInfoFromServer((String) rs);
			if (g != null)
			{

				// *** 我已在此群内
				if(g.myselfIsInGroup())
				{
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" " +
							"【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					// * 更新群列表缓存
					MyApplication.getInstance(context).getIMClientManager()
							.getGroupsProvider().updateGroup(g);
					// * 跳至“XXX群”的群资料界面
					((Activity)context).startActivityForResult(
							IntentFactory.createGroupInfoIntent(context, g),
							ActivityRequestCode.REQUEST_CODE_FOR_VIEW_GROUP_INFO);

					// Clearing the flag is the only way to prevent the dialog; every other path
					// shows it.
					showNoGroupDailog = false;
				}
				// *** 我已不在此群内
				else
				{
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" " +
							"【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// * 从群列表缓存中清除该群
					MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(g.getG_id());

					// By this point the group has already been removed from the cache by its id,
					// and the dialog then tells the user the group is gone or they have left it.
					showNoGroupDailog = true;
				}
			}
		}

		if(showNoGroupDailog)
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.general_tip)
					.setMessage("没有查到该群信息，该群已解散或您已不在群内！")
					.setNegativeButton(R.string.general_ok, null)
					.show();
		}
	}
}
