package com.selsatec.android.widget;

import android.os.Bundle;

import com.selsatec.framework.dto.DataFromServer;

/**
 * 带“异步加载数据”特性的Activity模板类.
 * <br>
 * 本类增加了配置自动加载数据方式；对于该自动加载数据方式可以自己调用：{@link #setLoadDataOnCreate(boolean)}方法进行配置.
 * 
 * */
public abstract class DataLoadableActivity extends ActivityRoot
{
	/**
	 * 是否在OnCreate()方法里面就加载数据，默认是。
	 * 如果不需要在OnCreate()时自动加载数据，则可以
	 * setLoadDataOnCreate(false)来设置。
	 */
	private boolean loadDataOnCreate = true;

	/**
	 * Loads once with no parameters after super.onCreate, unless setLoadDataOnCreate(false) was
	 * called before this point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isLoadDataOnCreate())
		{
			loadData();
		}
	}

	/**
	 * 加载数据(支持loadData("p1","p2",...)方式)，显示进度动画.
	 * 
	 * @param parameters 查询时要传递给异步子线程的参数序列（其数量没有限制）
	 */
	public void loadData(final String... parameters)
	{
		loadData(true, parameters);
	}

	/**
	 * 执行{@link #queryData(String...)}方法进行数据查询.<br>
	 * 查询完成后将调用{@link #refreshToView(Object)}来更新界面的UI.
	 * 
	 * @param isShowProgress
	 * true - 显示进度动画，否则不显示
	 * @param parameters
	 * 查询时要传递给异步子线程的参数序列（其数量没有限制）
	 */
	public void loadData(final boolean isShowProgress,
			final String... parameters)
	{
		// 实例化一个异步任务，并执行("p1","p2",...)之parameter入参
		new QueryDataWorder(isShowProgress).execute(parameters);
	}

	/**
	 * 数据查询worder.
	 */
	private class QueryDataWorder extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public QueryDataWorder(boolean isShowProgress)
		{
			super(DataLoadableActivity.this);
			this.setShowProgress(isShowProgress);
		}

		@Override
		protected DataFromServer doInBackground(String... parameters)
		{
			return queryData(parameters);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A failed DataFromServer runs the failure hook first. refreshToView is still called
			// afterwards, even for null or failed results.
			if(result != null && result instanceof DataFromServer)
			{
				if(!((DataFromServer)result).isSuccess())
					noSucessOnPostExecuteImpl(result);
			}
			refreshToView(result);
		}
	}
	
	
	/**
	 * 本方法的默认执行：结束掉当前子类activity，用户可以覆盖之！
	 * @param gotReturnValue
	 * */
	protected void noSucessOnPostExecuteImpl(Object gotReturnValue)
	{
		// Default failure handling closes the activity. Override this to keep the screen open.
		finish();
	}

	/**
	 * 异步加载数据子线程.<br>
	 * 注意：此方法是在新线程中被调用，界面UI操作请参见{@link #refreshToView}
	 * 
	 * @param parameters 即loadData参数方法中传递过来变成doInBackground中的数据列表
	 * @return data 返回查询到的数据对象
	 */
	protected abstract DataFromServer queryData(String... parameters);

	/**
	 * 界面UI刷新方法.<br>
	 * 当数据加载完成后，将调用此方法刷新界面UI（注意本方法在UI主线程中执行）.
	 * 
	 * @param data Object序列化数据对象
	 */
	protected abstract void refreshToView(Object data);

	/**
	 * 是否要在OnCreate()时就加载数据default: true.
	 * 
	 * @return the isAutomaticLoadDataOnCreate
	 */
	public boolean isLoadDataOnCreate()
	{
		return loadDataOnCreate;
	}

	/**
	 * 设置是否要在OnCreate()时就加载数据default: true.
	 * 
	 * @param isAutomaticLoadDataOnCreate the isAutomaticLoadDataOnCreate to set
	 */
	public void setLoadDataOnCreate(boolean isAutomaticLoadDataOnCreate)
	{
		this.loadDataOnCreate = isAutomaticLoadDataOnCreate;
	}
}
