/*
 * Parses group packets from the server and builds, rate-limits and sends group chat messages. Each
 * public send method wraps the caller's observer in one that runs after a successful send. It then
 * calls the private eight-argument sendMessageAsync, which checks group membership on the calling
 * thread, builds and sends the MsgBody4Group in an AsyncTask, and handles the result back on the
 * UI thread. Text, contact and location sends generate one fingerprint and reuse it for both the
 * packet and the stored outgoing entity. Other media take the fingerprint from the caller. One
 * static list of send timestamps, shared by all groups, enforces the server-configured frequency
 * limit.
 */
package com.renvovan.rbchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.lan.ToastMessage;
import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rbchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.network.im.SendDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import net.renvovan.mobileimsdk.server.protocal.Protocal;

public class GMessageHelper{
    private static final String TAG = GMessageHelper.class.getSimpleName();

    /**
     * Millisecond timestamps of sends counted by the frequency limit, oldest at index 0; one list
     * serves every group and every call.
     */
    private static final ArrayList<Long> messageRecord = new ArrayList<>();

    /**
     * 解析从服务端发过来的群聊天信息
     */
    public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String message) {
        System.out.println("!!!!!!收到服务端发过来的群聊聊天信息：" + message);
        // A new Gson is built per call; a null or empty string yields null, and malformed JSON
        // makes fromJson throw rather than return null.
        return new Gson().fromJson(message, MsgBody4Group.class);
    }

    /**
     * 由于被邀请而加入群
     */
    public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String message){
        System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited：" + message);
        return new Gson().fromJson(message, CMDBody4MyselfBeInvitedGroupResponse.class);
    }

    /**
     * 群名改变了
     */
    public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String message){
        System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed：" + message);
        return new Gson().fromJson(message, CMDBody4GroupNameChangedNotification.class);
    }

    /**
     * The local outgoing entity is created and stored only inside the success callback, so a
     * failed or rate-limited send stores nothing and never calls the caller's observer; on success
     * the observer receives the stored entity.
     */
    public static void sendPlainTextMessageAsync(Activity activity, String toGid, String messageContent, List<String> at, QuoteMeta meta, Observer observer) {
        // Generated once so that the network packet and the local entity carry the same
        // fingerprint.
        String fp = Protocal.genFingerPrint();
        sendMessageAsync(activity, toGid, 0, messageContent, at, fp, meta, (o, arg) -> {
            Message entity = MessageExt.createChatMsgEntity_OUTGO_TEXT(messageContent, fp);
            entity.setQuoteMeta(meta);

            // 添加到聊天数据提供者仓库
            GChatDataHelper.addChatMessageData_outgoing(activity, toGid, entity);

            if (observer != null) {
                observer.update(null, entity);
            }
        });
    }

    /**
     * Unlike text, nothing is stored locally here; the fingerprint comes from the caller and the
     * observer is only told of success, with a null argument.
     */
    public static void sendImageMessageAsync(Activity activity, String toGid, String content, String fp, Observer observer) {
        sendMessageAsync(activity, toGid, 1, content, fp, (o1, arg) -> {
            if (observer != null) {
                observer.update(null, null);
            }
        });
    }

    public static void sendVoiceMessageAsync(Activity activity, String toGid, String content, String fp, Observer observer) {
        sendMessageAsync(activity, toGid, 2, content, fp, (o1, arg) -> {
            if (observer != null) {
                observer.update(null, null);
            }
        });
    }

    /**
     * The file metadata is sent as its Gson JSON, type 5; as with images, the observer just gets
     * null on success.
     */
    public static void sendFileMessageAsync(Activity activity, String toGid, FileMeta fileMeta, String fp, Observer observer) {
        Observer obs = (o1, arg) -> {
            if (observer != null) {
                observer.update(null, null);
            }
        };

        sendMessageAsync(activity, toGid, 5, new Gson().toJson(fileMeta), fp, obs);
    }

    public static void sendShortVideoMessageAsync(Activity activity, String toGid, FileMeta shortVideoMeta, String fp, Observer observer) {
        Observer obs = (o1, arg) -> {
            if (observer != null) {
                observer.update(null, null);
            }
        };

        sendMessageAsync(activity, toGid, 6, new Gson().toJson(shortVideoMeta), fp, obs);
    }

    /**
     * The entity handed to the observer is the one returned by addChatMessageData_outgoing, not
     * the one first created.
     */
    public static void sendContactMessageAsync(Activity activity, String toGid, ContactMeta contact, Observer observer) {
        String fp = Protocal.genFingerPrint();
        Observer obs = (o1, arg) -> {
            Message entity = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contact, fp);
            entity = GChatDataHelper.addChatMessageData_outgoing(activity, toGid, entity);
            if (observer != null) {
                observer.update(null, entity);
            }
        };

        // Passes null for the at list; location below does the same with type 8.
        sendMessageAsync(activity, toGid, 7, new Gson().toJson(contact), null, fp, obs);
    }

    public static void sendLocationMessageAsync(Activity activity, String toGid, LocationMeta location, Observer observer) {
        String fp = Protocal.genFingerPrint();
        Observer obs = (o1, arg) -> {
            Message entity = MessageExt.createChatMsgEntity_OUTGO_LOCATION(location, fp);
            entity = GChatDataHelper.addChatMessageData_outgoing(activity, toGid, entity);
            if (observer != null) {
                observer.update(null, entity);
            }
        };

        sendMessageAsync(activity, toGid, 8, new Gson().toJson(location), null, fp, obs);
    }

    /**
     * Type 91 with the caller's fingerprint; because only type 92 skips the alarm step, a
     * successful revoke in a normal group still adds a local alarm.
     */
    public static void sendRevokeMessageAsync(Activity activity, String fp, String toGid, RevokedMeta revoked, Observer observer) {
        Observer obs = (o1, arg) -> {
            if (observer != null) {
                observer.update(null, null);
            }
        };

        sendMessageAsync(activity, toGid, 91, new Gson().toJson(revoked), null, fp, obs);
    }

    private static void sendMessageAsync(Activity activity, String toGid, int messageType, String message, List<String> at, String fingerPring, Observer observer){
        sendMessageAsync(activity, toGid, messageType, message, at, fingerPring, null, observer);
    }
    public static void sendMessageAsync(Activity activity, String toGid, int messageType, String message, String fingerPring, Observer observer){
        sendMessageAsync(activity, toGid, messageType, message, null, fingerPring, observer);
    }

    /**
     * A comma in file selects the batch path, which sends once per comma-separated piece;
     * otherwise one send goes out with the given fingerprint and no observer.
     */
    public static void sendCollectMessage(Activity activity, String toGid, int messageType, String file, String message, String fp) {
        if (file.contains(",")) {
            multiSend(activity, toGid, messageType, file, message);
        } else {
            sendMessageAsync(activity, toGid, messageType, message, fp, null);
        }
    }

    public static void multiSend(Activity activity, String toGid, int type, String file, String messageContent) {
        multiSend(activity, toGid, type, file.split(","), messageContent);
    }

    /**
     * Sends are spaced on the main looper instead of looped: for "a,b,c" there are three sends at
     * about 50, 100 and 150 ms, each with a fresh fingerprint and the same messageContent, then
     * the dialog closes. The array entries are only counted.
     */
    public static void multiSend(Activity activity, String toGid, int type, String[] file, String messageContent) {
        final Handler handler = new Handler(Looper.getMainLooper());

        final AProgressDialog progressDialog = new AProgressDialog(activity);
        progressDialog.show();

        handler.postDelayed(new Runnable() {
            // Kept in the anonymous Runnable so the count survives each repost of this same
            // instance.
            int count = 0;

            @Override
            public void run() {
                GMessageHelper.sendMessageAsync(activity, toGid, type, messageContent, Protocal.genFingerPrint(), null);

                count++;

                // Checked after sending, so an empty array still produces one send before the
                // dialog is dismissed.
                if (count < file.length) {
                    handler.postDelayed(this, 50);
                } else {
                    activity.runOnUiThread(progressDialog::dismiss);
                }
            }
        }, 50);
    }

    /**
     * 【注意】本方法运行于UI线程，如需从里面直接执行网络请求，请务必也参考下分法做成异步执行
     */

    private static void sendMessageAsync(Activity activity, String toGid, int messageType, String message, List<String> at, String fingerPring, QuoteMeta quoteMeta, Observer observer) {
        // A null or empty message returns silently: no toast, no send, and the observer is never
        // called.
        boolean sendable = message != null && message.length() > 0;

        if (sendable) {
            GroupEntity currentChattingGe = MyApplication.getInstance(activity).getIMClientManager().getGroupsProvider().getGroupInfoByGid(toGid);

            // The world chat needs no membership; any other group must be in the local group
            // cache, otherwise a warning toast ends the call.
            if (!GroupEntity.isWorldChat(toGid) && currentChattingGe == null) {
                WidgetUtils.showToastLong(activity, "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
                return;
            }

            // The observer goes in through execute's params and is kept in sucessObs so
            // onPostExecute can reach it.
            new AsyncTask<Object, Integer, Integer>() {
                private Observer sucessObs = null;

                @Override
                protected Integer doInBackground(Object... params) {
                    if (params != null) {
                        sucessObs = (Observer) params[0];
                    }

                    // 准备好要发送的消息
                    MsgBody4Group cmd = constructGroupChatMsgBodyForSend(activity, fingerPring, messageType, toGid, message, at);
                    // Quote data is set after construction because constructGroupChatMsgBody takes
                    // no quote argument.
                    cmd.setQuoteMeta(quoteMeta);

                    // 发出实际的通信数据包
                    int code = sendBBSChatMsg_A$TO$SERVER_Message(activity, cmd, true, fingerPring);

                    return code;
                }

                @Override
                protected void onPostExecute(Integer code) {
                    // Runs on the UI thread. Code 0 first calls the success observer, which is
                    // where text, contact and location entities get stored, then records an alarm.
                    if (code == 0) {
                        if (sucessObs != null) {
                            sucessObs.update(null, null);
                        }

                        // 添加本地离线消息提醒
                        if (!GroupEntity.isWorldChat(toGid)) {
                            // currentChattingGe cannot be null here, since a non-world group
                            // without cache entry returned earlier; type 92 adds no alarm.
                            if (messageType != 92) {
                                // 添加到本地离线消息（此消息表在“消息”界面显示哦）
                                AlarmsProvider.addAGroupChatMsgAlarmForLocal(activity, messageType, toGid, currentChattingGe.getG_name(), message);
                            }
                        }
                    }
                    // 发送时出错
                    else {
                        // Any non-zero code ends here, including -2 from the frequency limit,
                        // which has already shown its own toast, so the user then sees two.
                        Log.e(TAG, "网络发送数据失败，错误码：code=" + code);

                        WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                    }
                }
            }.execute(observer);
        }
    }

    /**
     * 发送指定的群聊消息数据包对象给服务器端。
     * 此方法的调用须在已经处于登录状态。
     *
     * 说明：为方便原理性讲解，本方法采用了向服务端明文发送聊天信息的方法，实际的IM产品中请使用加密算法
     * 先对信息进行加密，否则高级抓包工具（如wireshark）是很容易截取到明文的。
     *
     * @param mb 需要发送的信息对象
     * @param fingerPrint 消息指纹特征码（此特征码必须保证唯一性哦），相同则表示是同一条消息（一般用于判断重发等）
     * @return 0表示发送成功，否则发生了错误
     * @see #sendMessage(Context, String, boolean, String, int)
     */
    private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Group mb, boolean QoS, String fingerPrint) {
        ServiceSetting ss = MyApplication.serviceSetting;
        // The limit applies only with QoS, is_frequency equal to 1, a non-null setting and a
        // non-zero group_sms. It is a sliding window of group_sms_total sends per group_sms
        // minutes: with total 5 and group_sms 2, a sixth send is refused with -2 if the oldest of
        // the last five is under 120000 ms old; otherwise it is recorded and the oldest dropped.
        if (QoS && 1 == MyApplication.user.is_frequency()
                && ss != null && ss.getGroup_sms().intValue() != 0) {
            // Until the list reaches the configured total, every send is accepted and recorded.
            if (messageRecord.size() < ss.getGroup_sms_total().intValue()) {
                messageRecord.add(System.currentTimeMillis());
            } else {
                long timeDist = System.currentTimeMillis() - messageRecord.get(0);
                long ms = ss.getGroup_sms().intValue() * 60 * 1000;
                if (timeDist < ms) {
                    ToastMessage.show(context.getString(R.string.messageRecord));
                    return -2;
                } else {
                    messageRecord.add(System.currentTimeMillis());
                    messageRecord.remove(0);
                }
            }
        }
        // Reached both when no limit applies and when the window has room; the body goes out as
        // Gson JSON with business type 44.
        return sendMessage(context, new Gson().toJson(mb), QoS, fingerPrint, 44);
    }

    /**
     * 发送数据包（可用于所有与服务器的正常通信时用）。
     *
     * @param json 要发送的json数据（实际只是一个string而已，而非json对象）
     * @param fingerPrint 消息指纹特征码（此特征码必须保证唯一性哦），相同则表示是同一条消息（一般用于判断重发等）
     * @param TYPE_XXXXX 本次消息的业务类型（请按照约定使用相应的常量哦）
     * @return 0表示发送成功，否则发生了错误
     */
    private static int sendMessage(Context context, String json, boolean isQoS, String fingerPrint, int TYPE_XXXXX) {
        Log.i(TAG, "sendMessage: " + json);
        // The return code of sendMessageImpl becomes the AsyncTask result that onPostExecute
        // checks against 0.
        return SendDataHelper.sendMessageImpl(context, "0", json, isQoS, fingerPrint, TYPE_XXXXX);
    }

    /**
     * 构造 MsgBody4Group 对象，用于网络数据包的发送。
     *
     * @return MsgBody4Group对象
     */
    private static MsgBody4Group constructGroupChatMsgBodyForSend(Context context, String fingerPrint, int messageType, String toGid, String messageContent, List<String> at) {
        // Sender uid comes from the logged-in user info and the nickname from the group cache; a
        // null at list stays null rather than becoming an empty array.
        MsgBody4Group cmd = MsgBody4Group.constructGroupChatMsgBody(messageType, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(),
                GroupsProvider.getMyNickNameInGroupEx(context, toGid), toGid, messageContent, fingerPrint, at != null ? at.toArray(new String[0]) : null);

        return cmd;
    }
}
