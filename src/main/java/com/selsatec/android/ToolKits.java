/*
 * A set of static helpers for strings, media and system UI: formatted resources, email and array
 * checks, badge and duration text, pinyin, video metadata, saving to the gallery, clipboard,
 * browser and soft keyboard. Pinyin uses an ICU transliterator that is created on first use and
 * guarded by the method's lock. The two video helpers share a release step that swallows errors,
 * so a failed release does not change the returned value.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.icu.text.Transliterator;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selsatec.epc.common.file.FileHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * 常用的Android工具方法.
 */
public class ToolKits
{
	/**
	 * The local part allows word characters, dots, plus and hyphen; the domain must have at least
	 * two dot-separated labels, so a domain without a dot is rejected.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private static Transliterator toPinyin = null;

	/**
	 * 取得字符串资源并用参数填充其中的{0}、{1}...占位符.
	 */
	public static String i18n(Context context, int resId, Object... args)
	{
		String pattern = context.getString(resId);
		// Without args the text is returned unformatted. A literal apostrophe or brace is then
		// kept, whereas MessageFormat would treat it as syntax.
		return (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
	}

	/**
	 * 是否为合法的电子邮件地址.
	 */
	public static boolean isEmail(String str)
	{
		return str != null && EMAIL.matcher(str).matches();
	}

	/**
	 * 数组中是否有与str相同的元素.
	 */
	public static boolean matchInStringArray(String[] array, String str)
	{
		if(array == null || str == null)
			return false;
		for(String s : array)
		{
			// equals is called on str, so null elements in the array are skipped without error.
			if(str.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * 角标上显示的数字文本：小于等于0时为空串，大于99时为"99+".
	 */
	public static String getBadgeViewString(int number)
	{
		if(number <= 0)
			return "";
		// For example, 5 gives "5" and 100 gives "99+".
		return number > 99 ? "99+" : String.valueOf(number);
	}

	/**
	 * 把秒数格式化成"分:秒"，如"03:07".
	 */
	public static String durationFormatToString(long seconds)
	{
		// Minutes are not capped at 59: 3725 seconds gives "62:05".
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 汉字转成拼音（小写、无声调、各字拼音间无分隔），其它字符原样保留.
	 */
	public static synchronized String getPinyin(String str)
	{
		if(str == null)
			return null;
		try
		{
			if(toPinyin == null)
				toPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < str.length(); i++)
			{
				// Checked one UTF-16 unit at a time, so Han characters outside the basic plane,
				// stored as surrogate pairs, are copied unchanged.
				char c = str.charAt(i);
				// 只转换汉字，以免改变其它字符
				if(Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
					sb.append(toPinyin.transliterate(String.valueOf(c)));
				else
					sb.append(c);
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			// If the transliterator cannot be created or fails, the input comes back unchanged.
			return str;
		}
	}

	/**
	 * 文件的MD5码.
	 */
	public static String getFileMD5(String filePath) throws Exception
	{
		return FileHelper.getFileMD5(new File(filePath));
	}

	/**
	 * 视频文件的时长（毫秒），读不到时为0.
	 */
	public static long getVideoDuration(String videoPath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoPath);
			String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration comes as millisecond text. A missing value gives 0, and an unparsable
			// one lands in the catch, which also returns 0.
			return d == null ? 0 : Long.parseLong(d);
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			// Runs on every path, including the returns inside try and catch.
			release(mmr);
		}
	}

	/**
	 * 视频文件的第一帧图像，读不到时为null.
	 */
	public static Bitmap getFirstFrameForVideo(String videoPath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoPath);
			// getFrameAtTime with one argument picks the sync frame closest to time 0
			// microseconds.
			return mmr.getFrameAtTime(0);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			release(mmr);
		}
	}

	private static void release(MediaMetadataRetriever mmr)
	{
		try
		{
			mmr.release();
		}
		catch (Exception e)
		{
			// 释放失败不影响结果
		}
	}

	/**
	 * 把图片保存到系统相册.
	 *
	 * @return true表示保存成功
	 */
	public static boolean saveBmp2Gallery(Context context, Bitmap bmp)
	{
		try
		{
			// A millisecond timestamp serves as both title and description.
			String name = "IMG_" + System.currentTimeMillis();
			// insertImage returns the new entry's uri string, or null on failure.
			return MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, name, name) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 把文本复制到剪贴板.
	 */
	public static void copyTextToClipborad(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 用系统浏览器打开网址.
	 */
	public static void openWithSystemBrowsers(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ActivityNotFoundException is not caught here when no app can handle the URL.
		context.startActivity(intent);
	}

	/**
	 * 隐藏输入法.
	 */
	public static void hideInputMethod(Context context, View view)
	{
		if(view == null)
			return;
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示输入法（输入焦点先移到view）.
	 */
	public static void showInputMethod(Context context, View view)
	{
		// Focus is moved first, because showSoftInput acts on the view that is receiving input.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is a request that the system may decline.
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
