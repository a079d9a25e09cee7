/*
 * Holds shared helpers for the chat app. It checks @-mentions against the local user, shows a
 * forced logout dialog and sends the user to the login screen, picks a cache directory, formats
 * the current date, shows the custom success or failure toast, and sorts files by name. The dialog
 * helpers post their work to the main thread through MBThreadPoolExecutor. Logout is delegated to
 * LoginActivity.doLogoutNoConfirm, with login-screen navigation done in its completion callback.
 * Auto-login is turned off before that redirect.
 */
package com.renvovan.rbchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.LoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class ToolKits {
	public final static String TAG = ToolKits.class.getSimpleName();

	/**
	 * Returns true when the mention list holds "0" or the local user's UID. It returns false for a
	 * null list, a missing local user or any exception, because failures are logged and the
	 * initial false is kept.
	 */
	public static boolean isAtMe(String[] pLst){
		boolean isAtMe = false;
		try
		{
			// Throws if no local user is set; the catch below turns that into a plain false.
			String myUID = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
			isAtMe = (com.selsatec.android.ToolKits.matchInStringArray(pLst, "0"))||(com.selsatec.android.ToolKits.matchInStringArray(pLst, myUID));
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return isAtMe;
	}


	/**
	 * 显示一个AlertDialog对话框并退出app到登录界面。
	 * <p>
	 * 如果当前没有可用的Activity，则仅以Toast方式提示。
	 *
	 * @param ctx {@link Context}
	 * @param title 对话框标题
	 * @param message 对话框内容
	 */
	public static void showAlertAndGotoLogin(Context ctx, String title, String message) {
		// Everything runs on the main thread because it touches the current Activity and builds a
		// dialog. The method itself returns at once.
		MBThreadPoolExecutor.runOnMainThread(() -> {
			try{
				Activity mainActivity = AppManager.currentActivity();
				// With no foreground Activity the message only appears as a toast. Auto-login is
				// left unchanged and no logout happens in this case.
				if(mainActivity == null) {
					WidgetUtils.showToast(ctx, message, WidgetUtils.ToastType.WARN);
					return;
				}

				// 设置不要自动登录
				PreferencesToolkits.setAutoLogin(ctx, false);

				// The dialog is built on the current Activity, not on ctx, because a dialog needs
				// an Activity window. Pressing the button is the only path to exitAndGotoLogin.
				AlertDialog.Builder dailog = new AlertDialog.Builder(mainActivity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(ctx.getString(R.string.general_got_it),
								(dialog, which) -> ToolKits.exitAndGotoLogin(ctx));
				AlertDialog alertDialog = dailog.show();
				// Touching outside cannot close the dialog, so the user must press the button that
				// logs out.
				alertDialog.setCanceledOnTouchOutside(false);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		});
	}

	/**
	 * 看看是否是系统管理员。
	 *
	 * @param uid 用户UID
	 * @return 是的话返回true
	 */
	public static boolean isSystemAdmin(String uid)
	{
		return "10000".equals(uid);
	}

	public static boolean isChinese_SimplifiedChinese() {
		String lang = Locale.getDefault().getLanguage();
		System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+lang);
		// Both checks must pass: the device language must be "zh" (any case) and
		// CountryHelper.isChina() must return true.
		return lang != null && lang.equalsIgnoreCase("zh") && CountryHelper.isChina();
	}

	/**
	 * 注销并跳转到登录界面。
	 *
	 * @param ctx {@link Context}
	 * @see IntentFactory#createLoginIntent(Context)
	 */
	public static void exitAndGotoLogin(Context ctx) {
		// The redirect runs in the logout completion callback, so the login screen opens only
		// after doLogoutNoConfirm signals it is done.
		LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, (observable, o) -> {
			// 注销后无条件下次不要自动登录
			PreferencesToolkits.setAutoLogin(ctx, false);
			Context con = MyApplication.getInstance2();
			Intent loginIt = IntentFactory.createLoginIntent(con);
			// The intent is started from the application context, not an Activity, so Android
			// requires FLAG_ACTIVITY_NEW_TASK.
			loginIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The stored token is cleared before the login screen starts, so the new screen does
			// not see the old session's token.
			MyApplication.token = null;
			con.startActivity(loginIt);
		});
	}

	/**
	 * 获取最佳的cache目录对象（优先外部缓存目录，取不到时使用内部缓存目录）。
	 *
	 * @return 如果返回的File为null，则表示获得目录失败，否则不会null。
	 * @see #getDefaultCacheDir(Context)
	 */
	public static File getDefaultCacheDir()
	{
		return getDefaultCacheDir(MyApplication.getInstance2());
	}

	/**
	 * 获取最佳的cache目录对象（优先外部缓存目录，取不到时使用内部缓存目录）。
	 *
	 * @param ctx {@link Context}
	 * @return 如果返回的File为null，则表示获得目录失败，否则不会null。
	 */
	public static File getDefaultCacheDir(Context ctx)
	{
		try
		{
			File cacheDir = ctx.getExternalCacheDir();
			// getExternalCacheDir() returns null when shared storage is unavailable, so the
			// internal cache directory is used instead.
			if(cacheDir == null)
				cacheDir = ctx.getCacheDir();
			return cacheDir;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	/**
	 * 显示程序发生致命错误的对话框。
	 *
	 * @param ctx {@link Context}
	 */
	public static void fetalErrorAlert(final Context ctx) {
		// Posted to the main thread so it can be called from background work. The dialog is built
		// on ctx as passed in.
		MBThreadPoolExecutor.runOnMainThread(() -> {
			try
			{
				AlertDialog.Builder dailog = new AlertDialog.Builder(ctx).setTitle(
						ctx.getResources().getString(R.string.general_prompt))
						.setMessage("很遗憾，出现不可恢复故障，请退出APP后再试。")
						.setPositiveButton(ctx.getResources().getString(R.string.general_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Logout is wrapped in its own try, because exceptions
											// thrown inside the click handler are outside the
											// outer catch.
											LoginActivity.doLogoutNoConfirm(ctx, true, null);
										} catch (Exception e) {
											Log.e(TAG, e.getMessage(), e);
										}
									}
								});
				dailog.show();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		});
	}

	/**
	 * 获取当前时间戳
	 * @return  时间戳
	 */
	public static long getTimeStamp() {
		long timeStampValue = System.currentTimeMillis();
		return timeStampValue;
	}

	/**
	 * 获取当前日期
	 * @return 日期
	 */
	public static String getDate() {
		String dateStr = "";
		// The pattern uses the default locale and produces text like 2024-05-09, zero-padded and
		// with a four-digit year.
		SimpleDateFormat asd = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		dateStr = asd.format(date);
		return  dateStr;
	}

	/**
	 * 显示一个标准的提示框。
	 *
	 * @param context {@link Context}
	 * @param textResId 通知文本内容
	 * @see #showCommonTosat(Context, boolean, String, int)
	 */
	public static void showCommonTosat(Context context, boolean success, int textResId, int lenght)
	{
		// Resolves the string resource and delegates, so both overloads show the same layout.
		showCommonTosat(context, success, context.getString(textResId), lenght);
	}

	/**
	 * 显示一个标准的提示框。
	 *
	 * @param context {@link Context}
	 * @param textStr 通知文本内容
	 */
	public static void showCommonTosat(Context context, boolean success, String textStr, int lenght)
	{
		// Inflates the shared toast layout and fills its text and icon. The icon is the "right"
		// image when success is true and the "wrong" image otherwise.
		View toastRoot = (LayoutInflater.from(context)).inflate(R.layout.common_toast, null);
		((TextView) toastRoot.findViewById(R.id.common_toast_text)).setText(textStr);
		ImageView image = ((ImageView) toastRoot.findViewById(R.id.common_toast_icon));
		int iconId = success?R.drawable.common_toast_image_right:R.drawable.common_toast_image_wrong;
		image.setImageDrawable(context.getResources().getDrawable(iconId));

		Toast toastStart = new Toast(context);
		toastStart.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// The lenght value goes straight to Toast.setDuration, so it should be Toast.LENGTH_SHORT
		// or Toast.LENGTH_LONG.
		toastStart.setDuration(lenght);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Sorts files by name alphabetically, ignoring case.
	 */
	public static class FileNameComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			// A null file or name compares as equal to anything, so such entries are not reordered
			// against their neighbours.
			if(o1 == null || o1.getName() == null || o2 == null || o2.getName() == null)
				return 0;
			// Case is ignored, so "a.txt" and "A.txt" compare as 0, and "B.txt" sorts after
			// "a.txt".
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}
}
