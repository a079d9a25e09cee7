package com.renvovan.mall.logic.shop;

/**
 * 购物车数据的缓存器：保存最近一次从服务端查到的购物车商品总件数.
 */
public class ShopCarProvider
{
	/** 购物车中所有商品的总件数 */
	private int goodsCount = 0;

	public int getGoodsCount()
	{
		return goodsCount;
	}

	public void setGoodsCount(int goodsCount)
	{
		this.goodsCount = goodsCount;
	}
}
