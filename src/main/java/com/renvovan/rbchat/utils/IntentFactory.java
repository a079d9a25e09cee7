package com.renvovan.rbchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.widget.CommonWebActivity2;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.profile.ProfileBinaryActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rbchat.logic.register.RegisterActivity;
import com.renvovan.rbchat.logic.register.RegisterSuccessActivity;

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

	public static Intent createRegisterSuccessIntent(Context context, UserRegisterDTO registerData)
	{
		Intent intent = new Intent(context, RegisterSuccessActivity.class);
		intent.putExtra("__registerData__", registerData);
		return intent;
	}

	public static UserRegisterDTO parseRegisterSuccessIntent(Intent intent)
	{
		return (UserRegisterDTO) intent.getSerializableExtra("__registerData__");
	}

	/**
	 * The local user's "add me" QR code; null when no user is logged in.
	 */
	public static Intent createQRCodeGenerateMyIntent(Activity activity)
	{
		UserEntity u = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return u == null ? null : createQRCodeGenerateIntent(activity, QRCodeScheme.QR_CODE_SCHEME_ADD_USER, u.getUser_uid());
	}

	/**
	 * A group's "join the group" QR code.
	 */
	public static Intent createQRCodeGenerateGroupIntent(Context context, String gid)
	{
		return createQRCodeGenerateIntent(context, QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP, gid);
	}

	private static Intent createQRCodeGenerateIntent(Context context, String scheme, String id)
	{
		Intent intent = new Intent(context, QRCodeGenerateActivity.class);
		intent.putExtra("__scheme__", scheme);
		intent.putExtra("__id__", id);
		return intent;
	}

	/**
	 * @return [0] the QR code's scheme, [1] the user's or group's id
	 */
	public static ArrayList<String> parseQRCodeGenerateIntent(Intent intent)
	{
		ArrayList<String> values = new ArrayList<>();
		values.add(intent.getStringExtra("__scheme__"));
		values.add(intent.getStringExtra("__id__"));
		return values;
	}

	public static Intent createQRCodeScanIntent(Activity activity)
	{
		return new Intent(activity, QRCodeScanActivity.class);
	}

	/**
	 * A user's profile photos (canManage: they may be added).
	 */
	public static Intent createPhotosViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		return ProfileBinaryActivity.createIntent(activity, ProfileBinaryActivity.RES_TYPE_PHOTO, uid, canManage);
	}

	/**
	 * A user's voice intros (canManage: they may be recorded).
	 */
	public static Intent createPVoiceViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		return ProfileBinaryActivity.createIntent(activity, ProfileBinaryActivity.RES_TYPE_PVOICE, uid, canManage);
	}
}
