package com.renvovan.rbchat.network.http;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one file as a multipart form POST (the file part is named "file"), together with extra
 * form fields. It blocks, so call it off the main thread.
 */
public class HttpFileUploadHelper
{
	private final static String TAG = HttpFileUploadHelper.class.getSimpleName();

	/**
	 * @return true when the server answered 2xx
	 */
	public static boolean uploadFile(String url, String fileName, String filePath, HashMap<String, String> params)
	{
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		if(params != null)
		{
			for(Map.Entry<String, String> e : params.entrySet())
				body.addFormDataPart(e.getKey(), e.getValue());
		}
		body.addFormDataPart("file", fileName
				, RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)));

		Request request = new Request.Builder().url(url).post(body.build()).build();
		try(Response response = new OkHttpClient().newCall(request).execute())
		{
			return response.isSuccessful();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Upload of " + filePath + " to " + url + " failed: " + e.getMessage(), e);
			return false;
		}
	}
}
