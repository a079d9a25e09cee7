/*
 * Runs a search screen that feeds every query to a SearchImplFragment together with the list of
 * searchable categories a subclass supplies. initDataFromIntent reads the keyword, show-all and
 * autofocus extras. initViews then finds the input view, wires its query listener to doSearch,
 * adds the fragment, collects the categories, and posts a non-empty intent keyword back into the
 * input. The list of categories is filled once and reused for every later query. Leaving the
 * screen hides the soft keyboard and clears the input's focus.
 */
package com.renvovan.rbchat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchableContent;
import com.renvovan.rbchat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索主相关Activity的基类。
 *
 */
public abstract class AbstractSearchActivity extends ActivityRoot
{
    /**
     * Extra holding the initial keyword; when it is non-empty, the keyword is shown in the input
     * after startup.
     */
    public static final String INTENT_KEY_KEYWORD = "keyword";

    /**
     * Extra copied onto every category's show-all flag; it defaults to false when absent.
     */
    public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";

    /**
     * Extra that decides whether the input keeps focus; it defaults to true when absent.
     */
    public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

    private SearchImplFragment searchImplFragment = null;

    private SearchInputView searchInputView = null;

    /**
     * Filled by the subclass during initViews and passed unchanged to every doSearch call on the
     * fragment.
     */
    private List<SearchableContent> searchableModules = new ArrayList<SearchableContent>();

    protected String keywordFromIntent = null;

    protected boolean showAllResultFromIntent = false;

    protected boolean autoFocusFromIntent = true;

    @Override
    protected void onPause()
    {
        super.onPause();

        // Passing false hides the keyboard and drops focus, so it does not stay up over the next
        // screen.
        focusSearchView(false);
    }

    @Override
    protected void initDataFromIntent()
    {
        this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
        this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        setContentView(R.layout.search_activity);

        searchInputView = findViewById(R.id.search_input_toolbar_search_input_view);
        // Must come after findViewById, because setupSearchView dereferences searchInputView
        // straight away.
        setupSearchView();

        // The fragment must exist before setupSearchableContents, whose posted hint update calls
        // searchImplFragment.
        setupSearchFragment();

        setupSearchableContents(searchableModules);

        // 根据情况，延迟自动触发搜索
        layzyAutoSearch();
    }

    @Override
    protected void initListeners()
    {
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener((v)->{ finish(); });
    }

    /**
     * 延迟自动触发查询。
     *
     */
    private void layzyAutoSearch()
    {
        // 初始关键词变化，则在大界面上同步显示关键词、并自动触发搜索
        if(!TextUtils.isEmpty(keywordFromIntent))
        {
            // Posted to the main thread's queue, so the keyword is set only after initViews and
            // the rest of the current startup work have finished.
            new Handler().post(() -> searchInputView.setKeyword(keywordFromIntent));
        }
    }

    private void setupSearchView()
    {
        searchInputView.setOnQueryTextListener((keyword)->{
            doSearch(keyword);
        });

        // Only false has an effect; with true the input keeps whatever focus the layout gives it.
        focusSearchView(autoFocusFromIntent);
    }

    protected void setupSearchFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        // The field is assigned at once, but commit() applies the transaction later, on the main
        // thread.
        fm.beginTransaction().replace(R.id.contentLayout, searchImplFragment = new SearchImplFragment()).commit();
    }

    protected abstract void setupSearchableContentsImpl(List<SearchableContent> dataList);

    /**
     * Final, so every subclass's list is forced through the show-all override and hint building
     * below.
     */
    protected final void setupSearchableContents(List<SearchableContent> dataList)
    {
        setupSearchableContentsImpl(dataList);

        // 根据参数（显示所有结果），重设SearchHit（而不是子类的原有SearchHit）
        if(dataList != null)
        {
            StringBuilder hintBulder = new StringBuilder("");
            for(int i = 0 ; i < dataList.size(); i++)
            {
                SearchableContent c = dataList.get(i);

                // 还原是否显示所有查询结果的配置（可能是子类中设置的Flag）
                c.setShowAllResult(showAllResultFromIntent);

                // 提示文字中各类别之间的分隔符
                hintBulder.append(c.getCategory());
                // Puts the separator only between entries, so Friends, Groups and Chat records
                // yield "好友、群组、聊天记录" with no trailing mark.
                if(i != dataList.size() - 1)
                    hintBulder.append("、");
            }
            // 根据情况，配置启动Hint
            if(dataList.size() > 0)
            {
                // Posted rather than called directly; with the three main categories the hint
                // reads "支持搜索好友、群组、聊天记录". An empty list sets no hint.
                new Handler().post(() -> searchImplFragment.updateHint("支持搜索" + hintBulder));
            }
        }
    }

    protected void doSearch(String keyword)
    {
        // A keyword that CommonUtils reports as empty clears the shown results instead of running
        // a query.
        if(!CommonUtils.isStringEmpty(keyword))
        {
            // 执行搜索任务
            this.searchImplFragment.doSearch(keyword, this.searchableModules);
        }
        else
        {
            this.searchImplFragment.clearResult();
        }
    }

    /**
     * A true argument does nothing; only false hides the keyboard and clears focus from the edit
     * view.
     */
    private void focusSearchView(boolean isSearch)
    {
        if(!isSearch)
        {
            WidgetUtils.hideInputMethod(AbstractSearchActivity.this, getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }
}
