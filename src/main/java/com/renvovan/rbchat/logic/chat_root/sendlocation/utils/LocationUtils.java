/*
 * Gives the download URL of a location's uploaded preview image, which is stored in the same place
 * as image-message files. A map preview built from coordinates is always null here.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.utils;

import android.content.Context;

import com.renvovan.rbchat.network.http.AWSS3Helper;

/**
 * 位置消息的预览图地址.
 */
public class LocationUtils
{
	/**
	 * 位置预览图（随位置消息上传的图片文件，与图片消息的图片存放在一处）的下载地址.
	 *
	 * @param fileName 预览图文件名
	 * @param needDump 未使用
	 */
	public static String getPreviewImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.IMAGE_MESSAGE, fileName);
	}

	/**
	 * 按经纬度生成的地图预览图地址：本应用没有地图服务，故为null（界面显示默认的位置预览图）.
	 */
	public static String getPreviewImageDownloadURL2(Context context, double longitude, double latitude)
	{
		return null;
	}
}
