/*
 * Keeps a map of HTTP service instances by key for subclasses, which decide through getService how
 * an id maps to a service; getDefaultService asks for one fixed id. isSuccess checks a server
 * reply. On failure it posts a long warning toast to the main thread, showing the server's string
 * reason or the class-wide default text.
 */
package com.selsatec.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP服务工厂：按服务id提供{@link HttpService4A}实例，子类决定如何创建.
 */
public abstract class HttpServiceFactory4A
{
	/** 默认服务的id */
	private static final String DEFAULT_SERVICE_ID = "default_service";

	/** 服务端返回失败且没有说明文字时显示的提示 */
	protected static String defaultTipMsgIfFail = null;

	/**
	 * addServices replaces any entry that has the same key.
	 */
	private final Map<String, HttpService4A> serviceInstances = new HashMap<String, HttpService4A>();

	/**
	 * 已创建的服务实例（key为注册时的key）.
	 */
	public Map<String, HttpService4A> getServiceInstances()
	{
		return serviceInstances;
	}

	public void addServices(String key, HttpService4A service)
	{
		serviceInstances.put(key, service);
	}

	public HttpService4A getDefaultService()
	{
		return getService(DEFAULT_SERVICE_ID);
	}

	/**
	 * 取得指定id的服务实例.
	 */
	public abstract HttpService4A getService(String serviceId);

	/**
	 * 服务端处理是否成功；不成功时把失败原因（服务端的说明文字，没有时用默认提示）提示给用户.
	 */
	public static boolean isSuccess(DataFromServer dfs, Context context)
	{
		if(dfs != null && dfs.isSuccess())
			return true;

		Object reason = (dfs == null ? null : dfs.getReturnValue());
		// A non-empty string return value is used first. Otherwise the default tip is used; it may
		// be null, and then no toast is shown.
		final String tip = (reason instanceof String && ((String)reason).length() > 0) ? (String)reason : defaultTipMsgIfFail;
		if(tip != null && context != null)
		{
			// Falls back to the given context when getApplicationContext returns null.
			final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			// Posted to the main looper, so a failure checked on a background thread can still
			// show the toast.
			new Handler(Looper.getMainLooper()).post(() -> WidgetUtils.showToastLong(appContext, tip, WidgetUtils.ToastType.WARN));
		}
		return false;
	}
}
