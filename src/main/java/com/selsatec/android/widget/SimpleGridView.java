/*
 * Builds a GridView from caller-supplied layout and view ids and shows one DefaultElementDTO per
 * cell, with the name in a TextView and the icon in an ImageView. The adapter reads the caller's
 * list by position, so the list's size and order define the cells. Clicking a cell looks up the
 * element at the same position and passes it to its action's actionPerformed. DefaultItemAction
 * carries an integer id that subclasses can use to tell features apart.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 图标加名称的网格：每格显示一个{@link DefaultElementDTO}，点某格即执行其动作.
 */
public class SimpleGridView extends FrameLayout
{
	/**
	 * 网格中一格的数据：名称、图标和点击时执行的动作.
	 */
	public static class DefaultElementDTO
	{
		/**
		 * May be null; clicking a cell whose action is null does nothing.
		 */
		private final DefaultItemAction action;
		private final String name;
		private final Drawable icon;

		public DefaultElementDTO(DefaultItemAction action, String name, Drawable icon)
		{
			this.action = action;
			this.name = name;
			this.icon = icon;
		}

		public DefaultItemAction getAction()
		{
			return action;
		}

		public String getName()
		{
			return name;
		}

		public Drawable getIcon()
		{
			return icon;
		}
	}

	/**
	 * 点击网格中一格时执行的动作（带该格功能的id）.
	 */
	public abstract static class DefaultItemAction implements Action
	{
		/**
		 * Protected so that subclass actions can branch on which feature was clicked.
		 */
		protected int id;

		public DefaultItemAction(int id)
		{
			this.id = id;
		}
	}

	private final GridView gridview;

	/**
	 * @param layoutResId 网格的布局
	 * @param gridViewId 布局中GridView的id
	 * @param itemLayoutResId 一格的布局
	 * @param itemNameViewId 一格中显示名称的TextView的id
	 * @param itemImageViewId 一格中显示图标的ImageView的id
	 * @param data 各格的数据
	 */
	public SimpleGridView(Activity activity, int layoutResId, int gridViewId, final int itemLayoutResId
			, final int itemNameViewId, final int itemImageViewId, final ArrayList<DefaultElementDTO> data)
	{
		super(activity);
		final LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(layoutResId, this, true);
		gridview = findViewById(gridViewId);
		gridview.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// The adapter holds the caller's list itself, so the grid asks for the list's
				// current size each time.
				return data.size();
			}

			@Override
			public DefaultElementDTO getItem(int position)
			{
				return data.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled cell view when the grid offers one; otherwise it inflates a
				// new one without attaching it, because the grid adds the returned view itself.
				View v = (convertView != null ? convertView : inflater.inflate(itemLayoutResId, parent, false));
				DefaultElementDTO e = data.get(position);
				((TextView)v.findViewById(itemNameViewId)).setText(e.getName());
				((ImageView)v.findViewById(itemImageViewId)).setImageDrawable(e.getIcon());
				return v;
			}
		});
		gridview.setOnItemClickListener((parent, view, position, id) -> {
			DefaultElementDTO e = data.get(position);
			// Elements without an action are skipped.
			if(e.getAction() != null)
				e.getAction().actionPerformed(e);
		});
	}

	public GridView getGridview()
	{
		return gridview;
	}
}
