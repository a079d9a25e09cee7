/*
 * Keeps a per-account history of alarm records in a SQLite table. Every row is tagged with the
 * logged-in user's uid, so each read, insert, update and delete is limited to that account.
 * Callers share one lazily created instance from getInstance. Each public method first gets the
 * current uid from getLocalUserUid and stops early if there is none: -1 for insert and update, 0
 * for delete, an empty list for findHistory. Updates and deletes find rows by uid, alarm type and
 * dataId, written into SQL text with single quotes doubled. Boolean flags are stored as "1" or
 * null, and findHistory turns them back into booleans while mapping each row to an AlarmDto.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_root.sendlocation.utils.LocationSPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 本类代表“会话”表，保存的是一个个的会话历史信息。<br>
 *
 * <b class=color1>请确保读写的数据是属于当前已登录用户本身的 !</b>
 */
public class AlarmsHistoryTable extends TableRoot
{
    /** 表名 */
	public static final String TABLE_NAME = "alarms_history";
	
	/** 隐藏的“数据库自增长的id” */
	private static final String COLUMN_KEY_ID = "_id";
	/** 当前登录用户的uid（用于区分数据属于哪个用户） */
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	
	/** 会话数据的主键ID（一般是对方的uid） */
	public static final String COLUMN_KEY_DATA$ID = "dataId";
	/** 会话标题 */
	public static final String COLUMN_KEY_TITLE = "title";
	/** 会话内容 */
	public static final String COLUMN_ALARM$CONTENT = "alarm_content";
	/** 会话的最后一条消息时间 */
	public static final String COLUMN_DATE = "date";
	/** 会话的type类型 */
	public static final String COLUMN_KEY_ALARM$TYPE = "alarmType";
	/** 未读数 */
	public static final String COLUMN_FLAG$NUM = "flag_num";
	/**
	 * 备用字段1.
	 * 当会话type不同时，本字段有不同的用意，请参见具体代码
	 */
	public static final String COLUMN_EXTRA$STRING1 = "extra_string1";
	/** 该会话是否属于“置顶”会话 */
	public static final String COLUMN_IS$ALWAYS$TOP = "is_always_top";
	/** 该会话是否和接收人相关，如果为非空，则UI层应高亮显示一些关联提示，比如"[有人@我]" */
	public static final String COLUMN_IS$AT$ME = "is_at_me";
	
	//----------------------以下是本表自带的隐藏字段----------------
	/** 记录的最后更新时间 */
	private static final String COLUMN_KEY_UPDATE$TIME = "_update_time";
	
	/** 时间（默认值）生成函数 */
	public final static String DEFAULT_UPDATE_TIME_FUNCTION = "(datetime('now', 'localtime'))";
	
	
	/** 表的“创建语句” */
	public final static String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
			+ COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"  // 隐藏的“数据库自增长的id”
			
			+ COLUMN_KEY_ACOUNT$UID + " TEXT  ,"
			
			+ COLUMN_KEY_ALARM$TYPE + " TEXT,"
			+ COLUMN_KEY_DATA$ID + " TEXT  ,"
			
			+ COLUMN_KEY_TITLE + " TEXT,"
			+ COLUMN_ALARM$CONTENT + " TEXT,"
			+ COLUMN_DATE + " INTEGER,"
			+ COLUMN_FLAG$NUM + " TEXT,"
			+ COLUMN_EXTRA$STRING1 + " TEXT,"
			+ COLUMN_IS$ALWAYS$TOP + " TEXT,"
			+ COLUMN_IS$AT$ME + " TEXT,"
			+ COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default " + DEFAULT_UPDATE_TIME_FUNCTION
			+ ")";
	
	// 要插入到SQL中时需要
	static public final String UPDATE_TIME_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	private final static String TAG = AlarmsHistoryTable.class.getSimpleName();
	
	static private AlarmsHistoryTable instance = null;
	
	/**
	 * Each constant picks a SQL fragment in findHistory. The filter only tests whether
	 * is_always_top is null, so any non-null value counts as top when filtering, while the
	 * AlarmDto flag is true only for exactly "1".
	 */
	public static enum FindHistotyType
	{
		/** 只列举置顶历史记录 */
		OnlyAlwaysTopRecords,
		/** 只列举非置顶历史记录 */
		OnlyNotAlwaysTopRecords,
		/** 包含所有置顶和非置顶的历史记录 */
		IncludeAll;
	}
	
	/** 表的单例，方便程序中的各线程间访问同一数据库实例 */
	public static AlarmsHistoryTable getInstance(Context context)
	{
		// The instance is created on first use and keeps the first caller's context; contexts
		// passed on later calls are ignored.
		if (instance == null)
		{
			instance = new AlarmsHistoryTable(context);
		}
		return instance;
	}
	
	/**
	 * 构造函数。
	 *
	 * @param context
	 */
	private AlarmsHistoryTable(Context context)
	{
		super(context);
	}
	
	/**
	 * The append text is joined after " and ", so it must begin with a condition, which may be
	 * followed by an order by. For example, uid u'1 with " 1=1 order by date asc" gives
	 * _acount_uid='u''1' and  1=1 order by date asc. The projection order fixes the column indexes
	 * 0 to 8 that findHistory reads.
	 */
	private Cursor queryHistoryImpl(String _userUid, String append)
	{
		// 查询条件字段
		String[] projection = { COLUMN_KEY_ALARM$TYPE, COLUMN_KEY_DATA$ID, COLUMN_KEY_TITLE, COLUMN_ALARM$CONTENT,COLUMN_DATE,COLUMN_FLAG$NUM, COLUMN_EXTRA$STRING1, COLUMN_IS$ALWAYS$TOP, COLUMN_IS$AT$ME };
		// 查询匹配条件(其中本曲查询的just_query_user_uid就是<b>当前用户</b>本身)
		String where = COLUMN_KEY_ACOUNT$UID + "='" + _userUid.replace("'", "''") + "'" + (append == null ? "" : " and " + append);
		
		return super.query(projection, where);
	}
	
	public ArrayList<AlarmDto> findHistory(FindHistotyType type)
	{
		ArrayList<AlarmDto> result = new ArrayList<>();
		
		String just_query_user_uid = this.getLocalUserUid();
		if (just_query_user_uid == null)
		{
			return result;// 没有ta的user_uid（login_user_uid）值，还查询什么
		}
		
		// 查询匹配条件(其中本曲查询的just_query_user_uid就是<b>当前用户</b>本身)
		String append = "";
		// IncludeAll uses 1=1 so that the " and " added by queryHistoryImpl still has a right-hand
		// side. Every case sorts by date ascending, oldest first.
		switch (type)
		{
			case OnlyAlwaysTopRecords:// 只列举置顶历史记录
				append = " is_always_top is not null order by date asc".toString();
				break;
			case OnlyNotAlwaysTopRecords:// 只列举非置顶历史记录
				append = " is_always_top is null order by date asc".toString();
				break;
			case IncludeAll:// 包含所有置顶和非置顶的历史记录
				append = " 1=1 order by date asc".toString();
				break;
		}

		Cursor c = queryHistoryImpl(just_query_user_uid,append);
		// On an empty result the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned.
		c.moveToFirst();

		while (!c.isAfterLast())
		{
			try
			{
				AlarmDto model = new AlarmDto();

				// Insert stores the type as decimal text, and here it is parsed back to an int,
				// with 0 passed as the fallback.
				model.setAlarmType(CommonUtils.getIntValue(c.getString(0), 0));
				model.setDataId(c.getString(1));
				model.setTitle(c.getString(2));
				// This value is replaced just below by one of the two branches, either raw or
				// translated.
				model.setAlarmContent(c.getString(3));

				//指定预翻译
				UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
				// The switch is a per-user preference stored under the uid followed by
				// "msgTranslate". When it is unset, it defaults to true if the service setting's
				// translate state is 1.
				boolean translateSwitch = localUserInfo != null && LocationSPUtils.getBoolean(context, localUserInfo.getUser_uid()+ "msgTranslate",MyApplication.serviceSetting.getTranslate_state() == 1);
				// Content is passed through translate unless the title equals the local user's
				// remark-or-nickname and the translate switch is off. A null title, or no local
				// user info yet, takes the translate path.
				if(c.getString(2) != null && localUserInfo != null && c.getString(2).equals(localUserInfo.getNickNameWithRemark()) && !translateSwitch){
					model.setAlarmContent(c.getString(3));
				}else{
					model.setAlarmContent(translate(c.getString(3)));
				}

				model.setDate(c.getLong(4));
				model.setFlagNum(c.getString(5));
				model.setExtraString1(c.getString(6));
				// Only the exact text "1" reads as true, so the "0" that clearAllUnread writes to
				// is_at_me reads as false.
				model.setAlwaysTop("1".equals(c.getString(7)));
				model.setAtMe("1".equals(c.getString(8)));

				result.add(model);
				
				// 为方便调试，输出表中的真实数据
				Log.i(TAG, model.toString());
			}
			catch (Exception e)
			{
				// A row that throws is logged and left out of the result. The loop still goes on,
				// because moveToNext sits outside the try.
				Log.e(TAG, e.getMessage(), e);
			}

			c.moveToNext();
		}

		c.close();
		
		return result;
	}
	
	/** 插入一条报警历史记录，返回值：返回-1表示操作失败 */
	public long insertHistory(AlarmDto _alarmEn)
	{
		String just_query_user_uid = this.getLocalUserUid();
		if (just_query_user_uid == null)
			return -1;
		
		long result = -1L;
		
		// A null DTO returns -1 without touching the database.
		if(_alarmEn != null)
		{
			// The alarm type is passed as decimal text (3 becomes "3"), the same form that updates
			// and deletes compare against.
			result = this.insertHistory(just_query_user_uid, String.valueOf(_alarmEn.getAlarmType()), _alarmEn.getDataId(), _alarmEn.getTitle(), _alarmEn.getAlarmContent(), _alarmEn.getDate(), _alarmEn.getFlagNum(), _alarmEn.isAtMe());
		}
		
		return result;
	}
	
	/** 插入一条数据库记录，返回值：大于0表示操作成功，返回-1表示操作失败 */
	private long insertHistory(final String _longinUserUid, final String _alarmType, final String _dataId, String _title, String _content, long _date, String _flagNum, boolean _isAtMe)
	{
		long result = -1L;
		
		ContentValues cv = new ContentValues();
		// 所有此涉及的表中，都同时必须有以下字段的数据才能被正确的区分哪个数据是属于哪个用户的
		cv.put(COLUMN_KEY_ACOUNT$UID, _longinUserUid);// 这个字段其实<b>就是</b>本曲的just_query_user_uid

		// 以下为本表特有的字段
		cv.put(COLUMN_KEY_ALARM$TYPE, _alarmType);
		cv.put(COLUMN_KEY_DATA$ID, _dataId);// 会话数据的主键ID
		
		cv.put(COLUMN_KEY_TITLE, _title);// 会话标题
		cv.put(COLUMN_ALARM$CONTENT, _content);// 会话内容
		cv.put(COLUMN_DATE, _date);// 会话日期
		cv.put(COLUMN_FLAG$NUM, _flagNum);// flag_num（标识未读数）
		// is_always_top is not written here, so a new row is null, which is non-top, and
		// _update_time takes its column default.
		cv.put(COLUMN_IS$AT$ME, _isAtMe?"1":null);

		result = super.insert(TABLE_NAME, null, cv);
		
		return result;
	}
	
	/** 更新自已的一条报警历史信息数据，返回值：大于0表示操作成功，返回-1表示操作失败 */
	public long updateHistory(AlarmDto alarmEnOnDB)
	{
		String just_query_user_uid = this.getLocalUserUid();
		if (just_query_user_uid == null)
			return -1;
		
		long result = -1L;
		
		if(alarmEnOnDB != null)
		{
			// The row is found by uid, alarm type and dataId; those three columns are not
			// themselves changed.
			result = updateHistory(just_query_user_uid, alarmEnOnDB.getTitle(), alarmEnOnDB.getAlarmContent(), alarmEnOnDB.getDate(), alarmEnOnDB.getFlagNum(), alarmEnOnDB.isAlwaysTop(), alarmEnOnDB.isAtMe(), String.valueOf(alarmEnOnDB.getAlarmType()), alarmEnOnDB.getDataId());
		}
		
		return result;
	}
	
	/**
	 * Overwrites title, content, date, flag and both flags in full. A null field in the DTO writes
	 * null, and a false flag writes null.
	 */
	private long updateHistory(String _longinUserUid, String _title, String _content, long _date, String _flagNum, boolean _isAlwaysTop, boolean _isAtMe, String _alarmType, String _dataId)
	{
		long result = -1L;
		
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_KEY_TITLE, _title);// 会话标题
		cv.put(COLUMN_ALARM$CONTENT, _content);// 会话内容
		cv.put(COLUMN_DATE, _date);// 会话时间
		cv.put(COLUMN_FLAG$NUM, _flagNum);// flag_num（标识未读数）
		cv.put(COLUMN_IS$ALWAYS$TOP, _isAlwaysTop?"1":null);// 该会话是否为“置顶”会话
		cv.put(COLUMN_IS$AT$ME, _isAtMe?"1":null);// 该会话是否包含指定目标
		// 手动更新记录的更新时间
		SimpleDateFormat fmt = new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN);
		// The column default only applies on insert, so updates set the time by hand. The pattern
		// gives the same text layout as datetime('now','localtime').
		cv.put(COLUMN_KEY_UPDATE$TIME, fmt.format(new Date()));
		
		String whereClause = this.constructUpdateCondition(_longinUserUid, _alarmType, _dataId);
		result = super.update(TABLE_NAME, cv, whereClause);
		
		return result;
	}
	
	private String constructUpdateCondition(String _longinUserUid, String _alarmType, String _dataId)
	{
		// A null alarm type or dataId drops that clause and widens the match. clearAllUnread
		// passes both as null so that every row of the user is hit.
		String whereClause = COLUMN_KEY_ACOUNT$UID + "='" + _longinUserUid.replace("'", "''") + "'"
				+ (_alarmType == null ? "" : (" and " + COLUMN_KEY_ALARM$TYPE + "='" + _alarmType.replace("'", "''") + "'"))
				+ (_dataId == null ? "" : (" and " + COLUMN_KEY_DATA$ID + "='" + _dataId.replace("'", "''") + "'"));
		
		return whereClause;
	}

	/** 修改某条置顶标识信息数据，返回值：大于0表示操作成功，返回-1表示操作失败 */
	public long updateAlwaysTop(AlarmDto alarmEnOnDB)
	{
		String just_query_user_uid = this.getLocalUserUid();
		if (just_query_user_uid == null)
			return -1;
		
		long result = -1L;
		
		if(alarmEnOnDB != null)
		{
			// Only the top flag and the update time change; the other columns keep their values.
			result = updateAlwaysTop(just_query_user_uid, alarmEnOnDB.isAlwaysTop(), String.valueOf(alarmEnOnDB.getAlarmType()), alarmEnOnDB.getDataId());
		}
		
		return result;
	}
	
	/**
	 * 修改某条置顶标识信息数据。
	 *
	 * @param _longinUserUid  要修改的数据的主人user_uid
	 * @param _isAlwaysTop 是否置顶
	 * @param _alarmType 会话的type类型
	 * @param _dataId 会话数据的主键ID
	 * @return 返回大于0表示操作成功
	 */
	private long updateAlwaysTop(String _longinUserUid, boolean _isAlwaysTop, String _alarmType, String _dataId)
	{
		long result = -1L;
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_IS$ALWAYS$TOP, _isAlwaysTop?"1":null);// 该会话是否为“置顶”会话
		// 手动更新记录的更新时间
		SimpleDateFormat fmt = new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN);
		cv.put(COLUMN_KEY_UPDATE$TIME, fmt.format(new Date()));
		
		String whereClause = this.constructUpdateCondition(_longinUserUid, _alarmType, _dataId);
		result = super.update(TABLE_NAME, cv, whereClause);
		
		return result;
	}
	
	/**
	 * 清除表中所有与头标未读数相关的未读数。
	 *
	 * @return 如果返回-1，则表示当前没有已登录用户
	 */
	public long clearAllUnread()
	{
		String just_query_user_uid = this.getLocalUserUid();
		if (just_query_user_uid == null)
			return -1;
		
		long result = -1L;
		
		ContentValues cv = new ContentValues();
		// Both columns get the text "0" rather than null. findHistory reads "0" as not at-me.
		cv.put(COLUMN_FLAG$NUM, String.valueOf(0));// 清除flag_num
		cv.put(COLUMN_IS$AT$ME, String.valueOf(0));// 清除at_me
		
		result = super.update(TABLE_NAME, cv, this.constructUpdateCondition(just_query_user_uid, null, null));
		
		return result;
	}
	
	/**
	 * 删除会话列表中的某行会话数据信息。
	 *
	 * @param _alarmType
	 * @param _dataID
	 * @return
	 */
	public long deleteHistory(int _alarmType, String _dataID)
	{
		String just_query_user_uid = this.getLocalUserUid();
		// With no logged-in user this returns 0, unlike the -1 returned by the insert and update
		// methods.
		if (just_query_user_uid == null)
			return 0;
		
		long count = 0;
		
		// The int alarm type needs no escaping. String.valueOf on a null dataID gives the text
		// "null", so the clause stays in and matches that literal, unlike
		// constructUpdateCondition, which drops a null dataId.
		String where = COLUMN_KEY_ACOUNT$UID + "='" + just_query_user_uid.replace("'", "''") + "' and " + COLUMN_KEY_ALARM$TYPE + "='" + _alarmType + "' and " + COLUMN_KEY_DATA$ID + "='" + String.valueOf(_dataID).replace("'", "''") + "'";
		
		count = super.delete(TABLE_NAME, where);
		
		return count;
	}

	@Override
	public String getTableName()
	{
		// This returns the same name that DB_CREATE uses.
		return TABLE_NAME;
	}
}
