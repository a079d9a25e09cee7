/*
 * Column names for quoted-message data; PrivateChatHistoryTable creates and reads every one except
 * quote_language.
 */
package com.renvovan.rbchat.sqlite;

public interface QuoteFields {
    String COLUMN_KEY_QUOTE_FP = "quote_fp";
    String COLUMN_KEY_QUOTE_SENDER_UID = "quote_sender_uid";
    String COLUMN_KEY_QUOTE_SENDER_NICK = "quote_sender_nick";
    String COLUMN_KEY_QUOTE_STATUS = "quote_status";
    String COLUMN_KEY_QUOTE_CONTENT = "quote_content";
    String COLUMN_KEY_QUOTE_TYPE = "quote_type";
    String COLUMN_KEY_QUOTE_LANGUAGE = "quote_language";

}
