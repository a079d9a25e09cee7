/*
 * Stores and reads one account's group chat messages in the groupchat_msg SQLite table, including
 * the quoted-message columns from QuoteFields. Every read, delete and update is limited to the
 * logged-in account uid, and most are also limited to a group id. The values this class puts into
 * where text go through escapeSql first. insertHistory writes a Message's fields and findHistory
 * turns rows back into Message objects. deleteOldHistory and findHistory's default filter split
 * rows at the same 15-day cutoff on _update_time, and updateForRevoke rewrites a revoked message
 * and flags the rows that quote it.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * A table that holds the group chat history.
 */
public class GroupChatHistoryTable extends TableRoot implements QuoteFields {
	private final static String TAG = GroupChatHistoryTable.class.getSimpleName();
	private static GroupChatHistoryTable instance = null;

	private GroupChatHistoryTable(Context context) {
		super(context);
	}

	/**
	 * To get the singleton instance.<br>
	 * 
	 * @param context
	 * @return
	 */
	public static GroupChatHistoryTable getInstance(Context context) {
		// The first caller's context is kept for the life of the process; contexts passed on later
		// calls are ignored.
		if (instance == null)
			instance = new GroupChatHistoryTable(context);
		return instance;
	}

	public static final String TABLE_NAME = "groupchat_msg";

	private static final String COLUMN_KEY_ID = BaseColumns._ID;
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid"; // 当前登陆者id
	public static final String COLUMN_KEY_GID = "_gid";
	public static final String COLUMN_KEY_UID = "senderId";
	public static final String COLUMN_KEY_SENDER_DISPLAY_NAME = "senderDisplayName";
	public static final String COLUMN_KEY_DATE = "date";
	public static final String COLUMN_KEY_MSG$TYPE = "msgType";
	public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";
	public static final String COLUMN_FINGER$PRINT$OF$PARENT = "finger_print_of_parent";
	public static final String COLUMN_KEY_TEXT = "text";
	public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * SQLite fills _update_time with local time at insert, and insertHistory never sets it, so the
	 * 15-day filters count from when the row was written, not from the message's own date column.
	 */
	public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_KEY_ACOUNT$UID + " TEXT  ," + COLUMN_KEY_GID + " TEXT ," + COLUMN_KEY_UID + " TEXT ,"
			+ COLUMN_KEY_SENDER_DISPLAY_NAME + " TEXT," + COLUMN_KEY_DATE + " INTEGER," + COLUMN_KEY_MSG$TYPE + " TEXT,"
			+ COLUMN_FINGER$PRINT$OF$PROTOCAL + " TEXT," + COLUMN_FINGER$PRINT$OF$PARENT + " TEXT," + COLUMN_KEY_TEXT + " TEXT," + COLUMN_KEY_QUOTE_FP + " TEXT,"
			+ COLUMN_KEY_QUOTE_SENDER_UID + " TEXT," + COLUMN_KEY_QUOTE_SENDER_NICK + " TEXT," + COLUMN_KEY_QUOTE_STATUS + " INTEGER,"
			+ COLUMN_KEY_QUOTE_CONTENT + " TEXT," + COLUMN_KEY_QUOTE_TYPE + " INTEGER,"
			+ COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default (datetime('now', 'localtime')))";

	/**
	 * The account filter is always applied; a non-null condition is appended after " and ", so it
	 * may carry a trailing order by, e.g. "_gid='7' order by date desc". Cursor columns come back
	 * in projection order, which findHistory reads by index 0 to 12.
	 */
	private Cursor queryHistoryImpl(String userUid, String condition) {
		return super.query(new String[] { COLUMN_KEY_UID, COLUMN_KEY_SENDER_DISPLAY_NAME, COLUMN_KEY_DATE, COLUMN_KEY_TEXT,
				COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_FINGER$PRINT$OF$PARENT, COLUMN_KEY_MSG$TYPE,
				COLUMN_KEY_QUOTE_FP, COLUMN_KEY_QUOTE_SENDER_UID, COLUMN_KEY_QUOTE_SENDER_NICK, COLUMN_KEY_QUOTE_STATUS, COLUMN_KEY_QUOTE_CONTENT, COLUMN_KEY_QUOTE_TYPE }, COLUMN_KEY_ACOUNT$UID
				+ "='" + escapeSql(userUid) + "'" + (condition == null ? "" : (" and " + condition)));
	}

	/**
	 * Doubles each single quote so the value stays inside its quotes, e.g. O'Neil becomes O''Neil;
	 * String.valueOf turns a null into the four letters null.
	 */
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * where: the condition (without "where", may end with an order by) of the rows read; null reads
	 * the group gId's last 15 days, newest first.
	 */
	public ArrayList<Message> findHistory(String accountUid, String gId, String where) {
		ArrayList<Message> ret = new ArrayList<Message>();

		// 只查询最近15天内的消息
		Cursor c = queryHistoryImpl(accountUid, where != null ? where : COLUMN_KEY_GID + "='" + escapeSql(gId) + "'" + " and " + COLUMN_KEY_UPDATE$TIME + ">datetime('" + ToolKits.getDate() + "','-"
				+ 15 + " day') " + " order by " + COLUMN_KEY_DATE + " desc");
		// On an empty cursor, moving to the first row leaves it after the last, so the loop is
		// skipped and an empty list comes back.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Message msg = new Message();

			msg.setSenderId(c.getString(0));
			msg.setSenderDisplayName(c.getString(1));
			msg.setDate(c.getLong(2));

			// This is read again for every row, under the key made of the local uid followed by
			// msgTranslate, with whether the service translate state is 1 passed as the third
			// argument.
			boolean openTranslate = LocationSPUtils.getBoolean(context, getLocalUserUid() + "msgTranslate", MyApplication.serviceSetting.getTranslate_state() == 1);
			// Only the local user's own messages, with translation switched off, keep their stored
			// text; every other row goes through translate.
			if (c.getString(0).equals(getLocalUserUid()) && !openTranslate){
				msg.setText(c.getString(3));
			}else {
				msg.setText(translate(c.getString(3)));
			}

			msg.setFingerPrintOfProtocal(c.getString(4));
			msg.setFingerPrintOfParent(c.getString(5));
			// Numbers stored as text are parsed with fallbacks: -1 for an unreadable message type,
			// and 0 for quote status and quote type.
			msg.setMsgType(CommonUtils.getIntValue(c.getString(6), -1));

			msg.setQuote_fp(c.getString(7));
			msg.setQuote_sender_uid(c.getString(8));
			msg.setQuote_sender_nick(c.getString(9));
			msg.setQuote_status(CommonUtils.getIntValue(c.getString(10), 0));
			msg.setQuote_content(c.getString(11));
			msg.setQuote_type(CommonUtils.getIntValue(c.getString(12), 0));

			// The table has no status columns, so rows read from history get fixed status values
			// here.
			msg.setSendStatus(1);
			msg.setSendStatusSecondary(0);
			msg.getDownloadStatus().setStatus(0);
			ret.add(msg);

			c.moveToNext();
		}
		c.close();

		return ret;
	}

	/**
	 * Only a null or String text is accepted; anything else, or a null message, is logged and
	 * gives -1. The text column takes getOldText, not getText, and the message itself is passed on
	 * as the QuoteMeta source for the quote columns.
	 */
	public long insertHistory(String accountUid, String gId, Message message) {
		if (message != null && (message.getText() == null || message.getText() instanceof String)) {
			return insertHistory(accountUid, gId, message.getSenderId(), message.getSenderDisplayName(), message.getDate(), message.getOldText(),
					String.valueOf(message.getMsgType()), message.getFingerPrintOfProtocal(), message.getFingerPrintOfParent(), message);
		} else {
			Log.w(TAG, "未知的text类型：" + (message == null ? null : message.getText()));
		}
		return -1;
	}

	private long insertHistory(String accountUid, String gId, String uId, String displayName, long date, String text, String msgType,
			String fingerPrintOfProtocal, String fingerPrintOfParent, QuoteMeta quoteMeta) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY_ACOUNT$UID, accountUid);
		values.put(COLUMN_KEY_GID, gId);
		values.put(COLUMN_KEY_UID, uId);
		values.put(COLUMN_KEY_SENDER_DISPLAY_NAME, displayName);
		values.put(COLUMN_KEY_DATE, date);
		values.put(COLUMN_KEY_TEXT, text);
		values.put(COLUMN_KEY_MSG$TYPE, msgType);
		values.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fingerPrintOfProtocal);
		values.put(COLUMN_FINGER$PRINT$OF$PARENT, fingerPrintOfParent);

		values.put(COLUMN_KEY_QUOTE_FP, quoteMeta.getQuote_fp());
		values.put(COLUMN_KEY_QUOTE_SENDER_UID, quoteMeta.getQuote_sender_uid());
		values.put(COLUMN_KEY_QUOTE_SENDER_NICK, quoteMeta.getQuote_sender_nick());
		values.put(COLUMN_KEY_QUOTE_STATUS, quoteMeta.getQuote_status());
		values.put(COLUMN_KEY_QUOTE_CONTENT, quoteMeta.getQuote_content());
		values.put(COLUMN_KEY_QUOTE_TYPE, quoteMeta.getQuote_type());

		return super.insert(TABLE_NAME, null, values);
	}

	/**
	 * Deletes this group's rows whose _update_time is at or before the same cutoff that
	 * findHistory's default query excludes with >, so between them the two cover every row exactly
	 * once.
	 */
	public long deleteOldHistory(String accountUid, String gId) {
		return super.delete(TABLE_NAME,
				COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(accountUid) + "'" + " and " + COLUMN_KEY_GID + "='" + escapeSql(gId) + "' and " + COLUMN_KEY_UPDATE$TIME + "<=datetime('"
						+ ToolKits.getDate() + "','-" + 15 + " day')");
	}

	public long deleteHistory(String accountUid, String gId) {
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(accountUid) + "'" + " and " + COLUMN_KEY_GID + "='" + escapeSql(gId) + "'");
	}

	/**
	 * Matches the fingerprint across every group of the account, not only one group.
	 */
	public long deleteHistoryWithFp(String accountUid, String finger_print_of_protocal) {
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(accountUid) + "'" + " and " + COLUMN_FINGER$PRINT$OF$PROTOCAL + "='"
				+ escapeSql(finger_print_of_protocal) + "'");
	}

	/**
	 * 更新被撤回的消息，并标记引用了该消息的记录.
	 * 
	 * @param accountUid
	 *            当前登陆的用户id
	 * @param finger_print_of_protocal
	 *            此条消息的指纹码
	 * @param obj
	 *            撤回消息的元数据
	 * @return 第一步更新影响的行数
	 */
	public long updateForRevoke(String accountUid, String finger_print_of_protocal, RevokedMeta obj) {
		// Step one writes the string 91 as the type and the JSON of the revoke metadata as the
		// text, on rows whose parent fingerprint column equals the given fingerprint.
		ContentValues v = new ContentValues();
		// 把消息类型改为撤回消息类型，内容改为撤回元数据
		v.put(COLUMN_KEY_MSG$TYPE, String.valueOf(91));
		v.put(COLUMN_KEY_TEXT, RevokedMeta.toJSON(obj));

		String where1 = COLUMN_FINGER$PRINT$OF$PARENT + "='" + escapeSql(finger_print_of_protocal) + "'";
		where1 = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(accountUid) + "' and " + where1;
		Log.i(TAG, "********************************** updateForRevoke-群聊 START");
		Log.i(TAG, "【消息撤回-群聊 1/2开始】updateForRevoke时where=" + where1);
		long retCount1 = super.update(TABLE_NAME, v, where1);
		Log.i(TAG, "【消息撤回-群聊 1/2完成】影响行数=" + retCount1);

		// Step two sets quote_status to 1 on each of the account's rows whose quote_fp names the
		// revoked message; its count is only logged, and the method returns step one's count.
		ContentValues v2 = new ContentValues();
		v2.put(COLUMN_KEY_QUOTE_STATUS, 1);
		String where2 = COLUMN_KEY_QUOTE_FP + "='" + escapeSql(finger_print_of_protocal) + "'";
		where2 = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(accountUid) + "' and " + where2;
		Log.i(TAG, "【消息撤回-群聊 2/2开始】updateForRevoke时where=" + where2);
		long retCount2 = super.update(TABLE_NAME, v2, where2);
		Log.i(TAG, "【消息撤回-群聊 2/2完成】影响行数=" + retCount2);

		Log.i(TAG, "********************************** updateForRevoke-群聊 END");
		return retCount1;
	}
}
