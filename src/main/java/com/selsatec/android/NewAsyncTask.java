/*
 * Runs doInBackground on a shared cached thread pool and delivers progress and the result to the
 * main thread through one main-looper Handler. execute calls onPreExecute on the calling thread
 * and then submits the work; when the work returns, onPostExecute is posted.
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务：{@link #doInBackground}在后台线程中执行，{@link #onPreExecute}、
 * {@link #onProgressUpdate}和{@link #onPostExecute}在UI主线程中执行.
 *
 * @param <Params> 执行时传入的参数类型
 * @param <Progress> 进度的类型
 * @param <Result> 后台执行结果的类型
 */
public abstract class NewAsyncTask<Params, Progress, Result>
{
	/**
	 * Shared by every task. A cached pool creates threads as needed, so tasks run at the same time
	 * rather than one after another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * 开始执行（须在UI主线程中调用）.
	 */
	@SafeVarargs
	public final NewAsyncTask<Params, Progress, Result> execute(final Params... params)
	{
		onPreExecute();
		EXECUTOR.execute(() -> {
			// An exception thrown here ends the worker and onPostExecute is never posted;
			// DownloadAsyncRoot instead returns its exception as the result.
			final Result result = doInBackground(params);
			MAIN.post(() -> onPostExecute(result));
		});
		return this;
	}

	/** 后台执行前（UI主线程） */
	protected void onPreExecute()
	{
	}

	/** 后台执行的工作 */
	protected abstract Result doInBackground(Params... params);

	/** 后台执行完成后（UI主线程） */
	protected void onPostExecute(Result result)
	{
	}

	/**
	 * 在后台执行中报告进度，{@link #onProgressUpdate}随后在UI主线程中被调用.
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values)
	{
		MAIN.post(() -> onProgressUpdate(values));
	}

	/** 进度更新（UI主线程） */
	protected void onProgressUpdate(Progress... values)
	{
	}
}
