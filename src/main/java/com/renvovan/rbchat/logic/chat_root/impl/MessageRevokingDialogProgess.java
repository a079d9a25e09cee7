/*
 * Shows a progress dialog while a message revoke is pending and closes it only for the matching
 * message fingerprint, so a reply about another revoke cannot dismiss it. show stores the
 * fingerprint and registers an observer that shows a failure dialog and then force-closes. hide
 * either closes unconditionally or only when the fingerprint it is given equals the stored one,
 * and it clears the stored value whenever it closes. The superclass receives ACK_DELAY (10,000 ms)
 * in the constructor.
 */
package com.renvovan.rbchat.logic.chat_root.impl;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.ProgressDialogTimmer;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;

public class MessageRevokingDialogProgess extends ProgressDialogTimmer
{
	private static final String TAG = MessageRevokingDialogProgess.class.getSimpleName();

	/** 消息撤回命令请求超时判定时长 */
	public static final int ACK_DELAY = 1000 * 10;

	/** 正在撤回的消息指纹，确保关闭进度提示框时只响应与之匹配的消息 */
	private String fpForMessage = null;
	
	public MessageRevokingDialogProgess(Activity parentActivity)
	{
		super(parentActivity, "消息撤回中", ACK_DELAY);
	}

	public String getFpForMessage()
	{
		return fpForMessage;
	}

	public void show(String fpForMessage)
	{
		// A dialog already open for another message is force-closed first, so only one fingerprint
		// is tracked at a time.
		if(this.isShowing())
			this.hide(true, null);
		
		this.fpForMessage = fpForMessage;
		this.setObsrver((observable, data) ->{
			WidgetUtils.showWithDialog(MessageRevokingDialogProgess.this.parentActivity, parentActivity.getString(R.string.general_error)
					, "消息撤回失败，请稍后重试！");
			hide(true, null);
		});
		this.showProgressDialogForPairing(true);
	}

	/**
	 * Returns true only when the dialog was closed. With enforce false, a null or different
	 * fingerprint leaves the dialog open and returns false, and any exception also returns false.
	 */
	public boolean hide(boolean enforce, String fpForMessage)
	{
		try
		{
			Log.i(TAG, "正在hide进度提示框（enforce="+enforce+", fpForMessage="+fpForMessage+"）。。。");
			if (enforce)
			{
				this.showProgressDialogForPairing(false);
				this.fpForMessage = null;
				return true;
			}
			else if (this.fpForMessage != null && this.fpForMessage.equals(fpForMessage))
			{
				Log.i(TAG, "hide进度提示框成功（fpForMessage == this.fpForMessage == "+fpForMessage+" ）。。。");
				this.showProgressDialogForPairing(false);
				this.fpForMessage = null;
				return true;
			}
			else
			{
				Log.i(TAG, "hide进度提示框失败，（fpForMessage != this.fpForMessage，" +
						"fpForMessage=>"+fpForMessage+"、this.fpForMessage=>"+this.fpForMessage+"）。。。");
				return false;
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		return false;
	}
}
