/*
 * Rate-limits sending in one chat. After each send the caller invokes updateForSend, which counts
 * sends inside a 6000 ms window that opens at the first send. The third send inside the window
 * sets prohibit, notifies the observer and starts a Handler countdown that reports the remaining
 * seconds once a second. When the countdown ends, the counters are reset and an unprohibit notice
 * is sent. updateForSend and the Handler callback share lastSendTime, accumulateCount and
 * prohibit. Because the Handler is created with its no-argument constructor, updateForSend must
 * run on a thread that has a Looper.
 */
package com.renvovan.rbchat.logic.chat_group.impl;

import android.os.Handler;

import java.util.Observer;

/**
 * 群聊发言频率检查器（禁言检查）。
 * <br>
 * 检查规则：
 * 1) 自首条消息起{@link #TIME_INTERVAL}毫秒内发出{@link #MAX_SEND_COUNT}条消息，即判定为发消息过于频繁；<br>
 * 2) 判定频繁后进入禁言状态，禁言时长约为{@link #AUTO_PROHIBIT_COUNTER_COUNT}秒；<br>
 * 3) 禁言期间每隔1秒通过观察者通知一次剩余秒数，倒计时结束后自动解除禁言并通知观察者。<br>
 */
public class ProhibitSpeechChecker
{
	/** 判定发消息频繁的统计时间窗口（毫秒），从窗口内首条消息的发送时间起算 */
	public static final int TIME_INTERVAL = 1000 * 6;
	/** 统计时间窗口内允许发送的消息条数，达到即禁言 */
	public static final int MAX_SEND_COUNT = 3;
	
	/** 禁言倒计时的次数（每次间隔{@link #AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND}毫秒） */
	public static final int AUTO_PROHIBIT_COUNTER_COUNT = 30;
	/** 禁言倒计时的刷新间隔（毫秒） */
	public static final int AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND = 1000;
	
	/** Observer通知类型：立即进入禁言状态. */
	public final static int OBSERVER_NOTIFY_TYPE_PROHIBITNOW = 0;
	/** Observer通知类型：立即解除禁言状态. */
	public final static int OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW = 1;
	/** Observer通知类型：处于禁言状态时，还剩余多少秒. */
	public final static int OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN = 2;
	
	/** Log标识，用于区分是哪个聊天对象 */
	private String logTAG;
	/**
	 * Zero means no window is open; the next send starts one.
	 */
	private long lastSendTime = 0;
	/**
	 * Number of sends already counted in the current window, not counting the send being
	 * processed.
	 */
	private int accumulateCount = 0;
	private boolean prohibit = false;
	/**
	 * Receives update(null, int[]{type, value}), where type is one of the OBSERVER_NOTIFY_TYPE
	 * constants; may be null, and then notifications are only logged.
	 */
	private Observer prohibitObserver = null;

	/** 解除禁言后时间戳和累计次数的重置值 */
	private final static int DEFAULT_INIT_TIMESTAMP =  0;
	
	/**
	 * 构造函数.
	 * 
	 * @param logTAG Log标识，用于区分是哪个聊天对象
	 */
	public ProhibitSpeechChecker(String logTAG)
	{
		this.logTAG = logTAG;
	}
	
	public Observer getProhibitObserver()
	{
		return prohibitObserver;
	}

	public void setProhibitObserver(Observer prohibitObserver)
	{
		this.prohibitObserver = prohibitObserver;
	}
	
	/**
	 * 每次消息发送后的禁言判定逻辑处理方法入口.
	 */
	public void updateForSend()
	{
		final long currentTimeStamp = System.currentTimeMillis();
		
		System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit=" + prohibit + ", lastSendTime=" + lastSendTime + ", currentTimestamp="+currentTimeStamp+", 时间差：" + (currentTimeStamp-lastSendTime) + ", accumulateCount=" + accumulateCount);
		
		// First send ever, or the first send after a countdown reset: this send opens a window
		// with a count of 1.
		if(lastSendTime == 0)
		{
			lastSendTime = System.currentTimeMillis();
			accumulateCount = 1;
		}
		else
		{
			// 1. 已超出统计时间窗口，需要重新累计
			if(currentTimeStamp - lastSendTime > TIME_INTERVAL)
			{
				// Window expired: for example, a first send at t=0 and this one at t=7000 gives
				// 7000 > 6000, so this send becomes the first of a new window and any prohibit
				// flag is cleared.
				lastSendTime = System.currentTimeMillis();
				accumulateCount = 1;
				prohibit = false;
			}
			// 1. 仍在统计时间窗口内，需要继续累计
			else if(currentTimeStamp - lastSendTime <= TIME_INTERVAL)
			{
				// 2. 累计是否达到阀值（是：则需要禁言；否：则继续累加属于正常操作）
				if(accumulateCount >= (MAX_SEND_COUNT-1))
				{
					// 3. 达到阀值，进入禁言
					this.notifyProhibitNow();
					// The observer is notified before prohibit is set, so an isProhibit() call
					// made inside that update still returns false. The comparison uses
					// MAX_SEND_COUNT-1 because the current send is not yet counted: sends at 0,
					// 2000 and 4000 ms give counts 1, then 2, and the third send finds 2 >= 2.
					prohibit = true;

					// 4. 启动倒计时，到指定时间后解除禁言
					new DelayedHandler()
					{
						@Override
						protected void runOver()
						{
							System.out.println("["+logTAG+"]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");
							
							// Resetting to zero makes the next updateForSend take the first-send
							// branch and open a fresh window.
							lastSendTime = DEFAULT_INIT_TIMESTAMP;
							accumulateCount = DEFAULT_INIT_TIMESTAMP;
							prohibit = false;
							
							notifyUnprohibitNow();
						}
					};
				}
				else
				{
					// Under the threshold: the send is counted and the window keeps its original
					// start time, so the window does not slide.
					accumulateCount++;
				}
			}
		}
		
		System.out.println("["+logTAG+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit=" + prohibit + ", lastSendTime=" + lastSendTime + ", accumulateCount=" + accumulateCount);
	}
	
	/**
	 * 是否处于禁止状态
	 * 
	 * @return 是否处于禁止状态
	 */
	public boolean isProhibit()
	{
		return prohibit;
	}
	
	/**
	 * 立即进入禁言状态通知
	 */
	private void notifyProhibitNow()
	{
		System.out.println("["+logTAG+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");
		// The second array element is -1 because this notice carries no remaining-time value.
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_PROHIBITNOW, -1});
	}
	
	/**
	 * 立即解除禁言状态通知
	 */
	private void notifyUnprohibitNow()
	{
		System.out.println("["+logTAG+"]【禁言[检查]程序运行中】禁言已经解除了！");
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, -1});
	}
	
	/**
	 * 通知当前禁言状态的剩余时长
	 * 
	 * @param prohobitTimeRemain 剩余的禁言时长
	 */
	protected void notifyProhobitRemain(int prohobitTimeRemain)
	{
		System.out.println("["+logTAG+"]【禁言自动解禁程序运行中】当前解禁倒计时："+prohobitTimeRemain);
		// The remaining count goes in the second array element; the countdown reports 29 down to
		// 0.
		if(prohibitObserver != null)
			prohibitObserver.update(null, new int[]{OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN, prohobitTimeRemain});
	}
	
	/**
	 * <b>一次性的</b>延时任务
	 */
	private abstract class DelayedHandler extends Handler
	{
		/**
		 * Trace: the first tick comes after 1000 ms and lowers the counter from 30 to 29, then
		 * reports it. The tick that reaches 0 reports 0 and posts once more. The next tick finds 0
		 * and calls runOver, about 31 seconds after the start.
		 */
		private int counter = AUTO_PROHIBIT_COUNTER_COUNT;
		
		public DelayedHandler()
		{
			// Field initializers run before the constructor body, so runnable is already assigned
			// when it is posted here.
			postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
		}
		
		private Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(counter > 0)
				{
					counter--;
					// 倒计时ui提示更新通知
					notifyProhobitRemain(counter);
					
					// Each tick reposts itself; only one callback is ever pending, so at most one
					// tick runs at a time.
					postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
				}
				else
				{
					// 倒计时完成，任务结束
					runOver();
				}
			}
		};

		/**
		 * Removes the pending tick, so neither further notifications nor runOver happen and the
		 * checker keeps its prohibited state.
		 */
		public void stop()
		{
			removeCallbacks(runnable);
		}
		
		protected abstract void runOver();
	}
}
