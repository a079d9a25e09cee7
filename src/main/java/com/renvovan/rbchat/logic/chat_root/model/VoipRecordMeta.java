/*
 * Describes one voice or video call record, which MessageExt stores as JSON under message code 9.
 * voipType picks the voice or video label, and recordType picks the extra preview text. duration
 * is read only for the chatting-duration record type. The shorter constructors call the
 * four-argument one, and fromJSON rebuilds an instance through Gson.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 语音视频音视频通话记录实体类
 */
public class VoipRecordMeta {
    private int voipType;

    private int recordType;

    private int duration;

    private long roomId;

    // 语音通话
    public static final int VOIP_TYPE_VOICE = 0;
    // 视频通话
    public static final int VOIP_TYPE_VIDEO = 1;

    // 主动/被动取消的通话请求
    public static final int RECORD_TYPE_REQUEST_CANCEL = 0;
    // 主动/被动拒绝的通话请求
    public static final int RECORD_TYPE_REQUEST_REJECT = 1;
    // 超时未回复的通话请求
    public static final int RECORD_TYPE_CALLING_TIMEOUT = 2;
    // 视频聊天时长
    public static final int RECORD_TYPE_CHATTING_DURATION = 3;
    // 视频聊天建立连接失败
    public static final int RECORD_TYPE_CONNECTION_FAILED = 4;
    // 接收者线忙
    public static final int RECORD_TYPE_BUSY_LINE= 5;
    //拨打其他端
    public static final int RECORD_TYPE_OTHER_DEVICE = 6;

    /**
     * Uses duration 0 and roomId 0, so a duration record built this way adds no duration text to
     * the preview.
     */
    public VoipRecordMeta(int voipType, int recordType) {
        this(voipType, recordType, 0,0);
    }

    public VoipRecordMeta(int voipType, int recordType, long roomId) {
        this(voipType, recordType, 0, roomId);
    }

    public VoipRecordMeta(int voipType, int recordType, int duration,long roomId) {
        this.voipType = voipType;
        this.recordType = recordType;
        this.duration = duration;
        this.roomId=roomId;
    }

    public int getVoipType() {
        return voipType;
    }

    public void setVoipType(int voipType) {
        this.voipType = voipType;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getRoomId() { return roomId; }

    public void setRoomId(long roomId) { this.roomId = roomId; }

    /**
     * Gson exceptions are not caught here, so malformed JSON reaches the caller as an exception.
     * RedPacketMeta.fromJSON, by contrast, returns null.
     */
    public static VoipRecordMeta fromJSON(String json) {
        return new Gson().fromJson(json, VoipRecordMeta.class);
    }
}
