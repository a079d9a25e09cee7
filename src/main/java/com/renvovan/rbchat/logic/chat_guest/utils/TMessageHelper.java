package com.renvovan.rbchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.network.im.SendDataHelper;

import java.text.MessageFormat;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 关于游客消息的助手类。
 *
 */
public class TMessageHelper {
	
	private final static String TAG = TMessageHelper.class.getSimpleName();

	/**
	 * 解析服务端发来的临时聊天消息。
	 */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String messageFromServer)
	{
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息："+messageFromServer);
		Gson gson = new Gson();
		// A null or empty string yields null rather than an exception, while malformed JSON
		// throws.
		return gson.fromJson(messageFromServer, MsgBody4Guest.class);
	}

	/**
	 * <b>纯文本消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param message 消息内容
	 * @param temChatQuoteMeta 被引用的消息对象
	 * @param o 用于发送成功后回调，此参数可为null
	 */
	public static void sendPlainTextMessageAsync(final Activity context
            , String tempChatFriendUID
            , String tempChatFriendNickname
            , final String message
            , QuoteMeta temChatQuoteMeta
            , Observer o)
	{
		// 为此消息生成一个Fp
		final String fp = Protocal.genFingerPrint();
		// 调用发送接口
		sendMessageAsync(context, 0 , tempChatFriendUID, tempChatFriendNickname, message, fp, temChatQuoteMeta, (observable, data) -> {

            // 发送成功后把消息保存到本地
            Message cme = MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fp);
            // 设置被引用的消息元数据
            cme.setQuoteMeta(temChatQuoteMeta);
            // The local copy is stored only after the server send returned 0. It reuses fp, so the
            // stored message and the sent packet share one fingerprint.
            cme = TChatDataHelper.addChatMessageData_outgoing(context, tempChatFriendUID, cme);

            // Here the observer receives the stored Message as data. The image, voice, file, short
            // video and revoke senders pass null instead.
            if(o != null)
                o.update(null, cme);
        });
	}
	
	/**
	 * <b>图片消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param message 发送给的服务器的最终字符串，不能为null
	 * @param fp 数据包fp，可为null
	 * @param o 完成异步发送后调用者要UI更新的事情
	 */
	public static void sendImageMessageAsync(final Activity context
            , String tempChatFriendUID
            , String tempChatFriendNickname
            , String message, String fp, final Observer o)
	{
		// 调用发送接口
		sendMessageAsync(context, 1, tempChatFriendUID, tempChatFriendNickname, message, fp, (observable, data) -> {
			// Nothing is stored locally here. The observer is only told that the send succeeded.
			if(o != null)
				o.update(null, null);
		});
	}
	
	/**
	 * <b>语音消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param message 发送给的服务器的最终字符串，不能为null
	 * @param fp 数据包fp，可为null
	 * @param o 完成异步发送后调用者要UI更新的事情
	 */
	public static void sendVoiceMessageAsync(final Activity context
            , String tempChatFriendUID
            , String tempChatFriendNickname
            , String message, String fp, final Observer o)
	{
		// 调用发送接口
		sendMessageAsync(context, 2
						, tempChatFriendUID
						, tempChatFriendNickname
						, message, fp, (observable, data) -> {
				// As with images, this only signals success, with null data.
				if(o != null)
					o.update(null, null);
            });
	}
	
	/**
	 * <b>文件消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param fileMeta 文件元数据对象，不能为null
	 * @param fp 数据包fp，可为null
	 * @param o 完成异步发送后调用者要UI更新的事情
	 */
	public static void sendFileMessageAsync(final Activity context
			, String tempChatFriendUID
			, String tempChatFriendNickname, FileMeta fileMeta, String fp
			, final Observer o)
	{
		// 调用发送接口
		sendMessageAsync(context, 5, tempChatFriendUID, tempChatFriendNickname
						, new Gson().toJson(fileMeta), fp, (observable, data) -> {
                if(o != null)
                    o.update(null, null);
            });
	}
	
	/**
	 * <b>小视频消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param toUserUid 要接收消息的用户id
	 * @param toUserNickname 要接收消息的用户昵称
	 * @param fileMeta 文件元数据对象，不能为null
	 * @param fp 数据包fp，可为null
	 * @param o 完成异步发送后调用者要UI更新的事情
	 */
	public static void sendShortVideoMessageAsync(final Activity context
            , String toUserUid, String toUserNickname, FileMeta fileMeta, String fp
            , final Observer o)
	{
		// 调用发送接口
		sendMessageAsync(context, 6
						, toUserUid, toUserNickname
						, new Gson().toJson(fileMeta), fp, (observable, data) -> {
                if(o != null)
                    o.update(null, null);
            });
	}
	
	/**
	 * <b>名片消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param contactMeta 联系人元数据对象
	 * @param o 用于发送成功后回调，此参数可为null
	 */
	public static void sendContactMessageAsync(final Activity context
            , String tempChatFriendUID, String tempChatFriendNickname, ContactMeta contactMeta
            , final Observer o)
	{
		// 为此消息生成一个Fp，并用于本包要发出的消息
		final String fp = Protocal.genFingerPrint();
		// 调用发送接口
		sendMessageAsync(context, 7
						, tempChatFriendUID, tempChatFriendNickname
						, new Gson().toJson(contactMeta), fp , (observable, data) -> {

                // 发送成功后把消息保存到本地
                data = TChatDataHelper.addChatMessageData_outgoing(context, tempChatFriendUID, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fp));

                // data is replaced by the stored contact message, so the observer sees the saved
                // object.
                if(o != null)
                    o.update(null, data);
            });
	}
	
	/**
	 * <b>地理位置消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param fileMeta 地理位置元数据对象
	 * @param o 用于发送成功后回调，此参数可为null
	 */
	public static void sendLocationMessageAsync(final Activity context
            , String tempChatFriendUID, String tempChatFriendNickname, LocationMeta fileMeta
            , final Observer o)
	{
		// 为此消息生成一个Fp
		final String fp = Protocal.genFingerPrint();
		// 调用发送接口
		sendMessageAsync(context, 8, tempChatFriendUID
				, tempChatFriendNickname, new Gson().toJson(fileMeta), fp, (observable, data) -> {
                // 发送成功后把消息保存到本地
                data = TChatDataHelper.addChatMessageData_outgoing(context, tempChatFriendUID, MessageExt.createChatMsgEntity_OUTGO_LOCATION(fileMeta, fp));

                // The observer receives the stored location message. Each call generates a new
                // fingerprint, so resending creates a new local record.
                if(o != null)
                    o.update(null, data);
            });
	}
	
	/**
	 * <b>消息撤回消息</b>的异步发送方法。
	 *
	 * @param context
	 * @param fp 消息撤回指令消息自已的指纹
	 * @param tempChatFriendUID 临时聊天对方的uid
	 * @param tempChatFriendNickname 临时聊天对方的昵称
	 * @param rebokedMeta 消息撤回指令对象
	 * @param o 用于发送成功后回调，此参数可为null
	 */
	public static void sendRevokeMessageAsync(final Activity context
			, final String fp
			, String tempChatFriendUID, String tempChatFriendNickname, RevokedMeta rebokedMeta
			, final Observer o) {
		// 调用发送接口
		sendMessageAsync(context, 91, tempChatFriendUID, tempChatFriendNickname, new Gson().toJson(rebokedMeta), fp, (observable, data) -> {
            // fp is the revoke command's own fingerprint, not the fingerprint of the message being
            // revoked.
            if(o != null)
                o.update(null, null);
        });
	}
	
	/**
	 * 消息的异步发送方法（无引用消息）。
	 *
	 * @param context
	 * @param msgType 要发送消息的类型
	 * @param toUserUid 消息要发送给的用户id
	 * @param toUserNickname 消息要发送给的用户昵称
	 * @param message 消息内容
	 * @param fingerPrint 消息的指纹
	 * @param observer 用于回调发送成功事件（不需要可指定为null）
	 */
	private static void sendMessageAsync(final Activity context
            , final int msgType
            , String toUserUid
            , String toUserNickname
            , final String message
            , String fingerPrint, final Observer observer)
	{
		// Every type except plain text goes through here, so only text messages carry quote
		// metadata.
		sendMessageAsync(context, msgType, toUserUid, toUserNickname, message, fingerPrint, null, observer);
	}
	
	/**
	 * 消息的异步发送方法。
	 *
	 * @param context
	 * @param msgType 要发送消息的类型
	 * @param toUserUid 消息要发送给的用户id
	 * @param toUserNickname 消息要发送给的用户昵称
	 * @param message 消息内容
	 * @param fingerPrint 消息的指纹
	 * @param quoteMeta 被引用的消息元数据
	 * @param observer 用于回调发送成功事件（不需要可指定为null）
	 */
	private static void sendMessageAsync(final Activity context
            , final int msgType
            , String toUserUid
            , String toUserNickname
            , final String message
            , String fingerPrint
			, final QuoteMeta quoteMeta
            , final Observer observer)
	{
		// A null or empty message is dropped silently. The observer is never called and no error
		// is shown.
		if(message != null && message.length() > 0)
		{
			// 已成为TA的好友的话就提示并不再以临时聊天的方式发送消息
			if(MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().isUserInRoster(toUserUid)) {
				// Once the recipient is in the roster, temp chat sending stops and only a warning
				// is shown. "He/She" fills in when the nickname is null.
				WidgetUtils.showToastLong(context, MessageFormat.format(context.getString(R.string.temp_chat_has_already_be_friend), toUserNickname == null?"He/She":toUserNickname), WidgetUtils.ToastType.WARN);
				return;
			}
			
			// 异步发送信息
			AsyncTask<Object, Integer, Integer> helper = new AsyncTask<Object, Integer, Integer>(){
				
				// The observer travels through execute() and is set in the background. AsyncTask
				// makes that field visible to onPostExecute on the UI thread.
				private Observer sucessObs = null;

				// This runs off the main thread. params[0] is the observer given to execute, and
				// it may be null.
				@Override
				protected Integer doInBackground(Object... params) {
					//这个observer就是要返回给调用者使用的
					if(params != null)
						sucessObs = (Observer)params[0];
					
					// 构建要发送的消息体
					MsgBody4Guest me = constructTempChatMsgDTOForSend(context, msgType, toUserUid, message);
					// quoteMeta is null for every type except plain text.
					me.setQuoteMeta(quoteMeta);

					// 发送消息
					return sendTempChatMsg_A$TO$SERVER_Message(context, me, true, fingerPrint);
				}
				
				@Override
				protected void onPostExecute(Integer code) {			
					// Only 0 counts as success. The local alarm uses the raw message string, not
					// the serialized DTO.
					if (code == 0)
					{	
						// 消息发送成功
                        if(sucessObs != null)
						    sucessObs.update(null, null);
						
						// 本地消息提醒（alarm）
						AlarmsProvider.addSingleChatMsgAlarmForLocal(context, msgType
								, toUserUid
								, toUserNickname
								, message, 8);
					}
					else
					{
						// 消息发送失败！
						Log.e(TAG, "网络发送数据失败，错误码：code="+code);
						// On failure the observer is not called, so text, contact and location
						// messages are not stored locally.
						WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			};
			// 执行异步发送请求
			helper.execute(observer);
		}
	}
	
	/**
	 * 真正发送消息的方法。
	 *
	 * @param dto 要发送的消息体
	 * @param autoGenerateFingerPrint 是否自动为本消息体生成指纹
	 * @param fingerPrint 消息指纹
	 * @return 0 表示成功.
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(final Context context, final MsgBody4Guest dto, boolean autoGenerateFingerPrint, String fingerPrint) {
		// The whole DTO, quoteMeta included, is serialized to JSON as the packet content. The
		// returned code goes unchanged to onPostExecute.
		int code = SendDataHelper.sendMessageImpl(context
				, "0", new Gson().toJson(dto), autoGenerateFingerPrint, fingerPrint, 42);
		
		return code;
	}
	
	/**
	 * 以本地用户为发送方构造将要发送的消息体DTO对像。
	 *
	 * @param msgType 要发送消息的类型
	 * @param friendUID 消息要发送给的用户id
	 * @param message 消息内容
	 * @return
	 */
	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context, int msgType, String friendUID, String message)
	{
		// The sender uid and nickname always come from the logged-in local user.
		MsgBody4Guest me = constructTempChatMsgDTO(msgType
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname()
				, friendUID, message);
		return me;
	}

	/**
	 * 构造某个Guest消息的Json对像对应的Java实体。
	 *
	 * @param msgType
	 * @param fromUid
	 * @param fromUserNickName
	 * @param friendUID
	 * @param message
	 * @return
	 */
	public static MsgBody4Guest constructTempChatMsgDTO(int msgType, String fromUid, String fromUserNickName, String friendUID, String message) {
		// 构建DTO对像
		return MsgBody4Guest.constructGuestChatMsgBody(msgType
                , fromUid
                , fromUserNickName
                , friendUID
                , message);
	}
}
