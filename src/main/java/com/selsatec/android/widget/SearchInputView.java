/*
 * Inflates a layout holding an EditText and forwards each finished text change to a single
 * OnQueryTextListener. setKeyword replaces the text through the same EditText, so the watcher also
 * reports keyword changes made by code.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renvovan.rbchat.R;

/**
 * 搜索输入框：输入的文字一改变就通知{@link OnQueryTextListener}.
 */
public class SearchInputView extends FrameLayout
{
	/**
	 * 搜索文字改变的监听.
	 */
	public interface OnQueryTextListener
	{
		void onQueryTextChange(String keyword);
	}

	private final EditText editView;
	private OnQueryTextListener onQueryTextListener = null;

	public SearchInputView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// attachToRoot is true, so the layout ends up inside this FrameLayout and the following
		// findViewById can find the edit field.
		LayoutInflater.from(context).inflate(R.layout.fw_search_input_view, this, true);
		editView = findViewById(R.id.fw_search_input_edit);
		editView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Changes made while no listener is set are not kept or replayed later.
				if(onQueryTextListener != null)
					onQueryTextListener.onQueryTextChange(s.toString());
			}
		});
	}

	public EditText getEditView()
	{
		return editView;
	}

	/**
	 * 设置搜索文字（同样会通知监听）.
	 */
	public void setKeyword(String keyword)
	{
		editView.setText(keyword);
		// Puts the cursor after the last character so further typing appends to the keyword.
		editView.setSelection(editView.getText().length());
	}

	public void setOnQueryTextListener(OnQueryTextListener listener)
	{
		this.onQueryTextListener = listener;
	}
}
