/*
 * Opens a local file in another app. It derives a MIME type from the file extension, wraps the
 * file in a FileProvider content uri under the package-name authority, grants read access and
 * starts an ACTION_VIEW intent.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.selsatec.epc.common.file.FileHelper;

import java.io.File;

/**
 * 用其它应用打开本地文件.
 */
public class OpenFileUtil
{
	/**
	 * 可交给其它应用访问的文件Uri（经本应用的FileProvider，authority为"包名.fileprovider"）.
	 */
	public static Uri getUri(Context context, File file)
	{
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/**
	 * 用能打开此类文件的应用打开文件.
	 *
	 * @return false表示没有能打开它的应用
	 */
	public static boolean openFile(Context context, String filePath)
	{
		File file = new File(filePath);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.getFileExName(filePath).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUri(context, file), type != null ? type : "*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			// Only a missing handler is turned into false; other exceptions from startActivity
			// propagate.
			return false;
		}
	}
}
