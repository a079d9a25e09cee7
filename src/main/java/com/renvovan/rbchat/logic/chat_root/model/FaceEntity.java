package com.renvovan.rbchat.logic.chat_root.model;

import android.graphics.drawable.Drawable;

/**
 * 一个表情：资源名、描述文字（即在消息文本中的形式，如"[/smile]"）及其图片.
 */
public class FaceEntity
{
	/** 表情图片的资源名 */
	private String name;
	/** 表情在消息文本中的描述文字 */
	private String desc;
	/** 表情图片 */
	private Drawable image;

	public FaceEntity(String name, String desc, Drawable image)
	{
		this.name = name;
		this.desc = desc;
		this.image = image;
	}

	public String getDesc()
	{
		return desc;
	}

	public Drawable getImage()
	{
		return image;
	}
}
