/*
 * Keeps BigFileUploadTask objects in memory by id and runs each one on a fixed pool of 20 threads,
 * storing the Future from each submission. Status codes used here: 0 when queued, 2 when paused,
 * and 1 counts as uploading. addUploadTask gives https URLs a new client with OkHttpsUtils TLS
 * settings; other URLs share one plain client. pause only sets status 2 on the stored task, and
 * resume submits the stored task again.
 */
package com.renvovan.rbchat.network.http.bigfile;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.HttpsUtils;
import com.selsatec.android.OkHttpsUtils;
import com.renvovan.rbchat.MyApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class BigFileUploadManager {
    /**
     * Static, so each new manager replaces the context for all instances.
     */
    private static Context mContext;

    /**
     * Keyed by getId(); adding a task with an existing id replaces the entry.
     */
    private Map<String, BigFileUploadTask> mCurrentTaskList;
    private Map<String, Future> mFutureMap;
    private ExecutorService mExecutor;
    private int mPoolSize = 20;

    /** okhttp网络请求客户端对象 */
    private OkHttpClient mClient;

    public BigFileUploadManager(Context context) {
        this.mContext = context;
        initOkhttpClient();
        mExecutor = Executors.newFixedThreadPool(mPoolSize);
        mFutureMap = new HashMap<>();
        mCurrentTaskList = new HashMap<>();
    }


    /**
     * OkHttpClient创建
     */
    private OkHttpClient createOkHttpClient(boolean isHttps) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, read and write timeouts are each 1000 seconds.
        builder.connectTimeout(1000, TimeUnit.SECONDS);
        builder.readTimeout(1000, TimeUnit.SECONDS);
        builder.writeTimeout(1000, TimeUnit.SECONDS);
        // Installs the hostname verifier, socket factory and trust manager from the OkHttpsUtils
        // instance built on the application.
        if(isHttps) {
            Log.i("BigFileUploadManager", "【HTTPS】将为此大文件上传启用https设置。。。");
            OkHttpsUtils okHttpsUtils = OkHttpsUtils.getInstance(MyApplication.getInstance2());
            builder.hostnameVerifier(okHttpsUtils.getHostnameVerifier());
            builder.sslSocketFactory(okHttpsUtils.getSslSocketFactory(), okHttpsUtils.getTrustManager());
        }
        return builder.build();
    }


    private void initOkhttpClient() {
        mClient = createOkHttpClient(false);
    }


    /**
     * add an upload task
     */
    public void addUploadTask(BigFileUploadTask task) {
        // Skips null tasks and tasks at status 1; tasks at status 0 or 2 are submitted again.
        if (task != null && !isUploading(task)) {
            task.setClient(HttpsUtils.isHttps(task.getUrl())?createOkHttpClient(true):mClient);
            // Reset to 0 before submit, so a paused task at 2 is queued afresh.
            task.setUploadStatus(0);
            mCurrentTaskList.put(task.getId(), task);
            Future future  = mExecutor.submit(task);
            // A new submit replaces the Future stored for that id.
            mFutureMap.put(task.getId(), future);
        }
    }



    private boolean isUploading(BigFileUploadTask task) {
        if (task == null) return false;
        else return task.getUploadStatus() == 1;
    }

    /**
     * An unknown id gives a null task and so false.
     */
    public boolean isUploading(String id) {
        BigFileUploadTask task = getUploadTask(id);
        return isUploading(task);
    }

    public void pause(String id) {
        BigFileUploadTask task = getUploadTask(id);
        if (task != null) {
            task.setUploadStatus(2);
        }
    }

    /**
     * Tasks not stored here cannot be resumed; a task at status 1 is skipped by addUploadTask.
     */
    public void resume(String id) {
        BigFileUploadTask task = getUploadTask(id);
        if (task == null) {
            return;
        }
        addUploadTask(task);
    }


    /**
     * Only replaces ids already stored; unknown tasks are ignored.
     */
    public void updateUploadTask(BigFileUploadTask task) {
        if (task == null || getUploadTask(task.getId()) == null) {
            return;
        }
        mCurrentTaskList.put(task.getId(), task);
    }

    public BigFileUploadTask getUploadTask(String id) {
        // Returns null when no task is stored under this id.
        return mCurrentTaskList.get(id);
    }

    private Observer fileStatusChangedObserver = null;

    public void setFileStatusChangedObserver(Observer o) {
        this.fileStatusChangedObserver = o;
    }

    public Observer getFileStatusChangedObserver() {
        return fileStatusChangedObserver;
    }
}
