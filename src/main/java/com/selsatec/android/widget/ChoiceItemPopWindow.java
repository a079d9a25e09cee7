/*
 * Full-screen popup over a dimmed background that closes when a touch is released above its option
 * area; subclasses wire their buttons in initContentViewComponents, which runs at the end of
 * construction.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 从底部弹出的选项菜单窗口：铺满屏幕的半透明层上显示一组选项按钮，点选项区以外的地方即关闭.
 * <p>
 * 子类在{@link #initContentViewComponents(View)}中找到各按钮，给选项按钮设{@link #mItemsOnClick}，
 * 给"取消"按钮设{@link #createCancelClickListener()}.
 */
public abstract class ChoiceItemPopWindow extends PopupWindow
{
	/** 各选项按钮的点击监听（由使用者提供） */
	protected View.OnClickListener mItemsOnClick;

	/**
	 * @param layoutResId 窗口内容的布局
	 * @param popLayoutId 布局中选项区的id（点此区以外的地方关闭窗口）
	 */
	public ChoiceItemPopWindow(Activity context, View.OnClickListener itemsOnClick, int layoutResId, final int popLayoutId)
	{
		super(context);
		this.mItemsOnClick = itemsOnClick;

		final View contentView = LayoutInflater.from(context).inflate(layoutResId, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		// Black at alpha 0x80, i.e. 128 of 255, about half transparent.
		setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0, 0, 0)));

		contentView.setOnTouchListener((v, event) -> {
			View pop = contentView.findViewById(popLayoutId);
			// Compares the touch y with the top of the option area, so only releases above it
			// dismiss; returning true consumes every touch on the content view.
			if(event.getAction() == MotionEvent.ACTION_UP && pop != null && event.getY() < pop.getTop())
				dismiss();
			return true;
		});

		// Runs inside this constructor, before subclass field initializers, so an override must
		// not rely on its own fields.
		initContentViewComponents(contentView);
	}

	/**
	 * 找到内容中的各组件并设置其监听.
	 */
	protected abstract void initContentViewComponents(View contentView);

	/**
	 * "取消"按钮的监听：关闭窗口.
	 */
	protected View.OnClickListener createCancelClickListener()
	{
		return v -> dismiss();
	}
}
