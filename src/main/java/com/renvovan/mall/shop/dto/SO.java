/*
 * A plain bean of string fields with getters and setters, filled when the order list JSON is
 * parsed. Price and status stay as text: the order screen puts the currency sign in front of the
 * price and matches status against the status renderer's ids.
 */
package com.renvovan.mall.shop.dto;

/**
 * 一个订单（sales order）.
 */
public class SO
{
	/**
	 * The order screen does not display this id.
	 */
	private String so_id;
	private String user_uid;
	/** 所购商品的说明（商品名和件数） */
	private String goods_desc;
	/** 订单总价 */
	private String total_price;
	/** 订单状态：-1无法发货，0未付款，1发货中，2已发货，3已收货 */
	private String status;
	/** 下单时间 */
	private String create_time;

	public String getSo_id()
	{
		return so_id;
	}

	public void setSo_id(String so_id)
	{
		this.so_id = so_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getGoods_desc()
	{
		return goods_desc;
	}

	public void setGoods_desc(String goods_desc)
	{
		this.goods_desc = goods_desc;
	}

	public String getTotal_price()
	{
		return total_price;
	}

	public void setTotal_price(String total_price)
	{
		this.total_price = total_price;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}
}
