/*
 * Runs each keyword search on one background HandlerThread and passes the results to observers
 * through a LiveData. The task queries every SearchableContent in list order and posts each
 * non-empty result to the main thread, one LiveData value per module; if nothing was found it
 * posts null. A shared keyword field marks the search whose results are still wanted. doSearch
 * sets it, the background task delivers only while it still matches, and the task clears it at the
 * end unless a newer keyword has replaced it. The thread is quit in onCleared.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.logic.search.content.SearchableContent;
import com.renvovan.rbchat.logic.search.model.SearchCompleteData;

import java.util.List;

/**
 * 搜索数据源的ViewModel，通过LiveData将搜索结果通知给观察者，并在onCleared时释放资源。
 * <br>
 * <b>此类封装不同业务模块具体的查询请求逻辑，目的是为了让通用的搜索模块与各业务模块进行数据查询的
 * 逻辑解耦（只要为数据源模块实现{@link SearchableContent}接口即可，无需实现本类），这样需要
 * 扩展新的数据源查询模块时，不需要改造本类。搜索模块只需知道各业务模块最终结果即可。</b>
 */
public class DataSourceViewModel extends ViewModel
{
    private static final String TAG = "DataSourceViewModel";

    // 该观察者主要是用于观察搜索结果
    private MutableLiveData<SearchCompleteData> resultLiveData = null;

    // 当前有效的搜索关键字
    private String keyword = null;

    // 用于执行具体的查询工作，
    // 注意，必须是串行的Handler（保证各次搜索任务按顺序依次执行）
    private Handler backgroundHandler = null;
    /**
     * With no Looper argument, this Handler binds to the Looper of the thread that builds the
     * ViewModel; results go through it because LiveData.setValue must run on the main thread.
     */
    private Handler mainHandler = new Handler();   // 主要用于将查到的搜索结果回调数据返回到主UI线程
    private HandlerThread serialThread = null;

    public DataSourceViewModel() {
        super();

        this.resultLiveData = new MutableLiveData<>();
        if (this.backgroundHandler == null) {
            // A single HandlerThread runs posted searches one at a time in posting order, so an
            // older search always finishes its module loop before a newer one starts.
            serialThread = new HandlerThread("search");
            serialThread.start();
            this.backgroundHandler = new Handler(serialThread.getLooper());
        }
    }

    /**
     * 本ViewModel对象被回收时，系统会调用本onCleared()接口。
     * <br>
     * 在此做必要的清理工作：回收搜索线程资源。
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        // Quitting the Looper discards searches still queued; a search already running finishes
        // its loop, but its posts go to mainHandler, not to this thread.
        Log.i(TAG, "@@@@【搜索功能-" + TAG + "】onCleared被调用了！");

        // 回收搜索线程资源
        if (serialThread != null)
            serialThread.quit();
    }

    /**
     * 发起对指定搜索关键字的查询。
     *
     * @param k 搜索关键字
     * @param allSearchableContents 所有可进行搜索的模块
     */
    public void doSearch(String k, final List<SearchableContent> allSearchableContents) {
        // 异常检查
        if(CommonUtils.isStringEmpty(k)) {
            Log.w(TAG, "无效的搜索关键字，k=null !");
            // Nothing is posted and the current keyword is left unchanged.
            return;
        }
        else {
            // 避免重复关键词的查询
            if(this.keyword != null && this.keyword.equals(k)) {
                Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k=" + k + "） !");
                // Example: if "ab" is sent twice before the first "ab" task finishes, only one
                // task runs; once that task clears the keyword, "ab" can be searched again.
                return;
            }
        }

        // 将当前搜索关键字存放起来，后面用于当前的查询还未结果、而用户又输入的新的搜索关键字的情况下的优化处理
        synchronized (this) {
            // The keyword is set before posting, so an older task still running sees a mismatch
            // and stops delivering its results.
            this.keyword = k;
        }

        final String kf = k;
        backgroundHandler.post(() -> {
            // 本次搜索的任务，是否成功搜到了结果
            boolean searchedResult = false;
            // 循环查询所有的module，调用doSearch接口查询
            for(final SearchableContent m : allSearchableContents) {
                // The module query runs on the search thread, so a slow module delays every later
                // module and every queued search.
                final List<Object> searchedContents = m.doSearch(kf, m.isShowAllResult());
                // 仅当关键字仍是当前有效关键字且有结果时才回调
                if(kf.equals(this.keyword) && searchedContents!=null
                        && searchedContents.size() > 0) {
                    // 回调结果
                    mainHandler.post(() -> {
                        // Each module with hits produces its own emission, so observers receive
                        // one value per module rather than a combined list.
                        resultLiveData.setValue(new SearchCompleteData(m, searchedContents));
                    });
                    searchedResult = true;
                }
            }

            // 本次搜索，“所有”可搜索的module模块都没有搜索到结果，则把“没有搜索到结果”的提示也返回给前台
            if(kf.equals(this.keyword) && searchedResult == false) {
                // Null tells the observer that no module matched this keyword.
                mainHandler.post(() -> resultLiveData.setValue(null));
            }

            // 最后，本次搜索任务已完成，要将当前搜索关键词置null（已被更新的关键字属于后续任务，不能清除）
            synchronized (this) {
                if(kf.equals(this.keyword)) {
                    // Example: "a" is running and "ab" arrives, so keyword becomes "ab"; when the
                    // "a" task ends it sees the mismatch and leaves "ab" in place.
                    this.keyword = null;
                }
            }
        });
    }

    /**
     * Returns the mutable LiveData itself, not a read-only view, so callers can also post to it.
     */
    public MutableLiveData<SearchCompleteData> getResultLiveData() {
        return resultLiveData;
    }
}
