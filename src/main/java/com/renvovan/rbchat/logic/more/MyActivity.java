/*
 * Shows the "My" page: it sets the layout and title, hides the back button, and marks back presses
 * to go home. It then places a new MyFragment in contentLayout and lets MyFragmentTitleWrapper
 * draw extra title-bar items.
 */
package com.renvovan.rbchat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.mainimpl.MyFragmentTitleWrapper;

/** “我的”界面Activity（内容由MyFragment提供）。 */
public class MyActivity extends ActivityRoot
{
	private MyFragment fragment = null;
    private MyFragmentTitleWrapper fragmentTitleWrapper = null;
	
	@Override
	protected void initViews(Bundle _savedInstanceState)
	{
		this.customeTitleBarResId = R.id.main_my_titleBar;
		setContentView(R.layout.main_my_activity);
		
		this.setTitle(R.string.portal_activity_more);
		this.goHomeOnBackPressed = true;
		//此界面不显示返回按钮
		getCustomeTitleBar().setLeftBackButtonVisible(false);

        fragment = new MyFragment();
        // replace swaps out any fragment already in contentLayout. commit is asynchronous, so the
        // fragment's views may not exist yet when loadTitle runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();
	    //额外的标题栏逻辑
        fragmentTitleWrapper = new MyFragmentTitleWrapper(MyActivity.this);
        //显示标题栏上的各组件
        fragmentTitleWrapper.loadTitle();
	}
}
