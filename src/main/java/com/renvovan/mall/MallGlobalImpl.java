/*
 * Fills in MallGlobal for this app. The server address comes from the caller, while the picture
 * root and the payment return address are built from the app's server root. User identity comes
 * from the application's client manager, and exit is handled by the login screen's logout.
 */
package com.renvovan.mall;

import android.app.Activity;

import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 商城所需参数值和数据的实现类。
 */
public class MallGlobalImpl extends MallGlobal
{
	// 商城图片存放根目录
	public static String getDIR_OF_MALL_GOODS_PICS_URL_ROOT()
	{
		// Appends the fixed mall picture folder to the server root on each call. The constructor
		// passes the result up once, so MallGlobal's static field keeps the value from
		// construction time.
		return Const.getHTTP_SERVER_ROOT_URL() + "temp_for_mall/";
	}

	public static final String PAYPAL_EXPRESS_CHECK_OUT_ADDRESS = "https://www.paypal.com/cgi-bin/webscr";// 需要跳转到的paypal地址
	public static String getPAYPAL_EXPRESS_CHECK_OUT_RETURN_URL()
	{
		return Const.getHTTP_SERVER_ROOT_URL() + "paypal/result.jsp";// 结账后跳转的url
	}

	// 收款人paypal账户信息
	public static final String PAYPAL_BUSINESS_SELLER_MAIL = "seller@mall.example";

	public MallGlobalImpl(String APP_SERVER_HTTP_ADDRESS)
	{
		super(APP_SERVER_HTTP_ADDRESS, getDIR_OF_MALL_GOODS_PICS_URL_ROOT());
	}

	/**
	 * 获取本地登录用户的user_uid。
	 * 
	 * @return
	 */
	public String getLoginedUserUid()
	{
		// Returns null when no local user is known, which makes isUserLogin report false; the user
		// info is looked up twice, once for the check and once for the value.
		if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null)
			return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		else
			return null;
	}

	/**
	 * 获取paypal快速结账的配置参数。
	 * 
	 * @return
	 */
	public Map<String, String> getPayPalExpressCheckOutConfig()
	{
		// Builds a new map on each call holding the seller account, the checkout address and the
		// return address under fixed keys.
		Map<String, String> paypal_config = new HashMap<String, String>();

		paypal_config.put("__seller_acount__", PAYPAL_BUSINESS_SELLER_MAIL);// 收款人paypal账户信息
		paypal_config.put("__express_check_out_url__", PAYPAL_EXPRESS_CHECK_OUT_ADDRESS);
		paypal_config.put("__express_check_out_return_url__", getPAYPAL_EXPRESS_CHECK_OUT_RETURN_URL());

		return paypal_config;
	}

	/**
	 * 重写为执行登出处理。
	 */
	@Override
	public void doExit(Activity mContext)
	{
		// Replaces the base class's plain finish with the app-wide logout.
		LoginActivity.doLogout(mContext, true, null);
	}

	@Override
	public String getLoginedUserMail()
	{
		if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null)
			return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_mail();
		else
			return null;
	}

	@Override
	public String getGoodPicsCachedDirPath() {
		File cacheDir = ToolKits.getDefaultCacheDir();
		// Returns null when no cache directory exists. Otherwise the returned path ends with a
		// slash, so file names can be appended to it.
		if (cacheDir != null && cacheDir.exists())
			return cacheDir.getAbsolutePath()+"/rainbowchatx_pro/mall/";
		return null;
	}
}
