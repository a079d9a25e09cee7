/*
 * Stand-in for AndroidPicker's OptionPicker (com.github.gzuliyujiang.wheelpicker), which no
 * registry here serves: a dialog listing the options (a TextProvider's text, else toString) that
 * hands the picked one and its position to the listener.
 */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;

import com.github.gzuliyujiang.wheelview.contract.TextProvider;

import java.util.ArrayList;
import java.util.List;

public class OptionPicker
{
	public interface OnOptionPickedListener
	{
		void onOptionPicked(int position, Object item);
	}

	private final Activity activity;
	private CharSequence title;
	private List<?> data = new ArrayList<>();
	private OnOptionPickedListener onOptionPickedListener;

	public OptionPicker(Activity activity)
	{
		this.activity = activity;
	}

	public void setTitle(CharSequence title)
	{
		this.title = title;
	}

	public void setData(List<?> data)
	{
		this.data = data;
	}

	public void setOnOptionPickedListener(OnOptionPickedListener onOptionPickedListener)
	{
		this.onOptionPickedListener = onOptionPickedListener;
	}

	public void show()
	{
		CharSequence[] texts = new CharSequence[data.size()];
		for (int i = 0; i < texts.length; i++)
		{
			Object item = data.get(i);
			texts[i] = item instanceof TextProvider ? ((TextProvider) item).provideText() : String.valueOf(item);
		}
		new AlertDialog.Builder(activity).setTitle(title).setItems(texts, (dialog, which) -> {
			if (onOptionPickedListener != null)
				onOptionPickedListener.onOptionPicked(which, data.get(which));
		}).show();
	}
}
