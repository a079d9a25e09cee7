/*
 * Shows a bottom-aligned dialog with a transparent window background, driven by a SendVoiceWrapper
 * built for one recipient and chat type. Showing the dialog starts the wrapper, and hiding or
 * dismissing it stops the wrapper.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.renvovan.rbchat.R;

/**
 * 发送语音留言的Dialog封装.
 */
public class SendVoiceDialog extends AppCompatDialog
{
	private static final String TAG = "SendVoiceDialog";
	
	/** 调用本dialog的所在Activity上下文引用 */
	private Activity parentActivity = null;
	/** 发给谁 */
	private String friendUid = null;
	/** 发送的语音留右消息是为了用于哪种功能？详见{@link Const#CHAT_TYPE_FREIDN$CHAT}等 */
	private String usedFor = null;
	
	/** 业务逻辑对象封装引用 */
	protected SendVoiceWrapper sendVoiceWrapper = null;
	

	public SendVoiceDialog(Activity parentActivity, String friendUid, String usedFor)
	{
		super(parentActivity);
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;
		this.usedFor = usedFor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// ColorDrawable(0) is fully transparent, so only the layout's own drawing shows; the
		// window is placed at the bottom of the screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setGravity(Gravity.BOTTOM);
		
		this.init();
	}
	
	private void init()
	{
		this.initViews();
		this.initListeners();
	}
	
	protected void initViews()
	{
		this.setContentView(R.layout.chatting_list_view_voice_recording_popup);
		this.setCanceledOnTouchOutside(false);

		// Built after setContentView so its findViewById lookups resolve against this popup's
		// layout; its closeUI hides the dialog rather than dismissing it.
		sendVoiceWrapper = new SendVoiceWrapper(parentActivity, friendUid, usedFor)
		{
			@Override
			protected View findViewById(int id)
			{
				return SendVoiceDialog.this.findViewById(id);
			}
			
			@Override
			public void closeUI()
			{
				SendVoiceDialog.this.hide();
			}
		};
	}
	
	@Override
	public void show()
	{
		super.show();
		sendVoiceWrapper.start();
	}
	
	@Override
	public void hide()
	{
		super.hide();
		sendVoiceWrapper.stop(false);
	}
	
	@Override
	public void dismiss()
	{
		// The wrapper is stopped before the window goes away, the reverse of the order used in
		// hide.
		sendVoiceWrapper.stop(false);
		super.dismiss();
	}

	protected void initListeners()
	{
	}
}
