/*
 * Flattens the search results of several modules into one RecyclerView list. Each module's rows
 * carry that module's viewType, which also keys a map to the SearchableContent that creates, binds
 * and handles clicks for those rows. A module that is not showing all results gets at most three
 * rows plus a "see more" row, and that row stores the module's viewType as its parent.
 * addSearchResult appends rows and reports the inserted range, and clearResult empties both the
 * list and the map. Position-based lookups check the index range and null items before use.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchableContent;
import com.renvovan.rbchat.logic.search.model.ListViewItemData;
import com.renvovan.rbchat.logic.search.model.SearchCompleteData;
import com.renvovan.rbchat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于搜索结果呈现View的Adapter实现类。<br>
 * <br>
 * 每个业务模块的搜索结果按其viewType加入列表：未要求显示全部结果时最多显示3条，
 * 超过3条时追加一个“查看更多”子项。子项的创建、绑定和点击处理交由对应的
 * {@link SearchableContent}实现。
 */
public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "SearchResultListAdapter";

    // 查看全部（更多）的列表展示项的viewType
    public final static int VIEW_TYPE_SEE_MORE = 1;

    // 各viewType对应的业务模块
    private final HashMap<Integer, SearchableContent> searchableContent4ViewType
            = new HashMap<>();

    //存储结果的列表
    private final List<ListViewItemData> results = new ArrayList<>();

    // 本Adapter被使用的Fragment视图
    private final Fragment fragment;

    /**
     * 构造方法。
     *
     * @param fragment 本adapter使用于此fragment实例
     */
    public SearchResultListAdapter(Fragment fragment) {
        // The fragment is passed to each module when it creates holders, binds data and handles
        // clicks.
        this.fragment = fragment;
    }

    /**
     * 添加搜索结果到前台显示展现出来。
     * <br>
     * 注意：本方法运行于主线程中，因为他是当各业务模块在backgroundHandler中执行完搜索并将结果
     * 通过mainHandler整理回主线程后回调的。
     *
     * @param data 要添加的搜索结果子项数据
     */
    public void addSearchResult(SearchCompleteData data) {
        // A module with no results adds nothing, not even an entry in the viewType map.
        if(data.getSearchedResults() == null
                || data.getSearchedResults().isEmpty()) {
            Log.d(TAG, "submitSearResult时，查询结果是空的，result.result="
                    + data.getSearchedResults());
            return;
        }

        int i = 0;
        // 本次添加前列表中已有项个数
        int startIndex = this.results.size();
        // 本业务模块的子项viewType
        int type = data.getSearchableContent().getViewType();
        // 本次实际添加的子项个数
        int itemCount = 0;

        // Example: five results with isShowAllResult false add three rows (i = 0..2) plus a
        // see-more row, so itemCount is 4, the map records the module under its type, and rows
        // from startIndex to startIndex+3 are reported as inserted.
        for(i = 0; i < data.getSearchedResultsSize()
                && (data.getSearchableContent().isShowAllResult() || i < 3); i++) {
            // 只有本模块的第一个子项显示分类标题
            boolean isNewSource = i == 0;
            // isNewSource is true only for the module's first row; onBind later receives it as the
            // show-category flag.
            this.results.add(new ListViewItemData(type, isNewSource, data.getSearchedResults().get(i)));
            itemCount ++;
        }
        // 更多模块对应的列表展示项
        if(!data.getSearchableContent().isShowAllResult() && data.getSearchedResultsSize() > 3){
            // The see-more row has no content data; binding and clicks reach its module through
            // the parent viewType.
            ListViewItemData seeMoreItemData = new ListViewItemData(VIEW_TYPE_SEE_MORE, false, null);
            // 指定一个parent viewtype，为了后面要显示时获得正确的模型数据
            seeMoreItemData.setParentViewType(type);

            // A module with exactly three results takes no see-more row, because the condition
            // requires more than three.
            this.results.add(seeMoreItemData);

            // 把“查看更多”的ViewItem也算到应展现的总ViewItem数量中，
            // 以让下面的notifyItemRangeInserted的参数itemCount正确含有“查看更多”的一行
            itemCount ++;
        }
        // 记录本type对应的model数据对象
        this.searchableContent4ViewType.put(type, data.getSearchableContent());

        // 通知adapter有新的数据要显示，这样列表视图就会相应地插入指定的childView数量
        notifyItemRangeInserted(startIndex, itemCount);
    }

    /**
     * 清除所有结果子项数据.
     */
    public void clearResult() {
        // Both collections are emptied together, so no row is left whose viewType maps to no
        // module; notifyDataSetChanged redraws everything because all rows are removed at once.
        this.results.clear();
        this.searchableContent4ViewType.clear();
        notifyDataSetChanged();
    }

    /**
     * 根据不同的ViewType返回不同的ViewHolder：
     * <p>
     * ①除“查看全部”item外，其它的列表item应该由各业务模块进行创建；<br>
     * ②不管是哪个类型的item，都应该为其itemView设置监听器，此监听器会在onClick时被回调到。
     * </p>
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // 如果是“查看全部”view的事件就走下面这行代码
        if(viewType == VIEW_TYPE_SEE_MORE) {
            // The see-more row uses a fixed layout from this adapter and not one from a module.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.search_result_item_see_more, parent, false);
            // 创建viewholder
            SeeMoreViewHolder viewHolder = new SeeMoreViewHolder(itemView);

            // 设置列表item上的事件处理代码
            setItemClickListener(viewHolder, itemView);

            // The click listener is attached once, when the holder is created; it finds the row at
            // click time, so recycled holders still act on their current row.
            return viewHolder;
        }
        else {
            // 调用具体业务模块去创建列表子项的View holder
            RecyclerView.ViewHolder holder = this.searchableContent4ViewType.get(viewType)
                    .onCreateViewHolder(this.fragment, parent, viewType);

            // 设置列表item上的事件处理代码
            setItemClickListener(holder, holder.itemView);

            // Module rows come from the SearchableContent registered for this viewType in
            // addSearchResult.
            return holder;
        }
    }

    /**
     * 将指定位置<i>position</i>的数据项子data设置到holder中显示.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {
        // 获得具体要绑定的数据项
        ListViewItemData dataItem = this.results.get(position);
        // A null row is skipped and the holder keeps whatever it showed before.
        if(dataItem == null) {
            Log.w(TAG, "onBindViewHolder时，无效的position=" + position
                    + "，通过它获取到的dataItem=null!");
            return;
        }

        // 如果是“查看全部”item的UI绑定就走下面的代码
        if(dataItem.getViewType() == VIEW_TYPE_SEE_MORE) {
            // 所属业务模块的viewType
            int parentViewType = dataItem.getParentViewType();
            // The see-more row is bound with its parent module's category text.
            SearchableContent module = this.getContentType(parentViewType);
            if(module == null) {
                Log.w(TAG, "onBindViewHolder时，无效的parentViewType=" + parentViewType
                        + "，通过它获取到的parentModule=null!");
                return;
            }
            // 绑定数据到“查看全部”的view item控件上
            ((SeeMoreViewHolder)holder).onBind(module.getCategory());
        }
        else {
            // 需要显示的列表item子项View的类型
            int itemType = dataItem.getViewType();
            // A missing module means no data was bound; this is possible if the map was changed
            // after the row was added.
            SearchableContent module = this.getContentType(itemType);
            if(module == null) {
                Log.w(TAG, "onBindViewHolder时，无效的viewType=" + itemType
                        + "，通过它获取到的module=null!");
                return;
            }
            // 绑定数据到列表item的view item控件上
            module.onBind(this.fragment, holder, dataItem.getContentData(),
                    dataItem.isShowCategory());
        }
    }

    /**
     * 获取列表子项的个数.
     */
    @Override
    public int getItemCount() {
        // The count includes the see-more rows along with the module result rows.
        return this.results.size();
    }

    /**
     * 返回指定位置<i>position</i>的item的viewType，位置无效时返回-1.
     */
    @Override
    public int getItemViewType(int position) {
        // 指定位置对应的数据项
        ListViewItemData dataItem = null;

        // An out-of-range position yields -1, which matches no module type and is not
        // VIEW_TYPE_SEE_MORE.
        if(!checkPositionValid(position)) {
            Log.w(TAG, "getItemViewType时，无效的position=" + position);
            return -1;
        }

        dataItem = this.results.get(position);

        return dataItem != null ? dataItem.getViewType() : -1;
    }

    /**
     * 设置ListItem子项的监听器。
     * @param viewHolder 向此控件设置监听器
     * @param itemView   向此View对象设置监听器
     */
    private void setItemClickListener(RecyclerView.ViewHolder viewHolder, View itemView) {
        // The position is read at click time because inserts move rows after the holder is bound;
        // an unbound holder returns -1, and checkPositionValid rejects it.
        itemView.setOnClickListener(v -> {
            // 点击时才取当前位置
            int position = viewHolder.getAdapterPosition();

            if(!checkPositionValid(position)) {
                Log.w(TAG, "processOnClick时，无效的position=" + position);
                return;
            }

            ListViewItemData dataItem = results.get(position);
            if(dataItem == null) {
                Log.w(TAG, "processOnClick时，无效的dataItem=null");
                return;
            }

            // 如果此item的view是“查看全部”的view类型就走下面的事件处理代码
            if(viewHolder instanceof SeeMoreViewHolder) {
                // 所属业务模块的viewType
                int parentViewType = dataItem.getParentViewType();
                // The handler is chosen by the holder's class and not by the row's viewType, and
                // the see-more click goes to the parent module's doClickMore.
                SearchableContent module = getContentType(parentViewType);
                if(module == null) {
                    Log.w(TAG, "processOnClick时，无效的parentViewType=" + parentViewType
                            + "，通过它获取到的module=null!");
                    return;
                }
                // 交由具体业务模块实现的点击事件
                module.doClickMore(this.fragment, v);
            }
            else {
                // 子项的viewType
                int viewType = dataItem.getViewType();
                // Clicks on ordinary rows go to the row's own module along with that row's content
                // data.
                SearchableContent module = getContentType(viewType);
                if(module == null) {
                    Log.w(TAG, "processOnClick时，无效的viewType=" + viewType
                            + "，通过它获取到的module=null!");
                    return;
                }
                // 交由具体业务模块实现的点击事件
                module.doClick(this.fragment, viewHolder, v, dataItem.getContentData());
            }
        });
    }

    /**
     * 判断一个list的索引（<i>position</i>）是否是于此list取值范围内的值.
     *
     * @param position list的下标
     * @return true表示给定值有效，否则是无效
     */
    private boolean checkPositionValid(int position) {
        // Example: with four rows, positions 0 to 3 are valid; with an empty list the upper bound
        // is -1, so no position passes.
        if(position >= 0 && position <= this.results.size() -1) {
            return true;
        }

        return false;
    }

    /**
     * 通过view类型，获得它对应的业务模块.
     */
    private SearchableContent getContentType(int viewType) {
        // Returns null for a viewType that has not been registered, and every caller logs this and
        // returns.
        return this.searchableContent4ViewType.get(viewType);
    }
}
