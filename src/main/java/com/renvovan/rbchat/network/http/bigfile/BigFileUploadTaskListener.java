/*
 * Callbacks for a large file upload sent in chunks: progress, success, error and pause each report
 * the file's name, MD5 and path, the current chunk and the chunk count.
 */
package com.renvovan.rbchat.network.http.bigfile;

/**
 * 大文件上传的状态监听器（进度、成功、出错、暂停）。
 */
public interface BigFileUploadTaskListener {

    void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks);

    void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks);

    void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks);

    void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks);
}
