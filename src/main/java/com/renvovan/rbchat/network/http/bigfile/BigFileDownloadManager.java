/*
 * Runs one large-file download at a time from S3 through AWSS3Helper, keeping the file's MD5,
 * folder, name, length and a FileStatus, and reports events to an optional
 * BigFileDownloadObserver. startTask first cancels any earlier transfer and then records the new
 * file's details. It sets the status to downloading, fires onPreExecute, and starts the transfer
 * with a callback. The callback's success, failure and progress branches update the status and
 * pass the events on to the observer. cancelTask and pauseTask both stop downloads on the held
 * TransferUtility and reset the fields.
 */
package com.renvovan.rbchat.network.http.bigfile;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.selsatec.android.HttpBigFileDownloadHelper;
import com.renvovan.rbchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rbchat.network.http.AWSS3Helper;

import java.io.File;

/**
 * 大文件下载管理器（功能：实现大文件下载任务的开始、暂停及撤消等）。 <br>
 */
public class BigFileDownloadManager
{
	/**
	 * Used to build the download URL and to start the S3 transfer.
	 */
	private Context context;

	private BigFileDownloadObserver downloadObserver = null;

	private static final String TAG = BigFileDownloadManager.class.getSimpleName();

	/** 当前文件的下载状态 */
	private FileStatus fileStatus = null;

	private HttpBigFileDownloadHelper.DownloadAsyncRoot downloadTask = null;
	/**
	 * Set from AWSS3Helper.downloadFile; non-null means a transfer was started and has not been
	 * cancelled, which is what cancelTask checks.
	 */
	private TransferUtility transferUtility = null;
	private String fileName = null;
	private String fileDir = null;
	/**
	 * Passed to every observer callback and compared by isCurrentFile.
	 */
	private String fileMd5 = null;
	private long fileLength = 0L;

	/**
	 * 各种状态说明：
	 * 1 FILE_NOT_COMPLETE --- 不存在大文件下载任务，未完成<br>
	 * 2 FILE_COMPLETE --- 成功完成大文件下载<br>
	 * 3 FILE_DOWNLOADING  --- 该文件正在下载中<br>
	 * 4 FILE_DOWNLOAD_PAUSE --- 该文件下载任务已被暂停<br>
	 */
	public static enum FileStatus
	{
		FILE_COMPLETE
		, FILE_DOWNLOADING
		, FILE_DOWNLOAD_PAUSE
		, FILE_NOT_COMPLETE
	}

	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Sets the status to null, but cancelTask sets FILE_NOT_COMPLETE right after calling this, so
	 * a cancel leaves FILE_NOT_COMPLETE.
	 */
	public void clear()
	{
		this.downloadTask = null;
		this.transferUtility = null;
		this.fileName = null;
		this.fileDir = null;
		this.fileMd5 = null;
		this.fileLength = 0L;
		this.fileStatus = null;
	}

	/**
	 * 启动任务。<br>
	 *
	 * @param fileMd5 待下载文件的MD5（为每个大文件分配的惟一值）
	 * @param chatMsgId 构成文件下载url使用的消息id
	 * @param fileDir 用于存放下载的数据文件本地存储路径
	 * @param fileName 用于存放下载的数据文件本地文件名
	 * @param fileLength 文件长度
	 */
	public void startTask(String fileMd5, long chatMsgId, String fileDir, String fileName, long fileLength)
	{
		// 先停掉可能正在运行中的老任务
		cancelTask(true);

		// Assigned only after cancelTask, because its clear() would wipe them and its onCancel
		// needs the previous MD5.
		this.fileMd5 = fileMd5;
		this.fileDir = fileDir;
		this.fileName = fileName;
		this.fileLength = fileLength;

		// The URL only feeds the log line below; the transfer itself uses the S3 key built next.
		String url = ReceivedFileHelper.getBigFileDownloadURL(context, fileMd5, chatMsgId, fileName);

		Log.d(TAG, "[大文件下载管理器]马上开始从"+url+"下载文件数据了。。。。。。。。");

		printDebug();

		// Object name is MD5, underscore, file name: MD5 "ab12" and name "a.zip" give "ab12_a.zip"
		// under the LARGE_FILE type.
		String key = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.LARGE_FILE, this.fileMd5 + "_" + this.fileName);
		// Saved as fileDir/fileName, where BigFileViewerActivity looks for it.
		File toFile = new File(this.fileDir + File.separator + this.fileName);
		// Status and onPreExecute come before the transfer starts, so the observer sees
		// pre-execute before any progress.
		this.fileStatus = FileStatus.FILE_DOWNLOADING;
		if(downloadObserver != null) {
			downloadObserver.onPreExecute(this.fileMd5);
		}
		// The callbacks read fileMd5 from the manager when they fire, not when the task was
		// started.
		transferUtility = AWSS3Helper.downloadFile(context, key, toFile, new AWSS3Helper.Callback() {
			@Override
			public void onSuccess() {
				BigFileDownloadManager.this.fileStatus = FileStatus.FILE_COMPLETE;

				if (BigFileDownloadManager.this.downloadObserver != null) {
					// The second argument is the absolute path of fileDir/fileName.
					BigFileDownloadManager.this.downloadObserver.onPostExecute_onSucess(BigFileDownloadManager.this.fileMd5, toFile.getAbsolutePath());
				}
			}

			@Override
			public void onFailure() {
				BigFileDownloadManager.this.fileStatus = FileStatus.FILE_NOT_COMPLETE;

				if (BigFileDownloadManager.this.downloadObserver != null) {
					// The exception carries no message or cause.
					BigFileDownloadManager.this.downloadObserver.onPostExecute_onException(BigFileDownloadManager.this.fileMd5, new Exception());
				}
			}

			@Override
			public void onProgress(double progress) {
				if (BigFileDownloadManager.this.downloadObserver != null) {
					// Progress is multiplied by 100 and truncated, e.g. 0.456 becomes 45.
					BigFileDownloadManager.this.downloadObserver.onProgressUpdate(BigFileDownloadManager.this.fileMd5, (int) (progress * 100));
				}
			}
		});
	}

	/**
	 * 撤消下载任务。<br>
	 *
	 * @param closeNotifyWindow true表示要通知观察者任务已被撤消，否则不通知
	 */
	public void cancelTask(boolean closeNotifyWindow)
	{
		Log.d(TAG, "[大文件下载管理器] cancelTask()已被调用。。");

		printDebug();

		// Saved before clear() nulls the field, so onCancel still gets the cancelled file's MD5.
		String cancelledMd5 = this.fileMd5;
		if (transferUtility != null) {
			// Cancels every DOWNLOAD-type transfer known to that TransferUtility, not only this
			// file's.
			transferUtility.cancelAllWithType(TransferType.DOWNLOAD);
			this.clear();
		}

		// Set even when no transfer was held, so a fresh manager moves from null to
		// FILE_NOT_COMPLETE.
		this.fileStatus = FileStatus.FILE_NOT_COMPLETE;

		// startTask passes true, so starting a task also fires onCancel, with a null MD5 when
		// nothing was loaded before.
		if (closeNotifyWindow && downloadObserver != null) {
			downloadObserver.onCancel(cancelledMd5);
		}
	}

	/**
	 * 停止下载任务（通过撤消任务实现）。<br>
	 */
	public void pauseTask()
	{
		// Same effect as cancelTask(true): status becomes FILE_NOT_COMPLETE and onCancel fires,
		// not onPause.
		Log.d(TAG, "[大文件下载管理器] pauseTask()已被调用。。");

		printDebug();

		// 调用单文件下载任务的统一停止/撤消入口
		cancelTask(true);
	}

	/**
	 * 判断当前是否正在下载中。
	 *
	 * @return true表示正在下载中，否则表示不是
	 */
	public boolean isDownloading()
	{
		return this.fileStatus == FileStatus.FILE_DOWNLOADING;
	}
	
	/**
	 * 判断当前是否暂停状态。
	 *
	 * @return true表示暂停，否则表示不是
	 */
	public boolean isPause()
	{
		return this.fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	/**
	 * 返回当前文件下载的状态（可能状态为：正在下载、已暂停、已完成、未完成）。
	 * 
	 * @return {@link FileStatus}枚举类型的下载状态
	 */
	public FileStatus getFileStatus()
	{
		return this.fileStatus;
	}

	/**
	 * 判断当前正在下载的文件是不是含有指定文件MD5的文件（不区分大小写）。
	 * 
	 * @param fileMd5
	 * @return
	 */
	public boolean isCurrentFile(String fileMd5)
	{
		// Case-insensitive and false if either side is null: "AB12" matches "ab12".
		return this.fileMd5 != null && fileMd5 != null ? this.fileMd5.toLowerCase().equals(fileMd5.toLowerCase()) : false;
	}
	
	/**
	 * 设置大文件下载观察者。
	 * 
	 * @param downloadObserver
	 */
	public void setDownloadObserver(BigFileDownloadObserver downloadObserver)
	{
		this.downloadObserver = downloadObserver;
	}
	
	/**
	 * 返回当前下载文件的文件名(不含目录路径)。
	 * @return
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	/**
	 * 大文件下载观察者（通用）。<br>
	 */
	public abstract static class BigFileDownloadObserver
	{
		protected abstract void onPreExecute(String fileMd5);
		
		/**
		 * toFile is an absolute path.
		 */
		protected abstract void onPostExecute_onSucess(String fileMd5, String toFile);
		
		protected abstract void onPostExecute_onException(String fileMd5, Exception e);
		
		/**
		 * fileMd5 may be null when no task was loaded.
		 */
		protected abstract void onCancel(String fileMd5);
		
		protected abstract void onPause(String fileMd5);
		
		/**
		 * startTask passes one percentage value.
		 */
		protected abstract void onProgressUpdate(String fileMd5, Integer... values);
	}

	public void printDebug()
	{
		Log.w(TAG,"[大文件下载管理器] [fileStatus="+this.fileStatus+", isDownloading?"+isDownloading()+"]"
				+ "fileName="+this.fileName
				+", fileDir="+this.fileDir
				+", fileMd5="+this.fileMd5+", fileLen="+this.fileLength);
	}
}
