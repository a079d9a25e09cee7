/*
 * A read-only holder of one picture path, filled by deserialisation and serialized along with its
 * goods.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品的品牌宣传图（商城首页顶部的图片广告位显示它）.
 */
public class Feature implements Serializable
{
	/** 图片相对于商城图片根目录的路径 */
	private String pic_path;

	public String getPic_path()
	{
		return pic_path;
	}
}
