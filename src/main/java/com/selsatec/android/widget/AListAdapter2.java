/*
 * Base adapter for AdapterView lists backed by a List of T; subclasses supply getView using
 * itemResId and layoutInflater. Counts and bounds checks treat a null list as empty, and each item
 * id is simply its position.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView、GridView等的Adapter模板类：数据是一个列表，子类实现getView.
 */
public abstract class AListAdapter2<T> extends BaseAdapter
{
	protected Activity context;
	protected LayoutInflater layoutInflater;
	/** 列表项的布局（子类在getView中使用） */
	protected int itemResId;
	protected List<T> listData;

	public AListAdapter2(Activity context, int itemResId)
	{
		this.context = context;
		this.itemResId = itemResId;
		this.layoutInflater = LayoutInflater.from(context);
		// createListData runs inside this constructor, before subclass field initializers, so an
		// override must not read subclass fields.
		this.listData = createListData();
	}

	/**
	 * 创建初始的列表数据（默认是一个空列表）.
	 */
	protected List<T> createListData()
	{
		return new ArrayList<T>();
	}

	public List<T> getListData()
	{
		return listData;
	}

	public void setListData(List<T> listData)
	{
		this.listData = listData;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * 在列表末尾加一项（由调用者刷新列表）.
	 */
	public void addItem(T item)
	{
		listData.add(item);
	}

	/**
	 * position是否为列表中的有效位置.
	 */
	public boolean checkIndexValid(int position)
	{
		return listData != null && position >= 0 && position < listData.size();
	}

	/**
	 * 删除指定位置的列表项并刷新列表.
	 */
	public void removeItem(int position)
	{
		// Unlike addItem, removal notifies the view at once; an out-of-range position throws from
		// List.remove.
		listData.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public T getItem(int position)
	{
		return listData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
