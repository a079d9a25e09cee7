/*
 * Shows a non-cancelable progress dialog and starts a main-thread timer at the same moment. If the
 * timer fires before showProgressDialogForPairing(false) hides the dialog, the registered Observer
 * gets update(null, null). The dialog is created on the first show and reused afterwards. The back
 * key is routed to backPressed, which subclasses may override; by default it hides the dialog and
 * stops the timer.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Observer;

/**
 * 带超时的进度对话框：显示后超过指定时长仍未被关闭，就通知超时Observer.
 */
public class ProgressDialogTimmer
{
	protected Activity parentActivity;

	private final String message;
	private final long timeout;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread whichever thread started it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AProgressDialog dialog = null;
	private Observer obsrver = null;

	private final Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Only the observer is notified here; the dialog itself is left showing.
			if(obsrver != null)
				obsrver.update(null, null);
		}
	};

	/**
	 * @param message 对话框中的提示文字
	 * @param timeout 超时时长（毫秒）
	 */
	public ProgressDialogTimmer(Activity parentActivity, String message, long timeout)
	{
		this.parentActivity = parentActivity;
		this.message = message;
		this.timeout = timeout;
	}

	/**
	 * 设置超时时被通知的Observer.
	 */
	public void setObsrver(Observer obsrver)
	{
		this.obsrver = obsrver;
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	/**
	 * 显示（同时开始计时）或关闭（同时停止计时）对话框.
	 */
	public void showProgressDialogForPairing(boolean show)
	{
		// Cancelling first makes every call restart or stop the countdown, so showing twice resets
		// the timer instead of queuing two timeouts.
		handler.removeCallbacks(timeoutRunnable);
		if(show)
		{
			if(dialog == null)
			{
				dialog = new AProgressDialog(parentActivity, message);
				dialog.setCancelable(false);
				dialog.setOnKeyListener((d, keyCode, event) -> {
					// Reacting only to ACTION_UP keeps one press from being handled twice, once
					// for the key's down event and once for its up event.
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					{
						backPressed();
						return true;
					}
					return false;
				});
			}
			dialog.show();
			handler.postDelayed(timeoutRunnable, timeout);
		}
		else if(dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * 对话框显示中按了返回键：默认关闭对话框.
	 */
	protected void backPressed()
	{
		showProgressDialogForPairing(false);
	}
}
