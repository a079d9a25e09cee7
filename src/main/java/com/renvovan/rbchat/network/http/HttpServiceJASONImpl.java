/*
 * Sends one client request envelope to a fixed URL as a JSON POST and turns the JSON reply into a
 * DataFromServer. sendObjToServer builds the body from the envelope's ids and payload, writes it,
 * and reads the whole answer. It then copies success, returnValue and code into the result. Any
 * failure along the way yields an unsuccessful result rather than an exception.
 */
package com.renvovan.rbchat.network.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.android.HttpService4A;
import com.selsatec.android.HttpsUtils;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The REST envelope client: POSTs a {@link DataFromClient} as UTF-8 JSON to its URL and reads the
 * answer as a {@link DataFromServer}.
 */
public class HttpServiceJASONImpl implements HttpService4A
{
	private static final String TAG = HttpServiceJASONImpl.class.getSimpleName();

	private final String serviceId;
	private final String url;
	/**
	 * Used only in the failure log, together with serviceId.
	 */
	private final String method;

	/**
	 * @param serviceId the id the factory keeps it under
	 * @param url the controller URL
	 * @param method the name of the controller's call ("rest_post")
	 */
	public HttpServiceJASONImpl(String serviceId, String url, String method)
	{
		this.serviceId = serviceId;
		this.url = url;
		this.method = method;
	}

	@Override
	public DataFromServer sendObjToServer(DataFromClient dfc)
	{
		DataFromServer dfs = new DataFromServer();
		try
		{
			Object newData = dfc.getNewData();
			JsonObject body = new JsonObject();
			body.addProperty("processorId", dfc.getProcessorId());
			body.addProperty("jobDispatchId", dfc.getJobDispatchId());
			body.addProperty("actionId", dfc.getActionId());
			// A String payload is sent as it is, null as JSON null, and any other object as its
			// Gson JSON text. The server therefore always gets newData as a string or null.
			body.addProperty("newData", newData == null || newData instanceof String ? (String) newData : new Gson().toJson(newData));
			body.addProperty("doInput", dfc.isDoInput());

			HttpURLConnection conn = HttpsUtils.getHttpURLConnectionAuto(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Timeouts of 15 s to connect and 30 s to read limit how long the calling background
			// thread can block.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream())
			{
				byte[] buf = new byte[4096];
				for(int n; (n = in.read(buf)) != -1; )
					answer.write(buf, 0, n);
			}
			// The reply must hold success, returnValue and code. A missing key makes get() return
			// null, and the call fails into the catch block.
			JsonObject result = new Gson().fromJson(answer.toString("UTF-8"), JsonObject.class);
			dfs.setSuccess(result.get("success").getAsBoolean());
			dfs.setReturnValue(result.get("returnValue").isJsonNull() ? null : result.get("returnValue").getAsString());
			dfs.setCode(result.get("code").getAsInt());
		}
		catch (Exception e)
		{
			Log.w(TAG, method + " of " + serviceId + " to " + url + " failed", e);
			dfs.setSuccess(false);
			// On failure the exception message becomes the return value, and no code is set.
			dfs.setReturnValue(e.getMessage());
		}
		return dfs;
	}
}
