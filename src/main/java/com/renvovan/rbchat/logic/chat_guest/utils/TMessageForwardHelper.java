package com.renvovan.rbchat.logic.chat_guest.utils;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.Observer;

/**
 * 游客聊天消息转发助手类。
 *
 */
public class TMessageForwardHelper {
    /**
     * 转发消息给新的聊天对象。
     *
     * @param context
     * @param msg
     * @param contactChattingUserUID
     * @param contactChattingUserNickname
     * @param o 转发操作成功后要做的事情，可为null
     */
    public static void forward(Activity context, Message msg, String contactChattingUserUID, String contactChattingUserNickname, Observer o) {
        // A forward reuses the resend path with isBeingForwarding true. That lets incoming
        // messages through, and the type senders can treat the send as a forward.
        TMessageReSendHelper.reSend(context, true, msg, contactChattingUserUID, contactChattingUserNickname, o);
    }

}
