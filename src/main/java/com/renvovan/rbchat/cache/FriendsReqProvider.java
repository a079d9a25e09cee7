/*
 * Holds the unread friend-request count and optionally tells observers the new value. Every change
 * goes through setUnreadCount, and the count is clamped at 0.
 */
package com.renvovan.rbchat.cache;

import java.util.Observable;
import java.util.Observer;

/**
 * 好友请求未读数的提供者：未读数变动时（按需）通知观察者，通知参数为新的未读数（Integer）.
 */
public class FriendsReqProvider
{
	/** 未读好友请求数 */
	private int unreadCount = 0;

	/** 未读数变动的观察者们 */
	private final Observable unreadChangedObservable = new Observable()
	{
		@Override
		public void notifyObservers(Object arg)
		{
			// Calling setChanged inside notifyObservers makes each call deliver, even when the
			// count did not change.
			setChanged();
			super.notifyObservers(arg);
		}
	};

	public int getUnreadCount()
	{
		return unreadCount;
	}

	public void setUnreadCount(int count, boolean notify)
	{
		this.unreadCount = count;
		if(notify)
			unreadChangedObservable.notifyObservers(unreadCount);
	}

	/** 在原未读数上累加（未读数最小为0：请求列表打开时已清零，处理掉的请求再减时不为负） */
	public void addUnreadCount(int delta, boolean notify)
	{
		// Example: 1 with delta -3 gives max(0, -2) = 0.
		setUnreadCount(Math.max(0, unreadCount + delta), notify);
	}

	public void incrementUnreadCount(boolean notify)
	{
		addUnreadCount(1, notify);
	}

	public void clearUnreadCount(boolean notify)
	{
		setUnreadCount(0, notify);
	}

	public void addUnreadChangedObserver(Observer o)
	{
		unreadChangedObservable.addObserver(o);
	}

	public void removeUnreadChangedObserver(Observer o)
	{
		unreadChangedObservable.deleteObserver(o);
	}
}
