/*
 * Wraps a SQLite table of records waiting to be sent. open must run before getAll or delete, since
 * both use the database it sets, and close closes the helper. The helper creates the single table
 * on first use, and key_id is its primary key, so a key names at most one row.
 */
package com.renvovan.mall.logic.score;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地缓存的待提交数据（积分充值记录、订单等）：每行是一个对象的JSON（content）和它的类名（cls_name），
 * 由key_id标识；提交服务端成功后删除.
 */
public class DBAdapter
{
	private static final String DB_NAME = "mall_offline.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "offline_data";

	private final DatabaseHelper helper;
	private SQLiteDatabase db = null;

	public DBAdapter(Context context)
	{
		this.helper = new DatabaseHelper(context);
	}

	public DBAdapter open()
	{
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
	}

	/**
	 * 全部待提交的行，列为key_id、content、cls_name.
	 */
	public Cursor getAll()
	{
		return db.query(TABLE, new String[]{"key_id", "content", "cls_name"}, null, null, null, null, null);
	}

	public boolean delete(String keyId)
	{
		// Returns true only when a row with that key_id was actually removed.
		return db.delete(TABLE, "key_id=?", new String[]{keyId}) > 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("create table " + TABLE + "(key_id text primary key, content text, cls_name text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
