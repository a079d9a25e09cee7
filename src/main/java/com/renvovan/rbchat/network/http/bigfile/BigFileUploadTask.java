/*
 * Records one large-file upload task for a manager: an id, a url, a file name and a status (0
 * idle, 1 uploading, 2 paused). Tasks are created through the nested Builder. Running a task only
 * settles its status, since no bytes are sent here.
 */
package com.renvovan.rbchat.network.http.bigfile;

import okhttp3.OkHttpClient;

/**
 * BigFileUploadManager 中的一个大文件上传任务（以 id 区分，状态：0 空闲、1 上传中、2 已暂停）。
 *
 * <p>
 * 任务只记录 id、url、文件名和状态：文件本身经对象存储上传（见 SendFileHelper、AWSS3Helper），
 * 所以任务运行时没有要发送的数据，运行结束即回到空闲状态。
 */
public class BigFileUploadTask implements Runnable {

    private String id;
    private String url;
    private String fileName;
    /**
     * volatile because run() may change it on a worker thread while another thread reads or sets
     * it.
     */
    private volatile int uploadStatus;
    private OkHttpClient client;
    private Builder builder;

    private BigFileUploadTask(Builder builder) {
        this.builder = builder;
        this.id = builder.id;
        this.url = builder.url;
        this.fileName = builder.fileName;
        this.uploadStatus = builder.uploadStatus;
    }

    @Override
    public void run() {
        // A pause (2) set before or during the run is kept. Any other status, including 1, returns
        // to idle (0).
        if (uploadStatus != 2)
            uploadStatus = 0;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unset fields stay null, and uploadStatus stays 0 (idle) unless it is set.
     */
    public static class Builder {
        private String id;
        private String url;
        private String fileName;
        private int uploadStatus;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setUploadStatus(int uploadStatus) {
            this.uploadStatus = uploadStatus;
            return this;
        }

        /**
         * The task copies the builder's current values, so later setter calls on the builder do
         * not change a task already built.
         */
        public BigFileUploadTask build() {
            return new BigFileUploadTask(this);
        }
    }
}
