/*
 * Base activity that runs a fixed start-up sequence after the platform onCreate: onCreateAfter,
 * then reading the intent, building views and adding listeners. When customeTitleBarResId is set,
 * setContentView and every later title change are copied onto the title bar found by that id, and
 * its back button routes to onBackPressed. goHomeOnBackPressed turns the back key into a jump to
 * the home screen, and small helpers reach string resources and the IM client manager.
 */
package com.selsatec.android.widget;

import android.content.Intent;
import android.os.Bundle;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

/**
 * 大多数界面的Activity模板类.
 * <p>
 * onCreate时依次调用{@link #initDataFromIntent()}、{@link #initViews(Bundle)}和{@link #initListeners()}.
 * 界面有自定义标题栏时，子类在setContentView前把{@link #customeTitleBarResId}设为布局中标题栏的id，
 * 标题栏即显示本界面的标题，其返回按钮同按返回键.
 */
public abstract class ActivityRoot extends BaseActivity
{
	/** 布局中自定义标题栏（{@link CustomeTitleBar}）的id，0表示没有 */
	protected int customeTitleBarResId = 0;

	/** 为true时按返回键回到系统桌面（本界面保留），用于没有上级界面的顶层界面 */
	protected boolean goHomeOnBackPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateAfter();
		init(savedInstanceState);
	}

	/**
	 * 在super.onCreate之后、{@link #init(Bundle)}之前调用（如建立ViewModel）.
	 */
	protected void onCreateAfter()
	{
	}

	/**
	 * 初始化界面：读取Intent数据、建立界面、设置事件监听.
	 */
	protected void init(Bundle savedInstanceState)
	{
		initDataFromIntent();
		initViews(savedInstanceState);
		initListeners();
	}

	/**
	 * 读取启动本界面的Intent中的数据.
	 */
	protected void initDataFromIntent()
	{
	}

	/**
	 * 建立界面（setContentView等）.
	 */
	protected void initViews(Bundle savedInstanceState)
	{
	}

	/**
	 * 设置各组件的事件监听.
	 */
	protected void initListeners()
	{
	}

	/**
	 * 设置界面布局，布局中有自定义标题栏时即显示标题并让其返回按钮同返回键.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		// The bar is looked up only after the layout is inflated, so customeTitleBarResId must
		// already hold its id when this runs.
		super.setContentView(layoutResID);
		CustomeTitleBar titleBar = getCustomeTitleBar();
		if(titleBar != null)
		{
			titleBar.setTitle(getTitle());
			titleBar.getLeftBackButton().setOnClickListener(v -> onBackPressed());
		}
	}

	/**
	 * 本界面的自定义标题栏，没有时为null.
	 */
	public CustomeTitleBar getCustomeTitleBar()
	{
		// Looked up on each call rather than cached; an id of 0, or a layout without that id,
		// yields null.
		return customeTitleBarResId == 0 ? null : (CustomeTitleBar)findViewById(customeTitleBarResId);
	}

	/**
	 * 标题改变时同时显示到自定义标题栏.
	 */
	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		CustomeTitleBar titleBar = getCustomeTitleBar();
		if(titleBar != null)
			titleBar.setTitle(title);
	}

	@Override
	public void onBackPressed()
	{
		if(goHomeOnBackPressed)
		{
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			// Launches the home screen in its own task; this activity is not finished, so
			// returning to the app shows it again.
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		}
		else
			super.onBackPressed();
	}

	/**
	 * 取得字符串资源并用参数填充其中的{0}、{1}...占位符.
	 */
	public String i18n(int resId, Object... args)
	{
		return ToolKits.i18n(this, resId, args);
	}

	/**
	 * 本地登录用户，取不到时为null.
	 */
	protected UserEntity lu()
	{
		return imc().getLocalUserInfo();
	}

	protected IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}
}
