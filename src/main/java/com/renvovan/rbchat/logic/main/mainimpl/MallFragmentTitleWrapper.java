package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.rbchat.R;

public class MallFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private Button shopCar = null;
	private Button myOrder = null;
	/** 购物车商品总件数view的布局view对象 */
	private View shopCarCoutViewLayout = null;
	/** 购物过程中显示所有商品总件数的view */
	private TextView shopCarCountView = null;

	public MallFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		super(parentActivity);
	}

	public void loadTitle()
	{
		resetTitle();

		// 初始化标题栏
		myOrder = getTitleBar().getLeftGeneralButton(R.drawable.common_mall_shop_order_btn_selector);
		shopCar = getTitleBar().getRightGeneralButton(R.drawable.common_mall_shop_shopping_btn_selector);

		// 标题栏右侧功能按钮区
		ViewGroup rightBtnLayout = (ViewGroup) getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		// 初始化“购物车”按钮中的logo中的商品总件数
		shopCarCoutViewLayout = LayoutInflater.from(parentActivity).inflate(R.layout.common_mall_main_fragment_shop_car_count, rightBtnLayout ,false);
		shopCarCountView = (TextView) shopCarCoutViewLayout.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
		// Each loadTitle call inflates and adds a fresh count view. clearShopCarCountView removes
		// only the one stored in this field.
		rightBtnLayout.addView(shopCarCoutViewLayout);

		shopCar.setOnClickListener( view -> {
			// 购物车页面
			parentActivity.startActivity(IntentFactory.createShopCarActivityIntent(parentActivity));
		});

		myOrder.setOnClickListener( view -> {
			// 我的订单页面
			if(!MallGlobal.getMallProviderInstance(parentActivity).getRobotimeMall().isUserLogin())
				MallGlobal.getMallProviderInstance(parentActivity).getRobotimeMall().processForUserUnLogin(parentActivity);
			else
				parentActivity.startActivity(new Intent(parentActivity, OrderManageActivity.class));
		});

		// 显示购物中购物车里的商品总件数
		refreshShopCarCountShow();
	}


	/**
	 * 清除商城主界面标题栏右侧定制的“购物车”按钮区显示的商品件数信息。
	 */
	public void clearShopCarCountView()
	{
		ViewGroup rightBtnLayout = (ViewGroup) getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		if(shopCarCoutViewLayout != null)
			rightBtnLayout.removeView(shopCarCoutViewLayout);
	}

	/**
	 * 更新购物车商品总件数的UI显示。
	 */
	public void refreshShopCarCountShow()
	{
		// 获得购物车中的商品总件数
		int shopCarAllGoodsCount = MallGlobal.getMallProviderInstance(parentActivity).getRobotimeMall().getShopCarProvider().getGoodsCount();

		// 购物车为空时，自动隐藏购物车里的总件数显示View
		if(shopCarAllGoodsCount == 0)
		{
			// The count view is null until loadTitle has run.
			if(shopCarCountView != null)
				shopCarCountView.setVisibility(View.GONE);
		}
		// 否则就显示购物车里的商品总件数
		else
		{
			if(shopCarCountView != null)
			{
				shopCarCountView.setVisibility(View.VISIBLE);
				shopCarCountView.setText(shopCarAllGoodsCount + "");
			}
		}
	}
}
