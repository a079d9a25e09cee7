package com.renvovan.rbchat.logic.chat_root.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rbchat.R;

/**
 * 聊天界面中的“未读消息”气泡：列表不在底部时收到的新消息数显示在气泡上，点击气泡由子类处理（一般是滚到最后一行）.
 */
public abstract class UnreadMessageBallonWrapper
{
	/** 气泡组件 */
	private View ballonView = null;
	/** 气泡上显示的未读消息数 */
	private int unreadCount = 0;

	/**
	 * @param parentActivity 聊天界面
	 * @param ballonViewResId 气泡组件在界面中的id
	 */
	public UnreadMessageBallonWrapper(Activity parentActivity, int ballonViewResId)
	{
		this.ballonView = parentActivity.findViewById(ballonViewResId);
		this.ballonView.setOnClickListener(v -> {
			resetUnreadCount();
			fireOnClickBallon();
		});
		this.refreshUI();
	}

	/**
	 * 点击了气泡.
	 */
	protected abstract void fireOnClickBallon();

	/**
	 * 未读消息数增加.
	 */
	public void addUnreadCount(int count)
	{
		this.unreadCount += count;
		this.refreshUI();
	}

	/**
	 * 未读消息数清零并隐藏气泡.
	 */
	public void resetUnreadCount()
	{
		this.unreadCount = 0;
		this.refreshUI();
	}

	private void refreshUI()
	{
		if(ballonView instanceof TextView)
			((TextView)ballonView).setText(ballonView.getContext().getString(R.string.chat_unread_ballon, unreadCount));
		ballonView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
	}
}
