/*
 * Downloads group chat messages the local user missed since a stored per-user last time, then
 * replays them on the UI thread into the local group chat store. doInBackground reads an optional
 * group id and an optional boolean flag from its parameters, builds a request whose JSON carries
 * the gid, the start timestamp and, unless the flag is true, the local uid, and sends it through
 * the default HTTP service. onPostExecute decodes the reply as rows of string columns, drops rows
 * whose uuid the receive daemon already holds, stores the rest as outgoing or incoming by sender,
 * and hands revoke rows to the revoking manager.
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
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl;

import java.util.ArrayList;

import net.renvovan.mobileimsdk.android.core.QoS4ReciveDaemon;

public class QueryOfflineGroupMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = QueryOfflineGroupMsgAsync.class.getSimpleName();
	private Context context = null;

	public QueryOfflineGroupMsgAsync(Context context)
	{
		super();

		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		IMClientManager imClientManager = ((MyApplication) MyApplication.getInstance2())
				.getIMClientManager();
		String gid = params != null && params.length > 0 ? params[0] : null;
		boolean hasReadGroupMsg = false;
		if (params != null && params.length > 1) {
			// Boolean.parseBoolean yields true only for the text "true" in any case, so any other
			// second parameter keeps the local uid in the request.
			hasReadGroupMsg = Boolean.parseBoolean(params[1]);
		}
		// The start timestamp is read from preferences under the local uid followed by LastTime;
		// this task only reads that key and never updates it.
		long starttimestamp = LocationSPUtils.getLong(context.getApplicationContext(), imClientManager.getLocalUserInfo().getUser_uid() + "LastTime");
		String luid;
		if (hasReadGroupMsg) {
			luid = null;
		} else {
			luid = imClientManager.getLocalUserInfo().getUser_uid();
		}
		DataFromClient d = DataFromClient.n()
				.setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
				.setJobDispatchId(JobDispatchConst.LOGIC_COMMON_QUERY_MGR)
				.setActionId(8)
				.setNewData(new Gson().toJson(RestHashMap.n()
						.p("gid", gid).p("osType", 0)
						.p("luid", luid).p("starttimestamp", starttimestamp)
				));
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(d);

	}

	@Override
	protected void onPostExecute(DataFromServer data)
	{
		// A null result is dropped without any log; only a non-null failed result is logged below.
		if(data != null)
		{
			if(data.isSuccess())
			{
				Gson gson = new Gson();
				// Rows are positional: index 7 is checked as the message uuid and index 3 parsed
				// as the content type, while the other indexes feed the Message and the group
				// message body unchanged.
				ArrayList<String[]> resArray = gson.fromJson((String)data.getReturnValue(),new TypeToken<ArrayList<String[]>>(){}.getType());
				Log.d(TAG, "群聊历史消息读取成功，共有消息条数："+(resArray != null ? resArray.size() : 0));
				if(resArray != null && resArray.size() > 0)
				{
					ArrayList<String> validateList = new ArrayList<>();
					for(String[] array: resArray)
					{
						// Skipping uuids already known to the receive daemon keeps a message that
						// also arrived live from being stored twice.
						String uuid = array[7];
						if (uuid != null && QoS4ReciveDaemon.getInstance().hasRecieved(uuid))
						{
							Log.i(TAG, "本条群聊历史消息判断为重复消息，不作添加处理");
							continue;
						}
						// Integer.parseInt throws on a non-numeric type column, which ends
						// processing of all remaining rows.
						int contentType = Integer.parseInt(array[3]);
						// Rows with content type 90 or 92 are not stored; every other type,
						// including 91, becomes a chat record.
						if(contentType != 90 && contentType != 92)
						{
							Message m = new Message(array[0], array[9], CommonUtils.getLongValue(array[5]), array[4], CommonUtils.getIntValue(array[3]), 3, 1, array[6], array[7]);
							MsgBody4Group localContent = MsgBody4Group.constructGroupChatMsgBody(CommonUtils.getIntValue(array[3]), array[0], array[15], array[1]
								, array[4], array[6], null);

							// The sender field of the rebuilt group body decides the direction: a
							// local-user sender is stored as outgoing, anyone else as incoming.
							if((MyApplication.getInstance2().getIMClientManager().isLocalUser(localContent.getF())))
							{
								GChatDataHelper.addChatMessageData_outgoing(this.context, array[1], m);
							}
							else
							{
								GChatDataHelper.addChatMessageData_incoming(this.context
													, localContent.getParentFp(), array[1]
													, array[9], localContent
													, CommonUtils.getLongValue(array[5])
													, false, false, localContent, false);
							}
						}
						// A type 91 row is both stored above and passed to the revoking manager
						// with its uuid and columns 1 and 4.
						if(contentType == 91) {
							MessageRevokingManager.processRevokeMessage_incoming(2, array[7], array[1],array[4]);
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
