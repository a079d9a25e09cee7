package com.renvovan.rbchat.logic.contact.model;

/**
 * 联系人列表中Header（“新的朋友”、“添加朋友”、“群聊”）的数据对象，没有数据的Header直接使用本类。
 */
public class HeaderItemValue {
}
