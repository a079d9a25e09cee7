/*
 * Stores per-user and app-wide settings in one private SharedPreferences file. The typed
 * is/get/set/remove helpers prefix every key with the local user's UID, so each account keeps its
 * own message-tone, group-nickname, invitation-code and friend-request values. The saved-login
 * record is read and written under the bare key instead, so it is shared across accounts and
 * outlives a logout. Reads and writes go through getAppDefaultSharedPreferences, and every write
 * is committed synchronously on the calling thread.
 */
package com.renvovan.rbchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;

/**
 * 关于所有需要用到Preferences机制的存储工具类。
 * 
 * 本类中，相关的东西要么是跟用户有关，要么是跟全局相关，所以用户在切换帐号
 * 时也能体现得出不同用户之间的差异性。
 */
public class PreferencesToolkits
{
	/**
	 * Name of the single preferences file that every method in this class reads and writes.
	 */
	public final static String SHARED_PREFERENCES_SHAREDPREFERENCES = "__sharedpreferences__";

	//---------------------------------------------------- 【是否接收提醒】等系列存储需要的SharedPreferences.KEY值定义
	// 【群聊是否显示昵称】某个群聊中是否显示昵称需要用到SharedPreferences.KEY值的常量定义
	public static final String SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK = "__g_i_s_n__";
	// 【是否接收提醒】某个聊天的提醒开关字段需要用到SharedPreferences.KEY值的常量定义
	public final static String SHARED_PREFERENCES_KEY_CHAT$MSG_TONE = "__g_m_t__";
	// 【是否接收提醒】整个APP全局消息提醒声音的开关字段需要用到SharedPreferences.KEY值的常量定义
	public final static String SHARED_PREFERENCES_KEY_APP_MSG_TONE = "__app_m_t__";
	// 【登录用户名的存储】用户上次登录记录记录需要用到SharedPreferences.KEY值的常量定义
	public static final String SHARED_PREFERENCES_KEY_LOGIN$NAME = "__app_l_n__";
	//----------------------------------------------------

    public final static String SHARED_PREFERENCES_KEY_ENTER_CODE = "__enter_code__";
    // 保存已读的最近好友请求时间戳
    public final static String SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP = "__l_f_r_t__";
	public final static String SHARED_PREFERENCES_INVITATION_CODE = "__invitation_code__";

	/**
	 * Stored per user; returns "" when this user has never saved a code.
	 */
	public static String getInvitationCode(Context context){
		return get(context, SHARED_PREFERENCES_INVITATION_CODE, "");
	}

	public static void setInvitationCode(Context context, String code){
		set(context, SHARED_PREFERENCES_INVITATION_CODE, code);
	}

	public static boolean isAPPMsgToneOpen(Context context)
	{
		// A missing key reads as true, so the app-wide tone stays on until it is explicitly
		// switched off.
		return is(context, SHARED_PREFERENCES_KEY_APP_MSG_TONE, true);
	}

	public static void setAPPMsgToneOpen(Context context, boolean value)
	{
		set(context, SHARED_PREFERENCES_KEY_APP_MSG_TONE, value);
	}

	public static boolean isChatMsgToneOpen(Context context, String chatTypeSign2UID)
	{
		// The chat identifier is appended to the base key, giving each conversation its own
		// switch. With uid "42" and chat "g7" the stored key is "42__g_m_t__g7". An unset chat
		// defaults to true.
		return is(context, SHARED_PREFERENCES_KEY_CHAT$MSG_TONE + chatTypeSign2UID, true);
	}

	public static void setChatMsgToneOpen(Context context, boolean value, String chatTypeSign2UID)
	{
		set(context, SHARED_PREFERENCES_KEY_CHAT$MSG_TONE+ chatTypeSign2UID, value);
	}

	public static boolean isGroupShowNick(Context context, String chatTypeSign2UID)
	{
		// Defaults to true, so nicknames show in a group until the user turns them off for that
		// group.
		return is(context, SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK + chatTypeSign2UID, true);
	}

	public static void setGroupShowNick(Context context, boolean value, String chatTypeSign2UID)
	{
		set(context, SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK + chatTypeSign2UID, value);
		Log.d(TAG, "............. 正在设置 "+SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK+chatTypeSign2UID+"的值："+value);
	}

	public static long getHasReadLatestFriendReqTimestamp(Context context)
	{
		// The literal 0 is an int and there is no int overload, so it widens to long and resolves
		// to get(Context, String, long). The result is 0 when nothing has been marked read.
		return get(context, SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP,  0);
	}

	public static void setHasReadLatestFriendReqTimestamp(Context context, long value)
	{
		set(context, SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP, value);
		Log.d(TAG, "............. 正在设置 "+SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP+"的值："+value);
	}

	//------------------------------------------------------------------------------------------------------ 存储池方法
	private static final String TAG = PreferencesToolkits.class.getSimpleName();

	/**
	 * The editmode flag is not used; read and write paths both get the same MODE_PRIVATE file.
	 */
	public static SharedPreferences getAppDefaultSharedPreferences(Context context, boolean editmode)
	{
		return context.getSharedPreferences(SHARED_PREFERENCES_SHAREDPREFERENCES, Context.MODE_PRIVATE);
	}

	//-------------------------------------------------------------------- 存储池工具方法
	public static boolean is(Context context, String method, boolean defaultValue)
	{
		// The UID prefix is looked up on every call, so after an account switch the same method
		// name reaches a different stored value without any cache to clear.
		return getAppDefaultSharedPreferences(context, false).getBoolean(getLocalUserUid()+method, defaultValue);
	}

	public static String get(Context context, String method, String defaultVlue)
	{
		return getAppDefaultSharedPreferences(context, false).getString(getLocalUserUid()+method, defaultVlue);
	}

	public static long get(Context context, String method, long defaultVlue)
	{
		return getAppDefaultSharedPreferences(context, false).getLong(getLocalUserUid()+method, defaultVlue);
	}

	public static void set(Context context, String method, boolean value)
	{
		// Uses the same UID-prefixed key form as is(), so a value written here is read back only
		// while the same user is logged in.
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(context, true).edit();
		editor.putBoolean(getLocalUserUid()+method, value);
		// commit() writes to disk before returning. Its boolean result is ignored, so a failed
		// write is silent.
		editor.commit();
	}

	public static void set(Context context, String method, String value)
	{
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(context, true).edit();
		editor.putString(getLocalUserUid()+method, value);
		editor.commit();
	}

	public static void set(Context context, String method, long value)
	{
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(context, true).edit();
		editor.putLong(getLocalUserUid()+method, value);
		editor.commit();
	}

	public static void remove(Context context, String key)
	{
		// The key must be given without the UID, because the prefix for the current user is added
		// here, just as the setters add it.
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(context, true).edit();
		editor.remove(getLocalUserUid()+key);
		editor.commit();
	}

	/**
	 * 获得用于key区分的本地id。
	 * @return 不会空，但如果内部ImClientManager无法获得到本地用户数据，则本值会是""
	 */
	private static String getLocalUserUid()
	{
		// With no logged-in user the prefix is "", so values set before login land under bare keys
		// shared by all accounts.
		UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return localUser != null? localUser.getUser_uid():"";
	}

	//------------------------------------------------------------------------------------------ 关于登录帐号记录保存和清理的方法
	/**
	 * 获取上一次登陆的用户名
	 * @param context 程序上下文对象
	 * @return 上一次登陆的用户名，没有则返回null
	 */
	public static LoginInfoToSave getDefaultLoginName(Context context)
	{
		// 先取SharedPreferences
		SharedPreferences settings = PreferencesToolkits.getAppDefaultSharedPreferences(context, true);
		// Read without the UID prefix, unlike the typed helpers, so the last login is found before
		// any user is known.
		String json = settings.getString(SHARED_PREFERENCES_KEY_LOGIN$NAME, null);
		if(json != null)
		{
			// The stored value is the JSON text produced by saveDefaultLoginName, turned back into
			// a LoginInfoToSave.
			return LoginInfoToSave.fromJSON(json);
		}
		return null;
	}

	/**
	 * 设置为下次是否需要自动登陆（全局作用的）。
	 *
	 * @param isAutoLogin true表示下次应该主动登陆本地应用，否则为false
	 */
	public static void setAutoLogin(Context context, boolean isAutoLogin)
	{
		try
		{
			// If no record exists, loginInfo stays null and the save below writes null, which
			// SharedPreferences treats as removing the key.
			LoginInfoToSave loginInfo = getDefaultLoginName(context);
			if (loginInfo != null)
			{
				loginInfo.setAutoLogin(isAutoLogin);
			}
			saveDefaultLoginName(context, loginInfo);
		}
		catch (Exception e)
		{
			// Any failure while parsing or saving is only logged, so callers never see an
			// exception from this method.
			Log.w(TAG, e);
		}
	}

	/**
	 * 把本次登陆的信息保存为下次的默认值。
	 * 说明：如果参数中的loginInfo为null，则本方法会直接清空默认值。
	 *
	 * @param context {@link Context}
	 * @param loginInfo 登陆信息
	 * @see {@link LoginInfoToSave}
	 */
	public static void saveDefaultLoginName(Context context, LoginInfoToSave loginInfo)
	{
		SharedPreferences.Editor spe = PreferencesToolkits.getAppDefaultSharedPreferences(context, true).edit();
		// A null loginInfo stores null, which removes the entry in the same way
		// removeDefaultLoginName does.
		spe.putString(SHARED_PREFERENCES_KEY_LOGIN$NAME, loginInfo==null?null:LoginInfoToSave.toJSON(loginInfo));
		spe.commit();
	}

	/**
	 * 清除已保存的用户登陆信息。
	 *
	 * @param context {@link Context}
	 */
	public static void removeDefaultLoginName(Context context)
	{
		SharedPreferences.Editor spe = PreferencesToolkits.getAppDefaultSharedPreferences(context, true).edit();
		spe.remove(SHARED_PREFERENCES_KEY_LOGIN$NAME);
		spe.commit();
	}
}
