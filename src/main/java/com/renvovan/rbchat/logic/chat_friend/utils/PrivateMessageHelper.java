/*
 * Sends and decodes one-to-one chat traffic. Each typed async sender picks a message type and a
 * text or JSON payload and wraps any local follow-up in an Observer. All of them funnel through
 * the sendMessageAsync overloads into the eight-argument one, which checks the payload and the
 * friend, builds a MsgBody4Friend and sends it on an AsyncTask via sendChatMessage. The observer
 * runs only on a zero result, and that is where the single-recipient text, gift, contact, location
 * and VoIP senders cache their outgoing Message through PrivateChatDataHelper before notifying the
 * caller. The friend-request and video/voice signalling methods call
 * SendDataHelper.sendMessageImpl on the caller's thread and return its code, while the parse
 * methods either Gson-decode a UserEntity or return their input.
 */
package com.renvovan.rbchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rbchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.im.SendDataHelper;

import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 单聊消息业务层（不含UI），比如：发送、接收的底层逻辑封装。
 */
public class PrivateMessageHelper {
    private static final String TAG = PrivateMessageHelper.class.getSimpleName();

    //****************************************************************************************************************************************************   接收方式封装：begin

    public static UserEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String dataContentForA) {
        // The payload is JSON and is decoded straight into a UserEntity by a new Gson instance;
        // the next two UserEntity parsers work the same way.
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + dataContentForA);
        return new Gson().fromJson(dataContentForA, UserEntity.class);
    }

    public static UserEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String dataContentForA) {
        System.out.println("!!!!!!收到服务端发过来的新好友信息：" + dataContentForA);
        return new Gson().fromJson(dataContentForA, UserEntity.class);
    }

    public static UserEntity parseAddFriendRequestInfo_server$to$b(String dataContentForB) {
        System.out.println("!!!!!!收到服务端转发的加好友请求：" + dataContentForB);
        return new Gson().fromJson(dataContentForB, UserEntity.class);
    }

    /**
     * The online and offline notices only log and hand back the uid they were given.
     */
    public static String pareseRecieveOnlineNotivication(String userUid) {
        System.out.println("!!!!!!!!!!!!》》收到用户" + userUid + "的上线通知！");
        return userUid;
    }

    public static String pareseRecieveOfflineNotivication(String userUid) {
        System.out.println("!!!!!!!!!!!!《《收到用户" + userUid + "的下线通知！");
        return userUid;
    }

    /**
     * This method and the video/voice and error parsers that follow return their argument
     * unchanged.
     */
    public static String pareseVideoAndVoice$EndChatting_from$a(String dataContentForA) {

        return dataContentForA;
    }

    public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String dataContentForA) {

        return dataContentForA;
    }

    public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String dataContentForA) {

        return dataContentForA;
    }

    public static String pareseVideoAndVoiceRequest$Requestting_from$a(String dataContentForA) {
        return dataContentForA;
    }

    public static String pareseVideoAndVoiceRequest$Abort_from$a(String dataContentForA) {
        return dataContentForA;
    }

    public static String pareseVideoAndVoiceRequest$Accept_to$a(String dataContentForA) {

        return dataContentForA;
    }

    public static String pareseVideoAndVoiceRequest$Reject_to$a(String dataContentForA) {

        return dataContentForA;
    }

    public static String parseAddFriendRequestResponse_for$error_server$to$a(String dataContentForA) {

        return dataContentForA;
    }

    // 屏蔽词列表（以“|”分隔的配置项拆分而来）
    public static String[] shield;

//////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------------------------------------  异步发送
//////////////////////////////////////////////////////

    /**
     * 异步发送单聊文本消息.
     *  @param context
     * @param toUids
     * @param text
     * @param quoteMeta
     * @param tip4UpdateLocalData
     */
    public static void sendPlainTextMessageAsync(Activity context, String toUids, String text, QuoteMeta quoteMeta, Observer tip4UpdateLocalData) {
        // Whitespace-only text is dropped here, and the observer is never called.
        if (text.trim().isEmpty()) {
            return;
        }
        // The shield list is read once from the "shield" string and kept in the static field, so
        // later sends reuse it without reading it again. The split pattern escapes "|" because
        // split takes a regex, in which a bare "|" means alternation.
        if (shield == null) {
            String shieldStr = LanUtil.getStringData(MyApplication.getInstance2(), "shield");
            shield = shieldStr.split("\\|");
        }
        // Every occurrence of each shield word is replaced by the same number of asterisks, one
        // word after another. With words "abc" and "xy", the text "xyz abc" becomes "xyz ***" and
        // then "**z ***".
        for (String s : shield) {
            if (text.contains(s)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    sb.append("*");
                }
                text = text.replace(s, sb);
            }
        }
        // The lambda needs a final copy, and that copy holds the masked text, so the stored local
        // message matches what is sent.
        String finalText = text;
        // One fingerprint serves both the network message and the local Message the observer
        // builds, which links the cached record to the sent protocol message.
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(finalText, fingerPrint);
            message.setQuoteMeta(quoteMeta);
            PrivateChatDataHelper.addChatMessageData_outgoing(context, toUids, message);
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        // A comma means several recipients. multiSend gives each recipient its own fingerprint and
        // passes no quote or observer, so on that path nothing is cached locally and
        // tip4UpdateLocalData is never called.
        if (toUids.contains(",")) {
            multiSend(context, 0, toUids, text);
        } else {
            sendMessageAsync(context, 0, toUids, text, fingerPrint, quoteMeta, fsucessObs);
        }
    }

    public static void multiSend(Activity activity, int messageType, String toUids, String text) {
        multiSend(activity, messageType, toUids.split(","), text);
    }
    /**
     * Sends are spaced on the main looper: for "a,b,c" the first run at about 50 ms sends to a,
     * and the Runnable then re-posts itself so that b and c go at about 100 and 150 ms. Each call
     * is a type-specific async send with a fresh fingerprint.
     */
    public static void multiSend(Activity activity, int messageType, String[] toUids, String text) {
        Handler handler = new Handler(Looper.getMainLooper());
        final AProgressDialog[] loading = {new AProgressDialog(activity)};
        loading[0].show();
        // 每隔50毫秒依次向下一个接收者发送
        handler.postDelayed(new Runnable() {
            int count = 0;
            @Override
            public void run() {
                PrivateMessageHelper.sendMessageAsync(
                        activity,
                        messageType,
                        toUids[count],
                        text,
                        Protocal.genFingerPrint(),
                        null,
                        null);
                // count is a field of the Runnable, so it survives between posts; re-posting the
                // same instance advances it by one index per run.
                if (++count<toUids.length){
                    handler.postDelayed(this,50);
                } else {
                    // The dialog closes once the last send has been started. Each send finishes
                    // later on its own AsyncTask, and no per-recipient result is reported here.
                    activity.runOnUiThread(()->loading[0].dismiss());
                }
            }
        },50);
    }

    /**
     * 异步发送单聊图片消息.
     * @param context
     * @param toUid
     * @param json
     * @param fingerPrint
     * @param tip4UpdateLocalData
     */
    public static void sendImageMessageAsync(Activity context, String toUid, String json, String fingerPrint, Observer tip4UpdateLocalData) {
        // The image, voice, file, short-video and revoke senders store nothing locally; after a
        // successful send their observers only pass (null, null) to the caller.
        Observer fsucessObs = (observable, o) -> {
            if (tip4UpdateLocalData != null)
                tip4UpdateLocalData.update(null, null);
        };
        sendMessageAsync(context, 1, toUid, json, fingerPrint, fsucessObs);
    }
    /**
     * 异步发送单聊语音消息.
     *  @param context
     * @param toUid
     * @param base64Str
     * @param fingerPrint
     * @param tip4UpdateLocalData
     */
    public static void sendVoiceMessageAsync(Activity context, String toUid, String base64Str, String fingerPrint, Observer tip4UpdateLocalData) {
        Observer fsucessObs = (observable, o) -> {
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, null);
            }
        };
        sendMessageAsync(context, 2, toUid, base64Str, fingerPrint, fsucessObs);
    }

    /**
     * 异步发送赠送礼物消息.
     *
     * @param context
     * @param toUid
     * @param base64Str
     * @param tip4UpdateLocalData
     */
    public static void sendGift$For$SendMessageAsync(Activity context, String toUid, String base64Str, Observer tip4UpdateLocalData) {
        // The gift, contact, location and VoIP senders create their fingerprint here. On success
        // they cache the built outgoing Message and pass it to the caller.
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = PrivateChatDataHelper.addChatMessageData_outgoing(context, toUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(base64Str, fingerPrint));
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        sendMessageAsync(context, 30, toUid, base64Str, fingerPrint, fsucessObs);
    }

    /**
     * 异步发送索取礼物消息.
     *
     * @param context
     * @param toUid
     * @param base64Str
     * @param tip4UpdateLocalData
     */
    public static void sendGift$For$GetMessageAsync(Activity context, String toUid, String base64Str, Observer tip4UpdateLocalData) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = PrivateChatDataHelper.addChatMessageData_outgoing(context, toUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(base64Str, fingerPrint));
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        sendMessageAsync(context, 4, toUid, base64Str, fingerPrint, fsucessObs);
    }

    public static void sendFileMessageAsync(Activity activity, String toUid, FileMeta fileMeta, String fingerPrint, Observer tip4UpdateLocalData) {
        Observer fsucessObs = (observable, o) -> {
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, null);
            }
        };
        // File and short-video metadata travel as Gson JSON, as types 5 and 6, using the
        // fingerprint the caller supplies.
        sendMessageAsync(activity, 5, toUid, new Gson().toJson(fileMeta), fingerPrint, fsucessObs);
    }

    public static void sendShortVideoMessageAsync(Activity activity, String toUid, FileMeta fileMeta, String fingerPrint, Observer tip4UpdateLocalData) {
        Observer fsucessObs = (observable, o) -> {
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, null);
            }
        };
        sendMessageAsync(activity, 6, toUid, new Gson().toJson(fileMeta), fingerPrint, fsucessObs);
    }

    public static void sendContactMessageAsync(Activity context, String toUid, ContactMeta contactMeta, Observer tip4UpdateLocalData) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = PrivateChatDataHelper.addChatMessageData_outgoing(context, toUid, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fingerPrint));
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        sendMessageAsync(context, 7, toUid, new Gson().toJson(contactMeta), fingerPrint, fsucessObs);
    }

    public static void sendLocationMessageAsync(Activity context, String toUid, LocationMeta locationMeta, Observer tip4UpdateLocalData) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = PrivateChatDataHelper.addChatMessageData_outgoing(context, toUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fingerPrint));
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        sendMessageAsync(context, 8, toUid, new Gson().toJson(locationMeta), fingerPrint, fsucessObs);
    }

    /**
     * @param context
     * @param toUid
     * @param isCaller
     * @param voipRecordMeta
     * @param tip4UpdateLocalData
     */
    public static void sendVoipRecordMessageAsync(Context context, String toUid, boolean isCaller,
                                                  VoipRecordMeta voipRecordMeta, Observer tip4UpdateLocalData) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer fsucessObs = (observable, o) -> {
            Message message = PrivateChatDataHelper.addChatMessageData_outgoing(context, toUid, MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voipRecordMeta, fingerPrint));
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, message);
            }
        };
        // This is the only sender that uses the full overload, so isCaller reaches
        // sendMessageAsync and can swap the sender and receiver in the body.
        sendMessageAsync(context, 9, toUid, isCaller, new Gson().toJson(voipRecordMeta), fingerPrint, null, fsucessObs);
    }

    public static void sendRevokeMessageAsync(Activity context, String revokeFp, String toUid, RevokedMeta revokedMeta, Observer tip4UpdateLocalData) {
        Observer fsucessObs = (observable, o) -> {
            if (tip4UpdateLocalData != null) {
                tip4UpdateLocalData.update(null, null);
            }
        };
        // The revoke reuses revokeFp as its protocol fingerprint instead of a fresh one. Type 91
        // is the value the incoming handler in PrivateChatDataHelper treats as a revoke command.
        sendMessageAsync(context, 91, toUid, new Gson().toJson(revokedMeta), revokeFp, fsucessObs);
    }

    /**
     * 异步发送单聊消息.
     *
     * @param context
     * @param messageType
     * @param toUid
     * @param message
     * @param fingerPring
     * @param tip4UpdateLocalData
     */
    private static void sendMessageAsync(Context context, int messageType, String toUid, String message, String fingerPring, Observer tip4UpdateLocalData) {
        // Passes a null quote.
        sendMessageAsync(context, messageType, toUid, message, fingerPring, null, tip4UpdateLocalData);
    }

    private static void sendMessageAsync(Context context, int messageType, String toUid, String message, String fingerPrint, QuoteMeta quoteMeta, Observer tip4UpdateLocalData) {
        // Defaults isCaller to true, so the local user is the sender.
        sendMessageAsync(context, messageType, toUid, true, message, fingerPrint, quoteMeta, tip4UpdateLocalData);
    }

    /**
     * @param context
     * @param messageType
     * @param toUid
     * @param isCaller
     * @param message
     * @param fingerPring
     * @param quoteMeta
     * @param tip4UpdateLocalData
     */
    public static void sendMessageAsync(Context context, int messageType, String toUid, boolean isCaller, String message, String fingerPring, QuoteMeta quoteMeta, Observer tip4UpdateLocalData) {
        // Null or empty content ends the send silently: there is no network call and no toast, and
        // the observer never runs.
        if (message == null || message.isEmpty()) {
            return;
        }
        // 文本消息加密后发送，加密失败时按原文发送
        String sendContent = message;
        // Only type 0 is AES-encrypted, and any exception from the encryption leaves the plain
        // text as the payload.
        if(messageType == 0){
            try {
                sendContent = AWSS3Helper.aesEncrypt(message);
            }catch (Exception e){
                sendContent = message;
            }
        }
        String from_user_uid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
        String to_user_uid = toUid;
        // With isCaller false the body's from and to are swapped, so local uid L and toUid F give
        // from F to L. The network recipient stays F because sendChatMessage receives the friend's
        // uid.
        if (!isCaller) {
            from_user_uid = toUid;
            to_user_uid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
        }
        // The friend is looked up by toUid whatever isCaller is. A uid missing from the friend
        // list shows a warning toast and stops before any network work.
        UserEntity chatFriend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(toUid);
        if (chatFriend == null) {
            WidgetUtils.showToastLong(context, "ID:" + toUid + " is not your lover, please check it!", WidgetUtils.ToastType.WARN);
            return;
        }

        // Final copies are needed because the anonymous AsyncTask captures them.
        String finalFrom_user_uid = from_user_uid;
        String finalTo_user_uid = to_user_uid;
        String finalMessage = sendContent;
        new AsyncTask<Object, Integer, Integer>() {
            // The observer arrives as the first execute() parameter and is kept here for
            // onPostExecute.
            private Observer fsucessObs = null;

            @Override
            protected Integer doInBackground(Object... params) {
                if (params != null) {
                    fsucessObs = (Observer) params[0];
                }
                // 发送
                MsgBody4Friend chatMsgBody = MsgBody4Friend.constructFriendChatMsgBody(finalFrom_user_uid, finalTo_user_uid, finalMessage, messageType);
                chatMsgBody.setQuoteMeta(quoteMeta);
                // Chat type 3 is set on every body sent here, matching the value the incoming path
                // forces.
                chatMsgBody.setCy(3);

                // Serializing and sending run in doInBackground, off the main thread, and the
                // returned code reaches onPostExecute on the main thread.
                return PrivateMessageHelper.sendChatMessage(context, chatFriend.getUser_uid(), chatMsgBody, fingerPring);
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Code 0 counts as success. The observer runs first, so the caller's local caching
                // happens before the alarm entry is added.
                if (code == 0) {
                    if (fsucessObs != null) {
                        fsucessObs.update(null, null);
                    }
                    // Read markers (type 92) get no local alarm entry. The alarm is given the
                    // original message rather than the encrypted payload.
                    if (messageType != 92) {
                        AlarmsProvider.addSingleChatMsgAlarmForLocal(context, messageType, chatFriend.getUser_uid(),
                                chatFriend.getNickNameWithRemark(), message, 5);
                    }

                } else {
                    // On a non-zero code the observer is not called, so senders that cache in
                    // their observer keep no local copy of the failed message.
                    Log.e(TAG , "网络发送数据失败，错误码：code=" + code);
                    WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error)
                                , WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute(tip4UpdateLocalData);
    }

    /**
     * The body is JSON-encoded and sent with the given fingerprint, the flag true and the value 3.
     * The returned code is what onPostExecute checks.
     */
    public static int sendChatMessage(Context context, String toUserUid, MsgBody4Friend chatMsgBody, String fingerPrint) {
        String dataPreview = new Gson().toJson(chatMsgBody);
        return SendDataHelper.sendMessageImpl(context, toUserUid, dataPreview, true, fingerPrint, 3);
    }

    public static int sendAddFriendRequestToServerMessage(Context context, CMDBody4AddFriendRequest ar) {
        String dataPreview = new Gson().toJson(ar);

        // Friend requests go to uid "0" with the value 5 and no explicit fingerprint, and the int
        // result is returned unchanged.
        return SendDataHelper.sendMessageImpl(context, "0", dataPreview, true, 5);
    }


    public static int sendAddFriendRequestToServerMessage(Context context, String friendUserUid, String desc) {
        CMDBody4AddFriendRequest ar = new CMDBody4AddFriendRequest();
        // Builds the request from the local user's uid, the target uid and the description, then
        // hands it to the overload above.
        ar.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
        ar.setFriendUserUid(friendUserUid);
        ar.setDesc(desc);
        return sendAddFriendRequestToServerMessage(context, ar);
    }


    // ---------------------------------------------------------------------------------------------------------------------  同步发送

    public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context, CMDBody4ProcessFriendRequest parB) {
        // This method and the ones below run sendMessageImpl on the calling thread and return its
        // code; agree and reject differ only in the value 8 or 9.
        String dataPreview = new Gson().toJson(parB);
        return SendDataHelper.sendMessageImpl(context, "0", dataPreview, true, 8);
    }

    public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context, CMDBody4ProcessFriendRequest parB) {
        String dataPreview = new Gson().toJson(parB);
        return SendDataHelper.sendMessageImpl(context, "0", dataPreview, true, 9);
    }

    /**
     * @param context
     * @param toUid
     * @param desc
     * @return
     */
    public static int sendVideoAndVoice$EndChatting_from$a(Context context, String toUid, String desc) {
        // Video/voice signals go straight to toUid with the values 14 to 20, one per signal, and
        // desc is sent as the content unchanged.
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 14);
    }

    public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, String toUid) {
        // The two switch signals carry the local user's uid as their content instead of a
        // caller-supplied text.
        String desc = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 15);
    }

    public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, String toUid) {
        String desc = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 16);
    }

    public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, String toUid, String desc) {
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 17);
    }

    public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String toUid, String desc) {
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 18);
    }

    public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, String toUid, String desc) {
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 19);
    }

    public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String toUid, String desc) {
        return SendDataHelper.sendMessageImpl(context, toUid, desc, true, 20);
    }

    public static void sendReadMessage(Activity context, String toUid) {
        // A read marker carries the current epoch milliseconds as a decimal string with type 92,
        // and the receiver parses it with Long.parseLong into the friend's last-read value. No
        // observer is passed, so nothing runs locally on success.
        String fingerPrint = Protocal.genFingerPrint();
        PrivateMessageHelper.sendMessageAsync(context, 92, toUid, System.currentTimeMillis() + "", fingerPrint, null);
    }
}
