/*
 * Gives the directory where voice intro recordings are kept.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.content.Context;

import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;

/**
 * 个人语音介绍的辅助方法.
 */
public class UploadPVoiceHelper
{
	/**
	 * 个人语音介绍录音文件的存放目录（以“/”结尾，不存在时即建立），缓存根目录不存在时为null.
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		File rootDir = ToolKits.getDefaultCacheDir();
		if(rootDir == null || !rootDir.exists())
			return null;

		File dir = new File(rootDir, "rainbowchatx_pro/pvoice");
		dir.mkdirs();
		// The returned path ends in a slash, so callers can append a file name directly.
		return dir.getAbsolutePath() + "/";
	}
}
