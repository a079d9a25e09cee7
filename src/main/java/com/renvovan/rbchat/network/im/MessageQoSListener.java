/*
 * Receives MobileIMSDK QoS callbacks and passes them on to MessageQoSHelper, along with the
 * Context kept at construction. Lost packets trigger a prompt and then a one-to-one pass and a
 * group pass over the same list. A delivery fingerprint is tried against one-to-one chat, then
 * group chat, and finally handed to the revoke manager.
 */
package com.renvovan.rbchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.utils.PromtHelper;

import java.util.ArrayList;

import net.renvovan.mobileimsdk.android.event.MessageQoSEvent;

/**
 * 消息送达质量（QoS）事件的监听实现。
 */
public class MessageQoSListener implements MessageQoSEvent
{
	private final static String TAG = MessageQoSListener.class.getSimpleName();

	private Context context = null;

	public MessageQoSListener(Context _context)
	{
		this.context = _context;
	}

	@Override
	public void messagesLost(ArrayList<net.renvovan.mobileimsdk.server.protocal.Protocal> lostMessages)
	{
		// A null list is logged as 0, and the prompt below still fires for it.
		Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有"+(lostMessages == null ? 0 : lostMessages.size())
				+ "个包QoS保证机制结束，判定为【无法实时送达】！");
			// 提醒提示
			PromtHelper.tixintPromt(context);

			// The size is checked again before the group pass because the one-to-one pass removes
			// matched entries; if it matched them all, the group pass is skipped.
			if(lostMessages != null)
			{
				// 正式聊天消息
				if(lostMessages.size() > 0)
					MessageQoSHelper.processMessagesLost_forLoverChat(context, lostMessages);
				// 群/BBS聊天消息
				if(lostMessages.size() > 0)
					MessageQoSHelper.processMessagesLost_forGroupChat(context, lostMessages);
			}
	}

	@Override
	public void messagesBeReceived(String messageFPArrivedAtServer)
	{
		// Each later step runs only when the earlier ones found no pending message, so one
		// fingerprint is handled by at most one of the three.
		if(messageFPArrivedAtServer != null)
		{
			boolean loverChatMatch = MessageQoSHelper.processMessagesBeReceived_forLoverChat(context, messageFPArrivedAtServer);
			// 更多消息类型的处理请直接加在下面👇哦……
			if(!loverChatMatch) {
				loverChatMatch = MessageQoSHelper.processMessagesBeReceived_forGroupChat(context, messageFPArrivedAtServer);

				// 都未匹配时，交由撤回管理器处理
				if (!loverChatMatch)
					MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager().revokeCmdBeRecieved(messageFPArrivedAtServer);
			}
		}
	}
}
