/*
 * Base for the app's SQLite table classes. Subclasses name their table and may override insertRow.
 * This class shares one reference-counted database handle, locked single-statement helpers and
 * transaction wrappers. open() and close() must bracket every use of db: insertRows, deleteDatas
 * and executeInTransaction do that themselves, while query, insert, delete, update and getDb
 * expect the caller to have opened the table. translate parses a JSON message, shields emoji and
 * mention tokens, sends the text to Amazon Translate, restores the tokens and caches the rewritten
 * JSON keyed by the original message.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.translate.AmazonTranslateClient;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;
import com.google.gson.Gson;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.network.http.AWSS3Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抽象的数据表基类。
 */
public abstract class TableRoot {
	private static final String TAG = TableRoot.class.getSimpleName();

	/**
	 * Counts open() calls not yet matched by close(); e.g. two opens and one close leave it at 1
	 * and the handle open.
	 */
	private final AtomicInteger openCounter = new AtomicInteger(0);//使用AtomicInteger保证线程安全
	/**
	 * Serializes SQL statements and transactions issued through this instance; it is separate from
	 * the monitor taken by the synchronized open() and close().
	 */
	private final Object DB_LOCK = new Object();  // 数据库操作锁

	/**
	 * Null until the first open() creates it, so the helpers below throw if used before open().
	 */
	protected MyDataBase db;
	/**
	 * Used to open the database, read the app language and load string resources.
	 */
	protected Context context;
	
	/**
	 * 构造方法。
	 * 
	 * @param context context
	 */
	public TableRoot(Context context) {
		this.context = context;
	}

	/**
	 * 获取子类的表名。
	 *
	 * @return 表名
	 */
	public abstract String getTableName();

	/**
	 * 插入一行数据到数据库。
	 *
	 * @param args Vector对象
	 * @return RowId
	 */
	public long insertRow(Vector args) {
		// Default adds nothing and returns -1; subclasses override it to turn one Vector of values
		// into a row, and insertRows calls it once per row.
		return -1;
	}

	/**
	 * 插入多行数据到数据库。
	 *
	 * @param argsVec Vector集合
	 */
	public void insertRows(Vector<Vector> argsVec) {
		// Every call takes its own reference through open(), so a nested or concurrent call does
		// not close it early.
		boolean shouldCloseDb = true;
		try {
			// 确保数据库已打开
			if (shouldCloseDb) {
				open();
			}

			// The transaction below is started on this handle, so every insertRow call in the loop
			// runs inside the same transaction.
			SQLiteDatabase db = this.db.getDb(true);
			// Held for the whole batch, so no other statement from this instance interleaves with
			// the rows.
			synchronized (DB_LOCK) {
				db.beginTransaction();
				try {
					// 在事务中执行所有插入操作
					for (Vector row : argsVec) {
						insertRow(row);
					}
					// Reached only if every insertRow returned normally; if one throws,
					// endTransaction rolls the whole batch back, e.g. a failure on the 2nd of 3
					// rows commits none.
					db.setTransactionSuccessful();  // 标记事务成功
				} finally {
					db.endTransaction();  // 无论成功失败都结束事务
				}
			}

		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller gets no signal that the batch was
			// rolled back.
			Log.e(TAG, "插入多行数据失败: " + e.getMessage(), e);
		} finally {
			// 仅当我们主动打开的数据库才需要关闭
			if (shouldCloseDb) {
				// Runs after a failure too, releasing the reference taken by open() above.
				close();
			}
		}
	}

	/**
	 * 从数据库删除所有数据。
	 *
	 * @return 是否删除成功
	 */
	public boolean deleteDatas() {
		boolean isOpenWhenInvoke = false;

		try {
			// 确保数据库已打开
			if (!isOpenWhenInvoke) {
				open();
			}

			// A null where-clause deletes every row; the result is true only if at least one row
			// went, so an already empty table gives false.
			synchronized (DB_LOCK) {
				// 执行删除操作
				return db.getDb(true).delete(getTableName(), null, null) > 0;
			}

		} catch (Exception e) {
			Log.e(TAG, "删除表数据失败: " + e.getMessage(), e);
			// The same false as for an empty table, so callers cannot tell a failure from nothing
			// to delete.
			return false;
		} finally {
			// 仅当调用前未打开数据库时才关闭
			if (!isOpenWhenInvoke) {
				close();
			}
		}
	}

	/**
	 * 原生查询的方法。
	 *
	 * @param columns 要查询的字段
	 * @param condition 查询条件
	 * @return Cursor对象
	 */
	public Cursor query(String[] columns, String condition) {
		// Requires a prior open(). The lock covers only the query call, so the caller owns the
		// cursor, must close it, and should keep the table open while reading it.
		synchronized (DB_LOCK) {
			return db.getDb(false).query(getTableName(), columns, condition, null, null, null, null);
		}
	}

	/**
	 * 原生插入方法。
	 *
	 * @param tableName    表名
	 * @param nullColumnHack 空列
	 * @param values       ContentValues对象
	 * @return RowId
	 */
	public long insert(String tableName, String nullColumnHack, ContentValues values) {
		// Like delete and update, this takes any table name, not just getTableName(), and returns
		// -1 on failure as SQLiteDatabase.insert does.
		synchronized (DB_LOCK) {
			return db.getDb(true).insert(tableName, nullColumnHack, values);
		}
	}

	/**
	 * 获取SQLiteDatabase对象。
	 *
	 * @return SQLiteDatabase对象
	 */
	public SQLiteDatabase getDb() {
		// Returns the writable handle without DB_LOCK or a new reference, so the caller must have
		// opened the table and handles its own locking.
		return db.getDb(true);
	}

	/**
	 * 删除记录的方法。
	 *
	 * @param tableName 表名
	 * @param condition 删除条件
	 * @return 受影响行数
	 */
	public long delete(String tableName, String condition) {
		// A null condition deletes every row of tableName; the count of removed rows is returned.
		synchronized (DB_LOCK) {
			return db.getDb(true).delete(tableName, condition, null);
		}
	}

	/**
	 * 更新记录的方法。
	 *
	 * @param tableName  表名
	 * @param values     ContentValues对象
	 * @param condition  更新条件
	 * @return 受影响行数
	 */
	public long update(String tableName, ContentValues values, String condition) {
		// The condition is used as raw SQL with no bound arguments; the count of changed rows is
		// returned.
		synchronized (DB_LOCK) {
			return db.getDb(true).update(tableName, values, condition, null);
		}
	}

	/**
	 * 判断表是否打开。
	 *
	 * @return 是否打开
	 */
	public boolean isOpen() {
		// True between an open() and its matching close(); the state of the handle itself is not
		// checked.
		return db != null && openCounter.get() > 0;
	}

	/**
	 * 打开表。
	 *
	 * @throws SQLException
	 *             如果数据库无法打开
	 */
	public synchronized void open() throws SQLException {
		// Created once per instance; later opens reuse it and only add a reference.
		if (this.db == null) {
			this.db = MyDataBase.open(context);
		}
		openCounter.incrementAndGet();
	}

	/**
	 * 关闭表。
	 */
	public synchronized void close() {
		// 只有当引用计数为0时才真正关闭数据库
		if (this.db != null && openCounter.decrementAndGet() == 0) {
			// With two nested opens, only the outer close reaches this line.
			this.db.close();
		}
	}

	/**
	 * 定义一个通用的数据库操作接口
	 */
	public interface DatabaseOperation<T> {
		/**
		 * 执行数据库操作
		 *
		 * @return 操作结果
		 */
		T execute();
	}

	/**
	 * 在事务中执行数据库操作（使用回调）
	 *
	 * @param operation 数据库操作
	 * @return 操作结果
	 */
	public <T> T executeInTransaction(DatabaseOperation<T> operation) {
		// Same rule as insertRows: every call takes its own reference through open().
		boolean isOpenWhenInvoke = false;
		// Stays null when the operation throws, so a null return cannot tell a failure from an
		// operation that returned null.
		T result = null;

		try {
			// 确保数据库已打开
			if (!isOpenWhenInvoke) {
				open();
			}

			SQLiteDatabase db = this.db.getDb(true);
			synchronized (DB_LOCK) {
				db.beginTransaction();
				try {
					// 执行数据库操作并获取结果
					result = operation.execute();
					// Skipped when execute() throws, so endTransaction rolls back everything the
					// operation wrote.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "事务执行失败: " + e.getMessage(), e);
			return null;
		} finally {
			// 仅当调用前未打开数据库时才关闭
			if (!isOpenWhenInvoke) {
				close();
			}
		}

		return result;
	}

	/*******************************************************************************
	 *                             Common Utils Methods                            *
	 *******************************************************************************/
	/**
	 * 本地用户uid
	 */
	public String getLocalUserUid(){
		// Returns null when the IM client has no local user info.
		UserEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo != null)
			return localUserInfo.getUser_uid();
		return null;
	}

	/*******************************************************************************
	 *                     Add Translation Cache Utils Methods                    *
	 *******************************************************************************/

	/**
	 * 回调接口定义
	 */
	public interface TranslationCallback {
		/**
		 * Receives the result on the main thread: the rewritten JSON, or the original message when
		 * nothing was translated.
		 */
		void onTranslationComplete(String translatedText);
	}

	/**
	 * 同步版本的translate方法
	 */
	public String translate(String msg) {
		// On a cache miss this makes a blocking network request, so call it off the main thread,
		// as translateAsync does.
		if (msg == null) return null;

		// 检查缓存
		String cache = findCachedTranslation(msg);
		// The cache holds the final JSON under the untouched original message, so a hit skips
		// parsing and the network.
		if(!TextUtils.isEmpty(cache)) {
			return cache;
		}

		// 如果消息不包含language标记，直接返回原消息
		if (!msg.contains("language")) {
			// Quick filter before JSON parsing: text without a language field comes back
			// unchanged.
			return msg;
		}

		// 解析消息
		Map<String, String> map = parseMessage(msg);
		// Malformed JSON, translation turned off, empty text or a language already matching the
		// app all return msg unchanged.
		if (map == null || !shouldTranslate(map)) {
			return msg;
		}

		String originText = map.get("text");
		if (originText == null) {
			return msg;
		}

		String sourceText = prepareTextForTranslation(originText);
		// Source language comes from the message's own language field; the target is the app
		// language.
		String translatedText = performTranslation(map.get("language"), sourceText);

		if (translatedText == null) {
			return msg;
		}

		// 更新消息内容
		map.put("text", processTranslatedText(translatedText));
		// Marks the message as now in the app language, so this result fails shouldTranslate if it
		// is parsed again.
		map.put("language", LanUtil.getAppLanguage(context));

		// 保存到缓存
		String result = new Gson().toJson(map);
		// Only successful translations reach this point and are saved; failures leave the cache
		// untouched.
		saveTranslation(msg, result);

		return result;
	}

	/**
	 * 异步版本的translate方法
	 */
	public void translateAsync(final String msg, final TranslationCallback callback) {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				// Runs translate on a background thread, keeping its network request off the main
				// thread.
				return translate(msg);
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread; a null callback simply drops the result.
				if (callback != null) {
					callback.onTranslationComplete(result);
				}
			}
		};
		asyncTask.execute();
	}

	private boolean shouldTranslate(Map<String, String> map) {
		// A translate state of 0 turns translation off for every message.
		if (MyApplication.serviceSetting.getTranslate_state() == 0 ||
				TextUtils.isEmpty(map.get("text"))) {
			return false;
		}

		String language = map.get("language");
		String appLanguage = LanUtil.getAppLanguage(context);
		// Example: language "en" with app language "zh" is translated; a missing language or one
		// equal to the app's is not.
		return !TextUtils.isEmpty(language) && !language.equals(appLanguage);
	}

	private String findCachedTranslation(String msg) {
		try {
			MessageLanguageTable table = MessageLanguageTable.getInstance(context);
			boolean isOpen = false;
			try {
				if (!isOpen) {
					table.open();
				}
				// The cache table is opened and closed around this single lookup.
				return table.findLanguage(msg);
			} finally {
				if (!isOpen && table.isOpen()) {
					table.close();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "查询翻译缓存失败: " + e.getMessage(), e);
			// Errors become an empty result, which translate treats as a cache miss.
			return "";
		}
	}

	private Map<String, String> parseMessage(String msg) {
		try {
			// A string that is not JSON makes Gson throw, which becomes null here.
			return new Gson().fromJson(msg, Map.class);
		} catch (Exception e) {
			Log.e(TAG, "解析消息JSON失败: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Wraps tokens in a translate=no paragraph so the service leaves them untranslated;
	 * processTranslatedText removes these wrappers afterwards.
	 */
	private String prepareTextForTranslation(String originText) {
		StringBuilder sourceBuff = new StringBuilder(originText);

		// 表情处理
		Pattern emoji_pattern = Pattern.compile("\\[/\\w+\\]", Pattern.CASE_INSENSITIVE);
		// Matches emoji codes of the form [/word]; only codes EmojiUtil recognizes are wrapped,
		// and the rest stay plain text that may be translated.
		List<MatchResult> emojis = findMatches(emoji_pattern, sourceBuff);
		replaceMatches(sourceBuff, emojis, result -> {
			String replaceSource = result.group();
			String replaceTarget = replaceSource;
			if (EmojiUtil.getIEmojiByDesc(replaceSource) != null) {
				replaceTarget = "<p translate=no>" + replaceSource + "</p>";
			}
			return replaceTarget;
		});

		// @消息处理
		Pattern at_all_pattern = Pattern.compile("(@所有人|【群公告】)", Pattern.CASE_INSENSITIVE);
		// Runs on the buffer already changed above, so these matches use the updated offsets.
		List<MatchResult> at_alls = findMatches(at_all_pattern, sourceBuff);
		replaceMatches(sourceBuff, at_alls, result -> {
			String replaceSource = result.group();
			return "<p translate=no>" + replaceSource + "</p>";
		});

		return sourceBuff.toString();
	}

	private List<MatchResult> findMatches(Pattern pattern, CharSequence input) {
		List<MatchResult> results = new ArrayList<>();
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			// toMatchResult takes a snapshot, so each match keeps its offsets after the matcher
			// moves on.
			results.add(matcher.toMatchResult());
		}
		return results;
	}

	private interface MatchReplacer {
		String replace(MatchResult match);
	}

	private void replaceMatches(StringBuilder buffer, List<MatchResult> matches, MatchReplacer replacer) {
		// Walks from last to first so each replacement leaves earlier offsets valid, e.g. for
		// matches at 3..5 and 10..12, rewriting 10..12 first keeps 3..5 correct.
		for (int i = matches.size() - 1; i >= 0; i--) {
			MatchResult match = matches.get(i);
			String replacement = replacer.replace(match);
			buffer.replace(match.start(), match.end(), replacement);
		}
	}

	private String performTranslation(String sourceLanguage, String text) {
		try {
			TranslateTextRequest request = new TranslateTextRequest()
					.withSourceLanguageCode(sourceLanguage)
					.withTargetLanguageCode(LanUtil.getAppLanguage(context))
					.withText(text);

			// A new client is built on each call from the credentials AWSS3Helper supplies.
			AmazonTranslateClient translateClient = new AmazonTranslateClient(AWSS3Helper.getAWSCredentials());
			TranslateTextResult textResult = translateClient.translateText(request);
			return textResult.getTranslatedText();

		} catch (AmazonServiceException e) {
			Log.e(TAG, "Amazon翻译API错误: " + e.getMessage(), e);
			// Any failure gives null, which makes translate return the original message and cache
			// nothing.
			return null;
		} catch (Exception e) {
			Log.e(TAG, "翻译过程中发生异常: " + e.getMessage(), e);
			return null;
		}
	}

	private String processTranslatedText(String translatedText) {
		StringBuilder translatedBuff = new StringBuilder(translatedText);

		// 处理表情
		Pattern emoji_pattern = Pattern.compile("<p translate=no>\\[/\\w+\\]</p>", Pattern.CASE_INSENSITIVE);
		List<MatchResult> emojis = findMatches(emoji_pattern, translatedBuff);
		replaceMatches(translatedBuff, emojis, result -> {
			String replaceSource = result.group();
			// Strips the wrapper, e.g. "<p translate=no>[/smile]</p>" becomes "[/smile]".
			return replaceSource.substring("<p translate=no>".length(),
					replaceSource.length() - "</p>".length());
		});

		// 处理@消息
		Pattern at_all_pattern = Pattern.compile("<p translate=no>(@所有人|【群公告】)</p>", Pattern.CASE_INSENSITIVE);
		List<MatchResult> at_alls = findMatches(at_all_pattern, translatedBuff);
		replaceMatches(translatedBuff, at_alls, result -> {
			String replaceSource = result.group();
			// The at-all marker becomes "@" plus the localized at-all text; the notice marker
			// becomes the localized notice text inside 【】.
			if (replaceSource.contains("@所有人")) {
				return "@" + context.getString(R.string.target_choose_activity_at_all);
			} else if (replaceSource.contains("【群公告】") ||
					replaceSource.contains("【本群公告】")) {
				return "【" + context.getString(R.string.team_notice) + "】";
			}
			return replaceSource;
		});

		return translatedBuff.toString();
	}

	private void saveTranslation(String originMsg, String translatedMsg) {
		try {
			MessageLanguageTable table = MessageLanguageTable.getInstance(context);
			boolean isOpen = false;
			try {
				if (!isOpen) {
					table.open();
				}
				table.inserLanguage(originMsg, translatedMsg);
			} finally {
				if (!isOpen && table != null && table.isOpen()) {
					table.close();
				}
			}
		} catch (Exception e) {
			// Failures are only logged; translate still returns the translated result.
			Log.w(TAG, "保存翻译缓存失败: " + e.getMessage(), e);
		}
	}
}
