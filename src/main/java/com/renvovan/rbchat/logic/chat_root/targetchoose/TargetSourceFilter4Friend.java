package com.renvovan.rbchat.logic.chat_root.targetchoose;

import com.renvovan.rbchat.http.logic.dto.UserEntity;

/**
 * 取要显示的目标数据来源时，对数据进行过滤的接口定义.<br>
 *
 */
public abstract class TargetSourceFilter4Friend extends TargetSourceFilter<UserEntity> {

    /**
     * 是否允许显示该数据（实现该对象实例化时，对运行时数据进行过滤的逻辑即在本方法中实现，比如两个人之间聊天时，可以把聊天窗口中的这个人排除掉以免自己和自己聊）.<br>
     *
     * 本方法将决定指定参数 originalData 是否可以被显示，不同的业务中可能对 originalData
     * 的条件有不同的要求，比如转发消息给好友、分享名片给好友等等.<br>
     *
     * @param originalData 要用于显示的数据对象
     * @return true表示允许显示，否则不予显示
     */
    @Override
    public abstract boolean allow(UserEntity originalData);
}
