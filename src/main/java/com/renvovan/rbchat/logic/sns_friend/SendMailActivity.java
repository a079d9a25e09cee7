/*
 * Opens a mail chooser with an empty mailto: address and the app name as subject. It then finishes
 * at once, so nothing of this activity stays on screen.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renvovan.rbchat.R;

/**
 * 通过Email联系：把写邮件交给用户选择的邮件应用（主题为应用名），然后关闭本界面。
 */
public class SendMailActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(mail, getString(R.string.main_about_mail)));
		finish();
	}
}
