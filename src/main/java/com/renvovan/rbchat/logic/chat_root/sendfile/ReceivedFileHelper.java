/*
 * Gives the storage directory for received files, under the app's default cache directory, and
 * builds a large file's download URL from its md5 and name.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.content.Context;

import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;

/**
 * 保存接收到的文件数据时存放/读取的目录助手。
 *
 *
 */
public class ReceivedFileHelper 
{
	/**
	 * 获得保存收到的文件流数据时要存放到的目录并保证以“/”结尾.
	 * 
	 * @return 缓存目录不可用时返回null
	 */
	public static String getReceivedFileSavedDirHasSlash()
	{
		String dir = getReceivedFileSavedDir();
		// null is passed through when the cache directory is unavailable.
		return dir == null ?  null : (dir + "/");
	}
	/**
	 * 获得保存收到的文件流数据时要存放到的目录.
	 * 
	 * @return 缓存目录不可用时返回null
	 */
    public static String getReceivedFileSavedDir()
    {
		File pathRoot = ToolKits.getDefaultCacheDir();
		// Returns null if the cache root is missing; the subdirectory itself is not created here.
		if(pathRoot != null && pathRoot.exists())
		{
			// 缓存目录下的rainbowchatx_pro/file目录
			return pathRoot.getAbsolutePath() + "/rainbowchatx_pro/file";
		}

		return null;
	}

	/**
	 * 获得大文件的下载地址.
	 *
	 * @param context
	 * @param fileMd5
	 * @param fileLength
	 * @param fileName
	 * @return
	 */
	public static String getBigFileDownloadURL(Context context, String fileMd5, long fileLength, String fileName) {
		// The object key joins md5 and name with an underscore, e.g. "abc" and "a.pdf" give
		// "abc_a.pdf".
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.LARGE_FILE, fileMd5 + "_" + fileName);
	}
}
