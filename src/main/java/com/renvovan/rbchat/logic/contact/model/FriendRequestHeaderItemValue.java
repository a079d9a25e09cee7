/*
 * Carries the unread friend-request count set at construction; showing a new count needs a new
 * instance.
 */
package com.renvovan.rbchat.logic.contact.model;

/**
 * 联系人列表中“新的朋友”Header的数据对象：未读好友请求数。
 */
public class FriendRequestHeaderItemValue extends HeaderItemValue {
    private int unreadRequestCount;

    public FriendRequestHeaderItemValue(int unreadRequestCount) {
        this.unreadRequestCount = unreadRequestCount;
    }

    public int getUnreadRequestCount() {
        return unreadRequestCount;
    }
}
