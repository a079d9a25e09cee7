/*
 * Same task as DataLoadingAsyncTask under another name; each constructor passes its arguments
 * straight to the matching superclass constructor.
 */
package com.selsatec.android.widget;

import android.content.Context;

/**
 * 加载数据的异步任务，同{@link DataLoadingAsyncTask}.
 */
public abstract class DataLoadingAsyncTask2<Params, Progress, Result> extends DataLoadingAsyncTask<Params, Progress, Result>
{
	public DataLoadingAsyncTask2(Context context)
	{
		super(context);
	}

	public DataLoadingAsyncTask2(Context context, boolean showProgress)
	{
		super(context, showProgress);
	}

	public DataLoadingAsyncTask2(Context context, String progressMessage)
	{
		super(context, progressMessage);
	}
}
