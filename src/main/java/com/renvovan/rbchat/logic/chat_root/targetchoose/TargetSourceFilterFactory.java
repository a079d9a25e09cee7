/*
 * Creates the filters that decide which friends, groups, recent-chat entries and group members a
 * target picker shows. Each method returns an anonymous filter whose allow() captures the given
 * chat type and target id, or reads the local user, and returns false to hide a row. The two
 * contact filters hide the current partner or group only for matching chat types. The three
 * message-forward filters ignore chatType and hide any row whose id equals toId.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;

public class TargetSourceFilterFactory {

    private static final String TAG = "TargetSourceFilterFactory";

    /**
     * 过滤掉指定人在好友列表中的显示数据（常用于两个人之间聊天时，这样就可以把聊天窗口中的这个人排除掉，以免自己和自己聊）.
     */
    public static TargetSourceFilter4Friend createTargetSourceFilter4UserContact(final int chatType, final String toId) {
        return new TargetSourceFilter4Friend() {
            @Override
            public boolean allow(UserEntity originalData) {
                // Hides a friend only when chatType is 0 or 1 and the friend's uid equals a
                // non-null toId. For example, chatType 2 with the same uid still returns true, and
                // so does a null toId.
                return !((chatType == 0
                        || chatType == 1)
                        && toId != null && toId.equals(originalData.getUser_uid()));
            }
        };
    }

    /**
     * 过滤掉指定群在群列表中的显示数据（常用于群聊时，把当前聊天窗口对应的群排除掉）.
     */
    public static TargetSourceFilter4Group createTargetSourceFilter4GroupContact(final int chatType, final String toId) {
        return new TargetSourceFilter4Group() {
            @Override
            public boolean allow(GroupEntity originalData) {
                // Only chatType 2 can hide a group, and only the group whose g_id equals toId.
                return !((chatType == 2)
                        && toId != null && toId.equals(originalData.getG_id()));
            }
        };
    }

    /**
     * 过滤掉指定人在最近聊天列表中的显示数据.
     */
    public static TargetSourceFilter4LatestChatting createTargetSourceFilterLatestChatting4MsgForward(final int chatType, final String toId) {
        return new TargetSourceFilter4LatestChatting() {
            @Override
            public boolean allow(AlarmDto originalData) {
                // Starts as hidden, so an alarm whose type is not 8, 4, 5 or 9 is never shown.
                boolean allow = false;
                // 最近聊天列表中只允许这几种提醒类型的数据
                if(originalData.getAlarmType() == 8
                        || originalData.getAlarmType() == 4
                        || originalData.getAlarmType() == 5
                        || originalData.getAlarmType() == 9) {
                    // Within those types, the entry is hidden when its data id equals toId. A null
                    // toId makes equals false, so the entry shows.
                    allow = !originalData.getDataId().equals(toId);
                }

                return allow;
            }
        };
    }

    /**
     * 过滤掉指定人在好友列表中的显示数据.
     */
    public static TargetSourceFilter4Friend createTargetSourceFilterFriend4MsgForward(int chatType, String toId) {
        return new TargetSourceFilter4Friend() {
            @Override
            public boolean allow(UserEntity originalData) {
                // Unlike the contact filter, chatType is not checked: any friend whose uid equals
                // toId is hidden.
                return !originalData.getUser_uid().equals(toId);
            }
        };
    }

    /**
     * 过滤掉指定群在群聊列表中的显示数据.
     */
    public static TargetSourceFilter4Group createTargetSourceFilterGroup4MsgForward(int chatType, String toId) {
        return new TargetSourceFilter4Group() {
            @Override
            public boolean allow(GroupEntity originalData) {
                Log.e(TAG, "##################originalData.getG_id()="+originalData.getG_id()+", toId="+toId);
                // Hides the group whose g_id equals toId, whatever the chat type.
                return !originalData.getG_id().equals(toId);
            }
        };
    }

    /**
     * 过滤掉本人信息，即群聊成员选择列表中过滤掉自己本身（常用于群聊的@操作中，因为一般不允许自己@自己）.
     */
    public static TargetSourceFilter4GroupMember createTargetSourceFilterGroupMember4At(final Context context) {
        return new TargetSourceFilter4GroupMember() {
            @Override
            public boolean allow(GroupMemberEntity originalData) {
                boolean allow = true;
                // 不显示自己
                try {
                    // Reads the logged-in user's uid on each call, not when the filter is created,
                    // so the filter follows the current login.
                    String myUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
                    allow = !(originalData.getUser_uid().equals(myUid));
                } catch (Exception e) {
                    // If the lookup or the comparison throws, the member is shown rather than
                    // hidden.
                    Log.w(TAG, e);
                    allow = true;
                }

                return allow;
            }
        };
    }
}
