/*
 * Sends a stored private-chat message again to a recipient, either as a retry of the user's own
 * outgoing message or as a forward. The public reSend reads the message type code and unpacks the
 * content: text comes from JSON or raw text, file, video, contact and location data come from the
 * parsed text object, and image, voice and gift data come from the text string. Each private
 * helper passes this to PrivateMessageHelper or a send processor, together with the private chat
 * type and the caller's observer, which receives the send result. Unsupported or incomplete input
 * shows a dialog and sends nothing.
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
 * 单聊消息重发和转发的辅助方法类。
 */
public class PrivateMessageReSendHelper {

	/**
	 * Retry shortcut: forForward is false and there is no observer, so only outgoing messages pass
	 * the check in the full overload.
	 */
	public static void reSend(Activity context, Message baseMessageForReSend, String toX) {
		reSend(context, false, baseMessageForReSend, toX, null);
	}

	/**
	 * 消息重发（或转发）。
	 *
	 * @param context 当前上下文对象
	 * @param forForward true表示转发，否则表示重发
	 * @param baseMessageForReSend 要重发的消息
	 * @param toX 本消息接收者uid
	 * @param sendMessageObserver 消息发送结果回调
	 */
	public static void reSend(Activity context, boolean forForward, Message baseMessageForReSend, String toX, Observer sendMessageObserver) {

		// Used only in the prompt dialogs, so the user sees whether the forward or the retry
		// failed.
		final String operationTag = forForward?"转发":"重发";

		// A retry needs an outgoing message, while a forward also accepts received ones; a null
		// message, or an incoming message in retry mode, goes to the dialog in the else branch.
		if(baseMessageForReSend != null && (forForward || baseMessageForReSend.isOutgoing()))
		{
			int msgType = baseMessageForReSend.getMsgType();

			switch (msgType) {
				// 本条消息为普通文本类型
				case 0:
					final String json = baseMessageForReSend.getText();
					String reSendText = json;
					Map map = null;
					// The content may be a JSON object with a "text" field or plain text. If
					// parsing throws, map stays null and the raw string is sent. For example,
					// {"text":"hi"} sends "hi", while a JSON object whose "text" is missing or
					// empty sends the whole JSON string.
					try {
						map = new Gson().fromJson(baseMessageForReSend.getText(), Map.class);
					} catch (Exception e) {
						// plain (non-JSON) text is sent as it is
					}
					if(map!=null&&!TextUtils.isEmpty((CharSequence) map.get("text"))){
						// 从消息的JSON内容中取出文本
						reSendText = (String) map.get("text");
					}
					reSendText = reSendText;
					// A retry passes the original message as the quote argument, so its quote data
					// goes out again; a forward passes null and sends the text without a quote.
					reSendTextMessage(context, toX, reSendText, (forForward?null:(baseMessageForReSend)), sendMessageObserver);
					break;
				// 图片消息
				case 1:
					// For image, voice and gift messages the text field itself is what is handed
					// on, with images and voice treating it as a local file path.
					reSendImageMessage(context, forForward, toX, baseMessageForReSend.getText(), sendMessageObserver);
					break;
				// 语音消息
				case 2:
					reSendVoiceMessage(context, forForward, toX, baseMessageForReSend.getText(), sendMessageObserver);
					break;
				// 发出去的礼物消息
				case 30:
					reSendGift$For$Send(context, toX, baseMessageForReSend.getText(), sendMessageObserver);
					break;
				// 收到的礼物消息
				case 4:
					reSendGift$For$Get(context, toX, baseMessageForReSend.getText(), sendMessageObserver);
					break;
				// 重发文件消息
				case 5: {
					// File and short-video messages carry a FileMeta; files pass path, MD5 and
					// length, while short videos pass only path and MD5.
					FileMeta fileMetaWillReSend = (FileMeta) baseMessageForReSend.getTextObject();
					reSendFileMessage(context, forForward, toX, fileMetaWillReSend.getFilePath()
							, fileMetaWillReSend.getFileMd5(), fileMetaWillReSend.getFileLength(), sendMessageObserver);
					break;
				}
				// 重发短视频消息
				case 6: {
					FileMeta fileMetaWillReSend = (FileMeta) baseMessageForReSend.getTextObject();
					reSendShortVideoMessage(context, forForward, toX, fileMetaWillReSend.getFilePath()
							, fileMetaWillReSend.getFileMd5(), sendMessageObserver);
					break;
				}
				// 重发本条是名片类型消息
				case 7: {
					ContactMeta cm = (ContactMeta) baseMessageForReSend.getTextObject();
					reSendContactMessage(context, toX, cm, sendMessageObserver);
					break;
				}
				// 重发本条是位置分享类型消息
				case 8: {
					LocationMeta lm = (LocationMeta) baseMessageForReSend.getTextObject();
					reSendLocationMessage(context, toX, lm, sendMessageObserver);
					break;
				}
				// 其它消息类型暂不支持重发
				default:
					// Any type code without a case lands here; the dialog names the code and the
					// operation, and nothing is sent.
					WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "暂时不支持" + operationTag + "类型为"+baseMessageForReSend.getMsgType()+"的消息！");
					break;
			}
		}
		else
		{
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息"+operationTag+"！");
		}
	}

	/**
	 * 重发文本消息
	 */
	private static void reSendTextMessage(Activity context, String toX, String textContent
			, QuoteMeta quoteMataDataWillReSend, Observer messageSendObserver) {
		// Text, gift, contact and location resends all go through PrivateMessageHelper's async
		// senders, which report to the given observer.
		PrivateMessageHelper.sendPlainTextMessageAsync(context, toX, textContent, quoteMataDataWillReSend, messageSendObserver);
	}

	/**
	 * 重发图片消息。
	 */
	private static void reSendImageMessage(Context context, boolean forForward, String toX, String localPath, Observer sendMessageObserver) {
		// Media and file resends reuse the normal send processors, passing forForward through and
		// fixing the chat type to private chat.
		PreviewAndSendActivity.doSendLogic(context, forForward, toX, null, Const.CHAT_TYPE_PRIVATE$CHAT, localPath, sendMessageObserver);
	}

	/**
	 * 重发语音消息。
	 */
	private static void reSendVoiceMessage(Context context, boolean forForward, String toX, String aLocalFilePath, Observer sendMessageObserver) {
		SendVoiceProcessor.doSendLogic(context, forForward, toX, null, Const.CHAT_TYPE_PRIVATE$CHAT, aLocalFilePath, sendMessageObserver);
	}

	/**
	 * 发出去的礼物重发消息。
	 */
	private static void reSendGift$For$Send(Activity context, String toX, String textContent, Observer messageSendObserver) {
		PrivateMessageHelper.sendGift$For$SendMessageAsync(context, toX, textContent, messageSendObserver);
	}

	/**
	 * 收到的礼物重发消息。
	 */
	private static void reSendGift$For$Get(Activity context, String toX, String textContent, Observer messageSendObserver) {
		PrivateMessageHelper.sendGift$For$GetMessageAsync(context, toX, textContent, messageSendObserver);
	}

	/**
	 * 重发文件消息
	 */
	private static void reSendFileMessage(Context context, boolean forForward, String toX, String fileLocalPathWillReSend
			, String fileMd5WillReSend, long fileLengthWillReSend, Observer messageSendObserver) {

		SendFileProcessor.doSendLogic(context, forForward, toX, null, Const.CHAT_TYPE_PRIVATE$CHAT, fileLocalPathWillReSend
				, fileMd5WillReSend, fileLengthWillReSend, messageSendObserver);
	}

	/**
	 * 重发短视频消息
	 */
	private static void reSendShortVideoMessage(Context context, boolean forForward, String toX, String fileLocalPathWillReSend
			, String fileMd5WillReSend, Observer messageSendObserver) {

		SendShortVideoProcessor.doSendLogic(context, forForward, toX, null, Const.CHAT_TYPE_PRIVATE$CHAT, fileLocalPathWillReSend
				, fileMd5WillReSend, messageSendObserver);
	}

	/**
	 * 重发名片消息
	 */
	private static void reSendContactMessage(Activity context, String toX
			, ContactMeta cm, Observer messageSendObserver) {

		PrivateMessageHelper.sendContactMessageAsync(context, toX, cm, messageSendObserver);
	}

	/**
	 * 重发位置信息消息
	 */
	private static void reSendLocationMessage(Activity context, String toX
			, LocationMeta lm, Observer messageSendObserver) {
		PrivateMessageHelper.sendLocationMessageAsync(context, toX, lm, messageSendObserver);
	}
}
