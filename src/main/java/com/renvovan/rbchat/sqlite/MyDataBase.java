/*
 * Keeps one shared SQLiteOpenHelper for the rainbowchat_pro.db file behind a reference count. Each
 * open adds one and each close removes one. When the count reaches zero the helper is closed and
 * the singleton dropped, so the next open builds a fresh one. The helper creates the chat, alarm,
 * group, translation and private chat tables, and on any version change it drops and rebuilds them
 * all.
 */
package com.renvovan.rbchat.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class MyDataBase {
	public final static String TAG = MyDataBase.class.getSimpleName();

	// 数据库名字
	private static final String DB_NAME = "rainbowchat_pro.db";
	// 数据库版本号
	private static final int DB_VERSION = 15;

	private static MyDataBase sInstance;

	private DatabaseHelper mOpenHelper = null;

	private MyDataBase(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	// 数据库打开计数器
	private static AtomicInteger current = new AtomicInteger(0);

	/**
	 * 在数据库操作之前调用，将计数加1，如果是第一次调用数据库，则创建数据库的连接
	 * 
	 * @param context
	 *            上下文
	 */
	public synchronized static MyDataBase open(Context context) {
		if (sInstance == null) {
			synchronized (MyDataBase.class) {
				if (sInstance == null)
					sInstance = new MyDataBase(context);
			}
		}
		// Each open must be matched by exactly one close, or the helper either stays open or gets
		// closed while another caller still uses it.
		current.incrementAndGet();
		
		Log.d(TAG, "open---current---"+current);
		
		return sInstance;
	}

	/**
	 * 在数据库操作完成之后调用，将计数减1（小于等于0时close数据库）
	 */
	public void close() {
		synchronized (MyDataBase.class) {
		current.decrementAndGet();
		if (current.intValue() <= 0) {
			try {
				if (sInstance != null) {
					mOpenHelper.close();
					sInstance = null;
				}
			} catch (Exception e) {
				Log.w(TAG, "数据库关闭失败" + e);
			} finally {
				// Resetting to zero keeps extra close calls from driving the count negative, which
				// would make a later close reach zero while opens are still outstanding.
				current.set(0);
			}
		}
		}
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mOpenHelper;
	}

	/**
	 * The first call to either method creates or upgrades the database file through
	 * DatabaseHelper's callbacks.
	 */
	public SQLiteDatabase getDb(boolean writeable) {
		if (writeable) {
			return mOpenHelper.getWritableDatabase();
		} else {
			return mOpenHelper.getReadableDatabase();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Create Database.");

			// create tables
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrade Database.");

			// 删除旧表后重建
			dropAllTables(db, oldVersion, newVersion);
			// Recreating after the drop gives the current schema with no rows; nothing is carried
			// over from the old tables.
			onCreate(db);
		}
	}

	public static void createAllTables(SQLiteDatabase db) {
		Log.d(TAG, "新建数据库表结构.");
		// chat_msg and chat_msg_private share one column layout, quote columns included; the group
		// and translation tables take their SQL from their own classes' DB_CREATE.
		db.execSQL("CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL("CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,is_at_me TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL(GroupChatHistoryTable.DB_CREATE);
		db.execSQL(MessageLanguageTable.DB_CREATE);
		db.execSQL("CREATE TABLE chat_msg_private ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
	}

	public static void dropAllTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "开始删除之前的数据库表结构.");
		db.execSQL("DROP TABLE IF EXISTS chat_msg");
		db.execSQL("DROP TABLE IF EXISTS alarms_history");
		db.execSQL("DROP TABLE IF EXISTS " + GroupChatHistoryTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + MessageLanguageTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS chat_msg_private");
	}
}
