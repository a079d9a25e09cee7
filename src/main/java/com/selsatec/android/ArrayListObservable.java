/*
 * Wraps an ArrayList and pushes change notices to java.util.Observer instances. Each mutating
 * method takes a notify flag or defaults it to true. When set, it builds an UpdateDataToObserver
 * naming the kind of change (add, remove, or unknow for bulk replace and clear) and the affected
 * element, then passes it to the overridden notifyObservers. That override marks the observable as
 * changed first, so every notice is delivered. Changes made directly on the list from getDataList
 * skip this path.
 */
package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 可被观察的列表数据：数据改动时（按需）通知各Observer.
 * <p>
 * 通知的参数是{@link UpdateDataToObserver}，说明改动的类型及改动的那条数据.
 */
public class ArrayListObservable<E> extends Observable
{
	/**
	 * Replaced wholesale by putDataList, so a list obtained earlier from getDataList is no longer
	 * the one held here after a replace.
	 */
	private ArrayList<E> dataList = new ArrayList<E>();

	/**
	 * 改动类型.
	 */
	public enum UpdateTypeToObserver
	{
		add,
		remove,
		/**
		 * Used for bulk replace and clear, where no single element is carried and extraData is
		 * null.
		 */
		unknow
	}

	/**
	 * 通知Observer时的参数：改动类型及改动的数据.
	 */
	public static class UpdateDataToObserver<T>
	{
		private UpdateTypeToObserver updateType;
		private T extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType()
		{
			return updateType;
		}

		public T getExtraData()
		{
			return extraData;
		}
	}

	/**
	 * 列表数据本身（ArrayList），直接改动它不会通知Observer.
	 */
	public ArrayList<E> getDataList()
	{
		return dataList;
	}

	/**
	 * 用新列表替换全部数据.
	 *
	 * @param notify true表示通知Observer
	 */
	public void putDataList(ArrayList<E> list, boolean notify)
	{
		// A null argument becomes an empty list, so dataList is never null and later calls on it
		// do not throw NullPointerException.
		dataList = (list != null ? list : new ArrayList<E>());
		if(notify)
			notifyObservers(new UpdateDataToObserver<E>(UpdateTypeToObserver.unknow, null));
	}

	public E get(int location)
	{
		return dataList.get(location);
	}

	/**
	 * 在末尾加入一条数据并通知Observer.
	 */
	public void add(E e)
	{
		// Appending is an insert at index size(); with 3 elements this inserts at index 3.
		add(dataList.size(), e, true);
	}

	/**
	 * 在指定位置加入一条数据并通知Observer.
	 */
	public void add(int location, E e)
	{
		add(location, e, true);
	}

	/**
	 * 在指定位置加入一条数据.
	 *
	 * @param notify true表示通知Observer
	 */
	public void add(int location, E e, boolean notify)
	{
		dataList.add(location, e);
		if(notify)
			notifyObservers(new UpdateDataToObserver<E>(UpdateTypeToObserver.add, e));
	}

	/**
	 * 移除指定位置的数据.
	 *
	 * @param notify true表示通知Observer
	 * @return 被移除的数据
	 */
	public E remove(int location, boolean notify)
	{
		// An out-of-range location throws IndexOutOfBoundsException here, before any notice is
		// sent.
		E removed = dataList.remove(location);
		if(notify)
			notifyObservers(new UpdateDataToObserver<E>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	/**
	 * 清空数据.
	 *
	 * @param notify true表示通知Observer
	 */
	public void clear(boolean notify)
	{
		dataList.clear();
		if(notify)
			notifyObservers(new UpdateDataToObserver<E>(UpdateTypeToObserver.unknow, null));
	}

	/**
	 * 通知所有Observer（数据总是视为已改动）.
	 */
	@Override
	public void notifyObservers(Object data)
	{
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag after notifying. Setting the flag on every call makes each notice reach the
		// observers.
		setChanged();
		super.notifyObservers(data);
	}

	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}
}
