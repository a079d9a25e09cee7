/*
 * Hosts GroupsFragment under a custom title bar with a search box. initDataFromIntent stores the
 * launch extras and the back-navigation flag parsed by IntentFactory, and initViews then uses
 * those values for back handling and search focus. Search text goes through doSearch to the
 * fragment's name filter. Results of the create-group screen, which the fragment starts through
 * this activity, are passed back down to the fragment.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 群组界面（GroupsFragment 的容器）.
 */
public class GroupsActivity extends ActivityRoot {


    /**
     * Extra keys read by initDataFromIntent.
     */
    public static final String INTENT_KEY_KEYWORD = "keyword";
    public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";
    public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

    /**
     * 跳转到本页面时的Intent启动参数（返回时是否回到主页）。
     */
    private boolean goHomeOnBackPressedForIntent = true;
    /**
     * 内容显示区的 Fragment 实例引用.
     */
    private GroupsFragment fragment = null;
    /**
     * Fragment 功能以外的额，较底层的 默认的 Activity 中的title、右侧功能按钮，好友等UI逻辑下移装载到此 wapper 中.
     */
    private GroupsFragmentTitleWrapper fragmentTitleWrapper = null;

    /**
     * 搜索视图.
     */
    private SearchInputView searchInputView = null;
    /**
     * 从启动Intent中解释的keyword值。
     */
    protected String keywordFromIntent = null;
    protected boolean showAllResultFromIntent = false;
    /**
     * Defaults to true, so the search field keeps focus unless the launcher passes false.
     */
    protected boolean autoFocusFromIntent = true;

    @Override
    protected void initDataFromIntent() {
        this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
        this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);

        // 跳转到本页面时的Intent启动参数
        ArrayList array = IntentFactory.parseGroupsIntent(getIntent());
        // Only the first element is read, as a Boolean; an empty list keeps the default of true.
        if (array.size() > 0) {
            goHomeOnBackPressedForIntent = (Boolean) array.get(0);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 当需要在子类中定制 titleBar 时，必须在 setContentView 前给此参数赋值
        customeTitleBarResId = R.id.groupchat_groups_list_view_titleBar;

        setContentView(R.layout.groupchat_groups_activity);

        // 初始化状态栏控件引用
        searchInputView = findViewById(R.id.search_input_toolbar_search_input_view);
        // 设置搜索框监听
        setupSearchView();

        // 标题由本类来控制
        setTitle("群聊");
        // The parsed flag is copied into the base class field that governs back-press behaviour.
        // The back button is shown only when it is false, so true hides it.
        this.goHomeOnBackPressed = this.goHomeOnBackPressedForIntent;
        // 是否显示标题栏左侧的返回按钮
        this.getCustomeTitleBar().setLeftBackButtonVisible(!this.goHomeOnBackPressedForIntent);

        // 动态加载群聊列表 Fragment
        fragment = new GroupsFragment();
        // Puts the fragment into contentLayout, replacing whatever was there; the transaction is
        // committed, not executed immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

        // resetleftBackBtn is overridden to do nothing, so the wrapper leaves the back-button
        // visibility set above unchanged.
        fragmentTitleWrapper = new GroupsFragmentTitleWrapper(this, fragment) {
            @Override
            protected void resetleftBackBtn() {
                // 空实现：不重置左侧返回按钮的逻辑
            }
        };

        // 加载标题栏
        fragmentTitleWrapper.loadTitle();
    }

    /**
     * 搜索框控制实现.
     */
    private void setupSearchView() {
        //设置搜索文本监听
        searchInputView.setOnQueryTextListener(query -> {
            // Every query callback goes through doSearch, which normalises empty input before
            // reaching the fragment.
            doSearch(query);
        });

        // Only a false flag has an effect: it hides the keyboard and drops focus from the search
        // field.
        focusSearchView(this.autoFocusFromIntent);

        // 设置清空输入按钮的点击监听
        View toolbarSearchLayout = findViewById(R.id.search_input_toolbar_cancel_input);
        toolbarSearchLayout.setOnClickListener(v -> {
            // 清空输入框
            searchInputView.setKeyword("");
        });
    }

    /**
     * Input that CommonUtils treats as empty is replaced by "", so the fragment always receives a
     * non-null string and "" restores the full list.
     */
    protected void doSearch(String query) {
        if (!CommonUtils.isStringEmpty(query)) {
            fragment.doSearch(query);
        } else {
            fragment.doSearch("");
        }
    }

    /**
     * A true value leaves the focus as the layout set it.
     */
    private void focusSearchView(boolean isAutoFocus) {
        if (!isAutoFocus) {
            WidgetUtils.hideInputMethod(this, getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }

    /**
     * The create-group screen is started from this activity (GroupsFragment.gotoCreateGroup), so
     * its result is handed on to the fragment, which handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
