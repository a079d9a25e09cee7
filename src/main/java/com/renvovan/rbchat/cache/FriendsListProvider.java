/*
 * Holds the friend list in an observable list, looked up by linear uid search. The single-item
 * methods keep at most one entry per uid. putFriend updates in place, putFriends replaces
 * everything, and getRosterData can first replace the list from a blocking server query.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表数据提供实现类。
 * （该类函数仅针对一个已登录用户而言）
 * <p>
 * 好友列表在内存中的存储由本类来托管，对好友列表的操作都通过此类进行。
 */
public class FriendsListProvider
{
	/**
	 * 好友列表数据。
	 */
	private ArrayListObservable<UserEntity> rosterData = new ArrayListObservable<UserEntity>();

	/**
	 * 将好友放入好友列表（已在列表中时用新信息更新原对象）.
	 */
	public void putFriend(UserEntity friend)
	{
		// Looking up by uid first stops putFriend from adding a second entry for the same uid.
		UserEntity old = getFriendInfoByUid2(friend.getUser_uid());
		if(old == null)
		{
			rosterData.add(friend);
		}
		else
		{
			friend.doClone(old);
			// Observers are sent the object that stays in the list; the passed friend object is
			// not added.
			rosterData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<UserEntity>(ArrayListObservable.UpdateTypeToObserver.unknow, old));
		}
	}

	/**
	 * 用好友列表替换当前全部好友.
	 *
	 * @param list 为null时表示没有好友
	 */
	public void putFriends(ArrayList<UserEntity> list)
	{
		// The list is replaced silently, then observers get one add notification with no item for
		// the whole batch.
		rosterData.putDataList(list, false);
		rosterData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<UserEntity>(ArrayListObservable.UpdateTypeToObserver.add, null));
	}

	/**
	 * 从好友列表里移掉指定uid的好友.
	 *
	 * @return true表示删除成功，false表示该好友不在列表中
	 */
	public boolean remove(String uid)
	{
		int index = getIndex(uid);
		if(index == -1)
			return false;
		// Removing with true notifies observers.
		rosterData.remove(index, true);
		return true;
	}

	/**
	 * 所有好友置为离线（如与IM服务器的连接已断开）.
	 */
	public void offlineAll()
	{
		// No observer is notified, so views refresh only on their next redraw or notification.
		for(UserEntity u : rosterData.getDataList())
			u.offline();
	}

	public UserEntity getFriendInfoByUid2(String uid)
	{
		int index = getIndex(uid);
		return index == -1 ? null : rosterData.get(index);
	}

	public UserEntity getFriendInfoByUid(String uid)
	{
		return getFriendInfoByUid2(uid);
	}

	public boolean isUserInRoster2(String uid)
	{
		return getIndex(uid) != -1;
	}

	public boolean isUserInRoster(String uid)
	{
		return isUserInRoster2(uid);
	}

	/**
	 * @return 好友在列表中的下标，不在列表中时返回-1
	 */
	private int getIndex(String uid)
	{
		List<UserEntity> list = rosterData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			// Every entry needs a non-null uid. A null argument matches nothing and gives -1.
			if(list.get(i).getUser_uid().equals(uid))
				return i;
		}
		return -1;
	}

	public int size()
	{
		return rosterData.getDataList().size();
	}

	/**
	 * 返回好友列表数据.
	 *
	 * @param refreshFromServer 是否先（同步阻塞）从服务端刷新好友列表
	 */
	public ArrayListObservable<UserEntity> getRosterData(Context context, boolean refreshFromServer)
	{
		if(refreshFromServer)
		{
			DataFromServer dfs = getRosterDatasFromServer(context);
			// On failure the current list is left as it is and returned unchanged.
			if(dfs != null && dfs.isSuccess())
				putFriends(HttpRestHelper.parseGetRosterFromServer((String)dfs.getReturnValue()));
		}
		return rosterData;
	}

	/**
	 * （同步阻塞）向服务端查询当前用户的好友列表.
	 */
	public static DataFromServer getRosterDatasFromServer(Context context)
	{
		UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// 没有本地用户时不发请求
		if(me == null)
		{
			// With no local user an error alert is shown and a failed result comes back, so
			// getRosterData keeps the current list.
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetRosterToServer(me.getUser_uid());
	}
}
