/*
 * Top-level contacts screen that hosts a FriendListFragment with its letter index bar and shows
 * that fragment's title content in the custom title bar. initViews sets the layout and title bar
 * id first, then commits the fragment, then builds the title wrapper around the same fragment and
 * loads it.
 */
package com.renvovan.rbchat.logic.contact;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.mainimpl.FriendListFragmentTitleWrapper;

/**
 * <p>通讯录Activity。</p>
 *
 */
public class FriendListActivity extends ActivityRoot {

    /** 用于承载 friend list 的标题栏内容 */
    private FriendListFragmentTitleWrapper fragmentTitleWrapper = null;

    /** 正在显示的 friend list fragment */
    private FriendListFragment fragment = null;

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        customeTitleBarResId = R.id.contact_list_activity_titleBar;
        setContentView(R.layout.contact_list_activity);

        // 标题
        setTitle(R.string.portal_activity_partner);

        this.goHomeOnBackPressed = true;

        // 顶层界面，隐藏返回按钮
        getCustomeTitleBar().setLeftBackButtonVisible(false);

        this.fragment = new FriendListFragment().showLetterIndexBar(true);

        // replace rather than add, so the content layout holds only this fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentLayout, this.fragment)
                .commit();

        // 用于标题栏显示
        fragmentTitleWrapper = new FriendListFragmentTitleWrapper(this, this.fragment);
        fragmentTitleWrapper.loadTitle();
    }

}
