/*
 * Stores and reads one-to-one chat messages in a SQLite table filtered by the logged-in account
 * uid and the peer uid, with extra columns for quoted-message data. Each public method records
 * whether the connection was already open, opens it if not, and closes it in finally only when it
 * opened it itself, so a call made inside an already open session leaves it open. Inserts and
 * revokes run inside executeInTransaction, and a saved text message also starts a thread that
 * copies its original and translated text into MessageLanguageTable. Every SQL condition is built
 * by string concatenation, with escapeSql doubling single quotes. The two search methods also read
 * the chat_msg and groupchat_msg tables by name.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Map;

/**
 * 私聊消息的表。
 */
public class PrivateChatHistoryTable extends TableRoot implements QuoteFields {

	/**
	 * Also returned by getTableName, which the base class can use in place of this constant.
	 */
	public static final String TABLE_NAME = "chat_msg_private";

	/**
	 * Autoincrement primary key; none of the queries here select it.
	 */
	private static final String COLUMN_KEY_ID = BaseColumns._ID;

	/**
	 * 当前登录用户的uid
	 */
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	/**
	 * 聊天对方的用户uid（用于区分这条消息属于与哪个人的聊天）。
	 */
	public static final String COLUMN_KEY_UID = "_uid";
	/**
	 * 这条消息所对应的发送者用户id
	 */
	public static final String COLUMN_KEY_SENDER_ID = "senderId";
	/**
	 * 这条消息所对应的发送者昵称
	 */
	public static final String COLUMN_KEY_SENDER_DISPLAY_NAME = "senderDisplayName";
	/**
	 * Stored as INTEGER, read back with getLong and used for the descending sort in the history
	 * and search queries.
	 */
	public static final String COLUMN_KEY_DATE = "date";
	/**
	 * Holds the original, untranslated body written by insertHistory; updateForRevoke overwrites
	 * it with RevokedMeta JSON.
	 */
	public static final String COLUMN_KEY_TEXT = "text";
	/**
	 * 消息类型（0 为文本消息）。
	 */
	public static final String COLUMN_KEY_MSG$TYPE = "msgType";

	/**
	 * 更新时间（查询和删除记录时用于按15天的范围进行筛选）。
	 * */
	public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";

	/**
	 * Identifies a single message: deleteHistoryWithFp and updateForRevoke match on it, and
	 * quote_fp in other rows points at it.
	 */
	public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";

	/**
	 * _update_time is never set by insertHistory, so it takes the local datetime at insert; the
	 * 15-day filters compare against it, not against the date column.
	 */
	public static final String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " //
			+ COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" //
			+ "," + COLUMN_KEY_ACOUNT$UID + " TEXT  " //
			+ "," + COLUMN_KEY_UID + " TEXT  " //
			+ "," + COLUMN_KEY_SENDER_ID + " TEXT" //
			+ "," + COLUMN_KEY_SENDER_DISPLAY_NAME + " TEXT" //
			+ "," + COLUMN_KEY_DATE + " INTEGER" //
			+ "," + COLUMN_KEY_MSG$TYPE + " TEXT" //
			+ "," + COLUMN_FINGER$PRINT$OF$PROTOCAL + " TEXT" //
			+ "," + COLUMN_KEY_TEXT + " TEXT" //
			// 引用消息相关列
			+ "," + COLUMN_KEY_QUOTE_FP + " TEXT" //
			+ "," + COLUMN_KEY_QUOTE_SENDER_UID + " TEXT" //
			+ "," + COLUMN_KEY_QUOTE_SENDER_NICK + " TEXT" //
			+ "," + COLUMN_KEY_QUOTE_STATUS + " INTEGER" //
			+ "," + COLUMN_KEY_QUOTE_CONTENT + " TEXT" //
			+ "," + COLUMN_KEY_QUOTE_TYPE + " INTEGER" //
			+ "," + COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default (datetime('now', 'localtime'))" //
			+ ")"; //

	/**
	 * Lazily created shared instance; every caller of getInstance gets the same object and its
	 * connection state.
	 */
	private static PrivateChatHistoryTable instance;
	private static final Object INSTANCE_LOCK = new Object();
	private static final String TAG = "PrivateChatHistoryTable";

	public PrivateChatHistoryTable(Context context) {
		super(context);
	}

	/**
	 * Double-checked locking creates the instance once; the Context passed on the first call is
	 * the one kept, later ones are ignored.
	 */
	public static PrivateChatHistoryTable getInstance(Context context) {
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new PrivateChatHistoryTable(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 非线程安全，内部sql版本，单纯用于查询历史聊天记录。
	 *
	 * @param _acount_uid
	 *            当前帐号的uid
	 * @param whereSQL
	 *            附加的查询条件，如：COLUMN_KEY_UID +
	 *            "='用户uid'"，如果为<b>null</b>则忽略
	 * @return
	 */
	private Cursor queryHistoryImpl(String _acount_uid, String whereSQL) {
		// The order of this projection fixes the indexes 0 to 11 that findHistory reads, so adding
		// or moving a column means changing both places. The account filter is always present; a
		// null account uid becomes an empty string through escapeSql, and whereSQL is appended
		// after " and ".
		return this.query(
				new String[] { COLUMN_KEY_SENDER_ID, COLUMN_KEY_SENDER_DISPLAY_NAME, COLUMN_KEY_DATE, COLUMN_KEY_TEXT, COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_KEY_MSG$TYPE,
						// 引用消息相关字段
						COLUMN_KEY_QUOTE_FP, //
						COLUMN_KEY_QUOTE_SENDER_UID, //
						COLUMN_KEY_QUOTE_SENDER_NICK, //
						COLUMN_KEY_QUOTE_STATUS, //
						COLUMN_KEY_QUOTE_CONTENT, //
						COLUMN_KEY_QUOTE_TYPE //
				}, //
				COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "'" +
						// 补充拼接参与查询的whereSQL语句
						((whereSQL == null) ? "" : (" and " + whereSQL)));
	}

	/**
	 * 线程安全。
	 * <p>
	 * 从本地sqlite中查询与指定uid最近15天内的聊天记录（<b>以当前登录账号为基准</b>），
	 * 结果按消息时间倒序排列。
	 *
	 * @param _acount_uid
	 *            当前帐号的uid
	 * @param _uid
	 *            用户的uid（以便指定要查询哪个人的聊天历史）
	 * @param where
	 *            查询条件（不带“where”，可带order by）；为null时按上述条件查询
	 * @return Message列表（如果本地数据库中无历史记录则返回size为0的List对象）
	 */
	public ArrayList<Message> findHistory(String _acount_uid, String _uid, String where) {
		// Rows are added as they are read, so if a later row throws, the rows read so far are
		// still returned.
		ArrayList<Message> rets = new ArrayList<Message>();

		// Remembers whether a caller already opened the connection, so the finally block closes
		// only what this call opened.
		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// A non-null where replaces the whole default condition, so the peer uid and the
			// 15-day window are then ignored and the caller must include them. With where null and
			// uid a'b the condition becomes _uid='a''b' and
			// _update_time>datetime(<ToolKits.getDate()>,'-15 day') order by date desc.
			Cursor cur = queryHistoryImpl(_acount_uid, where != null ? where :
					// 更新时间没超过15天，则算为最近消息可查
					COLUMN_KEY_UID + "='" + escapeSql(_uid) + "' and " + COLUMN_KEY_UPDATE$TIME + ">datetime('" + ToolKits.getDate() + "','-15 day') "
							+ " order by " + COLUMN_KEY_DATE + " desc"); // 按聊天日期时间倒序排列

			try {
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
				// runs and an empty list is returned.
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					Message chatMessage = new Message(); // 实例化一个Message对象并set基本信息后加入到消息历史中
					chatMessage.setSenderId(cur.getString(0));
					chatMessage.setSenderDisplayName(cur.getString(1));
					chatMessage.setDate(cur.getLong(2));

					// Read for every row: a per-user preference keyed by the local uid plus
					// "msgTranslate", defaulting to whether the service setting's translate_state
					// equals 1.
					boolean translateEnabled = LocationSPUtils.getBoolean(context, getLocalUserUid() + "msgTranslate",
							MyApplication.serviceSetting.getTranslate_state() == 1);
					// 如果没有打开翻译功能且自己发送的消息则用原文还原
					if ((cur.getString(0)).equals(getLocalUserUid()) && !translateEnabled) {
						// Only messages sent by the local user with translation off keep the
						// stored text; every other row is passed through translate() before it is
						// set.
						chatMessage.setText(cur.getString(3));
					} else {
						// 对消息进行本地翻译重组
						String text = translate(cur.getString(3));
						chatMessage.setText(text);
					}
					chatMessage.setFingerPrintOfProtocal(cur.getString(4));

					// msgType is kept as TEXT, so it is parsed here with -1 as the fallback when
					// it cannot be read as an int.
					chatMessage.setMsgType(CommonUtils.getIntValue(cur.getString(5), -1));

					chatMessage.setQuote_fp(cur.getString(6));
					chatMessage.setQuote_sender_uid(cur.getString(7));
					chatMessage.setQuote_sender_nick(cur.getString(8));
					// Quote status and type are read as strings and parsed, falling back to 0.
					chatMessage.setQuote_status(CommonUtils.getIntValue(cur.getString(9), 0));
					chatMessage.setQuote_content(cur.getString(10));
					chatMessage.setQuote_type(CommonUtils.getIntValue(cur.getString(11), 0));

					// The table stores no delivery state, so every loaded message is given fixed
					// send and download statuses.
					chatMessage.setSendStatus(1); // 历史消息默认状态为发送成功
					chatMessage.setSendStatusSecondary(0);
					chatMessage.getDownloadStatus().setStatus(0);
					// 加入到结果中
					rets.add(chatMessage);
					cur.moveToNext();
				}
			} finally {
				// The cursor is closed in its own finally, before the outer finally may close the
				// connection.
				cur.close();
			}
		} catch (Exception e) {
			// Errors are logged and swallowed; callers cannot tell a failure from an empty
			// history.
			Log.e(TAG, "查询历史记录失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return rets;
	}

	/**
	 * 线程安全。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _uid
	 *            聊天对方的uid
	 * @param cm
	 *            Message对象
	 * @return insert的行id，否则返回-1
	 */
	public long insertHistory(String _acount_uid, String _uid, Message cm) {

		// Returns -1 without touching the database for a null message, or for a non-null text that
		// is not a String.
		if (cm == null || (cm.getText() != null && !(cm.getText() instanceof String))) {
			Log.w(TAG, "未知的text类型：" + (cm == null ? null : cm.getText()));
			return -1;
		}

		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// The private overload runs inside a transaction and receives the Message itself as
			// the QuoteMeta argument. The stored text is getOldText(), and msgType is written as
			// its decimal string, for example 0 becomes "0".
			long rl = (Long) this.executeInTransaction(() -> insertHistory(_acount_uid, _uid, cm.getSenderId(), cm.getSenderDisplayName()

					, cm.getDate()
					// 存入本地数据库的是原始的消息，不是翻译后的消息
					, cm.getOldText(), String.valueOf(cm.getMsgType()), cm.getFingerPrintOfProtocal(), cm
			));
			// Passes the row id through unchanged, including -1 from a failed insert.
			return rl != -1 ? rl : -1;
		} catch (Exception e) {
			Log.e(TAG, "插入聊天历史失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		// Reached only after an exception has been logged.
		return -1;
	}

	/**
	 * 非线程安全。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _uid
	 *            聊天对方的uid
	 * @param _senderId
	 *            消息的发送者id
	 * @param _senderDisplayName
	 *            消息的发送者昵称
	 * @param _date
	 *            消息对应的时间
	 * @param _text
	 *            消息内容
	 * @param _msgType
	 *            消息类型
	 * @param _fp
	 *            消息指纹（消息指纹是能唯一确定一条消息的“指纹标识”）
	 * @param quoteMeta
	 *            引用消息信息（实际为Message对象）
	 * @return insert的行id，否则返回-1
	 */
	private long insertHistory(String _acount_uid, String _uid, String _senderId, String _senderDisplayName, long _date, String _text, String _msgType, String _fp, QuoteMeta quoteMeta) {
		// Quote columns are copied from quoteMeta, so it must be non-null; any exception here ends
		// up in the caller's catch and yields -1.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_KEY_ACOUNT$UID, _acount_uid);
		initialValues.put(COLUMN_KEY_UID, _uid);
		initialValues.put(COLUMN_KEY_SENDER_ID, _senderId);
		initialValues.put(COLUMN_KEY_SENDER_DISPLAY_NAME, _senderDisplayName);
		initialValues.put(COLUMN_KEY_DATE, _date);
		initialValues.put(COLUMN_KEY_TEXT, _text);
		initialValues.put(COLUMN_KEY_MSG$TYPE, _msgType);
		initialValues.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, _fp);

		// 补充引用表字段写入内容
		initialValues.put(COLUMN_KEY_QUOTE_FP, quoteMeta.getQuote_fp());
		initialValues.put(COLUMN_KEY_QUOTE_SENDER_UID, quoteMeta.getQuote_sender_uid());
		initialValues.put(COLUMN_KEY_QUOTE_SENDER_NICK, quoteMeta.getQuote_sender_nick());
		initialValues.put(COLUMN_KEY_QUOTE_STATUS, quoteMeta.getQuote_status());
		initialValues.put(COLUMN_KEY_QUOTE_CONTENT, quoteMeta.getQuote_content());
		initialValues.put(COLUMN_KEY_QUOTE_TYPE, quoteMeta.getQuote_type());

		long rl = this.insert(TABLE_NAME, null, initialValues);

		// 如果是文本消息，则保存到多语言表
		if (rl > 0 && ((Message) quoteMeta).getMsgType() == 0) {
			// Only a row that was inserted (id above 0) with message type 0 gets its translation
			// copied. The cast assumes quoteMeta is a Message, which the public insertHistory
			// guarantees. The copy runs on its own thread, so this method and its transaction
			// return without waiting, and failures there are only logged.
			final Message message = ((Message) quoteMeta);
			new Thread(() -> {
				try {
					// _text is cm.getOldText(); the translated form comes from the message's text.
					saveTextMessageTranslation(message, message.getText());
				} catch (Exception e) {
					Log.w(TAG, "异步保存翻译失败: " + e.getMessage(), e);
				}
			}).start();
		}
		return rl;
	}

	/**
	 * Copies a message's original text and its translation into msg_language, keyed by the
	 * original text, unless a translation for that text already exists.
	 */
	private void saveTextMessageTranslation(Message cm, String translationData) {
		// 参数校验
		if (cm == null || TextUtils.isEmpty(cm.getOldText()) || TextUtils.isEmpty(translationData)) {
			// Nothing is saved without both an original text and translation data.
			return;
		}
		try {
			MessageLanguageTable messageLanguageTable = MessageLanguageTable.getInstance(context);

			// 保存当前数据库状态
			boolean originalState = false;
			// originalState stays false, so the language table is opened on every call and closed
			// in finally whenever it is still open.
			try {
				// 1. 打开数据库
				if (!originalState) {
					messageLanguageTable.open();
				}

				// 2. 检查是否已存在翻译记录
				String existingTranslation = messageLanguageTable.findLanguage(cm.getOldText());
				// Deduplicates: if findLanguage already returns a non-empty translation for this
				// original text, no row is inserted.
				if (!TextUtils.isEmpty(existingTranslation)) {
					return;
				}

				// 3. 准备插入数据
				ContentValues values = new ContentValues();

				// 解析翻译数据
				Map<String, String> originalData = null;
				Map<String, String> translatedData = null;
				try {
					// Both strings are parsed as JSON maps. If the first parse throws, the second
					// is not attempted and translatedData stays null; the fallback below then
					// covers the missing side.
					originalData = new Gson().fromJson(cm.getOldText(), Map.class);
					translatedData = new Gson().fromJson(translationData, Map.class);

				} catch (Exception e) {
					Log.w(TAG, "解析JSON失败: " + e.getMessage());
				}
				// 只有一方解析成功时，用它同时充当原始数据和翻译数据
				if (originalData == null) {
					// If only one side parses, it serves as both. For example, when only the
					// translation map {"text":"hola","language":"es"} parses, text and text_tarn
					// are both "hola".
					originalData = translatedData;
				}
				if (translatedData == null) {
					translatedData = originalData;
				}
				// 如果还是空，则返回
				if (originalData == null || translatedData == null) {
					return;
				}
				// The original map supplies text; the translated map supplies language and
				// text_tarn. language may be null, but either text being empty stops the insert.
				String text = originalData.get("text");
				String language = translatedData.get("language");
				String text_tarn = translatedData.get("text");
				if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text_tarn)) {
					return;
				}
				values.put("text", text); // 设置原始数据
				values.put("type",language); // 设置语言类型
				values.put("text_tarn", text_tarn); // 设置翻译数据

				// 4. 插入数据
				messageLanguageTable.insert("msg_language", // 表名
						null, // nullColumnHack
						values // 要插入的值
				);

			} finally {
				// 5. 恢复数据库状态
				if (!originalState && messageLanguageTable != null && messageLanguageTable.isOpen()) {
					// Closes the language table even after the early returns above, since they run
					// inside this try.
					messageLanguageTable.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including from getInstance or open, is only logged.
			Log.w(TAG, "保存消息翻译失败: " + e.getMessage(), e);
		}
	}

	/**
	 * 线程安全。
	 * <p>
	 * 删除与指定用户的聊天记录中更新时间已超过15天的旧记录。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _uid
	 *            要删除的谁的消息（指定_uid）
	 * @return 不小于0的表示实际删除了多少行，否则：-1表示出错。
	 */
	public long deleteOldHistory(String _acount_uid, String _uid) {
		// Same open/close pattern as findHistory; returns -1 only after an exception.
		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// Deletes rows whose _update_time is at or before the 15-day cutoff. This is the
			// complement of findHistory's strict > test, so a row at a given moment is either
			// listed or deletable, never both.
			return this.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "' and " + COLUMN_KEY_UID + "='" + escapeSql(_uid) + "'" + " and " + COLUMN_KEY_UPDATE$TIME + "<=datetime('"
					+ ToolKits.getDate()
					// 超过15天的消息被认为是旧消息
					+ "','-15 day')");
		} catch (Exception e) {
			Log.e(TAG, "删除旧聊天记录失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return -1;
	}

	/**
	 * 线程安全。
	 * <p>
	 * 清空本地数据库中与指定用户的聊天记录。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _uid
	 *            指定的用户uid
	 * @return 不小于0的表示实际删除了多少行，否则：-1表示出错。
	 */
	public long deleteHistory(String _acount_uid, String _uid) {
		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// Removes every row for this account and peer, whatever its age.
			return this.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "' and " + COLUMN_KEY_UID + "='" + escapeSql(_uid) + "'");
		} catch (Exception e) {
			Log.e(TAG, "删除聊天记录失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return -1;
	}

	/**
	 * 线程安全。
	 * <p>
	 * 删除指定指纹码对应的消息。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _fp
	 *            指定的消息指纹码
	 * @return 不小于0的表示实际删除了多少行，否则：-1表示出错。
	 */
	public long deleteHistoryWithFp(String _acount_uid, String _fp) {
		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// Matches on account and fingerprint only, so a matching row is deleted whichever peer
			// it belongs to.
			return this.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "' and " + PrivateChatHistoryTable.COLUMN_FINGER$PRINT$OF$PROTOCAL + "='" + escapeSql(_fp) + "'");
		} catch (Exception e) {
			Log.e(TAG, "删除指定指纹消息失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return -1;
	}

	/**
	 * 更新单聊指定指纹码消息为“已被撤回”，并将引用了该消息的记录的引用状态标记为已撤回。
	 *
	 * @param _acount_uid
	 *            当前登陆用户的uid
	 * @param _fp
	 *            指定的要撤回消息的指纹码
	 * @param rvm
	 *            撤回消息的元信息
	 * @return 不小于0的表示被撤回消息实际更新的行数，否则：-1表示出错。
	 */
	public long updateForRevoke(String _acount_uid, String _fp, RevokedMeta rvm) {
		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			// Both updates share one transaction. Only the first update's row count is returned;
			// the count of quoting rows is just logged.
			return (Long) this.executeInTransaction(() -> {
				long rv = -1;

				ContentValues cv = new ContentValues();
				// 将消息类型改为“已撤回”，内容改为撤回元数据
				cv.put(COLUMN_KEY_MSG$TYPE, String.valueOf(91));
				// The original body is replaced, so after a revoke only the RevokedMeta JSON
				// remains in the text column.
				cv.put(COLUMN_KEY_TEXT, RevokedMeta.toJSON(rvm));

				{
					// The fingerprint condition is built first and then prefixed with the account
					// filter, giving account='..' and fp='..'.
					String where = COLUMN_FINGER$PRINT$OF$PROTOCAL + "='" + escapeSql(_fp) + "'";

					where = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "' and " + where;

					Log.i(TAG, "********************************** updateForRevoke-单聊 START");
					Log.i(TAG, "【消息撤回 1/2开始】updateForRevoke时where=" + where);
					rv = this.update(TABLE_NAME, cv, where);
					Log.i(TAG, "【消息撤回 1/2完成】影响行数=" + rv);
				}

				// 引用了被撤回消息的记录：将其引用状态标记为已撤回
				{
					ContentValues cv2 = new ContentValues();
					// Applies to every row in this account whose quote_fp equals the revoked
					// fingerprint, whichever peer it belongs to.
					cv2.put(COLUMN_KEY_QUOTE_STATUS, 1);
					String where2 = QuoteFields.COLUMN_KEY_QUOTE_FP + "='" + escapeSql(_fp) + "'";

					where2 = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(_acount_uid) + "' and " + where2;

					Log.i(TAG, "【消息撤回 2/2开始】updateForRevoke时where=" + where2);
					long rv2 = this.update(TABLE_NAME, cv2, where2);
					Log.i(TAG, "【消息撤回 2/2完成】影响行数=" + rv2);
				}
				Log.i(TAG, "********************************** updateForRevoke-单聊 END");
				return rv;
			});
		} catch (Exception e) {
			Log.e(TAG, "撤回消息更新失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return -1;
	}

	/**
	 * 获得聊天记录中所有内容大致条数信息。
	 * <p>
	 * 此方法中会合并查询chat_msg表和groupchat_msg表中的文本消息。
	 *
	 * @param keyword
	 *            要搜索的关键字（注意：这个keyword将会被采用 like %keyword%方式模
	 *            糊搜索所以不支持指定搜索算法）
	 * @param searchResultChatType
	 *            指定仅搜索什么类型的聊天内容（参考ChatType常量值）
	 * @return
	 */
	public ArrayList<MsgSummaryContentDTO> searchMessagesSummery(String keyword, int searchResultChatType) {
		// Returns one summary row per peer or group with a match, newest first; an empty list for
		// invalid input or on error.
		ArrayList<MsgSummaryContentDTO> rets = new ArrayList<MsgSummaryContentDTO>();

		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
			// The search runs only when CommonUtils.isStringEmpty(keyword, true) reports a
			// non-empty keyword and a local uid is known.
			if (!CommonUtils.isStringEmpty(keyword, true) && localUid != null) {
				/**
				 * 合并查询结果的字段定义
				 */
				String[] userProjection_Individual = {

						"chatType", // 0 单聊，1 群聊
						"cnt",
						"dataId", // uid 或 gid，取决于chatType
						"date", // 聊天消息的日期
						"text", // 聊天消息的原始文本内容
						"fp" // 聊天消息的指纹码
				};
				// The subquery UNION ALLs matching text messages (msgType=0) from chat_msg and
				// groupchat_msg, grouped per uid or gid with a count. date, text and fp are bare
				// columns in an aggregate, so SQLite takes them from one row of each group. Quotes
				// are escaped, but % and _ in the keyword still act as LIKE wildcards.
				String sql = "(" + "\t\tSELECT 0 as chatType, count("
						+ COLUMN_KEY_UID + ") AS cnt, " + COLUMN_KEY_UID
						+ " as dataId, "

						+ COLUMN_KEY_DATE + ", " + COLUMN_KEY_TEXT + ", "
						+ COLUMN_FINGER$PRINT$OF$PROTOCAL + " as fp"

						+ "\t\tFROM " + "chat_msg"
						+ " " + "\t\tWHERE " + COLUMN_KEY_ACOUNT$UID
						+ "='" + escapeSql(localUid) + "' " + "AND "
						+ COLUMN_KEY_MSG$TYPE + "=0 " + "AND "
						+ COLUMN_KEY_TEXT + " like '%" + escapeSql(keyword) + "%' "
						+ "\t\tGROUP BY " + COLUMN_KEY_UID
						+ " " + "\t\tUNION all "

						+ "\t\tSELECT 1 as chatType, count("
						+ "_gid"
						+ ") AS cnt, "
						+ "_gid"
						+ " as dataId, "

						+ "date, "
						+ "text" + ", "
						+ "finger_print_of_protocal"
						+ " as fp"

						+ "\t\tFROM "
						+ "groupchat_msg" + " "
						+ "\t\tWHERE " + COLUMN_KEY_ACOUNT$UID + "='"
						+ escapeSql(localUid) + "' " + "AND "
						+ COLUMN_KEY_MSG$TYPE + "=0 " + "AND "
						+ "text"
						+ " like '%" + escapeSql(keyword) + "%' "
						+ "\t\tGROUP BY "
						+ "_gid" + " )";
				String sqlLimit = null; // 不分页
				// fullSql is built only for the log line; the query that follows passes the same
				// parts separately.
				String fullSql = SQLiteQueryBuilder.buildQueryString(false, sql, userProjection_Individual, null, null, null, COLUMN_KEY_DATE + " DESC", sqlLimit);

				Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL=" + fullSql);

				// 以上面的子查询作为表进行查询
				Cursor curTemp = this.db.getDb(false).query(sql, userProjection_Individual, null, null, null, null, COLUMN_KEY_DATE + " DESC");

				try {
					curTemp.moveToFirst();
					while (!curTemp.isAfterLast()) {

						MsgSummaryContentDTO simpleCurData = new MsgSummaryContentDTO();
						int i = 0;
						// Indexes follow userProjection_Individual: chatType, cnt, dataId, date,
						// text, fp.
						simpleCurData.setChatType(curTemp.getInt(i++));
						simpleCurData.setResultCount(curTemp.getInt(i++));
						simpleCurData.setDataId(curTemp.getString(i++));
						simpleCurData.setDate(curTemp.getLong(i++));
						simpleCurData.setText(curTemp.getString(i++));
						simpleCurData.setFp(curTemp.getString(i++));

						rets.add(simpleCurData);
						curTemp.moveToNext();
					}
				} finally {
					curTemp.close();
				}
			} else {
				// Invalid input is only logged, and an empty list is returned.
				Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword=" + keyword + ", localUid=" + localUid);
			}
		} catch (Exception e) {
			Log.e(TAG, "搜索消息摘要失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return rets;
	}

	/**
	 * 从聊天记录中搜索满足条件的聊天记录。
	 *
	 * @param searchResultChatType
	 *            要搜索的聊天类型（0 为chat_msg表，3 为私聊表，2 为群聊表）
	 * @param searchResultUidOrGid
	 *            要搜索出其消息的人或群的uid或gid（要跟参数searchResultChatType一一对
	 *            应，否则查询将无意义哦）
	 * @param keyword
	 *            要搜索的关键字（在翻译后的文本中按包含关系匹配）
	 * @return
	 */
	public ArrayList<MsgDetailContentDTO> searchMessagesDetail(int searchResultChatType, String searchResultUidOrGid, String keyword) {
		// Lists single messages from one peer or group whose translated text contains the keyword.
		ArrayList<MsgDetailContentDTO> rets = new ArrayList<MsgDetailContentDTO>();

		boolean code = this.isOpen();
		try {
			if (!code)
				this.open();

			String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();

			String[] userProjection = null;
			String tempTable = null;
			String selection = null;
			String order = null;
			String limit = null;

			if (!CommonUtils.isStringEmpty(keyword, true) && localUid != null) {
				// Chat type 0 reads chat_msg, 3 reads this table, and 2 reads groupchat_msg
				// filtered by _gid; any other value returns the empty list, with the connection
				// still closed in finally.
				if (searchResultChatType == 0) {
					userProjection = new String[]{
							COLUMN_KEY_UID, // uid
							COLUMN_KEY_SENDER_ID, // senderid
							COLUMN_KEY_SENDER_DISPLAY_NAME, // senderDisplayName
							COLUMN_KEY_DATE, // date
							COLUMN_KEY_TEXT, // text
							COLUMN_FINGER$PRINT$OF$PROTOCAL };

					tempTable = "chat_msg";
					selection = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' " + "and " + COLUMN_KEY_UID + "='" + escapeSql(searchResultUidOrGid) + "' " + "AND " + COLUMN_KEY_MSG$TYPE + "="
							+ 0;

				} else if (searchResultChatType == 3) {
					userProjection = new String[]{
							COLUMN_KEY_UID, // uid
							COLUMN_KEY_SENDER_ID, // senderid
							COLUMN_KEY_SENDER_DISPLAY_NAME, // senderDisplayName
							COLUMN_KEY_DATE, // date
							COLUMN_KEY_TEXT, // text
							COLUMN_FINGER$PRINT$OF$PROTOCAL };

					tempTable = PrivateChatHistoryTable.TABLE_NAME;
					selection = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' " + "and " + COLUMN_KEY_UID + "='" + escapeSql(searchResultUidOrGid) + "' " + "AND " + COLUMN_KEY_MSG$TYPE + "="
							+ 0;

				} else if (searchResultChatType == 2) {
					userProjection = new String[]{
							"_gid", // gid
							COLUMN_KEY_SENDER_ID, // senderid
							COLUMN_KEY_SENDER_DISPLAY_NAME, // senderDisplayName
							COLUMN_KEY_DATE, // date
							"text", // text
							"finger_print_of_protocal" };

					tempTable = "groupchat_msg";
					selection = COLUMN_KEY_ACOUNT$UID + "='" + escapeSql(localUid) + "' " + "and " + "_gid" + "='" + escapeSql(searchResultUidOrGid) + "' " + "AND "
							+ COLUMN_KEY_MSG$TYPE + "=" + 0 + "";

				} else {
					Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType=" + searchResultChatType);
					return rets;
				}

				// 最多只查询100条（避免太多）
				order = COLUMN_KEY_DATE + " DESC";
				// The limit applies before the keyword test below, so only the newest 100 text
				// messages of that chat are examined.
				limit = "100";

				String sql = SQLiteQueryBuilder.buildQueryString(false,

						tempTable,
						userProjection,

						selection, null, null, order, limit);

				Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL=" + sql);

				// Same table, columns, selection, order and limit as the logged SQL.
				Cursor curTemp = this.db.getDb(false).query(tempTable, userProjection, selection, null, null, null, order, limit);

				try {
					curTemp.moveToFirst();
					while (!curTemp.isAfterLast()) {
						MsgDetailContentDTO simpleCurData = new MsgDetailContentDTO();
						// Each detail row counts as a single result.
						simpleCurData.setChatType(searchResultChatType);
						simpleCurData.setResultCount(1);
						int i = 0;
						simpleCurData.setDataId(curTemp.getString(i++));
						simpleCurData.setSenderId(curTemp.getString(i++));
						simpleCurData.setSenderDisplayName(curTemp.getString(i++));
						simpleCurData.setDate(curTemp.getLong(i++));
						String oldText = curTemp.getString(i++);
						MessageLanguageTable messageLanguageTable = MessageLanguageTable.getInstance(context);
						// The shown text is MessageLanguageTable.findLanguage's result for the
						// stored original, not the stored text itself.
						simpleCurData.setText(messageLanguageTable.findLanguage(oldText));
						simpleCurData.setFp(curTemp.getString(i++));

						// Matching is a plain case-sensitive substring test on that looked-up
						// text, with no wildcards.
						if (simpleCurData.getText().contains(keyword)) {
							rets.add(simpleCurData);
						}
						curTemp.moveToNext();
					}
				} finally {
					curTemp.close();
				}
			} else {
				Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword=" + keyword
						+ ", uidOrGid=" + searchResultUidOrGid + ", localUid="
						+ localUid);

			}
		} catch (Exception e) {
			Log.e(TAG, "搜索聊天详情失败: " + e.getMessage(), e);
		} finally {
			if (!code)
				this.close();
		}
		return rets;
	}

	/**
	 * A null value becomes an empty string, and each single quote is doubled for use inside '...'
	 * literals, so O'Neil becomes O''Neil.
	 */
	private String escapeSql(String keyword) {
		if (keyword == null) return "";
		return keyword.replace("'", "''");
	}
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
