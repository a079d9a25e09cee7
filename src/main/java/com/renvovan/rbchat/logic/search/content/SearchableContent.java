/*
 * Base type for one searchable category. It defines how the category queries its data, creates and
 * binds RecyclerView rows, and reacts to taps on a row or on "more". The final doSearch records
 * the keyword for later binding and clicks. The final click methods hide the soft keyboard before
 * delegating to the subclass.
 */
package com.renvovan.rbchat.logic.search.content;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.List;

/**
 * 可以搜索的内容结构的抽象模型，结构建模描述。
 *
 */
public abstract class SearchableContent<R, V extends RecyclerView.ViewHolder>
{
    /** 搜索出的联系人列表项每个分类中，默认要显示的最大条目数 */
    public static final int RESULT_LIST_ITEM_DEFAULT_SHOW_COUNT = 3;

    /**
     * Written only by doSearch and read by subclasses when binding rows and building "more"
     * intents, so it always holds the latest searched keyword.
     */
    protected String currentKeyword = null;
    /**
     * Overwritten by AbstractSearchActivity from the intent's show-all extra, replacing any value
     * a subclass set.
     */
    protected boolean showAllResult = false;

	/**
	 * 当用户点击自己或子类定义的列表项视图后执行的逻辑。
	 *
	 * @param v 被点击的View对象
	 */
	public final void doClick(Fragment fragment, V viewHolder, View v, R data)
	{
        // The keyboard is hidden before the subclass acts, so it does not stay open over the
        // screen the subclass opens.
        WidgetUtils.hideInputMethod(fragment.getActivity(), v);

		doClickImpl(fragment, viewHolder,  v, data);
	}

    public abstract void doClickImpl(Fragment fragment, V viewHolder, View v, R data);

	/**
	 * 当用户点击自己或“查看更多”后执行的逻辑，本方法一般用于子类的被搜索内容在搜索结果中
	 * 有被折叠的必要时，当看到最终的搜索结果，本方法用于展开并获得所有的可搜索内容的结算
	 * 结果哦。
	 */
	public final void doClickMore(Fragment fragment, View v)
	{
        WidgetUtils.hideInputMethod(fragment.getActivity(), v);

		doClickMoreImpl(fragment, v);
	}

    public abstract void doClickMoreImpl(Fragment fragment, View v);

    public final List<R> doSearch(String keyword, boolean showingAllResult)
	{
		// The keyword is stored before delegating, so onBind and the click handlers see the same
		// value the results were found with.
		this.currentKeyword = keyword;
		return doSearchImpl(keyword, showingAllResult);
	}

    public abstract List<R> doSearchImpl(String keyword, boolean showingAllResult);

    /**
     * @return RecycleView列表项的类别（相当于type值）
     */
	public abstract String getCategory();

    /**
     * @return RecycleView列表项的布局view对象
     */
	public abstract int getViewType();

    /**
     * 这是创建列表项对象的抽象方法。
     */
    public abstract V onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType);

    /**
     * 这是列表项视图的内容绑定方法。
     *
     * @param viewHolder 列表项view的容器对象
     * @param data 列表项要显示的内容对象
     */
    public abstract void onBind(Fragment fragment, V viewHolder, R data, boolean showingAllResult);

    public boolean isShowAllResult()
    {
        return showAllResult;
    }

	/**
	 * Returns this so calls can be chained.
	 */
	public SearchableContent<R, V> setShowAllResult(boolean showAllResult)
	{
        this.showAllResult = showAllResult;
        return this;
	}
}
