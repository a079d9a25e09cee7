/*
 * Feeds a group list screen from the app-wide group list model. The constructor registers an
 * observer on that model, and onCleared removes it. Each change to the model posts null to
 * groupsLiveData as a bare change signal. loadGroupsData reads the model's data list on a
 * background thread and posts the list itself.
 */
package com.renvovan.rbchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class GroupsViewModel extends ViewModel {
    private MutableLiveData<List<GroupEntity>> groupsLiveData = null;
    // 每次群列表数据模型变化后，本Observer的update()都会被回调到
    private Observer groupDatasObserver = null;

    private static final String TAG = GroupsViewModel.class.getSimpleName();
    /**
     * Counts load tasks still queued; it drops as soon as the task starts, so only a call made
     * while one is queued is skipped.
     */
    private final AtomicInteger loadingGroupsCount = new AtomicInteger(0);

    public GroupsViewModel() {
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");

        // 将观察者从被观察者中移除
        if (groupDatasObserver != null) {
            // Uses the same getGroupsListData(null, false) call as initLiveData, so the observer
            // registered there is removed when the ViewModel is cleared.
            MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false).removeObserver(groupDatasObserver);
        }
    }

    /**
     * 初始化LiveData，并向全局群列表数据模型注册观察者。
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");

        if (groupsLiveData == null) {
            groupsLiveData = new MutableLiveData<>();
        }

        // 观察者用于在当前ViewModel监听每次数据的变化
        groupDatasObserver = (o, arg) -> {
            Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
            // 有变化则通知ui层
            groupsLiveData.postValue(null);
        };

        // 注册到全局的群列表数据模型
        MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false).addObserver(groupDatasObserver);
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
    }

    /**
     * 加载群列表数据。
     */
    public void loadGroupsData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");

        // 防重入
        if (loadingGroupsCount.get() > 0) return;

        loadingGroupsCount.incrementAndGet();
        MBThreadPoolExecutor.runInBackground(() -> {
            long bt = System.currentTimeMillis();
            loadingGroupsCount.decrementAndGet();

            // 从群列表的内存数据模型取出数据
            ArrayList<GroupEntity> dataList = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false).getDataList();

            // groupsLiveData is set in the constructor, so this check always passes. postValue
            // hands the list to the main thread, and when several posts land before it runs, only
            // the last one is delivered.
            if (groupsLiveData != null) {
                // 在后台线程中须用postValue()把新数据提交到主线程
                groupsLiveData.postValue(dataList);
                Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时：" + (System.currentTimeMillis() - bt) + "ms");
            }
        });
    }

    public MutableLiveData<List<GroupEntity>> getGroupsLiveData() {
        return groupsLiveData;
    }
}
