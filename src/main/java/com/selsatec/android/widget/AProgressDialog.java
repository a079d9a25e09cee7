/*
 * Modal loading dialog with a spinner and one message line, defaulting to the general loading
 * text.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.renvovan.rbchat.R;

/**
 * 加载中的进度对话框（转动的进度条加一行提示文字）.
 */
public class AProgressDialog extends Dialog
{
	private final TextView viewMessage;

	/**
	 * 提示文字为默认的"加载中".
	 */
	public AProgressDialog(Context context)
	{
		this(context, context.getString(R.string.general_data_loading));
	}

	public AProgressDialog(Context context, String message)
	{
		super(context);
		// The layout must be set before findViewById, otherwise the message view cannot be found.
		setContentView(R.layout.fw_progress_dialog);
		viewMessage = findViewById(R.id.fw_progress_dialog_message);
		// Touches outside do not close it; the back key still cancels the dialog unless
		// setCancelable(false) is called.
		setCanceledOnTouchOutside(false);
		setMessage(message);
	}

	public void setMessage(String message)
	{
		viewMessage.setText(message);
	}
}
