/*
 * Builds the intents of the mall's web screens and unpacks the two extras a web-post screen reads.
 * Each URL is the mall picture root plus a page name, with the logged-in user's uid in the query,
 * and it opens in the app's common web screen.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.mall.shop.dto.Device;

import java.util.ArrayList;

/**
 * 商城各界面的Intent.
 */
public class IntentFactory
{
	/**
	 * 商品详情（商城网页，可在其中加入购物车）.
	 */
	public static Intent createGoodDetailActivityIntent(Activity activity, Device device)
	{
		MallGlobal mall = MallGlobal.getMallProviderInstance(activity).getRobotimeMall();
		// For example, device id d1 and uid u1 give the root plus "good.html?device_id=d1&uid=u1".
		// The values are appended as they are, with no encoding.
		return com.renvovan.rbchat.utils.IntentFactory.createCommonWebActivity2Intent(activity
				, mall.GOODS_PIC_HTTP_ROOT_URL() + "good.html?device_id=" + device.getDevice_id() + "&uid=" + mall.getLoginedUserUid()
				, device.getDevice_short_name(), true);
	}

	/**
	 * 购物车（商城网页，可在其中下单）.
	 */
	public static Intent createShopCarActivityIntent(Activity activity)
	{
		MallGlobal mall = MallGlobal.getMallProviderInstance(activity).getRobotimeMall();
		return com.renvovan.rbchat.utils.IntentFactory.createCommonWebActivity2Intent(activity
				, mall.GOODS_PIC_HTTP_ROOT_URL() + "shop_car.html?uid=" + mall.getLoginedUserUid()
				, activity.getString(com.renvovan.rbchat.R.string.common_mall_shop_car_title), true);
	}

	/**
	 * WebPostActivity的参数：[0]要POST的url，[1]要POST的内容.
	 */
	public static ArrayList<String> parseWebPostActivityIntent(Intent intent)
	{
		// The list order is what callers rely on: index 0 is the URL extra and index 1 the post
		// body. A missing extra leaves null at its index.
		ArrayList<String> params = new ArrayList<String>();
		params.add(intent.getStringExtra("__url__"));
		params.add(intent.getStringExtra("__post_data__"));
		return params;
	}
}
