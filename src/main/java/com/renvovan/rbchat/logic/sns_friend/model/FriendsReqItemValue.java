/*
 * Holds one friend request for display: the greeting text, a timestamp kept as a long, an unread
 * flag and the requester's UserEntity, with getters and setters for each, plus a helper that turns
 * the timestamp into a short readable string.
 */
package com.renvovan.rbchat.logic.sns_friend.model;

import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

/**
 * 好友请求实体类.
 */
public class FriendsReqItemValue {
    private String content = null;        // 留言
    /**
     * Raw long value; getDateHuman converts it through TimeToolKit.getDateTime before formatting.
     */
    private long date;                            // 日期
    private boolean unread;                       // 未读
    private UserEntity userInfo;     // 实体

    public FriendsReqItemValue(String content, long date, boolean unread, UserEntity userInfo) {
        this.content = content;
        this.date = date;
        this.unread = unread;
        this.userInfo = userInfo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public UserEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserEntity userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Human-friendly datetime表达.
     */
    public String getDateHuman() {
        // The long is first converted to a date-time, then formatted by getTimeStringAutoShort2
        // with both flags passed as false.
        String s = TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), false, false);
        return s;
    }
}
