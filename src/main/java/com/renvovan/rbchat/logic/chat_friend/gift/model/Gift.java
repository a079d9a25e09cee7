/*
 * Describes one gift in the catalog. Its fields have getters only and are filled when the catalog
 * JSON is parsed with Gson.
 */
package com.renvovan.rbchat.logic.chat_friend.gift.model;

/**
 * 一种礼物（礼物目录中的一项）：标识、名称、价格、图标资源名和索要礼物时的对白.
 */
public class Gift
{
	/**
	 * gift_ident is the key under which GiftsMeta and GiftInPackageMeta file this gift.
	 */
	private String gift_ident;
	private String gift_name;
	private int price;
	/** 礼物图标的drawable资源名 */
	private String res_drawable_id;
	/** 索要此礼物时显示的对白 */
	private String res_dialogue;

	public String getGift_ident()
	{
		return gift_ident;
	}

	public String getGift_name()
	{
		return gift_name;
	}

	public int getPrice()
	{
		return price;
	}

	/**
	 * Holds a drawable resource name, not a numeric id; GiftsMeta.showGiftDrawable resolves it at
	 * display time.
	 */
	public String getRes_drawable_id()
	{
		return res_drawable_id;
	}

	public String getRes_dialogue()
	{
		return res_dialogue;
	}
}
