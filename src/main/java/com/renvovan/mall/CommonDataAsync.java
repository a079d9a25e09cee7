/*
 * Submits one locally cached record to the server off the UI thread. execute takes the key_id, the
 * content and the class name; the subclass turns the last two into a request, and the authed mall
 * service sends it.
 */
package com.renvovan.mall;

import android.app.Activity;

import com.selsatec.android.NewAsyncTask;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

/**
 * 把一条本地缓存的数据提交到服务端的异步任务.
 * <p>
 * execute的参数依次为该数据的key_id、内容（JSON）和类名：子类在{@link #forDoInBackground}中把它构造成
 * 要提交的请求，提交的结果连同key_id交给{@link #forOnPostExecute}（UI主线程）.
 */
public abstract class CommonDataAsync extends NewAsyncTask<String, Integer, DataFromServer>
{
	private final Activity activity;
	private String keyId = null;

	public CommonDataAsync(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		// Kept in a field because onPostExecute only receives the result; this is how the key
		// reaches forOnPostExecute. params needs at least three values.
		keyId = params[0];
		DataFromClient dfc = forDoInBackground(params[1], params[2]);
		if (dfc == null)
			return null;
		return MallGlobal.getMallProviderInstance(activity).getRobotimeMall().getAuthedService().sendObjToServer(dfc);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		forOnPostExecute(result, keyId);
	}

	/**
	 * 构造要提交的请求（后台线程），不认识的类名返回null（不提交）.
	 */
	protected abstract DataFromClient forDoInBackground(String content, String clsName);

	/**
	 * 提交完成（UI主线程），没有提交时getData为null.
	 */
	protected abstract void forOnPostExecute(DataFromServer getData, String keyId);
}
