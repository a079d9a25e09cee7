/*
 * Builds, filters and sends one-to-one chat messages, and parses a few server notifications. Each
 * send method for a message kind picks a numeric type, usually serializes its payload with Gson,
 * and takes or generates a fingerprint. It then hands off to the eight-argument sendMessageAsync,
 * which checks the content and the friend, encrypts text, and runs the blocking network send in an
 * AsyncTask. On success the per-kind observer runs; for several kinds it first records the
 * outgoing Message through ChatDataHelper. Command methods (friend requests, call signalling) call
 * SendDataHelper.sendMessageImpl directly and return its result code, where 0 means sent.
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

import java.util.Observable;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

/**
 * 聊天消息组装助手。
 */
public class MessageHelper {
    private final static String TAG = "MessageHelper";

    /**
     * Sensitive-word list shared by all text sends; it stays null until the first
     * sendPlainTextMessageAsync loads it, and from then on it is reused without reloading.
     */
    public static String[] shield;

    /**
     * Deserializes the server's rejection payload into a UserEntity; malformed JSON makes Gson
     * throw rather than return.
     */
    public static UserEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String _content){
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息："+_content);

        UserEntity user = new Gson().fromJson(_content, UserEntity.class);

        return user;
    }

    /**
     * Same Gson mapping as the rejection parser, applied to the new friend's info pushed by the
     * server.
     */
    public static UserEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String _content){
        System.out.println("!!!!!!收到服务端发过来的新好友信息："+_content);

        UserEntity user = new Gson().fromJson(_content, UserEntity.class);

        return user;
    }

    /**
     * Maps the forwarded request's JSON to the requesting user's UserEntity.
     */
    public static UserEntity parseAddFriendRequestInfo_server$to$b(String _content){
        System.out.println("!!!!!!收到服务端转发的加好友请求："+_content);

        UserEntity requester = new Gson().fromJson(_content, UserEntity.class);

        return requester;
    }

    /**
     * The server's error text is returned unchanged, with no parsing.
     */
    public static String parseAddFriendRequestResponse_for$error_server$to$a(String _content){
        return _content;
    }

    /**
     * Logs the notification and returns the content as the user id that came online.
     */
    public static String pareseRecieveOnlineNotivication(String _content) {
        System.out.println("!!!!!!!!!!!!》》收到用户"+_content+"的上线通知！");

        return _content;
    }

    /**
     * Offline counterpart of the online parser; the content is likewise returned as is.
     */
    public static String pareseRecieveOfflineNotivication(String _content) {
        System.out.println("!!!!!!!!!!!!《《收到用户"+_content+"的下线通知！");

        return _content;
    }

    /**
     * 准备消息并发送给对方。
     * <p>
     * 消息将异步发送，发送成功时将调用sucessObs通知处理结果！
     *
     * @param activity 当前activity
     * @param friendUids 对方用户uid（多个时以","分隔）
     * @param text 消息内容
     * @param sucessObs 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendPlainTextMessageAsync(final Activity activity, final String friendUids, String text, final QuoteMeta quote, final Observer sucessObs) {
        // Empty or whitespace-only text is dropped silently and sucessObs is never called; a null
        // text would throw here.
        if(text.trim().isEmpty())
            return ;

        // 敏感词处理
        if (shield == null) {
            // The word list is stored as one "|"-separated string; split takes a regex, so the
            // pipe is escaped. For example, "ab|cd" gives {"ab","cd"}.
            String words = LanUtil.getStringData(MyApplication.getInstance2(), "shield");
            String[] split = words.split("\\|");
            shield = split;
        }
        // Every occurrence of each listed word is replaced by as many asterisks as it has
        // characters. For example, "bad" in "so bad" becomes "so ***". Words are applied in list
        // order on the already masked text, and the loop variable shadows the field inside the
        // loop.
        for (String shield : shield) {
            if (text.contains(shield)) {
                StringBuilder repeat = new StringBuilder();
                for (int i = 0; i < shield.length(); i++) {
                    repeat.append("*");
                }
                text = text.replace(shield, repeat);
            }
        }
        // The fingerprint is made before sending, so the network message and the local Message
        // built after success carry the same id.
        final String uuid = Protocal.genFingerPrint();
        final String text2 = text;
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Message msg = MessageExt.createChatMsgEntity_OUTGO_TEXT(text2, uuid);
                msg.setQuoteMeta(quote);
                // 添加到消息数据集合
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUids, msg);

                if (sucessObs != null)
                    sucessObs.update(null, msg);// 作为消息已发送成功时的UI后期处理
            }
        };
        // 判断是群发还是单发
        if (!friendUids.contains(",")) {
            // 真正发送消息（回调进afterProcess）
            sendMessageAsync(activity, 0, friendUids, text, uuid, quote,afterProcess);// 单人
        } else {
            multiSend(activity, 0, friendUids, text);
        }
    }

    /**
     * 群发消息可能造成卡顿，因此改为延迟发送，每次发送间隔50毫秒
     *
     * @param accounts 接收者uid，以","分隔
     */
    public static void multiSend(final Activity activity, final int type, final String accounts, final String content) {
        // Splits on commas. For example, "a,b" gives {"a","b"}, and each element becomes one
        // delayed send.
        multiSend(activity, type, accounts.split(","), content);
    }
    /**
     * 群发消息可能造成卡顿，因此改为延迟发送，每次发送间隔50毫秒
     */
    public static void multiSend(final Activity activity, final int type, final String[] accounts, final String content) {
        // Work is posted on the main looper. Each run sends to one recipient and reschedules
        // itself 50 ms later, with the Runnable's count field holding the position between runs.
        // With three recipients, sends start at about 50, 100 and 150 ms.
        Handler handler = new Handler(Looper.getMainLooper());
        final AProgressDialog aProgressDialog = new AProgressDialog(activity);
        aProgressDialog.show();
        handler.postDelayed(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                // Each recipient gets its own fingerprint and a null observer, so a successful
                // send only adds the alarm entry in onPostExecute.
                sendMessageAsync(activity, type, accounts[count], content, Protocal.genFingerPrint(), null , null);
                if (++count < accounts.length) {
                    handler.postDelayed(this, 50);
                } else {
                    // The dialog closes once the last send has been dispatched, not when it
                    // completes; each send finishes later in its own AsyncTask.
                    activity.runOnUiThread(aProgressDialog::dismiss);
                }
            }
        }, 50);

    }

    /**
     * 准备图片消息并发送给对方.
     *
     * @param activity 当前activity
     * @param friendUid 对方用户uid
     * @param content 消息内容
     * @param fingerPring 消息指纹
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendImageMessageAsync(final Activity activity, final String friendUid, String content, final String fingerPring, final Observer observer) {
        // Type 1. No local Message is created here, and the caller's observer receives null as its
        // argument.
        sendMessageAsync(activity, 1, friendUid, content, fingerPring, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (observer != null)
                    observer.update(null, null);
            }
        });
    }

    /**
     * Type 2, with the same pass-through observer as images: no local record, and a null argument.
     */
    public static void sendVoiceMessageAsync(final Activity activity, final String friendUid, String content, final String fingerPring, final Observer observer) {
        sendMessageAsync(activity, 2, friendUid, content, fingerPring, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (observer != null)
                    observer.update(null, null);
            }
        });
    }

    /**
     * Type 30. The gift Message is built and stored only after a successful send, and is then
     * given to the observer.
     */
    public static void sendGift$For$SendMessageAsync(final Activity activity, final String fUid, final String giftContent, final Observer observer) {
        // 生成消息数据指纹
        final String uuid = Protocal.genFingerPrint();
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Message message = ChatDataHelper
                        .addChatMessageData_outgoing(activity, fUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(giftContent, uuid));
                if (observer != null)
                    // 作为消息已发送成功时的UI后期处理
                    observer.update(null, message);
            }
        };

        // Goes through the six-argument overload, so there is no quote and the sender is the local
        // user.
        sendMessageAsync(activity, 30, fUid, giftContent, uuid, afterProcess);
    }

    /**
     * Same flow as the send-gift method but with type 4 and the GET entity factory.
     */
    public static void sendGift$For$GetMessageAsync(final Activity activity, final String fUid, final String giftContent, final Observer observer) {
        // 生成消息数据指纹
        final String uuid = Protocal.genFingerPrint();
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Message message = ChatDataHelper
                        .addChatMessageData_outgoing(activity, fUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(giftContent, uuid));
                if (observer != null)
                    // 作为消息已发送成功时的UI后期处理
                    observer.update(null, message);
            }
        };

        sendMessageAsync(activity, 4, fUid, giftContent, uuid, afterProcess);
    }

    /**
     * 准备文件消息体并发送给对方.
     *
     * @param activity 当前activity
     * @param friendUid 对方用户uid
     * @param fileMeta 文件信息
     * @param fingerPring 消息指纹
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendFileMessageAsync(final Activity activity, final String friendUid, FileMeta fileMeta, final String fingerPring, final Observer observer) {
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (observer != null)
                    observer.update(null, null);
            }
        };
        // Type 5. The FileMeta travels as JSON under the caller's fingerprint, and the observer
        // gets null with no local record.
        sendMessageAsync(activity, 5, friendUid, new Gson().toJson(fileMeta), fingerPring, afterProcess);
    }

    /**
     * 准备短视频消息体并发送给对方.
     *
     * @param activity 当前activity
     * @param friendUid 对方用户uid
     * @param meta 短视频文件信息
     * @param fingerPring 消息指纹
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendShortVideoMessageAsync(final Activity activity, final String friendUid, FileMeta meta, final String fingerPring, final Observer observer) {
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (observer != null)
                    observer.update(null, null);
            }
        };
        // Type 6. Same shape as the file send: JSON payload, caller-supplied fingerprint, observer
        // notified with null.
        sendMessageAsync(activity, 6, friendUid, new Gson().toJson(meta), fingerPring, afterProcess);
    }

    /**
     * 准备名片消息体并发送给对方.
     *
     * @param activity 当前activity
     * @param friendUid 对方用户uid
     * @param contactMeta 名片信息
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendContactMessageAsync(final Activity activity, final String friendUid, ContactMeta contactMeta, final Observer observer) {
        // 生成消息数据指纹
        final String uuid = Protocal.genFingerPrint();
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The stored Message is built from the same contactMeta and uuid as the payload
                // sent below.
                final Message message = ChatDataHelper
                        .addChatMessageData_outgoing(activity, friendUid, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, uuid));
                if (observer != null)
                    // 作为消息已发送成功时的UI后期处理
                    observer.update(null, message);
            }
        };

        // Type 7, with the ContactMeta serialized to JSON.
        sendMessageAsync(activity, 7, friendUid, new Gson().toJson(contactMeta), uuid, afterProcess);
    }

    /**
     * 准备位置消息体并发送给对方.
     * <p>
     * 消息将异步发送，发送成功时将调用observer通知处理结果！
     *
     * @param activity 当前activity
     * @param friendUid 对方用户uid
     * @param locationMeta 位置信息
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendLocationMessageAsync(final Activity activity, final String friendUid, LocationMeta locationMeta, final Observer observer) {
        // 生成消息数据指纹
        final String uuid = Protocal.genFingerPrint();
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Message message = ChatDataHelper
                        .addChatMessageData_outgoing(activity, friendUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, uuid));
                if (observer != null)
                    // 作为消息已发送成功时的UI后期处理
                    observer.update(null, message);
            }
        };

        // Type 8. The location is sent as JSON, and on success a local Message with the same
        // fingerprint is stored.
        sendMessageAsync(activity, 8, friendUid, new Gson().toJson(locationMeta), uuid, afterProcess);
    }

    /**
     * Takes a Context rather than an Activity, so saveVoipRecord can call it with the application
     * object.
     */
    public static void sendVoipRecordMessageAsync(final Context context, final String friendUid, boolean isOutgo, VoipRecordMeta voipRecordMeta, final Observer observer) {
        // 生成消息数据指纹
        final String uuid = Protocal.genFingerPrint();
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Message message = ChatDataHelper
                        .addChatMessageData_outgoing(context, friendUid, MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voipRecordMeta, uuid));
                if (observer != null)
                    // 作为消息已发送成功时的UI后期处理
                    observer.update(null, message);
            }
        };

        // Type 9, and the only caller in this class that can pass isOutgo false. With false, the
        // record is sent with the friend as sender.
        sendMessageAsync(context, 9, friendUid, isOutgo, new Gson().toJson(voipRecordMeta), uuid, null, afterProcess);
    }
    /**
     * 音视频通话记录产生时，保存记录和通知对方
     * @param chatObjId 聊天对象id
     */
    public static void saveVoipRecord(String chatObjId, VoipRecordMeta meta, boolean isOutgo,int chatType) {
        try {
            MyApplication myApp = MyApplication.getInstance2();
            Protocal.genFingerPrint();

            // 保存记录
            if (chatType == 3) {
                PrivateMessageHelper.sendVoipRecordMessageAsync(myApp, chatObjId, isOutgo, meta,null);
            } else {
                MessageHelper.sendVoipRecordMessageAsync(myApp, chatObjId, isOutgo, meta,null);
            }
        } catch (Exception e) {
            Log.e(TAG, "保存音视频通话记录失败", e);
        }
    }

    /**
     * 准备撤回消息体并发送给对方.
     * <p>
     * 消息将异步发送，发送成功时将调用sucessObs通知处理结果！
     *
     * @param activity 当前activity
     * @param revokedFingerPrint 要撤回的消息指纹
     * @param friendUid 对方用户uid
     * @param sucessObs 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendRevokeMessageAsync(final Activity activity, final String revokedFingerPrint, final String friendUid, RevokedMeta revokedMeta, final Observer sucessObs) {
        // 消息发送成功后的后续处理
        final Observer afterProcess = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (sucessObs != null)
                    sucessObs.update(null, null);
            }
        };
        sendMessageAsync(activity, 91, friendUid, new Gson().toJson(revokedMeta), revokedFingerPrint, afterProcess);
    }

    /**
     * 准备消息并发送给对方。
     * <p>
     * 消息将异步发送，发送成功时将调用observer通知处理结果！
     *
     * @param context 当前context
     * @param messageType 消息类型
     * @param friendUid 对方用户uid
     * @param content 消息内容
     * @param fingerPring 消息指纹
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    private static void sendMessageAsync(final Context context, final int messageType, final String friendUid, String content, final String fingerPring, final Observer observer) {
        // Overloads chain: six arguments add a null quote, and seven arguments add isOutgo true
        // before reaching the full version.
        sendMessageAsync(context, messageType, friendUid, content, fingerPring, null, observer);
    }

    /**
     * 准备消息并发送给对方。
     * <p>
     * 消息将异步发送，发送成功时将调用observer通知处理结果！
     *
     * @param context 当前context
     * @param messageType 消息类型
     * @param friendUid 对方用户uid
     * @param content 消息内容
     * @param fingerPring 消息指纹
     * @param quoteMeta 引用的消息对象
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    private static void sendMessageAsync(final Context context, final int messageType, final String friendUid, String content,
                                          final String fingerPring, final QuoteMeta quoteMeta, final Observer observer) {
        sendMessageAsync(context, messageType, friendUid, true, content, fingerPring, quoteMeta, observer);
    }

    /**
     * 准备消息并发送给对方。
     * <p>
     * 消息将异步发送，发送成功时将调用observer通知处理结果！
     *
     * @param context 当前context
     * @param messageType 消息类型
     * @param friendUid 对方用户uid
     * @param isOutgo true 表示由本地用户发给对方，false 表示消息体中的发送方与接收方互换
     * @param content 消息内容
     * @param fingerPring 消息指纹
     * @param quoteMeta 引用的消息对象
     * @param observer 显示观察者（一般用于网络发送成功后UI的后期处理工作，也可不传哦）
     */
    public static void sendMessageAsync(final Context context, final int messageType, final String friendUid, boolean isOutgo, final String content,
                                          final String fingerPring, final QuoteMeta quoteMeta, final Observer observer) {
        // Null or empty content stops here, before any toast, network call or observer.
        if (content == null || content.isEmpty())
        {
            return;
        }
        String sendContent = content;
        try {
            // Only type 0 (text) is encrypted with aesEncrypt; every other type is sent as given.
            // If encryption fails, the user sees an error toast and the message is not sent.
            if (messageType == 0)// 文本
                sendContent = AWSS3Helper.aesEncrypt(content);// 传输加密
        } catch (Exception e) {
            // 加密失败时不发送原文
            Log.e(TAG, "消息传输加密失败，消息未发送", e);
            WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
            return;
        }

        // By default the local user is the sender. With isOutgo false the roles swap: with local
        // "100" and friend "200", the body goes from "200" to "100".
        String sender = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
        String receiver;
        if (!isOutgo) {
            // 发送方与接收方互换
            receiver = sender;
            sender = friendUid;
        } else {
            receiver = friendUid;
        }

        // The uid must be in the friends list; otherwise a warning toast appears and nothing is
        // sent or notified.
        UserEntity f = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
        if(f == null) {
            WidgetUtils.showToastLong(context, "ID:"+friendUid+" is not your lover, please check it!", WidgetUtils.ToastType.WARN);
            return;
        }

        final UserEntity fM = f;
        final String finalSender = sender;
        final String finalReceiver = receiver;
        final String finalContent = sendContent;
        // doInBackground builds the body and performs the blocking send on a worker thread.
        // onPostExecute then handles the code on the UI thread.
        new AsyncTask<Object, Integer, Integer>(){
            // 发送成功时的回调
            private Observer sucessObs = null;

            @Override
            protected Integer doInBackground(Object... params) {// WORKER
                if(params != null){
                    // The observer arrives as the single execute argument; a null observer is cast
                    // as null and later skipped.
                    this.sucessObs = (Observer) params[0];
                }

                MsgBody4Friend body = MsgBody4Friend.constructFriendChatMsgBody(finalSender, finalReceiver, finalContent, messageType);
                body.setQuoteMeta(quoteMeta);
                // Every friend-chat body from this path is sent with cy set to 0.
                body.setCy(0);

                // 真正发送网络（阻塞式调用）
                return MessageHelper.sendChatMessage(context, fM.getUser_uid(), body, fingerPring);
            }

            //run in UI thread，可以安全地在本方法内编写UI操作代码
            @Override
            protected void onPostExecute(Integer code){
                // A result of 0 means sent. The observer fires, then a local alarm is added using
                // the original, unencrypted content. Any other code is logged and toasted, and the
                // observer is not called.
                if(code == 0) {
                    // 异步回调通知网络发送成功
                    if (this.sucessObs != null)
                        this.sucessObs.update(null, null);// 作为消息已发送成功时的UI后期处理

                    // Type 92 (read receipt) is sent but never added to the alarm list.
                    if (messageType != 92) {//已读消息不保存到新消息提醒
                        AlarmsProvider.addSingleChatMsgAlarmForLocal(context, messageType, fM.getUser_uid(), fM.getNickNameWithRemark(), content, 4);
                    }
                }
                else {
                    Log.e(TAG, "网络发送数据失败，错误码：code="+code);
                    WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute(observer);
    }

    /**
     * 将一条聊天内容封包并发送到服务器。
     *
     * @param friendID 朋友ID
     * @param body 消息DTO消息对象
     * @param fingerPrint 消息指纹
     * @return 发送结果码，0 表示发送成功
     */
    public static int sendChatMessage(final Context context, final String friendID, MsgBody4Friend body, final String fingerPrint) {
        // Serializes the body and sends it to friendID under the given fingerprint, with flag true
        // and code 3. It returns sendMessageImpl's result code directly.
        return SendDataHelper.sendMessageImpl(context, friendID, new Gson().toJson(body), true, fingerPrint, 3);
    }

    /**
     * 向服务器发送加好友申请
     *
     * @param cmb 添加好友请求实体对象
     * @return 发送动作结果码：0 表示发送成功
     */
    public static int sendAddFriendRequestToServerMessage(final Context context, CMDBody4AddFriendRequest cmb) {
        // Friend requests are addressed to "0" rather than to a user uid, with code 5 and no
        // fingerprint argument.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(cmb), true, 5);
    }

    public static int sendAddFriendRequestToServerMessage(final Context context, String inviteeUid, String desc) {
        CMDBody4AddFriendRequest cmb = new CMDBody4AddFriendRequest();
        // The requester is always the local user, taken from the IM client manager.
        cmb.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
        cmb.setFriendUserUid(inviteeUid);
        cmb.setDesc(desc);

        return sendAddFriendRequestToServerMessage(context, cmb);
    }

    /**
     * 向服务器发送加好友处理结果（同意）
     *
     * @param cmb 被加好友用户处理对象
     * @return 发送动作结果码：0 表示发送成功
     */
    public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(final Context context, CMDBody4ProcessFriendRequest cmb) {
        // Agreement uses code 8, addressed to "0".
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(cmb), true, 8);
    }

    /**
     * 向服务器发送加好友处理结果（拒绝）
     *
     * @param cmb 被加好友用户处理对象
     * @return 发送动作结果码：0 表示发送成功
     */
    public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(final Context context, CMDBody4ProcessFriendRequest cmb) {
        // Rejection differs from agreement only by code 9.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(cmb), true, 9);
    }

    /**
     * 发送一条已读消息
     * @param friendUid 对方用户uid
     */
    public static void sendReadMessage(Activity activity, String friendUid){
        // A read receipt's content is the current time in milliseconds. It is never empty, so it
        // passes the content check, and it is sent with no observer.
        sendMessageAsync(activity, 92, friendUid, ""+System.currentTimeMillis(), Protocal.genFingerPrint(), null);
    }
    /**
     * 发送视频和语音信息
     * @param flag 消息类型
     * @param userId 对方用户uid
     * @param chatId 房间id
     * @param cy 聊天参数
     * @return 发送结果码
     */
    public static int sendVideoAndVoiceMessage(Context context, int flag, String userId, long chatId, int cy) {
        // The JSON is built by concatenation: roomId, f and t are written unquoted, so both uids
        // must be numeric for valid JSON. For example, cy=1, chatId=55, local "100" and userId
        // "200" give {"cy":1,"m":{"roomId":55},"f":100,"t":200}.
        String str = "{\"cy\":"+cy+",\"m\":{\"roomId\":"+chatId+"},\"f\":"+MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()+",\"t\":"+userId+"}";
        int code = SendDataHelper.sendMessageImpl(context, userId, str, true, flag);
        return code;
    }

}
