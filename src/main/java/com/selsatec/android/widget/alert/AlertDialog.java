package com.selsatec.android.widget.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 应用统一使用的提示对话框，用{@link Builder}构造.
 */
public class AlertDialog extends android.app.AlertDialog
{
	protected AlertDialog(Context context)
	{
		super(context);
	}

	/**
	 * 对话框的构造器：设置标题、内容、按钮等后用{@link #create()}或{@link #show()}得到对话框.
	 */
	public static class Builder
	{
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private int iconId = 0;
		private View view;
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
			if(title != null)
				d.setTitle(title);
			if(message != null)
				d.setMessage(message);
			if(iconId != 0)
				d.setIcon(iconId);
			if(view != null)
				d.setView(view);
			if(positiveText != null)
				d.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			if(negativeText != null)
				d.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			if(neutralText != null)
				d.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
			d.setCancelable(cancelable);
			return d;
		}

		/**
		 * 创建并显示对话框.
		 */
		public AlertDialog show()
		{
			AlertDialog d = create();
			d.show();
			return d;
		}
	}
}
