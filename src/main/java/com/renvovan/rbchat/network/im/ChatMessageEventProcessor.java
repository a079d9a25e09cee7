/*
 * Static handlers that turn each decoded IM command payload into local effects: they update friend
 * and group state held by the IMClientManager reached through MyApplication, save incoming friend,
 * group and guest messages to the local database through the data-helper classes, raise system
 * notifications and message-list alarms, and pass call events to Observers supplied by the caller.
 * Most handlers parse the content string with a message helper, then look up the target friend or
 * group; a message whose target is not found is logged and dropped. The class keeps no state of
 * its own besides the log tag, so all shared state lives in the providers behind IMClientManager.
 * Gift messages take an extra asynchronous path that loads gift metadata before the gift observers
 * are told.
 */
package com.renvovan.rbchat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rbchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rbchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.im.dto.MsgBodyRoot;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rbchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.network.http.async.QueryOfflineChatMsgAsync;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.NotificationPromptHelper;
import com.renvovan.rbchat.utils.PromtHelper;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 本类用于处理不同的聊天消息交互事件。
 */
public class ChatMessageEventProcessor {
    /**
     * Simple class name, used as the tag for every Log call in these handlers.
     */
    private final static String TAG = ChatMessageEventProcessor.class.getSimpleName();

    /**
     * 收到好友上线通知的处理方法（同时拉取该好友的离线消息）。
     *
     * @param ctx     上下文对象
     * @param content MT01消息内容
     * @throws Exception
     */
    public static void processMT01(Context ctx, String content) throws Exception {
        // 解析出通知中的uid
        String uidMyself = MessageHelper.pareseRecieveOnlineNotivication(content);

        // 更新该好友的在线状态
        UserEntity ue = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uidMyself);
        // The lookup returns null for a uid that is not in the friend list; only a known friend is
        // marked online, but the offline-message fetch below still starts for any parsed uid.
        if (ue != null)
            ue.online();

        // 启动从服务端获取离线消息记录的异步任务
        new QueryOfflineChatMsgAsync(ctx).execute(uidMyself);
    }

    /**
     * 收到好友下线通知的处理方法。
     *
     * @param content MT02消息内容
     * @throws Exception
     */
    public static void processMT02(String content) throws Exception {
        // The parsed uid is used only for the friend lookup, so an unknown uid changes nothing;
        // unlike the online handler, no offline messages are fetched here.
        String seneder_uid = MessageHelper.pareseRecieveOfflineNotivication(content);

        // 重新设置该好友的当前在线状态
        UserEntity ue = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(seneder_uid);
        if (ue != null)
            ue.offline();
    }

    /**
     * 收到临时聊天消息的处理方法。
     *
     * @param ctx       上下文对象
     * @param sessionId 会话标识
     * @param content   MT43消息内容
     * @throws Exception
     */
    public static void processMT43(Context ctx, String sessionId, String content) throws Exception {
        Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(content).toString());

        // The guest message is stored with the given session id and no contact lookup, so a guest
        // message is saved even when the sender is not a friend.
        MsgBody4Guest mb = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(content);
        // 临时聊天记录存入本地sqlite数据库
        TChatDataHelper.addChatMessageData_incoming(ctx, sessionId, mb, 0, true, true, mb);
    }


    //=========================================================================== GROUP
    // 收到“[接收到群聊消息]提示”内容的处理方法。
    public static void processMT45(Context ctx, String sessionId, String content) throws Exception {
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

        Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content).toString());
        MsgBody4Group mb = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content);

        // The t field of the parsed group message holds the target group id, which decides between
        // the world channel and an ordinary group.
        String toGroupId = mb.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(toGroupId)) {   // 如果是世界频道
            // The world channel is resolved to a fixed default entity and never goes through the
            // group-list lookup, so its messages are not dropped by the check below.
            ge = GroupsProvider.getDefaultWordChatEntity();
        }
        // 普通群聊消息
        else {
            // Returns null when the gid is not in the in-memory group list, which sends the
            // message to the ignore branch.
            ge = imClientManager.getGroupsProvider().getGroupInfoByGid(toGroupId);
        }
        // 如果群聊天列表里找到了该群
        if (ge != null) {
            // 存到本地的sqlite数据库中
            GChatDataHelper.addChatMessageData_incoming(ctx, sessionId,
                    ge.getG_id(), ge.getG_name(), mb, 0, true, true, mb);
        }
        // 否则该群不在我的群列表中，本条消息被忽略
        else {
            // Dropped messages leave only this warning; nothing is written to the database.
            Log.w(TAG, "来自userid=" + mb.getF()
                    + "的群聊消息虽收到，但目标群" + toGroupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    // 收到“[自己被邀请入群]通知”内容的处理方法。
    public static void processMT46(Context ctx, String content) throws Exception {
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // A null result here means nothing is stored and no notification is shown.
        CMDBody4MyselfBeInvitedGroupResponse ge = GMessageHelper.parseResponse4GroupSysCMD4MyselfBeInvited(content);

        Log.d(TAG, String.valueOf(ge));
        // The group is put into the provider before anything else, so later group messages for
        // this gid can pass the lookup in processMT45 instead of being ignored.
        if (ge != null) {
            // 更新内存中的群列表
            im.getGroupsProvider().putGroup(ge);

            NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(ctx, ge.getG_name(), ge.getG_id());

            // The tip is the invitee's nickname in double quotes followed by the localized
            // be_invaite text; for a nickname Tom it starts with "Tom" in quotes and then the
            // resource string.
            String sysTipMessage = "\"" + ge.getInitveBeNickName() + "\"" + ctx.getString(R.string.be_invaite);
            // 添加“xx进群了”的一条系统提示到本地sqlite数据库
            GChatDataHelper.addSystemInfoData(ctx, ge.getG_id(), ge.getG_name(), sysTipMessage, 0, true, true);
        } else {
            // Only the log records a null parse result; the group list is left unchanged.
            Log.w(TAG, "收到加群成功后通知，但ge==null，本条通知将被忽略！！");
        }
    }

    // 收到“[接收到群聊系统消息]提示”内容的处理方法。
    public static void processMT47(Context ctx, String fromUid, String content) throws Exception {
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

        // Same parse as ordinary group chat messages; the system notice differs only in how it is
        // saved below.
        MsgBody4Group mb = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content);
        Log.d(TAG, mb != null ? mb.toString() : null);
        String toGroupId = mb.getT();

        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(toGroupId)) {   // 如果是世界频道
            // As in processMT45, the world channel uses the default entity rather than a lookup.
            ge = GroupsProvider.getDefaultWordChatEntity();
        }
        // 普通群聊消息
        else {
            // A gid missing from the group list leads to the warning below, with the sender uid
            // taken from the caller rather than from the parsed body.
            ge = imClientManager.getGroupsProvider().getGroupInfoByGid(toGroupId);
        }
        // 如果群聊天列表里找到了该群
        if (ge != null) {
            // 存到本地的sqlite数据库中
            GChatDataHelper.addChatMessageData_incoming(ctx, null, ge.getG_id(),
                    ge.getG_name(), mb, 0, false, false, mb);
        }
        // 否则该群不在我的群列表中，本条消息被忽略
        else {
            Log.w(TAG, "来自userid=" + fromUid
                    + "的群聊系统MT47指令/通知虽收到，但目标群" + toGroupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    // 收到“[群被解散]系统通知”内容的处理方法。
    public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context ctx, String fromUid, String content) throws Exception {
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

        // The dismissal notice is parsed with the same group-message parser, so its t field again
        // names the affected group.
        MsgBody4Group mb = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content);
        Log.d(TAG, mb != null ? mb.toString() : null);
        String toGroupId = mb.getT();

        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(toGroupId)) {   // 如果是世界频道
            // World-channel notices resolve to the default entity, and that entity's id is what
            // gets removed below.
            ge = GroupsProvider.getDefaultWordChatEntity();
        }
        // 普通群聊消息
        else {
            // Only a group still present in the list can be dismissed locally; a second notice for
            // the same gid finds nothing and is ignored.
            ge = imClientManager.getGroupsProvider().getGroupInfoByGid(toGroupId);
        }
        // 如果群聊天列表里找到了该群
        if (ge != null) {
            // 存到本地的sqlite数据库中
            GChatDataHelper.addChatMessageData_incoming(ctx, null,
                    ge.getG_id(), ge.getG_name(), mb, 0, true, true, mb);

            // 1、从自己的群列表中删除这个群
            imClientManager.getGroupsProvider().remove(ge.getG_id());
            // 2、删除所有对此群的定时器
            imClientManager.getAlarmsProvider().removeGroupChatMessageAlarm(ge.getG_id());
        } else {
            // No removal happens in this branch, so the group list and alarms stay as they were.
            Log.w(TAG, "来自userid=" + fromUid
                    + "的群聊系统MT48指令/通知虽收到，但目标群" + toGroupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    // 收到“[接收到群聊系统消息]提示”内容的处理方法。
    public static void processMT49(Context ctx, String fromUid, String content) throws Exception {
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

        // Handled the same way as the dismissal notice: the message is saved, then the group and
        // its alarms are removed.
        MsgBody4Group mb = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content);
        Log.d(TAG, mb != null ? mb.toString() : null);
        String toGroupId = mb.getT();

        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(toGroupId)) {   // 如果是世界频道
            ge = GroupsProvider.getDefaultWordChatEntity();
        }
        // 普通群聊消息
        else {
            // A null result skips both the save and the removal.
            ge = imClientManager.getGroupsProvider().getGroupInfoByGid(toGroupId);
        }
        // 如果群聊天列表里找到了该群
        if (ge != null) {
            // 存到本地的sqlite数据库
            GChatDataHelper.addChatMessageData_incoming(ctx, null,
                    ge.getG_id(), ge.getG_name(), mb, 0, true, true, mb);

            // 1、从自己的群列表中删除这个群
            MyApplication.getInstance(ctx).getIMClientManager().getGroupsProvider().remove(ge.getG_id());

            // 2、删除所有对此群的定时器
            MyApplication.getInstance2().getIMClientManager().getAlarmsProvider()
                    .removeGroupChatMessageAlarm(ge.getG_id());
        } else {
            // The warning names MT49 so it can be told apart from the dismissal notice in the log.
            Log.w(TAG, "来自userid=" + fromUid
                    + "的群聊系统MT49指令/通知虽收到，但目标群" + toGroupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    // 收到“[接收到群聊系统消息]提示”内容的处理方法。
    public static void processMT50(Context ctx, String fromUid, String content) throws Exception {
        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();

        // Parsed like the other group system notices; a found group gets its message saved and its
        // image timestamp refreshed.
        MsgBody4Group mb = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(content);
        Log.d(TAG, mb != null ? mb.toString() : null);
        String toGroupId = mb.getT();

        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(toGroupId)) {   // 如果是世界频道
            ge = GroupsProvider.getDefaultWordChatEntity();
        }
        // 普通群聊消息
        else {
            // Without a matching group, neither the message nor the image timestamp is touched.
            ge = imClientManager.getGroupsProvider().getGroupInfoByGid(toGroupId);
        }
        // 如果群聊天列表里找到了该群
        if (ge != null) {
            // 存到本地的sqlite数据库
            GChatDataHelper.addChatMessageData_incoming(ctx, null,
                    ge.getG_id(), ge.getG_name(), mb, 0, false, false, mb);

            //刷新群的图片缓存
            MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
        } else {
            // The sender uid in this warning comes from the caller's fromUid argument.
            Log.w(TAG, "来自userid=" + fromUid
                    + "的群聊系统MT50指令/通知虽收到，但目标群" + toGroupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    // 收到“[群名被修改]系统通知”内容的处理方法。
    public static void processMT51(Context ctx, String content) throws Exception {
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // The notice carries the gid, the new group name and a ready-made tip text.
        CMDBody4GroupNameChangedNotification sce = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(content);
        Log.d(TAG, sce != null ? sce.toString() : null);
        String gid = sce.getGid();

        // 更新内存中的群列表（数据）
        GroupEntity ge = im.getGroupsProvider().getGroupInfoByGid(gid);
        // The in-memory entity is changed in place, so every holder of this GroupEntity sees the
        // new name.
        if (ge != null) {
            // An empty new name leaves the old one in place; the tip and the broadcast below then
            // carry whichever name ge now holds.
            if (!CommonUtils.isStringEmpty(sce.getNnewGroupName(), true))
                ge.setG_name(sce.getNnewGroupName());

            // The tip text is taken from the server notice as is and is not built locally.
            String sysTipMessage = sce.getNotificationContent();
            // 添加群名被修改的系统提示到本地sqlite数据库
            GChatDataHelper.addSystemInfoData(ctx, ge.getG_id(), ge.getG_name(), sysTipMessage, 0, true, true);

            // 广播通知群名已改
            BroadcastToolKits.groupNameChanged_SEND(MyApplication.getInstance2(), ge.getG_id(), ge.getG_name());
        } else {
            // With the group unknown, no tip is saved and no broadcast is sent.
            Log.w(TAG, "来自gid=" + gid
                    + "的群名被改通知，但ge==null，本条通知将被忽略！！");
        }
    }


    //=========================================================================== FRIENDS
    // 收到“[添加好友请求提示]内容的处理方法。
    public static void processMT07(Context ctx, String content) throws Exception {
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // The parsed UserEntity describes the requester, not a friend yet; it is not added to the
        // friend list here.
        UserEntity ue = MessageHelper.parseAddFriendRequestInfo_server$to$b(content);
        Log.d(TAG, "收到了来自" + ue.getNickname() + "(" + ue.getUser_uid() + ")的加好友请求！！！");

        // 发出系统通知
        NotificationPromptHelper.showAddFriendRequestNotivication(ctx, ue);

        // The request time travels in the ex10 field as text and is converted to a long for the
        // merged alarm entry; the 1 and the two true flags are passed to the alarm provider as
        // given.
        long reqMessageTime = CommonUtils.getLongValue(ue.getEx10());
        // 添加加好友请求到消息列表中，目的是让用户在消息列表里立即看到有人请求添加自己为好友通知
        im.getAlarmsProvider().addAddFriendReqMergeAlarm(ue.getUser_uid()
                , ue.getNickname(), reqMessageTime, 1, true, true);

        // 更新内存中的好友请求未读数
        im.getFriendsReqProvider().incrementUnreadCount(true);
    }

    // 收到“[新好友添加成功提示]内容的处理方法。
    public static void processMT10(Context ctx, String content) throws Exception {
        // Runs after the other side accepted; the new friend is stored first so the alarm and the
        // system message below refer to a listed friend.
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // Parses the new friend's details from the server message; uid and nickname are read from
        // it once and reused.
        UserEntity friendUe = MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(content);
        String friend_uid = friendUe.getUser_uid();
        String friend_nickName = friendUe.getNickname();
        Log.d(TAG, "新好友" + friendUe.getNickname() + "(" + friendUe.getUser_uid() + ")已成功添加在好友列表中，可以聊天了！");

        // 更新/添加到好友列表
        im.getFriendsListProvider().putFriend(friendUe);

        // 新好友添加成功提示
        PromtHelper.newFriendAddSucessPromt(ctx);

        // 发出系统通知
        NotificationPromptHelper.showNewFriendAddSucessNotivication(ctx, friend_nickName, friend_uid);

        // 添加好友添加成功的提示到消息列表里
        im.getAlarmsProvider().addChatMsgAlarmForAddSuccess(ctx, friend_uid, friend_nickName);

        // 添加消息事件到本地sqlite数据库中
        ChatDataHelper.addSystemInfoData(ctx, friendUe, ctx.getString(R.string.sns_friend_request_process_form_agree_request_complete), 0, true, true);
    }

    // 收到“[添加好友请求被拒绝提示]内容的处理方法。
    public static void processMT12(Context ctx, String content) throws Exception {
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // The parsed entity is the user who rejected the request; the friend list is not changed.
        UserEntity friendUe = MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(content);
        String dest_ueUid = friendUe.getUser_uid();
        String dest_ueNickName = friendUe.getNickname();
        // After this log come a local prompt, a system notification and a rejection entry in the
        // message list, in that order.
        Log.d(TAG, dest_ueNickName + "(" + dest_ueUid + ")拒绝了你的加好友请求哦！");

        // 提醒提示
        PromtHelper.tixintPromt(ctx);

        // 发出系统通知
        NotificationPromptHelper.showAddFriendBeRejectNotivication(ctx, friendUe);

        // 添加请求被拒绝的提示到消息列表里
        im.getAlarmsProvider().addAddFriendBeRejectAlarm(dest_ueUid, dest_ueNickName);
    }

    // 目前无需处理
    public static void processMT14(Context ctx, String content) throws Exception {
        MyApplication.getInstance2().getIMClientManager();
    }

    // 目前无需处理
    public static void processMT15(Context ctx, String content) throws Exception {
        MyApplication.getInstance2().getIMClientManager();
    }

    // 目前无需处理
    public static void processMT16(Context ctx, String content) throws Exception {
        MyApplication.getInstance2().getIMClientManager();
    }


    //=========================================================================== 实时视频聊天（P2P）
    // 收到“[拒绝好友视频聊天请求]内容的处理方法。
    public static void processMT20(Context ctx, String content, Observer refuseHandle4VideoCallOutObserver) throws Exception {
        System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");
        // The observer is called with data 0; when it is null the rejection is dropped without a
        // log entry.
        if (refuseHandle4VideoCallOutObserver != null)
            refuseHandle4VideoCallOutObserver.update(null, 0);
    }

    // 收到“[好友视频聊天通话请求]内容的处理方法。
    public static void processMT17(Context ctx, String content, Observer videoCallComeObserver) throws Exception {
        // The content string itself is the caller's uid; there is no JSON parsing for this
        // command.
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // 根据uid去好友列表里找到它
        String friend_uid = content;
        if (friend_uid != null) {
            // The in-app call screen is used only when the app is in the foreground and an
            // observer is set; any other case falls back to a notification.
            boolean isAppInForeground = MyApplication.getInstance2().isAppInForeground();
            // 应用在前台且观察者不为空时，直接弹出音视频请求界面
            if (isAppInForeground && videoCallComeObserver != null) {
                Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                // The raw content, that is the caller uid, is handed to the observer unchanged.
                videoCallComeObserver.update(null, content);
            }
            // 否则只能通过系统通知栏通知用户
            else {
                Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");
                UserEntity friend = im.getFriendsListProvider().getFriendInfoByUid2(friend_uid);
                // If the caller is not a listed friend the label falls back to null followed by
                // the uid in brackets, for example uid 1001 gives null(1001).
                NotificationPromptHelper.showVoiceAndVideoRequestNotivication(ctx, friend_uid, friend != null ? friend.getNickNameWithRemark() : ("null(" + friend_uid + ")"));
            }
        } else {
            Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID=null,这中间肯定出错了！");
        }
    }

    // 收到“[对方取消视频聊天请求]内容的处理方法。
    public static void processMT18(Context ctx, String content, Observer videoCallComeObserver) throws Exception {
        String friend_uid = content;
        // Cancellation goes to the same observer type that shows incoming video calls, with the
        // caller uid as data; without one it is only logged.
        if (videoCallComeObserver != null)
            videoCallComeObserver.update(null, content);
        else
            Log.d(TAG, "收到了来自" + friend_uid + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
    }


    //=========================================================================== 实时语音（P2P）
    // 目前无需处理
    public static void processMT35(Context ctx, String content) throws Exception {
        MyApplication.getInstance2().getIMClientManager();
    }

    // 收到“[对方同意实时语音聊天请求]内容的处理方法。
    public static void processMT34(Context ctx, String content, Observer realTimeVoiceCallOutObserver) throws Exception {
        // The observer gets data 0 on acceptance; with no observer the acceptance is only logged.
        if (realTimeVoiceCallOutObserver != null)
            realTimeVoiceCallOutObserver.update(null, 0);
        else
            Log.d(TAG, "收到了来自" + content + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
    }

    // 收到“[实时语音聊天请求]内容的处理方法。
    public static void processMT31(Context ctx, String content, Observer videoCallComeObserver, Observer realTimeVoiceCallComeObserver) throws Exception {
        IMClientManager im = MyApplication.getInstance2().getIMClientManager();

        // Unlike the video request, the voice request content is JSON; f holds the caller uid and
        // roomId the room.
        Map<String, String> cmd = new Gson().fromJson(content, Map.class);
        String friend_uid = cmd.get("f");
        String friend_roomId = cmd.get("roomId");
        // 根据uid去好友列表里找到它
        if (friend_uid != null) {
            // In the foreground the video-call observer is tried first and the voice observer
            // second; whichever is set first gets the raw JSON content and ends the method.
            boolean isAppInForeground = MyApplication.getInstance2().isAppInForeground();
            // 应用在前台且有观察者时，直接弹出请求界面
            if (isAppInForeground) {
                if (videoCallComeObserver != null) {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    videoCallComeObserver.update(null, content);
                    // Returning here skips the notification fallback, so the user is not told
                    // twice.
                    return;
                }
                if (realTimeVoiceCallComeObserver != null) {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    realTimeVoiceCallComeObserver.update(null, content);
                    return;
                }
            }
            // 否则只能通过系统通知栏通知用户
            Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");
            // Reached in the background, or in the foreground when both observers are null.
            UserEntity friend = im.getFriendsListProvider().getFriendInfoByUid2(friend_uid);
            // Uses the same null(uid) label fallback as the video request when the caller is not a
            // listed friend.
            NotificationPromptHelper.showRealTimeVoiceRequestNotivication(ctx, friend_uid, friend != null ? friend.getNickNameWithRemark() : ("null(" + friend_uid + ")"));
        } else {
            Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID=" + friend_uid + ",这中间肯定出错了！");
        }
    }

    // 收到“[对方取消实时语音聊天请求]内容的处理方法。
    public static void processMT32(Context ctx, String content, Observer realTimeVoiceCallComeObserver) throws Exception {
        String friend_uid = content;
        // Cancellation is sent to the incoming-voice observer with the raw content as data, or
        // only logged when none is set.
        if (realTimeVoiceCallComeObserver != null)
            realTimeVoiceCallComeObserver.update(null, content);
        else
            Log.d(TAG, "收到了来自" + friend_uid + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
    }


    //=========================================================================== APP内的具体消息功能
    /**
     * 收到“[普通消息和礼物消息提示]内容的处理方法。
     *
     * @param ctx             上下文对象
     * @param username        发送方uid（若为本地用户自己，则取消息的接收方uid）
     * @param sessionId       会话标识
     * @param content         消息内容
     * @param giftObserver    礼物消息的回调接口——要通过observer通知到上层的聊天界面
     * @param giftBuyObserver 要通过observer通知到上层的聊天礼物购买界面
     * @throws Exception
     */
    public static void processMT03(Context ctx, String username, String sessionId, String content, Observer giftObserver, Observer giftBuyObserver) throws Exception {
        // The parsed root body carries the type (ty), the private-chat marker (cy), the message
        // text or gift id (m), and the from and to uids.
        MsgBodyRoot mb = MsgBodyRoot.parseFromSender(content);

        IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
        String friend_uid = username;
        // When username is the local user, the message is the user's own, so the peer is the
        // receiver in the t field; otherwise the sender uid is the peer.
        if (imClientManager.isLocalUser(username))
            friend_uid = mb.getT();
        // 通过UID获取好友的详细信息
        UserEntity finalUserInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friend_uid);

        // 好友列表中找到了（有效好友关系）
        if (finalUserInfo != null) {
            // 礼物消息（消息类型30）
            if (mb != null && mb.getTy() == 30) {
                String giftId = mb.getM();
                // For a gift message the whole raw content string is stored, while m only carries
                // the gift id passed on below.
                ChatDataHelper.addChatMessageData_incoming(ctx, sessionId, finalUserInfo,
                        content, 0, true, true);

                // The gift id goes to the async gift path, which tells the chat and gift-purchase
                // observers once the gift metadata is ready.
                processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(ctx, giftId, giftObserver, giftBuyObserver);
            }
            // 私密聊天消息（cy为3）
            else if (mb.getCy() == 3) {
               // Messages with cy 3 go to the private-chat store with the type, the parsed body
               // and the sender uid.
               PrivateChatDataHelper.addChatMessageData_incoming(ctx, sessionId, finalUserInfo,
                       mb.getM(), 0, true, true, mb.getTy(), mb, mb.getF());
            }
            // 普通消息
            else {
                // Any other type is stored as an ordinary friend chat message with the same
                // arguments as the private case.
                ChatDataHelper.addChatMessageData_incoming(ctx, sessionId, finalUserInfo,
                        mb.getM(), 0, true, true, mb.getTy(), mb, mb.getF());
            }
        }
        // 来自某个uid的消息虽收到，但此uid在我的好友列表里不存在，则消息将被忽略
        else {
            // A peer who is not in the friend list gets no stored message, gift handling or
            // notification.
            Log.w(TAG, "来自userid=" + friend_uid
                    + "的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
        }
    }

    /**
     * 处理MT03礼物消息的礼物扩展业务：加载礼物配置后通知上层界面。
     *
     * @param ctx
     * @param messageBody
     * @param giftObserver
     * @param giftBuyObserver
     * @throws Exception
     */
    private static void processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(Context ctx, String messageBody, Observer giftObserver, Observer giftBuyObserver) throws Exception {
        // The package metadata is fetched without forcing a reload; its loaded flag chooses
        // between the two async paths below.
        final GiftInPackageMeta bgim = GiftsProvider.getIntance().getGiftInPackageMeta(false, ctx);
        // Final copies let the anonymous observers below call the caller's observers once the
        // async task finishes.
        final Observer finalGiftObserver = giftObserver;
        final Observer finalGiftBuyObserver = giftBuyObserver;

        // 礼物包配置数据尚未加载
        if (bgim.isHasLoaded() == false) {
            // 为LoadGiftInPackageMetaAsyncTask设置回调Observer
            final Observer loadNewGiftMetaFromServerObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (finalGiftObserver != null) {
                        // Both observers receive an Object array of the gift id and the package
                        // metadata; the gift itself is not added to the package on this path.
                        finalGiftObserver.update(observable, new Object[]{messageBody, bgim});
                    }

                    if (finalGiftBuyObserver != null) {
                        finalGiftBuyObserver.update(observable, new Object[]{messageBody, bgim});
                    }
                }
            };

            // 加载礼物包配置信息
            new GiftsProvider.LoadGiftInPackageMetaAsyncTask(ctx).setShowProgress(false).execute(bgim, loadNewGiftMetaFromServerObserver);
        }
        // 礼物包配置数据已加载
        else {
            // 加载礼物全量数据后，取出该礼物并加入礼物包中
            final Observer loadGiftsMetaObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // The task delivers the full gifts metadata as data; the gift is found by the
                    // id that came in the message.
                    Gift gift = ((GiftsMeta) data).getGift(messageBody);
                    // The received gift is added to the package metadata before the observers run,
                    // so they see the updated package.
                    bgim.receivedNewGift(gift);

                    if (finalGiftObserver != null) {
                        finalGiftObserver.update(observable, new Object[]{messageBody, bgim});
                    }

                    if (finalGiftBuyObserver != null) {
                        finalGiftBuyObserver.update(observable, new Object[]{messageBody, bgim});
                    }
                }
            };

            // Starts from the cached gifts metadata without forcing a reload and reports to the
            // observer above with no progress dialog.
            new GiftsProvider.LoadGiftsMetaAsyncTask(ctx).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false)
                    , loadGiftsMetaObserver);
        }
    }
}
