/*
 * Resends an outgoing group message, or forwards any group message, to the group given as
 * dest_uid, choosing the path by message type. Text, contact and location go back through
 * GMessageHelper's send methods, which generate fresh fingerprints. Image, voice, file and short
 * video go to their processors' doSendLogic with the group chat type, and the forward flag is
 * passed as isReSendOnNoChattingUI.
 */
package com.renvovan.rbchat.logic.chat_group.utils;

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
 * 本类的作用是：集中处理群聊消息的“转发”和“重发”功能。
 * <br>
 * “重发”与“转发”走的是同一套发送逻辑，只是重发时发给当前聊天的群。
 */
public class GMessageReSendHelper {

    /**
     * Plain resend without an observer, so the message must be outgoing to pass the check below.
     */
    public static void reSend(Activity activity, Message entity, String dest_uid) {
        reSend(activity, false, entity, dest_uid, null);
    }

    /**
     * @param isForward true表示转发，否则表示重发
     */
    public static void reSend(Activity activity, boolean isForward, Message entity, String dest_uid, Observer observer) {
        // Forwarding accepts incoming and outgoing messages, resending only outgoing ones; a null
        // entity or a resend of an incoming message gets a prompt dialog and stops.
        if (entity == null || !(isForward || entity.isOutgoing())) {
            WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息" + (!isForward ? "重发" : "转发") + "！");
            return;
        }

        switch (entity.getMsgType()) {
            //文字消息
            case 0:
                // When forwarding, null is passed as the quote data; when resending, the entity
                // itself fills that slot.
                reSendTextMessage(activity, dest_uid, entity.getText(), isForward ? null : entity, observer);
                break;
            //图片消息
            case 1:
                // The entity's text is passed as the original image fingerprint; for voice the
                // text is passed as the file name.
                reSendImageMessage(activity, isForward, dest_uid, entity.getText(), observer);
                break;
            //语音消息
            case 2:
                reSendVoiceMessage(activity, isForward, dest_uid, entity.getText(), observer);
                break;
            //文件消息
            case 5: {
                // getTextObject is cast to the type matching the case; the file case also passes
                // the file length, the short-video case does not.
                FileMeta fileMeta = (FileMeta) entity.getTextObject();
                reSendFileMessage(activity, isForward, dest_uid, fileMeta.getFilePath(), fileMeta.getFileMd5(), fileMeta.getFileLength(), observer);
                break;
            }
            //小视频消息
            case 6: {
                FileMeta shortVideoMeta = (FileMeta) entity.getTextObject();
                reSendShortVideoMessage(activity, isForward, dest_uid, shortVideoMeta.getFilePath(), shortVideoMeta.getFileMd5(), observer);
                break;
            }
            //联系人(名片)消息
            case 7: {
                ContactMeta meta = (ContactMeta) entity.getTextObject();
                reSendContactMessage(activity, dest_uid, meta, observer);
                break;
            }
            //共享位置消息
            case 8: {
                LocationMeta meta = (LocationMeta) entity.getTextObject();
                reSendLocationMessage(activity, dest_uid, meta, observer);
                break;
            }
            // Any other type, such as 91 used by revokes, is refused with a dialog that names the
            // type number.
            default:
                WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt), "暂时不支持" + (!isForward ? "重发" : "转发") + "类型为" + entity.getMsgType() + "的消息！");
                break;
        }
    }

    /**
     * 文本消息重发.
     */
    private static void reSendTextMessage(Activity activity, String dest_uid, String messageContent, QuoteMeta quoteMeta, Observer observer) {
        // The at list is always null on this path.
        GMessageHelper.sendPlainTextMessageAsync(activity, dest_uid, messageContent, null, quoteMeta, observer);
    }

    /**
     * 图片消息重发.
     */
    private static void reSendImageMessage(Context context, boolean isReSendOnNoChattingUI, String dest_uid, String orgImgFP, Observer observer) {
        // Recipient and chat type are passed the same way by all four media methods here, each
        // with null in the fourth slot.
        PreviewAndSendActivity.doSendLogic(context, isReSendOnNoChattingUI, dest_uid, null, Const.CHAT_TYPE_GROUP$CHAT, orgImgFP, observer);
    }

    /**
     * 语音消息重发.
     */
    private static void reSendVoiceMessage(Context context, boolean isReSendOnNoChattingUI, String dest_uid, String voiceFileName, Observer observer) {
        SendVoiceProcessor.doSendLogic(context, isReSendOnNoChattingUI, dest_uid, null, Const.CHAT_TYPE_GROUP$CHAT, voiceFileName, observer);
    }

    /**
     * 文件消息重发.
     */
    private static void reSendFileMessage(Context context, boolean isReSendOnNoChattingUI, String dest_uid, String orgFileFP, String fileMd5, long fileLength, Observer observer) {
        // The stored length goes along with path and MD5, so the file processor can work from the
        // saved metadata.
        SendFileProcessor.doSendLogic(context, isReSendOnNoChattingUI, dest_uid, null, Const.CHAT_TYPE_GROUP$CHAT, orgFileFP, fileMd5, fileLength, observer);
    }

    /**
     * 小视频重发.
     */
    private static void reSendShortVideoMessage(Context context, boolean isReSendOnNoChattingUI, String dest_uid, String orgFileFP, String fileMd5, Observer observer) {
        SendShortVideoProcessor.doSendLogic(context, isReSendOnNoChattingUI, dest_uid, null, Const.CHAT_TYPE_GROUP$CHAT, orgFileFP, fileMd5, observer);
    }

    /**
     * 联系人消息重发.
     */
    private static void reSendContactMessage(Activity activity, String dest_uid, ContactMeta contact, Observer observer) {
        // A new fingerprint is generated inside, so the resent card is a separate message from the
        // original.
        GMessageHelper.sendContactMessageAsync(activity, dest_uid, contact, observer);
    }

    /**
     * 共享位置消息重发.
     */
    private static void reSendLocationMessage(Activity activity, String dest_uid, LocationMeta location, Observer observer) {
        // The contact path above and this location path store the new entity locally only after
        // the send succeeds.
        GMessageHelper.sendLocationMessageAsync(activity, dest_uid, location, observer);
    }
}
