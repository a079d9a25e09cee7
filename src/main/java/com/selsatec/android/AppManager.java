/*
 * Tracks the app's activities in two ways: a stack of registered activities, which can be finished
 * together or before the process is killed, and a weak reference to the foreground activity,
 * updated by resume and pause calls. currentActivity prefers the foreground activity and falls
 * back to the most recently added stack entry. The application context is captured on each resume,
 * so appContext() returns null until some activity has gone through activityResumed.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Activity管理：登记应用的主要Activity，以便统一结束它们或退出应用；并给出当前在前台的Activity.
 */
public class AppManager
{
	private static final AppManager instance = new AppManager();

	/**
	 * Weak, so a recorded activity that is destroyed without a pause call is not kept alive. It
	 * starts as an empty reference, so get() returns null instead of failing.
	 */
	private static WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);

	private static Context appContext = null;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager()
	{
		return instance;
	}

	/**
	 * 当前在前台的Activity；没有时为最后登记的Activity；都没有时为null.
	 */
	public static Activity currentActivity()
	{
		Activity a = resumedActivity.get();
		// A finishing activity is skipped, so callers are not handed a window that is closing.
		if(a != null && !a.isFinishing())
			return a;
		synchronized (instance.activityStack)
		{
			return instance.activityStack.isEmpty() ? null : instance.activityStack.lastElement();
		}
	}

	/**
	 * 记下进入前台的Activity（BaseActivity在onResume时调用）.
	 */
	public static void activityResumed(Activity activity)
	{
		resumedActivity = new WeakReference<Activity>(activity);
		appContext = activity.getApplicationContext();
	}

	/**
	 * 应用的Context（在第一个BaseActivity进入前台后才有）.
	 */
	static Context appContext()
	{
		return appContext;
	}

	/**
	 * Activity离开前台（BaseActivity在onPause时调用）.
	 */
	public static void activityPaused(Activity activity)
	{
		// Cleared only when the paused activity is the one recorded. A late pause from activity A
		// after B has resumed therefore leaves B in place.
		if(resumedActivity.get() == activity)
			resumedActivity = new WeakReference<Activity>(null);
	}

	public void addActivity(Activity activity)
	{
		synchronized (activityStack)
		{
			activityStack.add(activity);
		}
	}

	public void removeActivity(Activity activity)
	{
		synchronized (activityStack)
		{
			activityStack.remove(activity);
		}
	}

	/**
	 * 结束所有已登记的Activity.
	 */
	public void finishAllActivity()
	{
		synchronized (activityStack)
		{
			for(Activity a : activityStack)
			{
				if(a != null && !a.isFinishing())
					a.finish();
			}
			// Emptied after every registered activity has been asked to finish, so none stays
			// registered afterwards.
			activityStack.clear();
		}
	}

	/**
	 * 退出应用：结束所有已登记的Activity并结束进程.
	 */
	public void AppExit(Context context)
	{
		finishAllActivity();
		Process.killProcess(Process.myPid());
	}
}
