/*
 * Builds album photo download URLs and uploads album photos, both against the HTTP server root
 * from Const.
 */
package com.renvovan.rbchat.logic.profile.photo;

import android.content.Context;

import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.network.http.HttpFileUploadHelper;

import java.io.File;
import java.util.HashMap;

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
		// For a.jpg the thumbnail URL is the root plus user_photo/th_a.jpg; context is not used.
		return Const.getHTTP_SERVER_ROOT_URL() + "user_photo/" + fileName;
	}

	/**
	 * 把一张照片上传为用户的相册照片（阻塞，勿在主线程调用）.
	 *
	 * @return true表示上传成功
	 */
	public static boolean uploadPhoto(String uid, File photo)
	{
		HashMap<String, String> params = new HashMap<>();
		// The uid and file name go as form fields, and the file name is also the name of the file
		// part.
		params.put("user_uid", uid);
		params.put("file_name", photo.getName());
		return HttpFileUploadHelper.uploadFile(Const.getHTTP_SERVER_ROOT_URL() + "user_photo_upload"
				, photo.getName(), photo.getAbsolutePath(), params);
	}
}
