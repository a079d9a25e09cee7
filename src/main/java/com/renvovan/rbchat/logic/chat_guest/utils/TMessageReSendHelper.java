package com.renvovan.rbchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendfile.SendFileProcessor;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceProcessor;

import java.util.Observer;

/**
 * 游客界面的消息重发助手类。
 *
 */
public class TMessageReSendHelper {

	/**
	 * 重发消息的入口方法（这里决定了重发消息时根据消息的类型走不同的重发操作）。
	 *
	 * @param context
	 * @param msg
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 */
	public static void reSend(Activity context, Message msg, String contactChattingUserUID, String contactChattingUserNickname) {
		// A manual resend passes isBeingForwarding false and no observer, so only outgoing
		// messages are accepted.
		reSend(context, false, msg, contactChattingUserUID, contactChattingUserNickname, null);
	}

	/**
	 * 重发消息的入口方法（这里决定了重发消息时根据消息的类型走不同的重发操作）。
	 *
	 * @param context
	 * @param isBeingForwarding true表示本次消息重发操作实际上是消息转发动作发起的，否则表示消息重发动作真的是用户再次手动触发的
	 * @param msg
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param obs 消息转发操作成功后要做的事情，可为null
	 */
	public static void reSend(Activity context, boolean isBeingForwarding, Message msg, String contactChattingUserUID, String contactChattingUserNickname, Observer obs) {
		// 消息为空，或者不是转发且不是自己发出的消息时，无法重发
		if(msg == null || (!isBeingForwarding && !msg.isOutgoing()))
		{
			// A null message is always rejected. An incoming message is rejected only for a manual
			// resend, because forwards may take messages from either side.
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt)
					, new StringBuilder("数据不完整，无法进行消息")
					.append((isBeingForwarding?"转发":"重发")).append("！").toString());
			return;
		}
		
		// Any type not listed below, including 3 and 4, falls through to the default dialog.
		switch(msg.getMsgType())
		{
			case 0:
				// A forward sends the text with no quote metadata, while a manual resend passes
				// the original message in that slot.
				reSendTextMessage(context, contactChattingUserUID, contactChattingUserNickname, msg.getText(), isBeingForwarding?null:msg, obs);
				break;
			case 1: // 图片现在的消息message内容就是图片的保存路径，而非JSON
				// isBeingForwarding is passed on, so the image sender can tell a forward from a
				// manual resend.
				reSendImageMessage(context, isBeingForwarding, contactChattingUserUID, contactChattingUserNickname, msg.getText(), obs);
				break;
			case 2: // 语音现在的消息message内容就是语音的保存路径，而非JSON
				reSendVoiceMessage(context, isBeingForwarding, contactChattingUserUID, contactChattingUserNickname, msg.getText(), obs);
				break;
			case 5: // 文件消息
				// The cast assumes type 5 carries a FileMeta. A null text object would throw at
				// getFilePath().
				FileMeta fm = (FileMeta)msg.getTextObject();
				// Only file messages pass the length. The short video resend below passes just the
				// path and MD5.
				reSendFileMessage(context, isBeingForwarding, contactChattingUserUID, contactChattingUserNickname, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), obs);
				break;
			case 6: // 小视频消息
				FileMeta svm = (FileMeta)msg.getTextObject();
				reSendShortVideoMessage(context, isBeingForwarding, contactChattingUserUID, contactChattingUserNickname, svm.getFilePath(), svm.getFileMd5(), obs);
				break;
			case 7: // 名片消息
				// The contact and location resends take no isBeingForwarding flag. Both always
				// build a new fingerprint and a new stored copy.
				reSendContactMessage(context, contactChattingUserUID, contactChattingUserNickname, (ContactMeta)msg.getTextObject(), obs);
				break;
			case 8: // 地理位置消息
				reSendLocationMessage(context, contactChattingUserUID, contactChattingUserNickname, (LocationMeta)msg.getTextObject(), obs);
				break;
			default:
				// The dialog names the unsupported type number and says whether a forward or a
				// resend was attempted.
				WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt)
						, new StringBuilder("暂时不支持").append((isBeingForwarding?"转发":"重发")).append("类型为").append(msg.getMsgType() + "").append("的消息！").toString());
				break;
		}
	}
	
	/**
	 * 文本消息的重发（实际逻辑是调用 {@link com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper#sendPlainTextMessageAsync(Activity, String, String, String, QuoteMeta, Observer)}方法）。
	 *
	 * @param context
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param text
	 * @param temChatQuoteMeta
	 * @param obs
	 */
	private static void reSendTextMessage(Activity context, String contactChattingUserUID, String contactChattingUserNickname, String text, QuoteMeta temChatQuoteMeta, Observer obs)
	{
		// 开始执行Text消息发送
		TMessageHelper.sendPlainTextMessageAsync(context
				, contactChattingUserUID
                , contactChattingUserNickname
                , text
				, temChatQuoteMeta
                , obs);
	}
	
	/**
	 * 图片消息的重发（实际逻辑是调用 {@link PreviewAndSendActivity#doSendLogic(Context, boolean, String, String, int, String, Observer)}方法）。
	 *
	 * @param context
	 * @param isBeingForwarding
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param imageFileName
	 * @param obs
	 */
	private static void reSendImageMessage(Context context, boolean isBeingForwarding
            , String contactChattingUserUID
            , String contactChattingUserNickname, String imageFileName, Observer obs)
	{
		// Const.CHAT_TYPE_GUEST$CHAT makes the shared image sender use the guest chat path.
		PreviewAndSendActivity.doSendLogic(context, isBeingForwarding
				, contactChattingUserUID
                , contactChattingUserNickname, Const.CHAT_TYPE_GUEST$CHAT, imageFileName, obs);
	}
	
	/**
	 * 语音消息的重发（实际逻辑是调用 {@link SendVoiceProcessor#doSendLogic(Context, boolean, String, String, int, String, Observer)}方法）。
	 *
	 * @param context
	 * @param isBeingForwarding
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param voiceFileName
	 * @param obs
	 */
	private static void reSendVoiceMessage(Context context, boolean isBeingForwarding
            , String contactChattingUserUID
            , String contactChattingUserNickname, String voiceFileName, Observer obs)
	{
		// The voice file path goes to the shared voice sender with the guest chat type.
		SendVoiceProcessor.doSendLogic(context, isBeingForwarding
				, contactChattingUserUID
				, contactChattingUserNickname, Const.CHAT_TYPE_GUEST$CHAT, voiceFileName, obs);
	}
	
	/**
	 * 文件消息的重发（实际逻辑是调用 {@link SendFileProcessor#doSendLogic(Context, boolean, String, String, int, String, String, long, Observer)}方法）。
	 *
	 * @param context
	 * @param isBeingForwarding
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param fileFullName
	 * @param fileMd5No
	 * @param fileLength
	 * @param obs
	 */
	private static void reSendFileMessage(Context context, boolean isBeingForwarding
            , String contactChattingUserUID
            , String contactChattingUserNickname, String fileFullName, String fileMd5No, long fileLength, Observer obs)
	{
		// The path, MD5 and length come from the stored FileMeta. The file sender receives them
		// unchanged.
		SendFileProcessor.doSendLogic(context, isBeingForwarding
				, contactChattingUserUID
				, contactChattingUserNickname, Const.CHAT_TYPE_GUEST$CHAT, fileFullName, fileMd5No, fileLength, obs);
	}
	
	/**
	 * 小视频消息的重发（实际逻辑是调用 {@link SendShortVideoProcessor#doSendLogic(Context, boolean, String, String, int, String, String, Observer)}方法）。
	 *
	 * @param context
	 * @param isBeingForwarding
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param fileFullName
	 * @param fileMd5No
	 * @param obs
	 */
	private static void reSendShortVideoMessage(Context context, boolean isBeingForwarding
            , String contactChattingUserUID
            , String contactChattingUserNickname, String fileFullName, String fileMd5No, Observer obs)
	{
		// The short video resend carries the path and MD5 but no length.
		SendShortVideoProcessor.doSendLogic(context, isBeingForwarding
				, contactChattingUserUID
				, contactChattingUserNickname, Const.CHAT_TYPE_GUEST$CHAT, fileFullName, fileMd5No, obs);
	}
	
	/**
	 * 名片消息的重发（实际逻辑是调用 {@link TMessageHelper#sendContactMessageAsync(Activity, String, String, ContactMeta, Observer)}方法）。
	 *
	 * @param context
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param meta 名片元数据
	 * @param obs
	 */
	private static void reSendContactMessage(Activity context
            , String contactChattingUserUID
            , String contactChattingUserNickname, ContactMeta meta, Observer obs)
	{
		TMessageHelper.sendContactMessageAsync(context
				, contactChattingUserUID
                , contactChattingUserNickname
                , meta
                , obs);
	}
	
	/**
	 * 地理位置消息的重发（实际逻辑是调用 {@link TMessageHelper#sendLocationMessageAsync(Activity, String, String, LocationMeta, Observer)}方法）。
	 *
	 * @param context
	 * @param contactChattingUserUID
	 * @param contactChattingUserNickname
	 * @param lm
	 * @param obs
	 */
	private static void reSendLocationMessage(Activity context
            , String contactChattingUserUID
            , String contactChattingUserNickname, LocationMeta lm, Observer obs)
	{
		TMessageHelper.sendLocationMessageAsync(context
				, contactChattingUserUID
                , contactChattingUserNickname
                , lm
                , obs);
	}
}
