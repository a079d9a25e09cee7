/*
 * Stand-in for the IM client library's thread helper (net.renvovan.mobileimsdk), which no
 * registry serves.
 */
package net.renvovan.mobileimsdk.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MBThreadPoolExecutor
{
	private static final ExecutorService background = Executors.newCachedThreadPool();
	private static Handler mainHandler;

	public static void runInBackground(Runnable r)
	{
		background.execute(r);
	}

	public static synchronized void runOnMainThread(Runnable r)
	{
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(r);
	}
}
