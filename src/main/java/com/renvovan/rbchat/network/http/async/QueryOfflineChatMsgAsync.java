/*
 * Pulls offline chat messages from the server in the background and stores each one locally on the
 * UI thread. doInBackground sends the local uid plus an optional peer uid. onPostExecute parses
 * the returned text into message records and routes each record by chat type and sender. Records
 * whose parent fingerprint was already received are skipped. Group messages go to the group store,
 * messages from roster members go to the private or normal friend store, and all others are saved
 * as temporary chats; failures are only logged.
 */
package com.renvovan.rbchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;

import net.renvovan.mobileimsdk.android.core.QoS4ReciveDaemon;

/**
 * 从服务端拉取指定好友聊天时的离线消息的异步执行类。
 *
 */
public class QueryOfflineChatMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = "QueryOfflineChatMsgAsync";
	private Context context = null;
	
	public QueryOfflineChatMsgAsync(Context context)
	{
		this.context = context; 
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		IMClientManager im = MyApplication.getInstance2().getIMClientManager();
		
		String friendUserId = null;
		// friendUserId stays null when no parameter is given and is passed to the request
		// unchanged.
		if(params != null && params.length > 0)
			friendUserId = params[0];

		// Without a logged-in user there is no uid to send. An alert is raised and a default
		// failed result is returned, which onPostExecute only logs.
		if(im.getLocalUserInfo() == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		
		return HttpRestHelper.submitGetOfflineChatMessagesToServer(im.getLocalUserInfo().getUser_uid(), friendUserId);
	}

	@Override
	protected void onPostExecute(DataFromServer rs)
	{
		if(rs != null)
		{
			if(rs != null && rs.isSuccess())
			{
				IMClientManager im = MyApplication.getInstance2().getIMClientManager();
				
				// The return value is parsed as text into a list of records. A null or empty list
				// means nothing is stored and nothing is logged.
				ArrayList result = HttpRestHelper.parseGetOfflineChatMessagesFromServer((String) rs.getReturnValue());
				if(result != null && result.size() > 0)
				{
					Log.d(TAG, "离线消息读取成功，共有消息条数："+result.size());

					for(com.renvovan.rbchat.http.logic.dto.OfflineMsgDTO dto : (ArrayList<com.renvovan.rbchat.http.logic.dto.OfflineMsgDTO>) result)
					{
						Log.i(TAG, "正在处理离线消息数据DTO->" + dto);

						// 已收到过的消息（按指纹码判断）视为重复消息，跳过
						String parentFP = dto.getParent_fp();
						// Deduplication checks the receive daemon's record, so a message already
						// received in real time is not stored twice. A null fingerprint always
						// passes.
						if (parentFP != null && QoS4ReciveDaemon.getInstance().hasRecieved(parentFP))
						{
							Log.i(TAG, "本条离线消息判断为重复消息，不作添加处理");
							continue;
						}

						// A missing or non-numeric chat_type becomes -1, which takes the non-group
						// path.
						int chatType = CommonUtils.getIntValue(dto.getChat_type(), -1);
						// 群聊消息
						if(chatType == 2)
						{
							MsgBody4Group g_mb = MsgBody4Group.constructGroupChatMsgBody(dto.getMsg_type(),
									dto.getUser_uid(), dto.getNickName(),
									dto.getGroup_id(), dto.getMsg_content(), dto.getParent_fp(), dto.getBe_at());

							// The timestamp text is converted to a long via CommonUtils, and the
							// whole record is passed along with the built message body.
							GChatDataHelper.addChatMessageData_incoming(context
									, dto.getMsg_content2()
									, dto.getGroup_id()
									, dto.getGroup_name()
									, g_mb
									, CommonUtils.getLongValue(dto.getHistory_time2())
									, false, false
									, dto);
						}
						else
						{
							// Roster membership decides between friend chat and temporary chat. A
							// sender missing from the cached roster, or a null provider, leads to
							// temporary storage.
							FriendsListProvider flp = im.getFriendsListProvider();

							// Ta是“我”的好友，则本次离线消息是好友聊天消息
							if(flp != null && flp.isUserInRoster2(dto.getUser_uid()))
							{
								// 私密聊天消息
								if( chatType == 3)
								{
									// 文本消息需先解密
									if (dto.getMsg_type() == 0) {
										try {
											String decryptMsg = AWSS3Helper.aesDecrypt(dto.getMsg_content());
											dto.setMsg_content(decryptMsg);
										} catch (Exception e) {
											// 解密失败时保留原内容
										}
									}

									// The last argument chooses the message owner: state 1
									// attributes the message to the local user, and any other
									// state to the sender.
									PrivateChatDataHelper.addChatMessageData_incoming(context
											, dto.getMsg_content2()
											, flp.getFriendInfoByUid2(dto.getUser_uid())
											, dto.getMsg_content()
											, CommonUtils.getLongValue(dto.getHistory_time2())
											, false, false, dto.getMsg_type()
											, dto,
                                            dto.getState()==1?MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid():dto.getUser_uid());
								}
								else
								{
									// Same arguments and owner rule as the private branch, but the
									// content is stored without decryption.
									ChatDataHelper.addChatMessageData_incoming(context
											, dto.getMsg_content2()
											, flp.getFriendInfoByUid2(dto.getUser_uid())
											, dto.getMsg_content()
											, CommonUtils.getLongValue(dto.getHistory_time2())
											, false, false, dto.getMsg_type()
											, dto,
											dto.getState()==1?MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid():dto.getUser_uid());
								}
							}
							// 否则是临时聊天消息
							else
							{
								// The temporary message body is rebuilt from sender, nickname,
								// receiver and content, then saved with content2 and the parsed
								// timestamp.
								MsgBody4Guest t_mb = TMessageHelper.constructTempChatMsgDTO(dto.getMsg_type()
										, dto.getUser_uid()
										, dto.getNickName()
										, dto.getFriend_user_uid()
										, dto.getMsg_content());

								TChatDataHelper.addChatMessageData_incoming(context
										, dto.getMsg_content2()
										, t_mb
										, CommonUtils.getLongValue(dto.getHistory_time2())
										, false, false, dto);
							}
						}
					}
				}
			}
			else
			{
				// The failure is only logged; there is no retry and no notice to the user.
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
