package com.renvovan.rbchat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.lan.network.network.bean.User;
import com.renvovan.rbchat.network.http.AWSS3Config;
import com.renvovan.rbchat.network.http.AWSS3Helper;

import java.io.File;
import java.util.Locale;

/**
 * The application: holds the IM client manager and the app-wide state of the current node
 * (its config and settings) and of the logged-in user.
 */
public class MyApplication extends Application
{
	private static final String TAG = MyApplication.class.getSimpleName();

	private static MyApplication self = null;

	/** The node config in use; a new instance until a node is chosen. */
	public static AWSS3Config s3Config = new AWSS3Config();
	/** The node's settings (index/system_setting); null until fetched. */
	public static ServiceSetting serviceSetting = null;
	/** The logged-in user, in the lan screens' form. */
	public static User user = null;
	/** The token of the current login, sent with every lan request. */
	public static String token = null;
	public static String channel = null;
	/**
	 * -1 until the launcher screen has run: a main screen that finds it so is a restart after the
	 * process died, and goes back to the launcher.
	 */
	public static int appHearthCheckFlag = -1;

	/** The invitation code (node) in use. */
	public String inviteCode = null;

	private IMClientManager imClientManager = null;

	private int startedActivities = 0;

	public interface S3ConfigCallback
	{
		void onComplete();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		self = this;
		if(LanUtil.contains(this, "language"))
			switchLanguage(new Locale(LanUtil.getStringData(this, "language")));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityStarted(Activity activity)
			{
				startedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
				startedActivities--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override
			public void onActivityResumed(Activity activity) {}
			@Override
			public void onActivityPaused(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static MyApplication getInstance2()
	{
		return self;
	}

	public static MyApplication getInstance(Context context)
	{
		return (MyApplication) context.getApplicationContext();
	}

	public IMClientManager getIMClientManager()
	{
		if(imClientManager == null)
			imClientManager = new IMClientManager(this);
		return imClientManager;
	}

	public boolean isAppInForeground()
	{
		return startedActivities > 0;
	}

	public static String getLocalString(int resId)
	{
		return self.getString(resId);
	}

	/**
	 * Shows the app in the given language from now on, and at every start.
	 */
	public static void switchLanguage(Locale locale)
	{
		LanUtil.saveData(self, "language", locale.getLanguage());
		Locale.setDefault(locale);
		Configuration config = self.getResources().getConfiguration();
		config.setLocale(locale);
		self.getResources().updateConfiguration(config, self.getResources().getDisplayMetrics());
	}

	/**
	 * Loads the node config of {@link #inviteCode} into {@link #s3Config}; the callback runs on the
	 * main thread when done, whether it was loaded or not.
	 */
	public void getS3Config(S3ConfigCallback callback)
	{
		File file = new File(getCacheDir(), "config");
		if(file.exists())
			file.delete();
		AWSS3Helper.downloadFile(this, AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.CONFIG, inviteCode + "/config"), file, new AWSS3Helper.Callback()
		{
			@Override
			public void onSuccess()
			{
				try
				{
					String json = AWSS3Helper.aesDecrypt(new String(FileHelper.readFileWithBytes(file), "UTF-8"));
					AWSS3Config config = new Gson().fromJson(json, AWSS3Config.class);
					if(config != null)
						s3Config = config;
				}
				catch (Exception e)
				{
					Log.w(TAG, "node config of " + inviteCode + " unreadable", e);
				}
				callback.onComplete();
			}

			@Override
			public void onFailure()
			{
				Log.w(TAG, "node config of " + inviteCode + " not loaded");
				callback.onComplete();
			}

			@Override
			public void onProgress(double progress)
			{
			}
		});
	}
}
