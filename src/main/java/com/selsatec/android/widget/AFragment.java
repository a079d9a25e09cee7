/*
 * Template fragment whose view creation calls subclass hooks in a fixed order: build the view,
 * then prepare data, then set up widgets with the view just built, so widget setup can rely on the
 * prepared data.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment模板类：建立界面时依次调用{@link #inflaterView}、{@link #initData()}和{@link #initWidget(View)}.
 */
public abstract class AFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflaterView(inflater, container, savedInstanceState);
		initData();
		initWidget(view);
		return view;
	}

	/**
	 * 建立本Fragment的界面.
	 */
	protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * 准备界面要显示的数据.
	 */
	protected void initData()
	{
	}

	/**
	 * 初始化界面中的各组件.
	 */
	protected void initWidget(View view)
	{
	}
}
