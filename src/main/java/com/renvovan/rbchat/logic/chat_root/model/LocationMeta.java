package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置消息的内容：以JSON形式作为消息内容收发和保存.
 */
public class LocationMeta implements Serializable
{
	/** 位置标题 */
	private String locationTitle;
	/** 位置详细内容（地址） */
	private String locationContent;
	/** 位置预览图片的文件名 */
	private String prewviewImgFileName;
	/** 经度 */
	private double longitude;
	/** 纬度 */
	private double latitude;

	/**
	 * @return 解析出错或json为null时返回null
	 */
	public static LocationMeta fromJSON(String json)
	{
		try
		{
			return new Gson().fromJson(json, LocationMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getLocationTitle()
	{
		return locationTitle;
	}

	public String getLocationContent()
	{
		return locationContent;
	}

	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}
}
