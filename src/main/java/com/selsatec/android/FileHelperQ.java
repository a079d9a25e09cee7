/*
 * Reads files through content uris. copyFile streams a uri's bytes into a local file using the
 * application context captured by AppManager. getFileInfoByUri queries the provider for display
 * name, size and last-modified time, and asks the resolver for the MIME type. Both report failure
 * as false or null instead of throwing.
 */
package com.selsatec.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.selsatec.epc.common.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按Uri访问文件的工具（Android Q及以上不能直接按路径读取共享存储中的文件）.
 */
public class FileHelperQ
{
	/**
	 * Uri所指文件的信息.
	 */
	public static class FileInfo
	{
		private String name;
		private String type;
		private long size;
		private long lastModified;

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public long getSize()
		{
			return size;
		}

		public long getLastModified()
		{
			return lastModified;
		}
	}

	/**
	 * 把Uri所指文件的内容复制到dest.
	 *
	 * @return true表示复制成功
	 */
	public static boolean copyFile(Uri src, File dest)
	{
		// Null until some activity has gone through AppManager.activityResumed, so a copy
		// attempted before that returns false.
		Context context = AppManager.appContext();
		if(context == null || src == null || dest == null)
			return false;
		File parent = dest.getParentFile();
		// Missing parent folders are created first; otherwise opening the output stream would
		// fail.
		if(parent != null && !parent.exists())
			parent.mkdirs();
		try(InputStream in = context.getContentResolver().openInputStream(src); OutputStream out = new FileOutputStream(dest))
		{
			// openInputStream can return null; by this point the output file has already been
			// opened.
			if(in == null)
				return false;
			FileHelper.copy(in, out);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 读取Uri所指文件的名称、类型、大小和修改时间.
	 *
	 * @return 文件信息，读不到时为null
	 */
	public static FileInfo getFileInfoByUri(Context context, Uri uri)
	{
		if(uri == null)
			return null;
		try(Cursor c = context.getContentResolver().query(uri, null, null, null, null))
		{
			// A null cursor or one with no row gives null rather than an empty FileInfo.
			if(c == null || !c.moveToFirst())
				return null;
			FileInfo fi = new FileInfo();
			int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			// A provider without a display-name column leaves the name null.
			fi.name = (i >= 0 ? c.getString(i) : null);
			i = c.getColumnIndex(OpenableColumns.SIZE);
			// Missing or null columns become 0, so to callers 0 means unknown rather than an empty
			// file; lastModified below follows the same rule.
			fi.size = (i >= 0 && !c.isNull(i) ? c.getLong(i) : 0);
			i = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
			fi.lastModified = (i >= 0 && !c.isNull(i) ? c.getLong(i) : 0);
			fi.type = context.getContentResolver().getType(uri);
			return fi;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
