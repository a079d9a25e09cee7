/*
 * A dialog whose Builder records a title, icon, message, custom view, cancelable flag and up to
 * three buttons. create() makes a new AlertDialog and then makes visible and fills only the parts
 * that were set. Each configured button gets a click handler that calls its listener with this
 * dialog and the matching BUTTON_ constant, then dismisses. This code never makes unset parts
 * visible.
 */
package com.selsatec.android.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovan.rbchat.R;

/**
 * 应用统一使用的提示对话框（标题、内容或自定义组件、至多三个按钮），用{@link Builder}构造.
 * <p>
 * 按钮被点击时先调用其监听，再关闭对话框.
 */
public class AlertDialog extends Dialog
{
	protected AlertDialog(Context context)
	{
		super(context);
		// requestWindowFeature has to come before setContentView; it fails once content has been
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fw_alert_dialog);
	}

	/**
	 * which is passed to the listener, so one listener can serve several buttons.
	 */
	private void setButton(int buttonId, final int which, CharSequence text, final DialogInterface.OnClickListener listener)
	{
		Button btn = findViewById(buttonId);
		btn.setText(text);
		btn.setVisibility(View.VISIBLE);
		// The listener runs before dismiss, so it can still read the dialog's views.
		btn.setOnClickListener(v -> {
			if(listener != null)
				listener.onClick(this, which);
			// Dismisses even when the listener is null, so such a button just closes the dialog.
			dismiss();
		});
	}

	/**
	 * 对话框的构造器：设置标题、内容、按钮等后用{@link #create()}或{@link #show()}得到对话框.
	 */
	public static class Builder
	{
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		/**
		 * 0 means no icon; create() tests against 0.
		 */
		private int iconId = 0;
		private View view;
		/**
		 * Defaults to true; create() passes it to the dialog.
		 */
		private boolean cancelable = true;
		private CharSequence positiveText, negativeText, neutralText;
		private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId)
		{
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId)
		{
			return setMessage(context.getText(messageId));
		}

		public Builder setIcon(int iconId)
		{
			this.iconId = iconId;
			return this;
		}

		public Builder setView(View view)
		{
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			this.neutralText = text;
			this.neutralListener = listener;
			return this;
		}

		/**
		 * 按已设置的内容创建对话框（不显示）.
		 */
		public AlertDialog create()
		{
			AlertDialog d = new AlertDialog(context);
			// The title row shows when either a title or an icon was set; with only an icon, the
			// title text is set to null.
			if(title != null || iconId != 0)
			{
				d.findViewById(R.id.fw_alert_dialog_titleLL).setVisibility(View.VISIBLE);
				((TextView)d.findViewById(R.id.fw_alert_dialog_title)).setText(title);
				if(iconId != 0)
				{
					ImageView icon = d.findViewById(R.id.fw_alert_dialog_icon);
					icon.setImageResource(iconId);
					icon.setVisibility(View.VISIBLE);
				}
			}
			if(message != null)
			{
				TextView msg = d.findViewById(R.id.fw_alert_dialog_message);
				msg.setText(message);
				msg.setVisibility(View.VISIBLE);
			}
			if(view != null)
			{
				FrameLayout custom = d.findViewById(R.id.fw_alert_dialog_custom);
				custom.addView(view);
				custom.setVisibility(View.VISIBLE);
			}
			// A button appears only when its text was set; a listener alone does not show it.
			if(positiveText != null)
				d.setButton(R.id.fw_alert_dialog_btnPositive, BUTTON_POSITIVE, positiveText, positiveListener);
			if(negativeText != null)
				d.setButton(R.id.fw_alert_dialog_btnNegative, BUTTON_NEGATIVE, negativeText, negativeListener);
			if(neutralText != null)
				d.setButton(R.id.fw_alert_dialog_btnNeutral, BUTTON_NEUTRAL, neutralText, neutralListener);
			// Decides whether the back key can close the dialog.
			d.setCancelable(cancelable);
			return d;
		}

		/**
		 * 创建并显示对话框.
		 */
		public AlertDialog show()
		{
			// Same as create() followed by show(); the dialog is returned so the caller can
			// dismiss it later.
			AlertDialog d = create();
			d.show();
			return d;
		}
	}
}
