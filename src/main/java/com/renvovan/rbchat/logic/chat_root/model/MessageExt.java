/*
 * Builds chat Message entities for each message type code and turns stored message data back into
 * display text. Outgoing factories stamp the current login user id, the fixed nickname "我", the
 * current time and the protocol fingerprint. Incoming factories take the sender and the time,
 * using the current time when time is zero or negative. Structured payloads such as files, videos,
 * contacts, locations, call records and red packets travel as Gson JSON in the data string.
 * prepareChatMessageData_incoming sends received data to the factory for its type code, and
 * parseMessageContentPreview reads the same codes to build a summary from Android string
 * resources.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import android.content.Context;

import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rbchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 消息实体扩展，主要用于各种type类型的消息实体创建的便捷包装方法.
 * <p>
 * 本类中提供了各种消息类型的创建方法和各种处理转换方法
 * @see #prepareChatMessageData_incoming
 */
public class MessageExt {

    /**
     * 创建和发送出的文本内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_TEXT(String text, String fingerPrint) {
        // Text uses type code 0. Unlike the image, voice, file and short-video factories, it
        // passes no trailing chat-type argument, and the raw text becomes the data string
        // unchanged.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), text,
                0);
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的图片类内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_IMAGE(String imageFilePathOrId, String fingerPrint) {
        // Image data is whatever path or id string the caller passes, stored verbatim under code
        // 1. The incoming dispatch and the preview branch on the same code.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), imageFilePathOrId,
                1
                , 1 // 标识是群聊还是单聊消息CHAT_TYPE_FRIEND
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的音频内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_VOICE(String voiceFilePathOrId, String fingerPrint) {
        // Voice data is stored verbatim under code 2. parseMessageContentPreview later extracts
        // the duration from this string through SendVoiceHelper, so the string must keep whatever
        // form that helper parses.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), voiceFilePathOrId,
                2
                , 1 // 标识是群聊还是单聊消息CHAT_TYPE_FRIEND
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的礼品内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String giftTypeOd, String fingerPrint) {
        // Gift-send uses code 30 and gift-request uses code 4. Both codes must stay matched with
        // parseMessageContentPreview and prepareChatMessageData_incoming, which branch on the same
        // values.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), giftTypeOd,
                30
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的礼品内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String giftTypeOd, String fingerPrint) {
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), giftTypeOd,
                4
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的文件类内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_FILE(FileMeta file, String fingerPrint) {
        // The FileMeta is serialized to JSON as the data, so FileMeta.fromJSON can read it back
        // for the preview. Under Gson's default rules a null file serializes to the text null.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), new Gson().toJson(file),
                5
                , 1 // 标识是群聊还是单聊消息CHAT_TYPE_FRIEND
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的短视频类内容消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta file, String fingerPrint) {
        // Short video uses the same FileMeta JSON form as a file message but under code 6. The
        // preview for this code shows only a label and never parses the JSON.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), new Gson().toJson(file),
                6
                , 1 // 标识是群聊还是单聊消息CHAT_TYPE_FRIEND
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的名片类内容的消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta cm, String fingerPrint) {
        // Contact card JSON is stored under code 7. The preview reads its type field to choose
        // between the personal and the group card label.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), new Gson().toJson(cm),
                7
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的地址位置内容的消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta lm, String fingerPrint) {
        // Location JSON is stored under code 8. The preview appends the location title when that
        // title is not empty.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
                "我", ToolKits.getTimeStamp(), new Gson().toJson(lm),
                8
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送出的VOIP音视频记录消息实体.
     */
    public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta vrm, String fingerPrint) {
        // Here the sender id is read through getCurrentLoginInfo() instead of
        // getCurrentLoginUserId(), and the call record goes out as JSON under code 9.
        Message msentity = new Message(ClientCoreSDK.getInstance().getCurrentLoginInfo().getLoginUserId(),
                "我", ToolKits.getTimeStamp(), new Gson().toJson(vrm),
                9
        );
        msentity.setFingerPrintOfProtocal(fingerPrint);// 设置消息指纹
        return msentity;
    }

    /**
     * 创建和发送进的文本内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_TEXT(String fromUid, String fromNickName, String text, long time) {
        // Incoming text is stored exactly as received. When it contains the word language and
        // parses as a JSON object with text and language keys, the preview later shows only the
        // text value.
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, text,
                0);
        return _entity;
    }

    /**
     * 创建和发送进的图片类内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_IMAGE(String fromUid, String fromNickName, String imageId, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, imageId,
                1);
        return _entity;
    }

    /**
     * 创建和发送进的音频内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_VOICE(String fromUid, String fromNickName, String voiceFileId, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, voiceFileId,
                2);
        return _entity;
    }

    /**
     * 创建和发送进的礼品内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String fromUid, String fromNickName, String giftTypeOd, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, giftTypeOd,
                30);
        return _entity;
    }

    /**
     * 创建和发送进的礼品内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String fromUid, String fromNickName, String giftData, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, giftData,
                4);
        return _entity;
    }

    /**
     * 创建和发送进的文件类内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_FILE(String fromUid, String fromNickName, FileMeta file, long time) {
        // The save path is the receive-directory string joined directly to the last segment of the
        // sender's file name, so a name like a/b/report.pdf is saved as report.pdf in that
        // directory. The result of setFilePath with this path is what gets serialized, so the
        // stored data carries the local path, not the sender's.
        String fileSavedPath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + baseFileName(file.getFileName());
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(file.setFilePath(fileSavedPath)),
                5);
        return _entity;
    }

    /**
     * 创建和发送进的系统消息内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String fromUid, String _txt, long time) {
        // System notices carry an empty nickname and code 90. The preview has no branch for 90, so
        // it falls through to showing this text raw.
        Message _entity = new Message(fromUid, "",
                time <= 0 ? ToolKits.getTimeStamp() : time, _txt,
                90);
        return _entity;
    }

    /**
     * 创建和发送进的消息撤回内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_REVOKE(String fromUid, String _reqJson, long time) {
        // The revoke notice keeps the request JSON verbatim under code 91.
        // parseMessageContentPreview parses it with RevokedMeta.fromJSON to describe who withdrew
        // the message.
        Message _entity = new Message(fromUid, "",
                time <= 0 ? ToolKits.getTimeStamp() : time, _reqJson,
                91);
        return _entity;
    }

    /**
     * 创建和发送进的短视频类内容消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String fromUid, String fromNickName, FileMeta file, long time) {
        // The save-path rule is the same as for incoming files, but rooted at the short-video
        // receive directory and stored under code 6.
        String fileSavedPath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + baseFileName(file.getFileName());
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(file.setFilePath(fileSavedPath)),
                6);
        return _entity;
    }

    /**
     * 取文件名中最后一级名称（去掉其中的目录部分）.
     */
    private static String baseFileName(String fileName) {
        // File.getName returns only the text after the last separator, so clips/x.mp4 gives x.mp4.
        // This keeps directory parts of a sender's name out of the save path. A null name passes
        // through as null.
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * 创建红包消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_RED_PACKET(Context c, String fromUid, String fromNickName, RedPacketMeta rp, long time) {
        // The red packet is serialized under code 3 with its fields untouched, unlike the status
        // variant below, which rewrites names and notes.
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(rp),
                3);

        return _entity;
    }

    /**
     * 创建红包状态消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_PACKET_STATUS(Context c, String fromUid, String fromNickName, RedPacketMeta rp, long time) {

        // A sender or receiver name equal to MyApplication.user's nickname is replaced with the
        // localized you string. Then the packet_notify template, filled with both names in that
        // order, is written into notes before serialization. The RedPacketMeta passed in is
        // modified in place, so the caller sees the rewritten names.
        if (rp != null) {
            if (rp.getSrc_user().equals(MyApplication.user.getNickname())) {
                rp.setSrc_user(c.getString(R.string.you));
            }

            if (rp.getDest_user().equals(MyApplication.user.getNickname())) {
                rp.setDest_user(c.getString(R.string.you));
            }
            String notify = c.getString(R.string.packet_notify, rp.getSrc_user(), rp.getDest_user());
            rp.setNotes(notify);
        }

        // A null packet skips the rewrite and still yields a code-95 entity whose data is Gson's
        // null text.
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(rp),
                95);
        return _entity;
    }

    /**
     * 创建和发送进的名片类内容的消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_CONTACT(String fromUid, String fromNickName, ContactMeta cm, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(cm),
                7);
        return _entity;
    }

    /**
     * 创建和发送进的地址位置类内容的消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_LOCATION(String fromUid, String fromNickName, LocationMeta lm, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(lm),
                8);
        return _entity;
    }

    /**
     * 创建和发送进的VOIP音视频记录消息实体.
     *
     * @param time 时间戳，若为<=0则表示使用当前时间
     */
    public static Message createChatMsgEntity_INCOME_VOIPRECORD(String fromUid, String fromNickName, VoipRecordMeta vrm, long time) {
        Message _entity = new Message(fromUid, fromNickName,
                time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(vrm),
                9);
        return _entity;
    }

    /**
     * 根据消息类型提取消息中待展示的摘要文字（如文件类消息则显示文件类摘要文字）.
     *
     * @param data    消息data字段的数据
     * @param msgType 消息类型
     * @return 摘要文字
     */
    public static String parseMessageContentPreview(Context context, String data, int msgType) {
        // A null data string gives an empty summary before any type code is checked.
        if (data == null)
            return "";

        String content;
        if (msgType == 30) { // 礼品（送）
            content = "[" + context.getString(R.string.general_gift_send_desc) + "]";
        } else if (msgType == 4) { // 礼品（索取）
            content = "[" + context.getString(R.string.general_gift_get_desc) + "]";
        } else if (msgType == 3) { // 红包
            content = "[" + context.getString(R.string.packet) + "]";
        } else if (msgType == 95) { // 红包状态
            // The notification is rebuilt here from src_user and dest_user with the same you
            // substitution, instead of being read from notes, so it follows the nickname current
            // at display time. JSON that does not parse gives an empty summary.
            RedPacketMeta rp = RedPacketMeta.fromJSON(data);


            if (rp != null) {
                if (rp.getSrc_user().equals(MyApplication.user.getNickname())) {
                    rp.setSrc_user(context.getString(R.string.you));
                }

                if (rp.getDest_user().equals(MyApplication.user.getNickname())) {
                    rp.setDest_user(context.getString(R.string.you));
                }
                String notify = context.getString(R.string.packet_notify, rp.getSrc_user(), rp.getDest_user());
                content = notify;
            } else {
                content = "";
            }

        } else if (msgType == 1) { // 图片
            content = "[" + context.getString(R.string.general_image_desc) + "]";
        } else if (msgType == 2) { // 语音
            // 显示格式：[语音] 15'' 显示
            content = "[" + context.getString(R.string.general_voice_desc) + "]";
            // The duration is taken from the voice data string, and only a positive value is
            // appended. For 15 the summary reads the label followed by 15''; for 0 or less the
            // bare label stays.
            int txtTime = SendVoiceHelper.getDurationFromVoiceFileName(data);
            if (data != null && txtTime > 0)
                content += (" " + txtTime + "''");
        } else if (msgType == 5) { // 文件
            // When FileMeta.fromJSON yields null, only the bracketed label is shown. Otherwise the
            // file name follows after a space.
            FileMeta file = FileMeta.fromJSON(data);
            // 显示格式：[文件] 文件名称
            content = "[" + context.getString(R.string.general_bigfile_desc) + "]" + (file != null ? (" " + file.getFileName()) : "");
        } else if (msgType == 6) { // 短视频
            content = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
        } else if (msgType == 91) { // 消息撤回
            final RevokedMeta meta = RevokedMeta.fromJSON(data);
            content = getMessageContentPreviewForRevoked(context, meta);
        } else if (msgType == 7) { // 名片
            // A card type of 0 selects the personal-card label, and any other value selects the
            // group-card label.
            ContactMeta cm = ContactMeta.fromJSON(data);
            // 显示格式：[个人/群组名片]
            content = "[" + context.getString(
                    cm.getType() == 0
                            ? R.string.general_card_user_desc
                            : R.string.general_card_group_desc)
                    + "]";
        } else if (msgType == 8) { // 位置
            // The title is appended only when lm parsed and CommonUtils.isStringEmpty does not
            // report the title as empty.
            LocationMeta lm = LocationMeta.fromJSON(data);
            // 显示格式：[位置] 当前位置标题
            content = "[" + context.getString(R.string.general_location_desc) + "]"
                    + (lm != null && !CommonUtils.isStringEmpty(lm.getLocationTitle(), true) ? (" " + lm.getLocationTitle()) : "");
        } else if (msgType == 9) { // 音视频通话记录
            VoipRecordMeta vrm = VoipRecordMeta.fromJSON(data);

            {
                // 显示格式：[视频通话/语音通话] 通话时长
                content = "[" + (context.getResources().getString(vrm.getVoipType() == VoipRecordMeta.VOIP_TYPE_VOICE
                        ? R.string.general_voip_voice_desc
                        : R.string.general_voip_video_desc)) + "]";

                String voipExt = null;
                // Only four record types add text. Connection-failed, busy-line, other-device and
                // unknown values leave voipExt null, so just the label shows. A duration record
                // adds text only when the duration is positive, formatting
                // TimeToolKit.getMMSSFromSS of it into the duration template with MessageFormat.
                switch (vrm.getRecordType()) {
                    case VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT:
                        voipExt = context.getResources().getString(R.string.voip_record_timeout2_common);
                        break;
                    case VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION:
                        voipExt = vrm.getDuration() > 0 ? MessageFormat.format(context.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(vrm.getDuration())) : null;
                        break;
                    case VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL:
                        voipExt = context.getResources().getString(R.string.voip_record_cancel_common);
                        break;
                    case VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT:
                        voipExt = context.getResources().getString(R.string.voip_record_reject_common);
                        break;
                }
                // The extra text is appended right after the closing bracket, with no space added
                // here.
                content += (voipExt != null ? voipExt : "");
            }
        } else {
            // Every code without a branch above, including text 0 and system notices 90, shows the
            // data string itself.
            content = data;

            // 带语言标记的文本消息，取其中的text字段显示，否则显示原文数据
            if (content.contains("language")) {
                // Only strings containing the word language are tried as JSON. For
                // {"text":"hi","language":"en"} the summary becomes hi. A map missing either key,
                // or data that fails to parse, keeps the original string.
                try {
                    Map<String, String> text = new Gson().fromJson(data, Map.class);
                    if (text != null && text.get("text") != null && text.get("language") != null) {
                        content = text.get("text");
                    }
                } catch (JsonParseException e) {
                    // 非JSON格式的文本，显示原文数据
                }
            }
        }

        return content;
    }

    /**
     * 根据撤回提醒消息里面的数据解析出消息撤回的描述文本.
     *
     * @param context   UI环境对象
     * @param rokenMeta 消息被撤回提醒消息的实体对象
     */
    @SuppressWarnings("unused")
    public static String getMessageContentPreviewForRevoked(Context context, RevokedMeta rokenMeta) {
        // A null context gives an empty string before any resource lookup.
        if (context == null)
            return "";

        String content;

        // This default wording is used when no revoke metadata is available.
        String defContent = context.getString(R.string.chat_message_revoked_by_default);

        if (rokenMeta == null) {
            content = defContent;
        } else {
            final String uid = rokenMeta.getUid();
            final String nickName = rokenMeta.getNickName();
            final String beUid = rokenMeta.getBeUid();
            final String beNickName = rokenMeta.getBeNickName();

            // Local user info comes from the IM client manager. When it is null, every revoke is
            // described as done by someone else.
            UserEntity justLocalUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
            if (justLocalUserInfo != null && uid != null && uid.equals(justLocalUserInfo.getUser_uid())) {
                String you = context.getString(R.string.you);
            }

            // The revoke counts as the local user's own only when the revoke uid equals the local
            // user_uid.
            if (justLocalUserInfo != null && uid != null && uid.equals(justLocalUserInfo.getUser_uid())) {
                String whoRoken = (context.getString(R.string.chat_message_revoked_by_yourself));
                content = whoRoken;
            } else // 显示格式："昵称" 撤回了一条消息
            {
                // MessageFormat fills the other-party template with the revoker's nickname, or
                // with an empty string when CommonUtils.isStringEmpty reports the nickname empty.
                String whoRoken = MessageFormat.format(context.getString(R.string.chat_message_revoked_by_other), (!CommonUtils.isStringEmpty(nickName) ? nickName : ""));
                content = whoRoken;
            }
        }
        return content;
    }

    /**
     * 根据消息类型，用收到的消息数据创建对应的消息实体对象.
     *
     * @param _data   消息data字段的数据
     * @param time    时间戳，若为<=0则表示使用当前时间
     * @param msgType 消息类型
     */
    public static Message prepareChatMessageData_incoming(String fromUid, String fromNickName,
                                                          String _data, Context context, long time, int msgType) {
        // Branches whose factory needs a structured payload parse the JSON first and pass the
        // object on. Image, voice, gift, system and revoke data pass through as raw strings.
        // Unknown codes, including 0, become text entities.
        Message cme = null;

        if (msgType == 3) { // 红包
            RedPacketMeta rp = RedPacketMeta.fromJSON(_data);
            cme = createChatMsgEntity_RED_PACKET(context, fromUid, fromNickName, rp, time);
        } else if (msgType == 95) { // 红包状态
            RedPacketMeta rp = RedPacketMeta.fromJSON(_data);
            cme = createChatMsgEntity_PACKET_STATUS(context, fromUid, fromNickName, rp, time);
        } else if (msgType == 1) { // 图片
            cme = createChatMsgEntity_INCOME_IMAGE(fromUid, fromNickName, _data, time);
        } else if (msgType == 2) { // 语音
            cme = createChatMsgEntity_INCOME_VOICE(fromUid, fromNickName, _data, time);
        } else if (msgType == 5) { // 文件
            // The file factory rebuilds the parsed metadata with a local save path, so the stored
            // data differs from the received JSON. The short-video branch below does the same.
            FileMeta fm = FileMeta.fromJSON(_data);
            cme = createChatMsgEntity_INCOME_FILE(fromUid, fromNickName, fm, time);
        } else if (msgType == 30) { // 礼品（送）
            cme = createChatMsgEntity_INCOME_GIFT$FOR$SEND(fromUid, fromNickName, _data, time);
        } else if (msgType == 4) { // 礼品（索取）
            cme = createChatMsgEntity_INCOME_GIFT$FOR$GET(fromUid, fromNickName, _data, time);
        } else if (msgType == 90) { // 系统消息
            cme = createChatMsgEntity_INCOME_SYSTEAMINFO(fromUid, _data, time);
        } else if (msgType == 91) { // 消息撤回
            cme = createChatMsgEntity_INCOME_REVOKE(fromUid, _data, time);
        } else if (msgType == 6) { // 短视频
            FileMeta fm = FileMeta.fromJSON(_data);
            cme = createChatMsgEntity_INCOME_SHORTVIDEO(fromUid
                    , fromNickName
                    , fm
                    , time);
        } else if (msgType == 7) // 名片
        {
            ContactMeta cm = ContactMeta.fromJSON(_data);
            cme = createChatMsgEntity_INCOME_CONTACT(fromUid, fromNickName, cm, time);
        } else if (msgType == 8) // 位置
        {
            LocationMeta lm = LocationMeta.fromJSON(_data);
            cme = createChatMsgEntity_INCOME_LOCATION(fromUid, fromNickName, lm, time);
        } else if (msgType == 9) { // 音视频通话记录
            VoipRecordMeta vm = VoipRecordMeta.fromJSON(_data);
            cme = createChatMsgEntity_INCOME_VOIPRECORD(fromUid, fromNickName, vm, time);
        } else {
            cme = createChatMsgEntity_INCOME_TEXT(fromUid, fromNickName, _data, time);
        }
        return cme;
    }
}
