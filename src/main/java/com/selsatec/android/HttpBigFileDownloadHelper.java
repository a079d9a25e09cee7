/*
 * Exposes the HttpFileDownloadHelper download task under a second name; it adds no behavior and
 * passes its three arguments straight to the parent.
 */
package com.selsatec.android;

import android.content.Context;

/**
 * HTTP大文件下载.
 */
public class HttpBigFileDownloadHelper
{
	/**
	 * 大文件下载的异步任务（下载方式同{@link HttpFileDownloadHelper.DownloadAsyncRoot}）.
	 */
	public abstract static class DownloadAsyncRoot extends HttpFileDownloadHelper.DownloadAsyncRoot
	{
		public DownloadAsyncRoot(Context context, String url, String saveDir)
		{
			super(context, url, saveDir);
		}
	}
}
