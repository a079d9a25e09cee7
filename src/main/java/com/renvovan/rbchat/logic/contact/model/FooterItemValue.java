package com.renvovan.rbchat.logic.contact.model;

/**
 * 联系人列表中Footer（好友人数统计）的数据对象。
 */
public class FooterItemValue {
}
