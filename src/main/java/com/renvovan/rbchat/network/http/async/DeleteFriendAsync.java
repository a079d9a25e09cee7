/*
 * Deletes one friend on the server in the background, then cleans up local state on the UI thread.
 * doInBackground stores the friend in selectedFriend and sends the delete request. onPostExecute
 * reads that same field, so the field is set before the result arrives. On success it clears two
 * types of alarm entries for the friend, drops the friend from the cached friend list, shows a
 * toast if that removal returns true, and opens the main screen; otherwise it shows a warning
 * toast.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.android.NewAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.text.MessageFormat;

/**
 * 从服务端删除指定好友对象的异步执行类。
 *
 */
public class DeleteFriendAsync extends NewAsyncTask<UserEntity, Integer, DataFromServer>
{
	private static final String TAG = "DeleteFriendAsync";
	private final Context context;
	/**
	 * Set only by doInBackground. It stays null when execute is called without a friend, and the
	 * null result then leads to the failure branch.
	 */
	private UserEntity selectedFriend = null;
	
	public DeleteFriendAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(UserEntity... params)
	{
		// With no argument there is nothing to delete, so returning null makes onPostExecute show
		// the failure toast with an empty name.
		if(params != null && params.length > 0)
		{
			selectedFriend = params[0];
			return deleteSelectedFriend(selectedFriend);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(DataFromServer rs)
	{
		try
		{
			// 第一步：先判断对“删除好友”的HTTP请求有没有成功
			if(rs != null && rs.isSuccess())
			{
				// 第二步：从本地事件提醒缓存中清除该用户的相关记录（类型4和类型5）
				int index = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmIndex(4, selectedFriend.getUser_uid());
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().removeAlarm(context, index, true, true, true);
				index = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmIndex(5, selectedFriend.getUser_uid());
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().removeAlarm(context, index, true, true, true);
				
				// 第三步：通知IM的好友列表提供者从缓存中删除此人
				FriendsListProvider flp = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider();
				if(flp != null)
				{
					if(flp.remove(selectedFriend.getUser_uid()))
					{
						// 显示提示
						WidgetUtils.showToast(context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_success), selectedFriend.getNickNameWithRemark()), WidgetUtils.ToastType.OK);
					}
				}

				// The action is the package name plus ".main"; for a package named a.b the action
				// is "a.b.main".
				Intent i = new Intent(context.getPackageName() + ".main");
				context.startActivity(i);
			}
			else
			{
				// Both placeholders fall back to "", so the message still formats when no friend
				// was given or no response came back.
				WidgetUtils.showToast(context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_failure), selectedFriend == null ? "" : selectedFriend.getNickNameWithRemark(), rs == null ? "" : rs.getReturnValue()), WidgetUtils.ToastType.WARN);
			}
		}
		catch (Exception e)
		{
			// Any exception while updating caches or the UI is only logged, and the steps after
			// the failing one are skipped.
			Log.w(TAG, e);
		}
	}
	
	private DataFromServer deleteSelectedFriend(UserEntity selectedFriend)
	{
		DataFromServer rs = null;
		// The request carries the local user's uid and the friend's uid. A null friend yields a
		// null result without any network call.
		if(selectedFriend != null)
			rs = HttpRestHelper.submitDeleteFriendToServer(
					MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(), 
					selectedFriend.getUser_uid());

		return rs;
	}
}
