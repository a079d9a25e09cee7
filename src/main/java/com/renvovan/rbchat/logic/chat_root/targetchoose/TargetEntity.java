/*
 * Serializable holder for one selectable chat target in the UI: its id, display name, extra info,
 * chat type, local avatar file name and a selection flag. The avatar file name and the selected
 * flag are transient, so a deserialized copy has null and false for them. targetChatType stays -1
 * until it is set, and the value 991 marks an "@everyone" entry.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 作为 UI 显示的容器数据实体.<br>
 *
 */
public class TargetEntity implements Serializable {

    /**
     * 表示"@所有人"时使用的 targetChatType 值，以便与其它聊天类型区分开.
     */
    public static final int TARGET_CHAT_TYPE_FOR_AT_ALL = 991;

    /** id串名称属性（好友的 user_uid ,群的 g_id 等）. */
    private String targetId;
    /** 目标显示名称属性. */
    private String targetName;
    /** 其它目标信息，可根据真正的实例类型做特殊处理. */
    private String targetOtherInfo;
    /** 用户头像的本地图片文件名 */
    private transient String userAvatarFileName;
    /**
     * 聊天类型，默认为 -1.
     */
    private int targetChatType = -1;
    /** 标识本行数据是否被选中过（用于本地UI界面响应的处理）. */
    private transient boolean selected = false;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetOtherInfo() {
        return targetOtherInfo;
    }

    public void setTargetOtherInfo(String targetOtherInfo) {
        this.targetOtherInfo = targetOtherInfo;
    }

    public String getUserAvatarFileName() {
        return userAvatarFileName;
    }

    public void setUserAvatarFileName(String userAvatarFileName) {
        this.userAvatarFileName = userAvatarFileName;
    }

    public int getTargetChatType() {
        return targetChatType;
    }

    public void setTargetChatType(int targetChatType) {
        this.targetChatType = targetChatType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
