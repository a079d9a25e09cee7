/*
 * Sends an email invitation to register. A clicked address is checked for being non-empty and then
 * for email format, and the send runs only when both checks pass. SendInviteMail then submits the
 * address along with the local user's nickname, mail and uid to the server in the background. A
 * success dialog appears afterwards if the activity is still open. Loading on create is switched
 * off, and queryData and refreshToView do nothing. The address field can be prefilled from the
 * launching intent.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;

/**
 * 邀请好友注册界面（实际发送给好友的是一封邀请注册的邮件）。
 *
 */
public class InviteFriendActivity extends DataLoadableActivity
{
	private EditText editSendToMail = null;
	private TextView btnSend = null;

	/**
	 * Set by initDataFromIntent. initViews copies it into the field only when it is non-null.
	 */
	private String sendToMailForInit = null;

	/**
	 * 从Intent中解析初始化数据。
	 */
	@Override
	protected void initDataFromIntent()
	{
		sendToMailForInit = IntentFactory.parseInviteFriendIntent(getIntent());
	}

	/**
	 * 组件初始化实现方法，实现父类的未实现方法。
	 */
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.customeTitleBarResId = R.id.sns_invite_friend_form_titleBar;
		super.setContentView(R.layout.sns_invite_friend_withmail_form);// 本方法要求在findview方法前执行

		editSendToMail = (EditText)findViewById(R.id.invite_friend_form_sendToMailEdit);

		btnSend = (TextView) findViewById(R.id.invite_friend_form_sendBtn);

		// 标题的显示设置
		setTitle(R.string.sns_invite_friend_form_title);

		// 界面创建时不自动加载数据
		super.setLoadDataOnCreate(false);

		// 自动填充初始化邮箱数据值（如果有的话）
		if(sendToMailForInit != null)
		{
			editSendToMail.setText(sendToMailForInit);
		}
	}

	/**
	 * 注册监听器，实现父类的未实现方法。
	 */
	@Override
	protected void initListeners()
	{
		this.btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The empty check comes before the format check. Each failure puts an error on the
				// field and returns, so no request is sent.
				if(String.valueOf(editSendToMail.getText()).trim().length() <= 0)
				{
					editSendToMail.setError($$(R.string.sns_invite_friend_form_send_mail_hint));
					return;
				}
				else if(!ToolKits.isEmail(String.valueOf(editSendToMail.getText()).trim()))
				{
					editSendToMail.setError($$(R.string.sns_invite_friend_form_validate_mail_not_format));
					return;
				}

				// 向服务器提交发邮件请求
				new SendInviteMail().execute();
			}
		});
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}
	@Override
	protected void refreshToView(Object fromServerObj)
	{
	}

	/**
	 * 向好友发送邀请邮件的异步处理类。
	 */
	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		/**
		 * 默认构造函数。
		 */
		public SendInviteMail() {
			super(InviteFriendActivity.this, InviteFriendActivity.this.$$(R.string.general_loading));
		}

		@Override
		protected DataFromServer doInBackground(String... paramArrayOfParams)
		{
			// ** 本方法内的代码块运行在非UI线程中 **/
			DataFromServer dfromServer = null;

			// Trimmed in the same way as in the click validation, so the address sent is the one
			// that was checked.
			String toMail = String.valueOf(editSendToMail.getText()).trim();
			String invitorName = MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getNickname();
			String invitorMail = MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_mail();
			String invitorUID = MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid();
			dfromServer = HttpRestHelper.submitInviteFriendToServer(toMail, invitorName, invitorMail, invitorUID);

			return dfromServer;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The dialog is skipped once the activity is finishing, because it could no longer be
			// attached to a live window.
			if(InviteFriendActivity.this != null && !InviteFriendActivity.this.isFinishing())
			{
				new AlertDialog.Builder(InviteFriendActivity.this)
						.setTitle(R.string.general_tip).setMessage(R.string.sns_invite_friend_form_send_invite_success_message)
						.setNegativeButton(R.string.general_ok, null).show();
			}
		}
	}
}
