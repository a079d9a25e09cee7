/*
 * Feeds the contact-list UI through two LiveData streams: one carries a fully rebuilt, sorted and
 * grouped list of FriendItemValue rows, the other carries lighter change signals. The constructor
 * registers a presence observer on UserEntity and an observer on the provider's roster list. Added
 * roster entries trigger a full rebuild, while presence changes and other roster updates only post
 * a change signal. Rebuilds run on a background thread and deliver their result with postValue,
 * and onCleared unregisters both observers.
 */
package com.renvovan.rbchat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rbchat.logic.contact.model.FriendItemValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.renvovan.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 好友数据列表的数据模型类。
 *
 */
public class FriendsViewModel extends ViewModel {
	private final static String TAG = FriendsViewModel.class.getSimpleName();

	/** 好友列表数据重载完成的LiveData监听器 */
	private MutableLiveData<List<FriendItemValue>> friendsDataReloadLiveData = null;

	/** 好友列表数据有变动（如增删改查）的LiveData监听器 */
	private MutableLiveData<Object> friendsDataChangedLiveData = null;

	/** 好友列表中的好友在线状态有变动的观察者实现 */
	private java.util.Observer friendsLiveStatusChangeObs = null;

	/** 好友数据列表的数据观察者 */
	private java.util.Observer friendsDataChangedObserver = null;

	/** 记录当前正在加载联系人列表数据的线程数量 */
	private final AtomicInteger loadingFriendsCount = new AtomicInteger(0);

	public FriendsViewModel() {
		super();
		initLiveData();
	}

	@Override
	protected void onCleared() {
		super.onCleared();

		// Both observers are detached here because UserEntity and the provider hold them and can
		// outlive this ViewModel; the roster list is fetched with the same getRosterData(null,
		// false) call used at registration.
		Log.i(TAG, "@@@@【FriendsViewModel】onCleared被调用了！");
		// 不再监听好友在在线状态
		UserEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
		// 不再监听好友列表的增删改查
		if(this.friendsDataChangedObserver != null)
			MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false).removeObserver(this.friendsDataChangedObserver);
	}

	/**
	 * 初始化本页面所需LiveData对象（已初始化的不再重复初始化）.
	 */
	private void initLiveData() {
		Log.i(TAG, "@@@@【FriendsViewModel】initLiveData被调用了！");
		if(friendsDataReloadLiveData == null) {
			friendsDataReloadLiveData = new MutableLiveData<>();
		}
		if(friendsDataChangedLiveData == null) {
			friendsDataChangedLiveData = new MutableLiveData<>();
		}
		if(friendsLiveStatusChangeObs == null) {
			friendsLiveStatusChangeObs = new ObserverFactory.FriendLiveStatusChangeObs() {
				@Override
				protected void fireOnline(String nickName, String uid) {
					Log.i(TAG, "@@@@【FriendsViewModel】" + nickName + "上线了->，马上通过postValue通知ui！");
					// Presence changes post the friend's uid, so the change stream carries a
					// String here but an update object or null for roster edits.
					friendsDataChangedLiveData.postValue(uid);
				}
				@Override
				protected void fireOffline(String nickName, String uid) {
					Log.i(TAG, "@@@@【FriendsViewModel】" + nickName + "下线了<-，马上通过postValue通知ui！");
					friendsDataChangedLiveData.postValue(uid);
				}
			};
			UserEntity.addLiveStatusChangeObs(friendsLiveStatusChangeObs);
			Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
		}
		if(friendsDataChangedObserver == null) {
			friendsDataChangedObserver =   (o, arg) -> {
				// Only an add update triggers a full reload, since a new row must be sorted into
				// place and may start a new category. Any other update, or a null arg, is posted
				// as is.
				ArrayListObservable.UpdateDataToObserver uddto = arg!= null?(ArrayListObservable.UpdateDataToObserver)arg:null;
				// 有新增数据时进行全量重载
				if(uddto != null && uddto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
					Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中已add了一条数据，马上reloadFriendsData(..)！");
					reloadFriendsData();
					return;
				}
				Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
				// 其它更改数据操作，通知display层刷新即可
				friendsDataChangedLiveData.postValue(uddto);
			};
			MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false).addObserver(friendsDataChangedObserver);
			Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中..getRosterData().addObserver(this.listDatasObserver)！");
		}
	}

	public MutableLiveData<List<FriendItemValue>> getFriendsDataReloadLiveData() {
		return friendsDataReloadLiveData;
	}

	public MutableLiveData<Object> getFriendsDataChangedLiveData() {
		return friendsDataChangedLiveData;
	}

	/**
	 * 重载本Fragment中显示的联系人数据列表.
	 *
	 * */
	public void reloadFriendsData() {
		Log.i(TAG, "@@@@【FriendsViewModel】reloadFriendsData正在被调用。。。。");
		// While a load is in progress, this call returns at once, so overlapping calls start no
		// extra background conversions. The counter goes up before the task is queued and down
		// once the task has posted its result.
		if(this.loadingFriendsCount.get() > 0) {
			return;
		}

		this.loadingFriendsCount.incrementAndGet();
		MBThreadPoolExecutor.runInBackground(()->{
			long start = System.currentTimeMillis();

			FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
			// The provider's shared roster list is cloned below as a shallow ArrayList copy, so
			// conversion iterates the copy while the UserEntity objects themselves stay shared.
			ArrayList<UserEntity> userInfosFromServer = flp.getRosterData(null, false).getDataList();

			// 将原始数据副本转换为待展示的List<FriendItemValue>（已排序分组）
			if(friendsDataReloadLiveData != null) {
				// The posted list is null when the roster list is null or conversion fails, so
				// observers must handle null as well as an empty list.
				friendsDataReloadLiveData.postValue(FriendItemValue.fromUserInfos(userInfosFromServer != null ? (ArrayList<UserEntity>)userInfosFromServer.clone() : null));
			}

			this.loadingFriendsCount.decrementAndGet();

			long now = System.currentTimeMillis();
			Log.i(TAG, "@@@@【FriendsViewModel】reloadContact完成，耗时：" + (now - start)+"ms");
		});
	}
}
