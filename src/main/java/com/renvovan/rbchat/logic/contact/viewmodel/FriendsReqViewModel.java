/*
 * Exposes the unread friend-request count to the UI as LiveData. The constructor registers an
 * observer with the app's friend-request provider that posts each changed count. onCleared removes
 * that observer, so the provider keeps no reference once the ViewModel is cleared.
 * reloadUnreadCountData and clearUnreadCountData push a value read back from the provider on
 * demand.
 */
package com.renvovan.rbchat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.MyApplication;

import java.util.Observer;

/**
 * 好友请求列表的数据模型类。
 *
 */
public class FriendsReqViewModel extends ViewModel {
	private final static String TAG = FriendsReqViewModel.class.getSimpleName();

	/** 好友请求未读数数据有变动（如收到新的好友请求，或处理好友请求）的LiveData监听器 */
	private MutableLiveData<Integer> unreadCountChangedLiveData = null;

	/** 好友请求未读数的数据观察者 */
	private java.util.Observer unreadCountChangedObserver = null;

	public FriendsReqViewModel() {
		super();
		initLiveData();
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		Log.i(TAG, "@@@@5【FriendsReqModel】onCleared被调用了！");
		if(this.unreadCountChangedObserver != null)
			MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().removeUnreadChangedObserver(this.unreadCountChangedObserver);
	}

	/**
	 * 初始化本页面所需LiveData对象（已初始化的不再重复初始化）.
	 */
	private void initLiveData() {
		Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData被调用了！");
		// Each null check keeps a repeated call from creating or registering anything twice, so
		// the provider holds this observer at most once.
		if(unreadCountChangedLiveData == null) {
			unreadCountChangedLiveData = new MutableLiveData<>();
		}
		if(unreadCountChangedObserver == null) {
			unreadCountChangedObserver = (o, arg) -> {
				// The observer's arg must be an Integer or null, and null becomes 0. postValue may
				// be called from any thread and delivers the value on the main thread.
				int unreadCountNew = arg!= null?(int)arg:0;
				Log.i(TAG, "@@@@5【FriendsReqModel】好友请求数有变动（unreadCount="+unreadCountNew+"），马上通过postValue通知ui！");
				unreadCountChangedLiveData.postValue(unreadCountNew);
			};
			MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().addUnreadChangedObserver(unreadCountChangedObserver);
			Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData中.addUnreadChangedObserver(this.unreadCountChangedObserver)！");
		}
	}

	/**
	 * 重载未读好友请求数的Live数据.
	 */
	public void reloadUnreadCountData() {
		Log.i(TAG, "@@@@【FriendsReqViewModel】reloadUnreadCountData正在被调用。。。。");
		int newUnreadCount = getUnreadCount();
		if(unreadCountChangedLiveData != null)
			unreadCountChangedLiveData.postValue(newUnreadCount);
	}
	/**
	 * 清空未读好友请求数的Live数据.
	 */
	public void clearUnreadCountData() {
		Log.i(TAG, "@@@@【FriendsReqViewModel】clearUnreadCountData正在被调用。。。。");
		// The count is cleared in the provider first and reloaded second, so the value posted is
		// the one read after clearing.
		MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().clearUnreadCount(false);
		reloadUnreadCountData();
	}

	public MutableLiveData<Integer> getUnreadCountChangedLiveData() {
		return unreadCountChangedLiveData;
	}

	/**
	 * 获得未读好友请求数量.
	 */
	public int getUnreadCount() {
		return MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().getUnreadCount();
	}
}
