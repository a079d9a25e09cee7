package com.renvovan.rbchat.logic.chat_group.utils;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.Observer;

/**
 * 本Helper类用于群聊界面中聊天消息的转发操作。
 * <br>
 * 转发即为对原消息的“二次发送”，具体由 {@link GMessageReSendHelper} 完成。
 * <br>
 * <b>说明：本类仅用于“群聊”界面。</b>
 */
public class GMessageForwardHelper
{
	/**
	 * 将某一条群消息转发到另一个群去。
	 * 
	 * @param ctx 调用者所在的Activity 
	 * @param oldMessageModel 原始消息元数据
	 * @param newTargetGroupId 要发送到的目标群Id
	 * @param observer 可用于观察发送操作结果的观察者对象
	 */
	public static void forward(final Activity ctx, final Message oldMessageModel, final String newTargetGroupId
			, final Observer observer)
	{
		// Forwarding is a resend with the flag true, aimed at the target group. The observer is
		// passed through unchanged to receive the result.
		GMessageReSendHelper.reSend(ctx, true, oldMessageModel, newTargetGroupId, observer);
	}
}
