/*
 * Schedules fireRun once on the main thread, with the delay starting in the constructor; stop
 * removes it if it has not run yet.
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;

/**
 * 延时执行：创建后经过指定的毫秒数，在UI主线程中执行一次{@link #fireRun()}，{@link #stop()}可取消之.
 */
public abstract class DelayedHandler
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as one instance so that stop removes the same Runnable that was posted.
	 */
	private final Runnable runnable = this::fireRun;

	public DelayedHandler(long delayMillis)
	{
		handler.postDelayed(runnable, delayMillis);
	}

	/**
	 * 时间到了要做的事.
	 */
	protected abstract void fireRun();

	/**
	 * 取消（尚未执行时不再执行）.
	 */
	public void stop()
	{
		handler.removeCallbacks(runnable);
	}
}
