package com.renvovan.rbchat.logic.chat_root.targetchoose;

/**
 * 取要显示的目标数据来源.<br>
 *
 * 本类主要用于记录选取目标数据的来源所在，对选择的目标以不同来源加以分类.<br>
 *
 */
public interface TargetSource {

    /** 目标来源为最近聊天. */
    int latestChatting = 1;
    /** 目标来源为好友列表. */
    int friend = 2;
    /** 目标来源为加入的群. */
    int group = 4;
    /** 目标来源为群成员. */
    int groupMember = 8;
}
