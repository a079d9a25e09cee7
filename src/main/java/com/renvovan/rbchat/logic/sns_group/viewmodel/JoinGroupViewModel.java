/*
 * Runs the join screen's three server calls on background threads: group details, the sharer's
 * profile, and the join request. Each call has its own MutableLiveData, created once in the
 * constructor, and its own AtomicInteger guard that skips a new call while one is counted. Results
 * are posted unchanged as DataFromServer for the activity to interpret. The two loads release
 * their guard when the task starts; the join request holds it until the server answers or the
 * local user turns out to be missing.
 */
package com.renvovan.rbchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class JoinGroupViewModel extends ViewModel {
    /**
     * Each LiveData is paired with the counter on the line after it; none of them is replaced
     * after construction.
     */
    private MutableLiveData<DataFromServer> groupInfoLiveData = null;
    private final AtomicInteger loadingGroupInfoCount = new AtomicInteger(0);
    private MutableLiveData<DataFromServer> sharedByUserInfoLiveData = null;
    private final AtomicInteger loadingSharedByUserInfoCount = new AtomicInteger(0);
    private MutableLiveData<DataFromServer> joinGroupSubmitLiveData = null;
    private final AtomicInteger joinGroupSubmitCount = new AtomicInteger(0);

    private static final String TAG = JoinGroupViewModel.class.getSimpleName();

    public JoinGroupViewModel() {
        initLiveData();
    }

    /**
     * 初始化各LiveData。
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@【" + TAG + "】initLiveData被调用了！");

        if (groupInfoLiveData == null) {
            groupInfoLiveData = new MutableLiveData<>();
        }

        if (sharedByUserInfoLiveData == null) {
            sharedByUserInfoLiveData = new MutableLiveData<>();
        }

        if (joinGroupSubmitLiveData == null) {
            joinGroupSubmitLiveData = new MutableLiveData<>();
        }
    }

    public void loadGroupInfo(String gid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo。。。。");

        // 防重入
        if (loadingGroupInfoCount.get() > 0) return;

        loadingGroupInfoCount.incrementAndGet();
        MBThreadPoolExecutor.runInBackground(() -> {
            long bt = System.currentTimeMillis();
            // The count drops as soon as the task starts, so the guard blocks only calls made
            // while the task is still queued. A call during the request itself starts another one,
            // and the same holds for the shared-by user load.
            loadingGroupInfoCount.decrementAndGet();

            // 获取指定群的详细信息
            DataFromServer dataFromServer = HttpRestHelper.submitGetGroupInfoToServer(gid, null);

            if (groupInfoLiveData != null) {
                // 在后台线程中须用postValue()把结果提交到主线程
                groupInfoLiveData.postValue(dataFromServer);
                Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo完成，耗时：" + (System.currentTimeMillis() - bt) + "ms");
            }
        });
    }

    public void loadSharedByUserInfo(String sharedByUid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo。。。。");

        // 防重入
        if (loadingSharedByUserInfoCount.get() > 0) return;

        loadingSharedByUserInfoCount.incrementAndGet();
        MBThreadPoolExecutor.runInBackground(() -> {
            long bt = System.currentTimeMillis();
            loadingSharedByUserInfoCount.decrementAndGet();

            // The reply is posted whether it succeeded or not; processLoadedSharedByUserInfo in
            // the activity checks it.
            DataFromServer dataFromServer = HttpRestHelper.submitGetFriendInfoToServer(false, null, sharedByUid);

            if (sharedByUserInfoLiveData != null) {
                // 在后台线程中须用postValue()把结果提交到主线程
                sharedByUserInfoLiveData.postValue(dataFromServer);
                Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo完成，耗时：" + (System.currentTimeMillis() - bt) + "ms");
            }
        });
    }

    public void submitJoinGroup(String gid, String sharedByUid, String sharedByNickname, int joinBy) {
        Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup。。。。");

        // 防重入
        if (joinGroupSubmitCount.get() > 0) return;

        // Held from here until the request finishes, so repeated taps while a join is in flight
        // are ignored.
        joinGroupSubmitCount.incrementAndGet();
        MBThreadPoolExecutor.runInBackground(() -> {
            long bt = System.currentTimeMillis();

            DataFromServer dataFromServer = null;

            // Without a local user there is no uid or nickname to add, so the call fails at once.
            UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
            if (localUserInfo == null) {
                // Released before returning, so a later tap can try again.
                joinGroupSubmitCount.decrementAndGet();
                // The default failed result reaches processJoinGroupResult, which hides the
                // progress dialog.
                if (joinGroupSubmitLiveData != null) {
                    // 在后台线程中须用postValue()把结果提交到主线程
                    joinGroupSubmitLiveData.postValue(DataFromServer.createDefaultFailed());
                }
                return;
            }

            // 为1时表示扫码加群（joinBy为0），为2时表示通过群通讯录加群
            String joinType = joinBy == 0 ? "1" : "2";
            // A single row of gid, local uid and local nickname, so the local user is the only
            // member added.
            ArrayList<ArrayList> selectedList = new ArrayList<ArrayList>();
            ArrayList vo = new ArrayList();
            vo.add(gid);//群id
            vo.add(localUserInfo.getUser_uid());//uid
            vo.add(localUserInfo.getNickname());//群内昵称
            selectedList.add(vo);

            // 发送加群请求给服务器
            dataFromServer = HttpRestHelper.submitInviteToGroupToServer(joinType, sharedByUid, sharedByNickname, gid, selectedList);
            // Released only after the server has replied, unlike the two load tasks.
            joinGroupSubmitCount.decrementAndGet();

            if (joinGroupSubmitLiveData != null) {
                // 在后台线程中须用postValue()把结果提交到主线程
                joinGroupSubmitLiveData.postValue(dataFromServer);
                Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup完成，耗时：" + (System.currentTimeMillis() - bt) + "ms");
            }
        });
    }

    public MutableLiveData<DataFromServer> getGroupInfoLiveData() {
        return groupInfoLiveData;
    }

    public MutableLiveData<DataFromServer> getSharedByUserInfoLiveData() {
        return sharedByUserInfoLiveData;
    }

    public MutableLiveData<DataFromServer> getJoinGroupSubmitLiveData() {
        return joinGroupSubmitLiveData;
    }
}
