package com.renvovan.rbchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rbchat.logic.register.RegisterActivity;

import java.util.ArrayList;

/**
 * The Intents that open the app's screens, and the readers of what each screen is given.
 */
public class IntentFactory
{
	public static Intent createLoginIntent(Context context)
	{
		return new Intent(context, LoginActivity.class);
	}

	/**
	 * The login screen with its form filled in (e.g. after a registration).
	 */
	public static Intent createLoginIntent(Context context, String loginName, String loginPsw)
	{
		Intent intent = createLoginIntent(context);
		intent.putExtra("__loginName__", loginName);
		intent.putExtra("__loginPsw__", loginPsw);
		return intent;
	}

	/**
	 * @return [0] the login name, [1] the password
	 */
	public static ArrayList<String> parseLoginFormIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__loginName__"));
		values.add(intent.getStringExtra("__loginPsw__"));
		return values;
	}

	public static Intent createRegisterIntent(Activity activity)
	{
		return new Intent(activity, RegisterActivity.class);
	}

	public static Intent createForgetPassWordIntent(Activity activity)
	{
		return new Intent(activity, ForgetPassWordActivity.class);
	}

	/**
	 * A web page.
	 *
	 * @param forSafe whether the page may not be copied or opened elsewhere
	 */
	public static Intent createCommonWebActivity2Intent(Context context, String url, String title, boolean forSafe)
	{
		Intent intent = new Intent(context, CommonWebActivity2.class);
		intent.putExtra("__url__", url);
		intent.putExtra("__title__", title);
		intent.putExtra("__forSafe__", forSafe);
		return intent;
	}

	/**
	 * @return [0] the URL, [1] the title, [2] forSafe, [3] whether to show html rather than the
	 * URL, [4] that html
	 */
	public static ArrayList<Object> parseCommonWeb2Intent(Intent intent)
	{
		ArrayList<Object> values = new ArrayList<>();
		values.add(intent.getStringExtra("__url__"));
		values.add(intent.getStringExtra("__title__"));
		values.add(intent.getBooleanExtra("__forSafe__", false));
		values.add(intent.getBooleanExtra("__loadHtml__", false));
		values.add(intent.getStringExtra("__html__"));
		return values;
	}

	/**
	 * The help page (web page helpType in the app's language, on the server).
	 */
	public static Intent createHelpActivityIntent(Context context, int helpType, boolean forSafe)
	{
		return createCommonWebActivity2Intent(context
				, Const.getHTTP_SERVER_ROOT_URL() + "help/help" + helpType + "_" + LanUtil.getAppLanguage(context) + ".html"
				, context.getString(R.string.main_help_title), forSafe);
	}
}
