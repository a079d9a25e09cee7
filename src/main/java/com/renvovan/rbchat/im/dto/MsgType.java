package com.renvovan.rbchat.im.dto;

/**
 * English Vs Chinese
 * <br><b>Text</b>: 文本
 * <br><b>Image</b>: 图片
 * <br><b>Voice</b>: 语音
 * <br><b>File</b>: 文件
 * <br>Shortvideo: 短视频
 * <br>Location: 位置
 * <br><b>Packet</b>: 红包
 * <br><b>Send</b>: 发送
 * <br><b>Get</b>: 接收
 */
public interface MsgType {
    /**
     * Interface fields are implicitly public static final. Numbering jumps from 9 to 30 and 90 for
     * the later entries, and 93 and 94 are not used here.
     */
    public int TYPE_TEXT = 0;
    public int TYPE_IMAGE = 1;
    public int TYPE_VOICE = 2;
    public int TYPE_PACKET = 3;
    public int TYPE_GIFT$GET = 4;
    public int TYPE_FILE = 5;
    public int TYPE_SHORTVIDEO = 6;
    public int TYPE_CONTACT = 7;
    public int TYPE_LOCATION = 8;
    public int TYPE_VOIP$RECORD = 9;
    public int TYPE_GIFT$SEND = 30;
    public int TYPE_SYSTEAM$INFO = 90;
    public int TYPE_REVOKE = 91;
    public int TYPE_READ = 92; // 已读
    public int TYPE_PACKET_STATUS = 95;
}
