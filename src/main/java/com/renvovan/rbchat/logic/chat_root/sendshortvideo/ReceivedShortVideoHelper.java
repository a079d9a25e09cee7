/*
 * Derives the local and server file names for short videos and their thumbnails, finds the cache
 * directories they are kept in, and builds download URLs through AWSS3Helper under the
 * video-message media type. The name builders log a warning and return null on null input. The
 * directory getters return null when the default cache directory is missing or does not exist.
 */
package com.renvovan.rbchat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.util.Log;

import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;

/**
 * 短视频时处理辅助类。
 *
 */
public class ReceivedShortVideoHelper
{
	private static String TAG = ReceivedShortVideoHelper.class.getSimpleName();
	
	/**
	 * 构造短视频文件的缩略图文件名称。<br>
	 *
	 *
	 * @param videoFileName 短视频文件名称
	 * @return 短视频文件缩略图文件名称，如xxdsss.jpg
	 * @see #constructShortVideoThumbName_toServer(String)
	 */
	public static String constructShortVideoThumbName_localSaved(String videoFileName)
	{
		if(videoFileName == null)
		{
			Log.w(TAG, "无效的参数：videoFileName == null!");
			return null;
		}
		
		//== 本地存储用短视频缩略图文件名为：只改扩展名为jpg
		return (FileHelper.getFileNameWithoutExt(videoFileName) + ".jpg");
	}
	
	/**
	 * 构造短视频文件的上传用缩略图文件名称。<br>
	 *
	 * @param videoFileMd5 短视频文件的md5
	 * @return 短视频文件缩略图上传用的文件名称，如sssssss.jpg
	 * @see #constructShortVideoThumbName_localSaved(String)
	 */
	public static String constructShortVideoThumbName_toServer(String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：videoFileMd5 == null!");
			return null;
		}
		
		//== 服务器上的文件命名使用：md5.jpg
		return (videoFileMd5 + ".jpg");
	}

	/**
	 * 使用指定的时间戳和短视频文件名来构造一个新的文件名称（时间戳在前）。<br>
	 *
	 * @param msgTime 短视频消息的发送时间
	 * @param fileNameNoExt 所要转换成的短视频原真实文件名
	 * @return 新文件名称
	 */
	public static String constructShortVideoFileName(long msgTime, String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// For example, msgTime 1700 and name clip give 1700_clip.mp4; the part before the first
		// underscore is what getDurationFromShortVideoFileName parses.
		return (msgTime+"_"+fileNameNoExt+".mp4");
	}

	/**
	 * 取文件名中第一个“_”之前的数值，除以1000后作为时长返回。
	 *
	 * @param videoFileName 短视频文件名称
	 * @return 时长，无法解析时返回0
	 */
	public static int getDurationFromShortVideoFileName(String videoFileName)
	{
		// Reads the text before the first underscore as milliseconds and integer-divides it by
		// 1000, so 15800_a.mp4 gives 15. A non-numeric or empty prefix makes parseLong throw. That
		// exception is swallowed, so the result falls through to 0, the same as for null or a name
		// with no underscore.
		if(videoFileName != null && videoFileName.contains("_"))
		{
			int pos = videoFileName.indexOf("_");
			String durationStr = videoFileName.substring(0, pos);
			try
			{
				return (int)(Long.parseLong(durationStr) / 1000);
			}
			catch(Exception e){}
		}

		return 0;
	}
	
	/**
	 * 先获得默认的短视频文件保存目录并以“/”结束后返回.
	 *
	 * @return 短视频文件保存路径目录（以“/”结束），否则null
	 * @see #getReceivedShortVideoSavedDir()
	 */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		String dir = getReceivedShortVideoSavedDir();
		return dir != null ? dir + "/" : null;
	}
	
	/**
	 * 获得保存短视频文件的目录. 
	 *
	 * @return 短视频文件保存路径目录，否则null
	 */
	public static String getReceivedShortVideoSavedDir()
	{
		File sdcardDir = ToolKits.getDefaultCacheDir();
		// Only the cache root's existence is checked; the subfolder path is appended without being
		// checked or created, so the returned directory may not exist yet.
		return (sdcardDir != null && sdcardDir.exists())
				? sdcardDir.getAbsolutePath() + "/rainbowchatx_pro/shortvideo" : null;
	}
	/**
	 * 先获得默认的短视频首帧预览文件保存目录并以“/”结束后返回.
	 *
	 * @return 短视频首帧预览文件保存路径目录（以“/”结束），否则null
	 * @see #getReceivedShortVideoPreviewSavedDir()
	 */
	public static String getReceivedShortVideoPreviewSavedDirHasSlash()
	{
		String dir = getReceivedShortVideoPreviewSavedDir();
		return dir != null ? dir + "/" : null;
	}
	
	/**
	 * 获得保存短视频首帧预览文件的目录.
	 *
	 * @return 短视频首帧预览文件保存路径目录，否则null
	 */
	public static String getReceivedShortVideoPreviewSavedDir()
	{
		File sdcardDir = ToolKits.getDefaultCacheDir();
		return (sdcardDir != null && sdcardDir.exists())
				? sdcardDir.getAbsolutePath() + "/rainbowchatx_pro/img" : null;
	}

	public static String getShortVideoDownloadURL(Context context_, String shortVideoMessageContent_hasExt, String shortVideoMessageContentBak)
	{
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.VIDEO_MESSAGE, shortVideoMessageContent_hasExt);
	}

	/**
	 * Thumbnails are resolved with the same VIDEO_MESSAGE type as videos, so the two URLs differ
	 * only in the name passed.
	 */
	public static String getShortVideoThumbDownloadURL(Context context_, String shortVideoMessageContentForPreImg, String shortVideoThumbImageMessageContent_moreInfo)
	{
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.VIDEO_MESSAGE, shortVideoMessageContentForPreImg);
	}


}
