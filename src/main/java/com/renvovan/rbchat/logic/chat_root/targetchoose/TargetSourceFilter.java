package com.renvovan.rbchat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 从某处选择目标（人/群）时，对数据进行过滤的接口定义.
 *
 */
public abstract class TargetSourceFilter<T> implements Serializable {

    /**
     * 是否允许显示该数据.<br>
     *
     * 本方法将决定指定参数 originalData 是否可以被显示，不同的业务中可能对 originalData
     * 的条件有不同的要求，比如转发消息给好友、分享名片给好友等等.<br>
     *
     * @param originalData 原始要加载的数据对象
     * @return true表示允许显示，否则不予显示
     */
    public abstract boolean allow(T originalData);
}
