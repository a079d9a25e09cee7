/*
 * Maps a Uri to a local File: a file Uri gives its path directly, a content Uri is looked up
 * through its data column, and every other case, including a null Uri or any query error, yields
 * null.
 */
package com.selsatec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 把Uri转成本地文件.
 */
public class UriToFileHelper
{
	/**
	 * Uri对应的本地文件（file:的Uri直接取路径，content:的Uri查其数据列）.
	 *
	 * @return 文件，无法对应到本地文件时为null
	 */
	public static File uri2File(Context context, Uri uri)
	{
		if(uri == null)
			return null;
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath());
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			// The cursor is closed by try-with-resources; a null cursor, an empty result or a null
			// column falls through to the final null.
			try(Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null))
			{
				if(c != null && c.moveToFirst() && !c.isNull(0))
					return new File(c.getString(0));
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return null;
	}
}
