package com.renvovan.mall.logic.shop;

import com.renvovan.mall.shop.dto.Device;

import java.util.ArrayList;

/**
 * 商品数据的缓存器：保存最近一次从服务端查到的商品列表.
 */
public class GoodsProvider
{
	private final ArrayList<Device> rosterData = new ArrayList<Device>();
	/** 是否已从服务端加载过 */
	private boolean hasInit = false;

	/**
	 * 缓存的商品列表（同一个实例，刷新时只替换其中的内容）.
	 */
	public ArrayList<Device> getRosterData()
	{
		return rosterData;
	}

	public boolean isHasInit()
	{
		return hasInit;
	}
}
