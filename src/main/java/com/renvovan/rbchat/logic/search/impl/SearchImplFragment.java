/*
 * Fragment that shows search results and forwards search requests to its DataSourceViewModel. It
 * observes the view model's LiveData and sends each emission to onSearchComplete, which appends
 * non-empty module results to a SearchResultListAdapter it creates on first use, or shows the
 * no-data layout when the value is null. doSearch clears old rows and hides the hint before
 * querying, and clearResult and updateHint switch between the hint, no-data and list areas.
 * initViews must run before the public methods, because they use the views and view model it
 * assigns.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchableContent;
import com.renvovan.rbchat.logic.search.model.SearchCompleteData;

import java.util.List;

/**
 * 搜索实现模块（本类为搜索实现的主类）的UI视图类。
 */
public class SearchImplFragment extends BaseFragment {

    // 用来承载搜索结果
    private RecyclerView resultListView = null;
    // 搜索结果View的adapter
    private SearchResultListAdapter resultListAdapter = null;
    //视图：搜索关键词提示
    private TextView hintTextView = null;
    private LinearLayout hintLinearLayout = null;
    //视图：搜索无结果view：
    private LinearLayout noDataLinearLayout = null;
    // ViewModel，用于承运搜索数据源结构的类
    private DataSourceViewModel dataSourceViewModel = null;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);

        // ViewModel初始化
        if(this.dataSourceViewModel == null) {
            // ViewModelProvider(this) scopes the view model to this fragment, so a rebuilt view
            // gets the same instance; the null check keeps the observer from being added a second
            // time.
            this.dataSourceViewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);
            // 观察搜索结果，结果到达时会自动回调onSearchComplete
            dataSourceViewModel.getResultLiveData().observeForever(this::onSearchComplete);
        }

        //View初始化
        this.resultListView = view.findViewById(R.id.search_result_fragment_recyclerView);
        this.noDataLinearLayout = view.findViewById(R.id.search_result_fragment_nodataLL);
        this.hintLinearLayout = view.findViewById(R.id.search_result_fragment_descLL);
        this.hintTextView = view.findViewById(R.id.search_result_fragment_descTextView);
        // The adapter is created only when the first result arrives; if one already exists when
        // the views are rebuilt, it is attached to the new RecyclerView here.
        if(this.resultListAdapter != null) {
            this.resultListView.setAdapter(this.resultListAdapter);
            this.resultListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        return view;
    }

    @Override
    protected void initListeners() {
        resultListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any change of scroll state, including the start of a drag, hides the soft
                // keyboard.
                WidgetUtils.hideInputMethod(getActivity(), getView());
            }
        });
    }

    /**
     * 触发执行真正的具体的数据查询请求。
     *
     * @param searchKeyword 要查询的关键字
     * @param allSearchableContents 所有的可进行搜索的模块（比如用于查询“文件”的相关业务模块即文件传输模块把它自已的信息通过此参数传过来，以便于本搜索模块找到其搜索实现）
     */
    public void doSearch(String searchKeyword, final List<SearchableContent> allSearchableContents) {
        if(this.resultListAdapter != null) {
            // The adapter only appends, so the rows from the previous keyword must be removed
            // before the new results arrive.
            resultListAdapter.clearResult();
        }
        this.hintLinearLayout.setVisibility(View.GONE);

        // If the view model ignores an empty or repeated keyword, the list stays cleared and no
        // new results are appended.
        this.dataSourceViewModel.doSearch(searchKeyword, allSearchableContents);
    }

    /**
     * 搜索结果返回后的回调处理，会回调这里的逻辑进行显示处理。
     * @param data 搜索结果（里面包含具体业务模块、搜索结果）
     */
    private void onSearchComplete(final SearchCompleteData data) {
        // A null value is the view model's signal that no module matched.
        if(data != null && data.getSearchedResults().size() > 0) {
            resultListView.setVisibility(View.VISIBLE);
            noDataLinearLayout.setVisibility(View.GONE);
            // 如果搜索结果view的adapter是空的，则新建它
            if(this.resultListAdapter == null) {
                // The adapter is created lazily, on the first non-empty result, and then kept for
                // later searches.
                this.resultListAdapter = new SearchResultListAdapter(this);
                this.resultListView.setAdapter(this.resultListAdapter);
                this.resultListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            this.resultListAdapter.addSearchResult(data);
        }
        else {
            // Any null emission switches to the no-data layout.
            resultListView.setVisibility(View.GONE);
            noDataLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清空搜索结果。
     */
    public void clearResult() {
        if(this.resultListAdapter != null) {
            this.resultListAdapter.clearResult();
        }
        // Returns the screen to its idle state: the hint area is shown, while the list and no-data
        // areas are hidden.
        this.hintLinearLayout.setVisibility(View.VISIBLE);
        this.noDataLinearLayout.setVisibility(View.GONE);
        this.resultListView.setVisibility(View.GONE);
    }

    /**
     * 更新搜索提示区的内容。
     *
     * @param t 要提示的搜索提示文本
     */
    public void updateHint(String t) {
        // Null or empty text hides the hint area and leaves the previous text in the TextView.
        if(CommonUtils.isStringEmpty(t)) {
            this.hintLinearLayout.setVisibility(View.GONE);
        }
        else {
            this.hintLinearLayout.setVisibility(View.VISIBLE);
            this.hintTextView.setText(t);
        }
    }

}
