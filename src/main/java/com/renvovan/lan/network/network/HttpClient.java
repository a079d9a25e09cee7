package com.renvovan.lan.network.network;

import com.renvovan.rbchat.Const;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The lan API (Retrofit) of the node in use, at its HTTP server's "api/".
 */
public class HttpClient
{
	private static final HttpClient instance = new HttpClient();

	/** The API of the node in use; {@link #getApi()} gives the same. */
	public static HttpService api = createApiService();

	public static HttpClient getInstance()
	{
		return instance;
	}

	public static HttpService getApi()
	{
		return api;
	}

	/** Points the API at the node now in use, after its config changed. */
	public void resetApiService()
	{
		api = createApiService();
	}

	private static HttpService createApiService()
	{
		return new Retrofit.Builder()
				.baseUrl(Const.getHTTP_SERVER_ROOT_URL() + "api/")
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(HttpService.class);
	}
}
