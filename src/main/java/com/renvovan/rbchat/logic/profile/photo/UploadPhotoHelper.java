package com.renvovan.rbchat.logic.profile.photo;

import android.content.Context;

import com.renvovan.rbchat.Const;

/**
 * 个人相册照片的辅助方法.
 */
public class UploadPhotoHelper
{
	/**
	 * 相册照片（或其缩略图：文件名加“th_”前缀）的下载地址.
	 */
	public static String getPhotoDownloadURL(Context context, String fileName)
	{
		return Const.getHTTP_SERVER_ROOT_URL() + "user_photo/" + fileName;
	}
}
