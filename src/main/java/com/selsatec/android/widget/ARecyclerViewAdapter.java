/*
 * Base RecyclerView adapter backed by a List of T that attaches optional click and long-click
 * listeners to each bound item view and reports the item's position at the moment of the click. It
 * registers an observer on itself so every notifyDataSetChanged also calls the dataSetChanged
 * hook. Subclasses create view holders from itemResId and must call super.onBindViewHolder to keep
 * the listeners.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的Adapter模板类：数据是一个列表，列表项被点击、长按时通知监听；数据改变后调用{@link #dataSetChanged()}.
 */
public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * 列表项点击的监听.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(int index);
	}

	/**
	 * 列表项长按的监听.
	 */
	public interface OnLongClickListener
	{
		/** @return true表示已处理 */
		boolean onLongClick(int index);
	}

	protected Activity context;
	protected LayoutInflater layoutInflater;
	/** 列表项的布局（子类在onCreateViewHolder中使用） */
	protected int itemResId;
	protected List<T> listData;

	private final OnItemClickListener onItemClickListener;
	private final OnLongClickListener onLongClickListener;

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener)
	{
		this(context, itemResId, onItemClickListener, null);
	}

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener, OnLongClickListener onLongClickListener)
	{
		this.context = context;
		this.itemResId = itemResId;
		this.layoutInflater = LayoutInflater.from(context);
		this.onItemClickListener = onItemClickListener;
		this.onLongClickListener = onLongClickListener;
		this.listData = createListData();
		// onChanged fires only for whole-set notifications; range notifications such as
		// notifyItemInserted do not reach dataSetChanged.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				dataSetChanged();
			}
		});
	}

	/**
	 * 创建初始的列表数据（默认是一个空列表）.
	 */
	protected List<T> createListData()
	{
		return new ArrayList<T>();
	}

	/**
	 * 数据整体改变（notifyDataSetChanged）后调用，子类可据此刷新界面的其它部分.
	 */
	protected void dataSetChanged()
	{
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

	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	/**
	 * 指定位置的数据，位置无效时为null.
	 */
	public T getItem(int index)
	{
		return checkIndexValid(index) ? listData.get(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return listData == null ? 0 : listData.size();
	}

	/**
	 * 给列表项设置点击和长按监听（子类覆盖时先调用本方法）.
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		if(onItemClickListener != null)
			holder.itemView.setOnClickListener(v -> {
				// The position is read when clicked rather than captured at bind time, so items
				// moved since binding report their current index; NO_POSITION, e.g. for an item
				// removed but not yet laid out, is ignored.
				if(holder.getAdapterPosition() != RecyclerView.NO_POSITION)
					onItemClickListener.onItemClick(holder.getAdapterPosition());
			});
		if(onLongClickListener != null)
			holder.itemView.setOnLongClickListener(v -> holder.getAdapterPosition() != RecyclerView.NO_POSITION
					&& onLongClickListener.onLongClick(holder.getAdapterPosition()));
	}
}
