/*
 * Reacts to delivery outcomes reported by MobileIMSDK by updating the send status of messages held
 * in the pending ("ghost") maps of the chat message providers. Lost-packet handling walks the lost
 * list and looks each fingerprint up in the regular provider, then the private one, or in the
 * group provider. Hits are marked as failed and removed from the list, and observers are notified
 * once at the end. Receipt handling looks up a single fingerprint in the same order, marks a hit
 * as delivered and returns whether any pending map held it.
 */
package com.renvovan.rbchat.network.im;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

import java.util.ArrayList;

public class MessageQoSHelper {
	private final static String TAG = MessageQoSHelper.class.getSimpleName();

	/**
	 * 丢包消息通知：正式聊天（含私密聊天）的处理.
	 *
	 * @param context
	 * @param lostMessages 本次MobileIMSDK实时未送达的消息列表
	 */
	public static void processMessagesLost_forLoverChat(Context context, ArrayList<Protocal> lostMessages)
	{
		// The IM manager is fetched from the application singleton on each call; the context
		// parameter is never read here.
		IMClientManager imcore = MyApplication.getInstance2().getIMClientManager();
		boolean deleted = false;
		// 倒序遍历MobileIMSDK已判定丢包的消息列表，已匹配的记录将从列表中移除
		for(int i = lostMessages.size()-1; i >= 0; i--)
		{
			Protocal p = lostMessages.get(i);
			if(p != null)
			{
				// 本条丢包是否已匹配到待决消息
				boolean matched = false;
				// 仅处理通用数据类型（type=2）的丢包
				if(p.getType() == 2)
				{
					// The pending map is keyed by fingerprint, so p.getFp() picks the outgoing
					// message directly; the cast assumes the map stores Message values.
					Message outgoingMessage = (Message)imcore.getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
					if(outgoingMessage == null) {
						// 正式聊天的待决列表中没有时，再到私密聊天的待决列表中查找
						outgoingMessage = (Message)imcore.getPrivateMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
					}

					if(outgoingMessage != null)
					{
						// 将此消息的状态显示为“失败状态”哦
						outgoingMessage.setSendStatus(2);
						Log.d(TAG, "【QoS】[正式聊天]指纹是"+p.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");

						// 已匹配，稍后通知列表更新哦
						if(deleted == false) {
							deleted = true;
						}
						matched = true;
					}
					else {
						Log.w(TAG, "【QoS】[正式聊天]指纹是"+p.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
					}
				}
				else {
					Log.w(TAG, "【QoS】[正式聊天]目前不能支持协议类型="+p.getType()+"的丢包处理哦~！！");
				}

				// Removing by index is safe because the loop runs from the end: after removing
				// index 2 of a 3-element list, indices 1 and 0 still point at the elements not yet
				// visited.
				if(matched) {
					// 从“消息丢包”列表中移除此条消息记录
					lostMessages.remove(i);

					// Both providers are told of the failure by fingerprint, whichever map
					// actually held the message.
					imcore.getMessagesProvider().sendToFriendFaild(p.getFp());
					imcore.getPrivateMessagesProvider().sendToFriendFaild(p.getFp());
				}
			}
		}

		// 有匹配到的丢包时通知列表数据已过期哦
		if(deleted) {
			// 通知列表更新
			imcore.getMessagesProvider().notifyAllObserver();
			imcore.getPrivateMessagesProvider().notifyAllObserver();
		}
	}

	/**
	 * 群聊消息丢包的处理.
	 *
	 * @param context
	 * @param lost4GroupChatMs 本次MobileIMSDK实时未送达的消息列表
	 */
	public static void processMessagesLost_forGroupChat(Context context, ArrayList<Protocal> lost4GroupChatMs)
	{
		// A null or empty list returns at once without touching the IM manager.
		if(lost4GroupChatMs != null && !lost4GroupChatMs.isEmpty()) {
			IMClientManager imcore = MyApplication.getInstance2().getIMClientManager();
			MessagesProvider provider_g = imcore.getGroupsMessagesProvider();
			// With no group provider nothing is marked and the caller's list is left as it was.
			if(provider_g == null)
				return;

			boolean deleted = false;
			// 倒序遍历MobileIMSDK已判定丢包的消息列表，已匹配的记录将从列表中移除
			for(int i = lost4GroupChatMs.size()-1; i >= 0; i--)
			{
				Protocal p = lost4GroupChatMs.get(i);
				if(p != null)
				{
					// 本条丢包是否已匹配到待决消息
					boolean matched = false;
					// 仅处理通用数据类型（type=2）的丢包
					if(p.getType() == 2)
					{
						// The pending count is read before the lookup, so it includes the entry
						// about to be matched.
						Log.d(TAG, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有"
								+ provider_g.getAllFriendsMessagesGhostForNoReceived().size()
								+ "条未决的消息=====");
						Message outgoing = (Message)provider_g.getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
						if(outgoing != null) {
							// 将此消息的状态显示为“失败状态”哦
							outgoing.setSendStatus(2);
							Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+p.getFp()+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");

							// 已匹配，稍后通知列表更新哦
							if(deleted == false)
								deleted = true;
							matched = true;
						}
						else {
							Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+p.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
						}
					}
					else {
						Log.w(TAG, "【QoS】[BBS/群聊]目前不能支持协议类型="+p.getType()+"的丢包处理哦~！！");
					}

					if(matched) {
						// 从“消息丢包”列表中移除此条消息记录
						lost4GroupChatMs.remove(i);

						// Only the group provider is told here, unlike the one-to-one pass, which
						// tells both the regular and private providers.
						provider_g.sendToFriendFaild(p.getFp());
					}
				}
			}
			// 有匹配到的丢包时通知列表数据已过期哦
			if(deleted)
				provider_g.notifyAllObserver();
		}
	}

	/**
	 * 正式聊天（含私密聊天）消息被送达的反馈处理.
	 *
	 * @param context
	 * @param fpOfReceivedMessage
	 * @return 是否匹配到待决消息
	 */
	public static boolean processMessagesBeReceived_forLoverChat(Context context, String fpOfReceivedMessage)
	{
		// The result lets the caller decide whether to go on to the group lookup and then to the
		// revoke manager.
		boolean loverChatMatch = false;
		IMClientManager imcore = MyApplication.getInstance2().getIMClientManager();

		// 先在正式聊天的待决消息列表中查找
		Message o1 = (Message)imcore.getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(fpOfReceivedMessage);
		// A hit in the regular map ends the search, so the private map is only checked when the
		// regular one has no entry for this fingerprint.
		if(o1 != null)
		{
			loverChatMatch = true;
			// 将此消息的状态显示为“成功送达状态”哦
			o1.setSendStatus(1);

			// 通知列表更新哦
			imcore.getMessagesProvider().notifyAllObserver();
			// Observers are notified before friendReceivedMessage is given the fingerprint; the
			// private branch below keeps the same order.
			imcore.getMessagesProvider().friendReceivedMessage(fpOfReceivedMessage);
			Log.d(TAG, "【QoS】[正式聊天]指纹是"+fpOfReceivedMessage+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		}
		else
		{
			// 再到私密聊天的待决消息列表中查找
			Message o2 = (Message)imcore.getPrivateMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(fpOfReceivedMessage);
			if(o2 != null)
			{
				loverChatMatch = true;
				// 将此消息的状态显示为“成功送达状态”哦
				o2.setSendStatus(1);

				// 通知列表更新哦
				imcore.getPrivateMessagesProvider().notifyAllObserver();
				imcore.getPrivateMessagesProvider().friendReceivedMessage(fpOfReceivedMessage);
				Log.w(TAG, "【QoS】[私密聊天]指纹是"+fpOfReceivedMessage+"的应答包不在待决聊天消息ghost列表里.");
			}
			else
			{
				// 未匹配
				loverChatMatch = false;
				Log.w(TAG, "【QoS】[正式聊天]指纹是"+fpOfReceivedMessage+"的应答包不在待决聊天消息ghost列表里.");
			}
		}

		// False only when neither the regular nor the private map holds the fingerprint.
		return loverChatMatch;
	}

	/**
	 * 群式聊天消息被送达的反馈处理.
	 *
	 * @param context
	 * @param pFromServerOfbeRecievedMessage
	 * @return 是否匹配到待决消息
	 */
	public static boolean processMessagesBeReceived_forGroupChat(Context context, String pFromServerOfbeRecievedMessage)
	{
		boolean groupChatMatch = false;
		IMClientManager imcore = MyApplication.getInstance2().getIMClientManager();
		MessagesProvider mp4group = imcore.getGroupsMessagesProvider();

		// A missing group provider counts as no match, so the listener falls through to the revoke
		// manager.
		if(mp4group == null)
			return false;

		Message o = (Message)mp4group.getAllFriendsMessagesGhostForNoReceived().get(pFromServerOfbeRecievedMessage);
		if(o != null)
		{
			groupChatMatch = true;
			// 将此消息的状态显示为“成功送达状态”哦
			o.setSendStatus(1);
			// 通知列表更新哦
			mp4group.notifyAllObserver();
			Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+pFromServerOfbeRecievedMessage+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		}
		else {
			Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+pFromServerOfbeRecievedMessage+"的应答包不在待决聊天消息ghost列表里.");
		}

		// friendReceivedMessage runs only for a hit, after observers have already been notified.
		if(groupChatMatch) {
			mp4group.friendReceivedMessage(pFromServerOfbeRecievedMessage);
		}

		return groupChatMatch;
	}
}
