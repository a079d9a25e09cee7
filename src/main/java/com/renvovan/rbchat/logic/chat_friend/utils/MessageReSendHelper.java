/*
 * Resends or forwards a stored friend-chat Message by switching on its type to the matching send
 * path. Text, gift, contact and location go back through MessageHelper, while image, voice, file
 * and short video go through their processors' doSendLogic with the friend-chat type constant. A
 * forward is allowed for any message, but a plain resend only for outgoing ones. Any type without
 * a case, such as 9 or 91, shows a prompt dialog instead of sending.
 */
package com.renvovan.rbchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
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

import java.util.Map;
import java.util.Observer;

/**
 * 聊天页面重发消息封装工具类.
 */
public class MessageReSendHelper
{
	public static void reSend(Activity context, Message msg, String friendUid) {
		// A plain resend: not a forward, and no completion observer.
		reSend(context, false, msg, friendUid, null);
	}
	public static void reSend(Activity context, boolean isForward, Message msg, String friendUid, Observer observer) {
		String tip = isForward?"转发":"重发";
		// Rejects a null message, or a non-forward resend of an incoming message, with a prompt
		// dialog and no send.
		if(msg == null
				|| !(isForward == true || msg.isOutgoing() == true)){
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息"+tip+"！");
			return;
		}

		switch (msg.getMsgType()) {
		// 重发文本消息
		case 0:
			String originText = msg.getText();
			Map<String, Object> map = null;
			try {
				// Stored text may be a JSON object. If it parses and its "text" field is
				// non-empty, that field is sent. For example, {"text":"hi","x":1} sends "hi",
				// while plain "hello" fails to parse and is sent unchanged.
				map = new Gson().fromJson(msg.getText(), Map.class);
			} catch (Exception e) {
				// plain (non-JSON) text is sent as it is
			}
			String resendText = map != null && !TextUtils.isEmpty((CharSequence) map.get("text")) ? (String) map.get("text") : originText;
			// A resend passes the original message as the quote argument; a forward passes null,
			// so no quote is attached.
			reSendTextMessage(context, friendUid, resendText, isForward?null:msg, observer);
			break;
		case 1:
			reSendImageMessage(context, isForward, friendUid, msg.getText(), observer);
			break;
		case 2:
			reSendVoiceMessage(context, isForward, friendUid, msg.getText(), observer);
			break;
		case 30:
			// Gift resends ignore isForward and always get a fresh fingerprint inside
			// MessageHelper.
			reSendGift$For$Send(context, friendUid, msg.getText(), observer);
			break;
		case 4:
			reSendGift$For$Get(context, friendUid, msg.getText(), observer);
			break;
		case 5:
			// For type 5 the message's text object must be a FileMeta; path, MD5 and length are
			// read from it to redo the file send.
			FileMeta fileMeta1 = (FileMeta)msg.getTextObject();
			reSendFileMessage(context, isForward, friendUid, fileMeta1.getFilePath(), fileMeta1.getFileMd5(), fileMeta1.getFileLength(), observer);
			break;
		case 6:
			FileMeta fileMeta2 = (FileMeta)msg.getTextObject();
			// Short video uses the same FileMeta cast as files, but without the length.
			reSendShortVideoMessage(context, isForward, friendUid, fileMeta2.getFilePath(), fileMeta2.getFileMd5(), observer);
			break;
		case 7:
			// Contact and location are re-serialized from their stored meta objects, with new
			// fingerprints.
			reSendContactMessage(context, friendUid, (ContactMeta)msg.getTextObject(), observer);
			break;
		case 8:
			reSendLocationMessage(context, friendUid, (LocationMeta)msg.getTextObject(), observer);
			break;
		default:
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "暂时不支持"+tip+"类型为"+msg.getMsgType()+"的消息！");
			break;
		}
	}

	private static void reSendTextMessage(Activity context, String toId, String text, QuoteMeta quoteMeta, Observer observer) {
		MessageHelper.sendPlainTextMessageAsync(context, toId, text, quoteMeta, observer);
	}

	private static void reSendImageMessage(Context context, boolean isForward, String toId, String filePath, Observer observer) {
		// Each processor-based resend passes isForward through, along with the friend-chat type
		// constant, the target id and the stored path or name.
		PreviewAndSendActivity.doSendLogic(context, isForward, toId, null, Const.CHAT_TYPE_FREIDN$CHAT, filePath, observer);
	}

	private static void reSendVoiceMessage(Context context, boolean isForward, String toId, String voiceFileName, Observer observer) {
		SendVoiceProcessor.doSendLogic(context, isForward, toId, null, Const.CHAT_TYPE_FREIDN$CHAT, voiceFileName, observer);
	}

	private static void reSendGift$For$Send(Activity context, String toId, String filePath, Observer observer) {
		MessageHelper.sendGift$For$SendMessageAsync(context, toId, filePath, observer);
	}

	private static void reSendGift$For$Get(Activity context, String toId, String filePath, Observer observer) {
		MessageHelper.sendGift$For$GetMessageAsync(context, toId, filePath, observer);
	}

	private static void reSendFileMessage(Context context, boolean isForward, String toId, String fileLocalPath, String fileMd5, long fileLength, Observer observer) {
		SendFileProcessor.doSendLogic(context, isForward, toId, null, Const.CHAT_TYPE_FREIDN$CHAT, fileLocalPath, fileMd5, fileLength, observer);
	}

	private static void reSendShortVideoMessage(Context context, boolean isForward, String toId, String fileLocalPath, String fileMd5, Observer observer) {
		SendShortVideoProcessor.doSendLogic(context, isForward, toId, null, Const.CHAT_TYPE_FREIDN$CHAT, fileLocalPath, fileMd5, observer);
	}

	private static void reSendContactMessage(Activity context, String toId, ContactMeta contactMeta, Observer observer) {
		MessageHelper.sendContactMessageAsync(context, toId, contactMeta, observer);
	}

	private static void reSendLocationMessage(Activity context, String toId, LocationMeta locationMeta, Observer observer) {
		MessageHelper.sendLocationMessageAsync(context, toId, locationMeta, observer);
	}


}
