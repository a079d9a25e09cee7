/*
 * Downloads one-to-one messages the local user missed since a stored per-user last time and writes
 * each one into the local chat store on the UI thread. doInBackground puts the local uid, the
 * optional peer uid from the first parameter and the start timestamp into a request sent through
 * the default HTTP service. onPostExecute decodes the reply into rows of string columns, skips
 * uuids already known to the receive daemon, decrypts qualifying rows, and routes each row to the
 * private or ordinary chat helper by type and to the outgoing or incoming path by sender.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.common.dto.cnst.MyProcessorConst;
import com.renvovan.rbchat.http.logic.dto.JobDispatchConst;
import com.renvovan.rbchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateChatDataHelper;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl;

import java.util.ArrayList;

import net.renvovan.mobileimsdk.android.core.QoS4ReciveDaemon;

public class QueryOfflineMessage extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = QueryOfflineMessage.class.getSimpleName();
	private Context context = null;

	public QueryOfflineMessage(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		IMClientManager imClientManager = ((MyApplication) MyApplication.getInstance2())
				.getIMClientManager();

		String ruid = params != null && params.length > 0 ? params[0] : null;

		// Uses the same preference key as the group message task, the local uid followed by
		// LastTime, so both queries start from the same point in time.
		long starttimestamp = LocationSPUtils.getLong(context.getApplicationContext(), imClientManager.getLocalUserInfo().getUser_uid() + "LastTime");
		DataFromClient d = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR)
				.setActionId(8)
				.setNewData(new Gson().toJson(RestHashMap.n().p("osType", 0).p("luid", imClientManager.getLocalUserInfo().getUser_uid()).p("ruid", ruid).p("starttimestamp", starttimestamp)));

		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(d);

	}

	@Override
	protected void onPostExecute(DataFromServer data)
	{
		// A null result is dropped silently; only a non-null failed result reaches the error log.
		if(data != null)
		{
			if(data.isSuccess())
			{
				Gson gson = new Gson();
				ArrayList<String[]> resArray = gson.fromJson((String)data.getReturnValue(),new TypeToken<ArrayList<String[]>>(){}.getType());
				Log.d(TAG, "历史消息读取成功，共有消息条数："+(resArray != null ? resArray.size() : 0));
				if(resArray != null && resArray.size() > 0)
				{
					for(String[] array: resArray)
					{
						// In these rows the uuid sits at index 6, not at index 7 as in the group
						// reply.
						String uuid = array[6];
						if (uuid != null && QoS4ReciveDaemon.getInstance().hasRecieved(uuid))
						{
							Log.i(TAG, "本条历史消息判断为重复消息，不作添加处理");
							continue;
						}
						// Column 2 selects the helper: type 3 goes to PrivateChatDataHelper,
						// anything else to ChatDataHelper; a non-numeric value throws and ends
						// processing of the remaining rows.
						int type = Integer.parseInt(array[2]);
						// 私密聊天的文本消息需先解密（解密失败时保留原内容）
						if(type == 3 && "0".equals(array[3]))
						{
							try
							{
								// The decrypted text overwrites column 4 in place, so both the
								// outgoing Message and the incoming helper call below read the
								// plain text.
								array[4] = AWSS3Helper.aesDecrypt(array[4]);
							}
							catch (Exception e)
							{
								Log.w(TAG, e);
							}
						}
						Message m = null;
						// Column 0 is compared with the local user: a match builds a Message and
						// stores it as outgoing, otherwise the incoming helper gets the sender's
						// friend info looked up by that uid.
						if(MyApplication.getInstance2().getIMClientManager().isLocalUser(array[0]))
						{
							m = new Message(array[0], array[9], CommonUtils.getLongValue(array[5]), array[4], CommonUtils.getIntValue(array[3]), 3, 1, array[6], array[7]);
							if(type == 3)
								PrivateChatDataHelper.addChatMessageData_outgoing(this.context, array[1], m);
							else
								ChatDataHelper.addChatMessageData_outgoing(this.context, array[1], m);
						}
						else
						{
							// Both incoming branches pass the same arguments, column 6 first and
							// column 0 last; only the helper class differs.
							if(type == 3)
								PrivateChatDataHelper.addChatMessageData_incoming(this.context, array[6]
								, MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(array[0])
								, array[4], CommonUtils.getLongValue(array[5]), false, false, Integer.parseInt(array[3]), null, array[0]);
							else
								ChatDataHelper.addChatMessageData_incoming(this.context, array[6]
								, MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(array[0])
								, array[4], CommonUtils.getLongValue(array[5]), false, false, Integer.parseInt(array[3]), null, array[0]);
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "历史消息从服务端获取失败.");
			}
		}
	}
}
