/*
 * Background task base that shows a loading dialog before work starts, removes it when the result
 * arrives, and then routes that result to a success or failure hook on the main thread. The dialog
 * appears only for an Activity context that is not finishing, and its message falls back to the
 * general loading text when none is supplied.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.android.NewAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;

/**
 * 加载数据的异步任务：{@link #doInBackground}在后台线程中执行，执行中（按需）显示进度对话框.
 * <p>
 * 后台结果是{@link DataFromServer}时：成功则把它的返回值交给{@link #onPostExecuteImpl(Object)}，
 * 失败则提示失败原因并把它的返回值交给{@link #onPostExecuteFailImpl(Object)}；其它结果（含null）原样交给onPostExecuteImpl.
 */
public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends NewAsyncTask<Params, Progress, Result>
{
	protected Context context;

	private boolean showProgress = true;
	private final String progressMessage;
	private AProgressDialog progressDialog = null;

	/**
	 * 显示进度对话框，提示文字为默认的"加载中".
	 */
	public DataLoadingAsyncTask(Context context)
	{
		this(context, null);
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress)
	{
		// Passes a null message to reach the String constructor, then overrides the default flag.
		this(context, null);
		this.showProgress = showProgress;
	}

	/**
	 * 显示进度对话框.
	 *
	 * @param progressMessage 进度对话框中的提示文字，为null时显示默认的"加载中"
	 */
	public DataLoadingAsyncTask(Context context, String progressMessage)
	{
		this.context = context;
		this.progressMessage = progressMessage;
	}

	/**
	 * 设置执行中是否显示进度对话框（默认显示）.
	 */
	public DataLoadingAsyncTask<Params, Progress, Result> setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
		return this;
	}

	@Override
	protected void onPreExecute()
	{
		if(showProgress && context instanceof Activity && !((Activity)context).isFinishing())
		{
			progressDialog = new AProgressDialog(context
					, progressMessage != null ? progressMessage : context.getString(R.string.general_data_loading));
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if(progressDialog != null)
		{
			// Dismissing is skipped on a finishing activity; the reference is cleared either way
			// so a later call does nothing here.
			if(progressDialog.isShowing() && !((Activity)context).isFinishing())
				progressDialog.dismiss();
			progressDialog = null;
		}

		if(result instanceof DataFromServer)
		{
			DataFromServer dfs = (DataFromServer)result;
			// Only the unwrapped return value reaches either hook, never the DataFromServer
			// itself.
			if(HttpServiceFactory4A.isSuccess(dfs, context))
				onPostExecuteImpl(dfs.getReturnValue());
			else
				onPostExecuteFailImpl(dfs.getReturnValue());
		}
		else
			onPostExecuteImpl(result);
	}

	/**
	 * 成功时（UI主线程）.
	 *
	 * @param result 服务端的返回值，或后台执行的结果
	 */
	protected abstract void onPostExecuteImpl(Object result);

	/**
	 * 服务端处理失败时（UI主线程）.
	 *
	 * @param result 服务端的返回值（通常是失败原因）
	 */
	protected void onPostExecuteFailImpl(Object result)
	{
	}
}
