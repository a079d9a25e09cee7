/*
 * A read-only goods record: its fields are filled by deserialisation and it has only getters, and
 * Serializable lets it be put into an Intent or Bundle.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商城中的一个商品.
 */
public class Device implements Serializable
{
	/**
	 * The id placed in the goods detail page's query string.
	 */
	private String device_id;
	/** 商品名称 */
	private String device_short_name;
	/** 商品描述 */
	private String device_desc;
	/** 售价 */
	private String sale_price;
	/** 品牌宣传图，没有时为null */
	private Feature feature;

	public String getDevice_id()
	{
		return device_id;
	}

	public String getDevice_short_name()
	{
		return device_short_name;
	}

	public String getDevice_desc()
	{
		return device_desc;
	}

	public String getSale_price()
	{
		return sale_price;
	}

	public Feature getFeature()
	{
		return feature;
	}
}
