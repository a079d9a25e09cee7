/*
 * Opens a user's profile screen and fetches the profile from the server when needed.
 * gotoWatchUserInfo picks the route: the local user's own screen, a profile passed in, a server
 * query through a new task, or the cached friend entry when offline. The task stores its three
 * inputs in fields during doInBackground so onPostExecuteImpl can reuse them. When a profile
 * parses, it refreshes the friend cache or the alarm entry and opens the friend-info screen;
 * otherwise it shows a not-found dialog whose wording depends on whether the search was by mail.
 */
package com.renvovan.rbchat.network.http.async;

import android.app.Activity;
import android.content.Intent;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 查询对象好友信息的异步类。
 *
 */
public class QueryFriendInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
{
	// 是否用邮件号或手机号来寻找对象
	private boolean useMail = false;
	// 输入的要查询目标用户的mail（可能是无效的）
	private String mailOfFriend = null;
	// 输入的要查询目标用户的uid（可能是无效的）
	private String uidOfFriend = null;


	/**
	 * The order of checks matters. The local user is detected first, so one's own uid never
	 * triggers a friend query. A non-null friendInfo is used as is, without contacting the server.
	 */
	public static void gotoWatchUserInfo(Activity context, String friendUid, UserEntity friendInfo)
	{
		boolean isLocalUser = MyApplication.getInstance2().getIMClientManager().isLocalUser(friendUid);

		if(isLocalUser)
		{
			// Started with request code 1, so the caller's onActivityResult receives what this
			// screen returns.
			context.startActivityForResult(new Intent(context, UserActivity.class), 1);
		}
		else
		{
			if(friendInfo != null)
			{
				context.startActivity(IntentFactory.createFriendInfoIntent(context, friendInfo));
			}
			else
			{
				boolean isConnectToServer = ClientCoreSDK.getInstance().isConnectedToServer();
				if(isConnectToServer)
				{
					// doInBackground reads the arguments by position. FALSE means search by uid,
					// and the uid fills both the mail slot and the uid slot.
					new QueryFriendInfo(context).execute(Boolean.FALSE, friendUid, friendUid);
				}
				else
				{
					// Offline fallback: only a roster member with a cached entry can be shown, and
					// anyone else gets a warning toast.
					FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
					boolean isMyFriend = (flp.isUserInRoster2(friendUid));
					if(isMyFriend)
					{
						UserEntity friend = flp.getFriendInfoByUid2(friendUid);
						if(friend != null)
						{
							context.startActivity(IntentFactory.createFriendInfoIntent(context, friend));
							return;
						}
					}

					WidgetUtils.showToastLong(context , context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
				}
			}
		}
	}

	public QueryFriendInfo(Activity context)
	{
		super(context, false);
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// The casts assume the (Boolean, String, String) order used by gotoWatchUserInfo. Any
		// other shape throws a ClassCastException or an ArrayIndexOutOfBoundsException.
		useMail = (Boolean)params[0];
		mailOfFriend = (String)params[1];
		uidOfFriend = (String)params[2];

		return HttpRestHelper.submitGetFriendInfoToServer(useMail, mailOfFriend, uidOfFriend);
	}

	@Override
	protected void onPostExecuteImpl(Object rs)
	{
		// rs is cast to String and parsed as the response text. A null value, or text that parses
		// to no user, falls through to the not-found dialog.
		if(rs != null)
		{
			UserEntity friend = HttpRestHelper.parseGetFriendInfoFromServer((String)rs);
			if (friend != null)
			{
				// 是好友则更新好友列表，否则更新事件提醒中的标题和头像
				FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
				// A roster member gets its cache entry replaced with the fresh profile. For anyone
				// else, the alarm entry of type 8 for this uid gets the new nickname and avatar.
				if(flp != null
						&& flp.isUserInRoster2(friend.getUser_uid()))
					flp.putFriend(friend);
				else
				{
					AlarmsProvider alp = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
					if(alp != null)
					{
						alp.updateAlarmTitleAndExtra1(8, friend.getUser_uid(), friend.getNickname(), friend.getUserAvatarFileName(), true);
					}
				}
				
				// 跳至“Ta的资料”界面（即“好友资料”界面）
				if(context != null)
					context.startActivity(IntentFactory.createFriendInfoIntent(context, friend));
				
				// Returning here keeps the not-found dialog below from showing.
				return;
			}
		}
			
		// 说明：如果是按邮件号查找却服务器不存在，则提示“邀请用户使用”的文案
		if(context != null)
		{
			// The dialog depends on how the search was made. A failed mail search offers to invite
			// that address, while a failed uid search only reports that the user does not exist.
			if (useMail)
			{
				// 弹出提示：用户不存在，邀请用户使用
				new AlertDialog.Builder(context)
				.setTitle(R.string.sns_find_firend_form_mail_not_exist)
				.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
				.setPositiveButton(R.string.sns_find_firend_form_invite_uid, (dialog, which) -> {
					((Activity)context).startActivity(IntentFactory.createInviteFriendIntent((Activity)context, mailOfFriend));
				})
				.setNegativeButton(R.string.general_back, null)
				.show();
			}
			else
			{
				// 弹出提示：用户不存在
				new AlertDialog.Builder(context)
				.setTitle(R.string.general_tip)
				.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
				.setNegativeButton(R.string.general_ok, null)
				.show();
			}
		}

		return;
	}
}
