/*
 * Lets a user request password recovery by email. The Next button checks that the field is not
 * blank and looks like an email address, and then SendInviteMail submits the trimmed address to
 * the server in the background. When the task completes, a tip dialog appears whose OK button
 * closes the screen.
 */
package com.renvovan.rbchat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.HttpRestHelper;

public class ForgetPassWordActivity extends DataLoadableActivity
{
	
	private EditText emailEditText = null;
	private Button nextButton = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The title bar id and the content view are set before super.initViews is called at the
		// end of this method.
		customeTitleBarResId = R.id.forget_password_title_bar;
		setContentView(R.layout.forget_password);
		
		emailEditText = (EditText)findViewById(R.id.forget_password_edit_text);
		nextButton = (Button)findViewById(R.id.forget_password_next_btn);
		
		// 设置状栏标题
		setTitle(R.string.forget_password_title);
		
		super.initViews(savedInstanceState);

	}

	@Override
	protected void initListeners()
	{
		nextButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// 如果未输入邮件地址
				if(String.valueOf(emailEditText.getText()).trim().length() <= 0)
				{
					// Whitespace-only input counts as empty because the text is trimmed first; the
					// error is shown on the field and nothing is sent.
					emailEditText.setError($$(R.string.forget_password_mail_address));
					return;
				}
				// 如果输入的不是有效的邮件地址格式
				else if(!ToolKits.isEmail(String.valueOf(emailEditText.getText()).trim()))
				{
					// The trimmed text is checked with ToolKits.isEmail; an address that fails is
					// marked on the field and nothing is sent.
					emailEditText.setError($$(R.string.forget_password_mail_address_invalid));
					return;
				}
				
				// 发邮件
				new SendInviteMail().execute();
			}
		});
	}

	@Override
	protected void refreshToView(Object success)
	{
	}


	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns null; the request goes through SendInviteMail rather than this loading hook.
		return null;
	}

	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public SendInviteMail(){
			super(ForgetPassWordActivity.this, $$(R.string.general_send));
		}
		
		@Override
		protected DataFromServer doInBackground(String... params)
		{
			// The address is read from the field again in the background step and trimmed,
			// matching the form that was validated.
			return HttpRestHelper.submitForgotPasswordToServer(String.valueOf(emailEditText.getText()).trim());
		}
		
		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The server's result is not inspected; the same tip dialog appears whenever
			// onPostExecuteImpl runs.
			new AlertDialog.Builder(ForgetPassWordActivity.this)
			.setTitle(R.string.general_tip)
			.setMessage(R.string.forget_password_send_request_message)
			.setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Tapping OK closes this screen.
					ForgetPassWordActivity.this.finish();
				}
			})
			.show();
		}
	}
}
