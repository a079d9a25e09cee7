/*
 * Holds the gifts the local user owns as a map from gift ident to count, kept in insertion order.
 * setCounts loads the whole map from the server, and receivedNewGift adds one gift at a time.
 */
package com.renvovan.rbchat.logic.chat_friend.gift.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本地用户礼物包中的礼物（收到的礼物及其个数）.
 */
public class GiftInPackageMeta
{
	/** 礼物标识 → 个数 */
	private final LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
	/**
	 * Set true by setCounts and never reset in this class; a fresh object is needed to force a
	 * reload.
	 */
	private boolean hasLoaded = false;

	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/**
	 * 放入从服务端加载的礼物包.
	 */
	public void setCounts(Map<String, Integer> fromServer)
	{
		// Clearing first means idents missing from the new data disappear instead of keeping stale
		// counts.
		counts.clear();
		counts.putAll(fromServer);
		hasLoaded = true;
	}

	public Map<String, Integer> getCounts()
	{
		return counts;
	}

	/**
	 * 收到一个新礼物：礼物包中此礼物的个数加1.
	 */
	public void receivedNewGift(Gift gift)
	{
		// A null gift is ignored. Otherwise an absent ident starts at 1 and a present one goes up
		// by one, for example 2 becomes 3.
		if(gift != null)
			counts.merge(gift.getGift_ident(), 1, Integer::sum);
	}
}
