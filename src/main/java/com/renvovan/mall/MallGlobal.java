/*
 * Holds the mall's configuration and shared services: the server and picture root addresses, one
 * goods cache and one shopping cart cache, and hooks for login state, payment settings, exit and
 * the picture cache path that a subclass fills in. The address fields are static and the
 * constructor writes them, so every reader sees the values of the most recently built instance.
 * getMallProviderInstance hands out the provider through which screens reach the instance.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.HttpService4A;
import com.renvovan.mall.logic.shop.GoodsProvider;
import com.renvovan.mall.logic.shop.ShopCarProvider;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl;

import java.util.Map;

/** 
 * 商城服务的总控类，用于提供服务器的url地址、登录用户基本信息等操作.<br> 
 * 
 */
public abstract class MallGlobal 
{

	/** APP的服务端http服务地址根目录 */
	public static String HTTP_SERVER_CONTROLLER_URL_ROOT = null;
	/** 本MALL的商品图片存放目录 */
	public static String GOODS_PIC_HTTP_ROOT_URL = null;
	
	/**
	 * Instance accessor for the static picture root, for callers that hold a MallGlobal.
	 */
	public String GOODS_PIC_HTTP_ROOT_URL()
	{
		return GOODS_PIC_HTTP_ROOT_URL;
	}
	
	/** 商品数据的缓存器 */
	private GoodsProvider goodsProvider = null;
	/** 购物车数据的缓存器 */
	private ShopCarProvider shopCarProvider = null;
	
	/**
	 * 构造方法中将初始化本商城服务的特定数据。
	 */
	public MallGlobal(String httpServerControllerUrlRoot, String goodPicHttpRootUrl)
	{
		HTTP_SERVER_CONTROLLER_URL_ROOT = httpServerControllerUrlRoot;
		GOODS_PIC_HTTP_ROOT_URL = goodPicHttpRootUrl;
		
		//构造商品缓存器
		this.goodsProvider = new GoodsProvider();
		
		//构造购物车缓存器
		this.shopCarProvider = new ShopCarProvider();
	}
	
	/**
	 * 获得当前登录用户的uid，未登录时返回null.
	 * 
	 * @return
	 */
	public abstract String getLoginedUserUid();

	/**
	 * 获取当前登录用户的邮箱地址。<br>
	 * 
	 * @return
	 */
	public abstract String getLoginedUserMail();

	/**
	 * 获得paypal快速结账所需的配置参数。<br>
	 * 
	 * @return
	 */
	public abstract Map<String, String> getPayPalExpressCheckOutConfig();

	/**
	 * 用户未登录时执行特定操作。<br>
	 * <p>
	 * 默认实现为什么也无须执行。但你可以在子类中根据特定情境做必要的处理，如弹出登录窗体让用户进行登录，或显示其它与身份
	 * 验证相关的窗口等。
	 * 
	 * @param mContext
	 */
	public void processForUserUnLogin(Activity mContext)
	{
	}

	/**
	 * 是否当前有用户登录将用本方法实现。<br>
	 * 
	 * @return true表示当前有用户登录，否则表示无用户登录！
	 */
	public boolean isUserLogin()
	{
		// Login state is derived only from the uid: any non-null uid counts as logged in.
		return getLoginedUserUid() != null;
	}
	
	/**
	 * 商城的http通信客户端，用于需身份验证的接口。<br>
	 * @return
	 */
	public HttpService4A getAuthedService()
	{
		// Both this method and getNoNeedAuthedService return the factory's default service, so
		// authenticated and unauthenticated calls go through the same entry.
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService();
	}
	/**
	 * 商城http通信客户端。<br>
	 * 该http通信实例适用于无须身份验证就能访问的接口。<br>
	 * @return
	 */
	public HttpService4A getNoNeedAuthedService()
	{
		return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService();
	}
	
	/**
	 * 获得商品缓存器实例。<br>
	 * 
	 * @return
	 */
	public GoodsProvider getGoodsProvider()
	{
		return goodsProvider;
	}

	/**
	 * 获得购物车缓存器实例。<br>
	 * 
	 * @return
	 */
	public ShopCarProvider getShopCarProvider()
	{
		return this.shopCarProvider;
	}
	
	/**
	 * 具体业务退出登录（如果需要的话）时执行。<br>
	 * <p>
	 * 默认直接finish()即可。子类请实现具体业务逻辑。
	 * 
	 * @param mContext
	 */
	public void doExit(Activity mContext)
	{
		mContext.finish();
	}
	
	public static interface RobotimeMallProvider
	{
		public MallGlobal getRobotimeMall();
	}
	
	/**
	 * 本方法供全局获得要使用的RobotimeMallProvider。
	 */
	public synchronized static RobotimeMallProvider getMallProviderInstance(Context c)
	{
		// The context argument is not used; the provider always comes from the application
		// singleton's client manager.
		return MyApplication.getInstance2().getIMClientManager();
	}
	
	/**
	 * 获取商品图片的本地缓存目录路径。<br>
	 * 请根据自己程序的情况重写此方法做对应调整。
	 * @return
	 */
	public String getGoodPicsCachedDirPath() {
		// Returns null unless a subclass overrides it.
		return null;
	}
}
