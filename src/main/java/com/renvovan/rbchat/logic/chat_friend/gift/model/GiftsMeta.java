/*
 * Holds the gift catalog as an insertion-ordered map from gift ident to gift, filled in one go by
 * setGifts. It offers lookup by ident, a list copy for display, and a helper that shows a gift
 * icon from its resource name.
 */
package com.renvovan.rbchat.logic.chat_friend.gift.model;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 礼物目录（全部礼物，从服务端加载一次后缓存）.
 */
public class GiftsMeta
{
	private final LinkedHashMap<String, Gift> gifts = new LinkedHashMap<>();
	private boolean hasLoaded = false;

	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/**
	 * 放入从服务端加载的礼物目录.
	 */
	public void setGifts(List<Gift> list)
	{
		gifts.clear();
		// If two gifts share an ident, the later one replaces the earlier but keeps the earlier
		// one's place in the order.
		for(Gift g : list)
			gifts.put(g.getGift_ident(), g);
		hasLoaded = true;
	}

	public Gift getGift(String giftIdent)
	{
		return gifts.get(giftIdent);
	}

	public List<Gift> getGifts()
	{
		// Returns a new list in catalog order, so callers such as the adapter can change it
		// without touching the catalog.
		return new ArrayList<>(gifts.values());
	}

	/**
	 * 在ImageView中显示礼物图标.
	 *
	 * @param resDrawableId 图标的drawable资源名
	 */
	public static void showGiftDrawable(Context ctx, ImageView view, String resDrawableId)
	{
		// getIdentifier returns 0 when no drawable has that name, and that 0 is passed to
		// setImageResource. A null view is skipped.
		if(view != null)
			view.setImageResource(ctx.getResources().getIdentifier(resDrawableId, "drawable", ctx.getPackageName()));
	}
}
