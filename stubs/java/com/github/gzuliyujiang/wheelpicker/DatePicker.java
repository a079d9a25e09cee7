/*
 * Stand-in for the AndroidPicker library's date picker (com.github.gzuliyujiang.wheelpicker), which
 * no registry here serves: a dialog holding a date wheel and an OK button that hands the picked
 * date to the listener.
 */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnDatePickedListener;
import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;

public class DatePicker extends Dialog
{
	private final DateWheelLayout wheelLayout;
	private OnDatePickedListener onDatePickedListener;

	public DatePicker(Activity activity)
	{
		super(activity);
		wheelLayout = new DateWheelLayout(activity);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			if(onDatePickedListener != null)
				onDatePickedListener.onDatePicked(wheelLayout.getSelectedYear(), wheelLayout.getSelectedMonth(), wheelLayout.getSelectedDay());
			dismiss();
		});
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(wheelLayout);
		content.addView(ok);
		setContentView(content);
	}

	public DateWheelLayout getWheelLayout()
	{
		return wheelLayout;
	}

	public void setOnDatePickedListener(OnDatePickedListener listener)
	{
		this.onDatePickedListener = listener;
	}
}
