/*
 * Process-wide, lazily created registry that gives each group ID its own ProhibitSpeechChecker, so
 * a group's send count and prohibit state last across chat screens until clear is called or the
 * process ends. getChecker creates a checker on first request, using the group ID in its log tag,
 * and returns the same instance afterwards.
 */
package com.renvovan.rbchat.logic.chat_group.impl;

import java.util.HashMap;

/**
 * 群禁言检查管理器实现类，用于保存每个群各自的禁言检查状态。
 * 用法：用groupID为key即可。
 * <br>
 * <b>说明：</b>群禁言状态仅在程序运行期保持，程序完全退出后
 * 禁言状态不会被保持下来。
 */
public class ProhibitSpeechCheckerProvider
{
	private static ProhibitSpeechCheckerProvider instance = null;
	
	/** 每个群的各自的ProhibitSpeechChecker实例的键值对列表 */
	private HashMap<String, ProhibitSpeechChecker> checkerList = new HashMap<String, ProhibitSpeechChecker>();
	
	public static ProhibitSpeechCheckerProvider getInstance()
	{
		// The instance is created on the first call, with no synchronization around the check.
		if(instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}
	
	/**
	 * 获得一个ProhibitSpeechChecker实例对象。
	 * 说明：如果给定群是第一次请求，则会在内部给这个群new一个新的对象返回，
	 * 之后一直保存直到调用{@link #clear()}或程序退出。
	 * 
	 * @param groupId 群id
	 * @return
	 */
	public ProhibitSpeechChecker getChecker(String groupId)
	{
		ProhibitSpeechChecker checker = checkerList.get(groupId);
		if(checker == null)
		{
			checker = new ProhibitSpeechChecker("群" + groupId);
			checkerList.put(groupId, checker);
		}
		return checker;
	}
	
	public void clear()
	{
		// Removes only the map entries. Checkers already handed out keep their state and any
		// running countdown, and later getChecker calls create fresh ones.
		checkerList.clear();
	}
}
