/*
 * Lazily creates one factory instance and serves HTTP services from its cache. getInstance sets
 * the shared failure message from a string resource just before the first instance is built.
 * getService looks up the default service under the current common controller URL, and on a miss
 * builds and registers an HttpServiceJASONImpl under that URL.
 */
package com.renvovan.rbchat.network.http;

import com.selsatec.android.HttpService4A;
import com.selsatec.android.HttpServiceFactory4A;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

/**
 * HttpServiceFactory4A的实现类.
 * <strong>警告：</strong>请确保全局只有一个此类的实例。
 *
 */
public class HttpServiceFactory4AJASONImpl extends HttpServiceFactory4A
{
	private static HttpServiceFactory4AJASONImpl instance = null;
	
	public static HttpServiceFactory4AJASONImpl getInstance()
	{
		if (instance == null)
		{
			defaultTipMsgIfFail = MyApplication.getLocalString(R.string.general_network_faild);
			instance = new HttpServiceFactory4AJASONImpl();
		}
		return instance;
	}
	
	@Override
	public HttpService4A getService(String serviceId)
	{
		// The default service is kept under its URL, so a change of node gets a service of its own.
		HttpService4A result = (HttpService4A) getServiceInstances().get(
				"default_service".equals(serviceId) ? Const.getHTTP_COMMON_CONTROLLER_URL() : serviceId);
		
		if (result == null)
		{
			// Only the default id is built on demand; any other id missing from the cache returns
			// null.
			if ("default_service".equals(serviceId))
			{
				result = new HttpServiceJASONImpl(serviceId, Const.getHTTP_COMMON_CONTROLLER_URL(), "rest_post");
				addServices(Const.getHTTP_COMMON_CONTROLLER_URL(), result);
			}
		}
		
		return result;
	}
}
