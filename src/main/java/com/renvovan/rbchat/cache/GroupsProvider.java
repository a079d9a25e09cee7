/*
 * Holds the logged-in user's group list as one observable list and provides lookup, insertion,
 * removal and server refresh for it. Lookups scan the list linearly by group id. Index-based
 * removal goes through checkIndexValid, so a -1 from getIndex becomes a false result rather than
 * an exception. The list is filled from the server either synchronously via
 * getGroupsListFromServer and refreshGroupsListSync, or asynchronously, where every received group
 * also starts an offline-message query. Static helpers resolve ownership and nicknames through the
 * provider held by the application's IMClientManager and the local user info.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryOfflineGroupMsgAsync;
import com.renvovan.rbchat.network.http.async.RefreshGroupsAsync;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 群组信息数据提供实现类。
 * （该类函数仅针对一个已登录用户而言）
 * 
 * <p>
 * 群列表在内存中的存储由本类来托管，对群组列表的操作都通过此类进行。
 *
 */
public class GroupsProvider
{
	/** FOR DEBUG. */
	private static final String TAG = GroupsProvider.class.getSimpleName();
	
	/**
	 * 群组列表数据。
	 */
	private ArrayListObservable<GroupEntity> groupsListData = new ArrayListObservable<GroupEntity>();

	/**
	 * 用新的群信息更新缓存中已存在的同id群对象。
	 */
	public void updateGroup(GroupEntity g)
	{
		// Only a cached group is updated, in place via update, so the existing object and its list
		// position are kept; an unknown id is ignored and nothing is added.
		if(g != null)
		{
			GroupEntity oldG = getGroupInfoByGid(g.getG_id());
			if(oldG != null)
			{
				oldG.update(g);
			}
		}
	}
	
	/**
	 * 将新群放入本地群列表内存缓存。
	 * @param location
	 * @param ge
	 */
	public void putGroup(int location, GroupEntity ge)
	{
		// ge must not be null. A group whose id is already listed replaces that entry at its
		// index instead of being inserted at location.
		if(isInGroupList(ge.getG_id()))
		{
			int index = getIndex(ge.getG_id());
			groupsListData.remove(index, false);
			groupsListData.add(index, ge);
		}
		else
			groupsListData.add(location, ge);
	}

	/**
	 * 将新群放入本地群列表内存缓存。
	 * 相当于调用putGroup(0, ge)。
	 * @param ge
	 */
	public void putGroup(GroupEntity ge)
	{
		this.putGroup(0, ge);
	}
	
	/**
	 * 将群对象列表放入群列表缓存。
	 * @param list 群对象列表
	 */
	public void putGroups(ArrayList<GroupEntity> list)
	{
		// Hands the whole list to putDataList with false, then sends observers a single add update
		// carrying the last group, so one notification stands for the batch; an empty result sends
		// none.
		this.groupsListData.putDataList(list, false);

		// ** 用最后一条纪录"通知"Observer
		if(groupsListData.getDataList().size() > 0)
		{
			GroupEntity lastGroup = groupsListData.get(groupsListData.getDataList().size()-1);
			ArrayListObservable.UpdateDataToObserver updateMessage = new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.add, lastGroup);
			groupsListData.notifyObservers(updateMessage);
		}
	}

	/**
	 * 将某位置的群对象从缓存中移除。
	 * @param location 要移除的群对象所在池中位置
	 * @return
	 */
	public boolean remove(int location)
	{
		return this.remove(location, true);
	}

	/**
	 * 将某位置的群对象从缓存中移除。
	 * @param location 要移除的群对象所在池中位置
	 * @param needNotify 移除指定位置后是否需要通知观察者
	 * @return
	 */
	public boolean remove(int location, boolean needNotify)
	{
		// Out-of-range locations, including the -1 that getIndex gives for an unknown id, return
		// false without touching the list.
		if(!this.checkIndexValid(location))
			return false;

		GroupEntity removeObject = groupsListData.remove(location, needNotify);
		return (removeObject != null);
	}
	
	/**
	 * 从群列表里移掉指定id的群对象.
	 * 
	 * @param gid 要移除的群对象的id
	 * @return true表示删除成功，否则是删除失败（可能是该群对象
	 * 不存在所致）
	 */
	public boolean remove(String gid)
	{
		return remove(gid, true);
	}

	/**
	 * 从群列表里移掉指定id的群对象。
	 * 
	 * @param gid 要移除的群对象的id
	 * @return true表示删除成功，否则是删除失败（可能是该群对象
	 * 不存在所致）
	 */
	public boolean remove(String gid, boolean needNotify)
	{
		int location = getIndex(gid);
		return this.remove(location, needNotify);
	}
	
	/**
	 * 此群是否已加入群列表.
	 * 
	 * @param gid 要检查的群的g_id（必须是已知的）
	 * @return true表示在群列表中存在此群，否则表示不存在
	 */
	public boolean isInGroupList(String gid)
	{
		if(groupsListData != null)
		{
			for(GroupEntity ge : groupsListData.getDataList())
			{
				if(ge.getG_id().equals(gid))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 根据群的id取得该群的详细信息.
	 * 
	 * @param gid 要取得的群id
	 * @return 群组信息对象
	 */
	public GroupEntity getGroupInfoByGid(String gid)
	{
		if(groupsListData != null)
		{
			for(GroupEntity ge : groupsListData.getDataList())
			{
				if(ge.getG_id().equals(gid))
					return ge;
			}
		}
		
		return null;
	}
	
	/**
	 * 根据群id查询出它在当前群列表里的下标.
	 * 
	 * @param gid 群id
	 * @return 它在群列表里的下标索引.<p>
	 * <b>特殊说明：</b>下标索引从0开始，-1表示该群不存在。
	 */
	public int getIndex(String gid)
	{
		if(this.groupsListData != null)
		{
			// The first matching position is returned; putGroup calls isInGroupList and then this
			// method, so it scans the list twice.
			for(int i = 0; i < this.groupsListData.getDataList().size(); i++)
			{
				GroupEntity g = this.groupsListData.get(i);
				if(g.getG_id().equals(gid))
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * 根据群对象查询出它在当前群列表里的下标.
	 * @param ge 群对象
	 * @return 它在群列表里的下标索引.<p>
	 * <b>特殊说明：</b>下标索引从0开始，-1表示该群不存在。
	 */
	public int getIndex(GroupEntity ge)
	{
		return this.getIndex(ge.getG_id());
	}

	/**
	 * 检查指定位置索引是否在群列表内。
	 * @param location 要检查的索引位置值
	 * @return true表示在群列表数据范围内，否则表示不在（该值不是有效值）
	 */
	public boolean checkIndexValid(int location)
	{
		// On an empty list the upper bound is -1, so every location is invalid.
		return (location >= 0 && location <= this.groupsListData.getDataList().size()-1);
	}
	
	/**
	 * 返回当前群列表总数.
	 * 
	 * @return 当前群列表总数
	 */
	public int size()
	{
		return this.groupsListData.getDataList().size();
	}
	
	/**
	 * （同步阻塞）从服务端刷新当前用户的 群组列表.
	 * 
	 * @param context
	 * @return true表示同步刷新成功，否则是失败
	 */
	public boolean refreshGroupsListSync(Context context)
	{
		// 1、调用网络同步获得群列表
		DataFromServer dfs = getGroupsListFromServer(context);

		// 2、解析群组数据
		boolean result = (dfs!=null && dfs.isSuccess());
		// On failure the cached list stays as it was; on success the returned string is parsed and
		// stored through putGroups, which notifies observers.
		if(result)
		{
			ArrayList<GroupEntity> groupsList = HttpRestHelper.parseGetGroupsListFromServer((String)dfs.getReturnValue());
			this.putGroups(groupsList);
		}
		
		return result;
	}

	/**
	 * （异步）从服务端刷新当前用户的 群组列表，并为每个群查询离线消息.
	 * @param context
	 */
	public void refreshGroupsListAsync(Context context)
	{
		new RefreshGroupsAsync(context)
		{
			// After storing the received list, one QueryOfflineGroupMsgAsync is started for each
			// group with its id.
			@Override
            protected void postData(ArrayList<GroupEntity> groupsList)
			{
				putGroups(groupsList);

				for(GroupEntity ge : groupsList)
					new QueryOfflineGroupMsgAsync(context).execute(ge.getG_id());
			}
		}.execute();
	}
	
	/**
	 * 返回群列表数据.
	 * 
	 * @param refreshFromFromServer 是否先从服务端刷新这份群组列表数据
	 * @return 群列表数据
	 */
	public ArrayListObservable<GroupEntity> getGroupsListData(Context context, boolean refreshFromFromServer)
	{
		// The same live list instance is returned whether or not the refresh succeeded; with
		// refresh true this call waits for the server.
		if(refreshFromFromServer)
		{
			refreshGroupsListSync(context);
		}
		
		return groupsListData;
	}
	
	/**
	 * 构造一个群组信息对象，用表示世界频道.
	 * 
	 * @return 群组信息对象
	 */
	public static GroupEntity getDefaultWordChatEntity()
	{
		// A new object on each call, not put into the list, so getGroupInfoByGid won't find it
		// unless it is added separately.
		GroupEntity ge = new GroupEntity();
		ge.setG_id("-1");
		ge.setG_name("世界频道");
		return ge;
	}

	/**
	 * （同步阻塞）向服务端查询当前用户的所有群列表信息.
	 *
	 * @param context
	 * @return
	 */
	public static DataFromServer getGroupsListFromServer(Context context)
	{
		// Without a logged-in user an alert is shown and the failure object is returned without
		// sending a request.
		UserEntity me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(me == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetGroupsListFromServer(me.getUser_uid());
	}

	// ** 角色判定
	// 该群是否是"我（当前用户）"拥有的
	public static boolean isThisGroupOwner(String groupid)
	{
		// Returns false when the group is not cached in the application's provider.
		GroupEntity group = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(groupid);
		if(group != null)
		{
			return isGroupOwner(group.getG_owner_user_uid());
		}
		return false;
	}
	// 群主uid是否是"我（当前用户）"
	public static boolean isGroupOwner(String groupOwnerUid)
	{
		// A null groupOwnerUid gives false, since String.equals(null) is false.
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid().equals(groupOwnerUid);
	}

	/////////////////////////////////////////// UID、nickname 方案 ///////////////////////////////////////////////////////

	/**
	 * 获取"我"在指定群中的昵称<b>（首先从群昵称获取，如果没有找到则从app昵称获取）</b>.
	 *
	 * @param context
	 * @param groupId
	 * @return 昵称，出错时返回null
	 */
	public static String getMyNickNameInGroupEx(Context context, String groupId)
	{
		String nn = null;
		try
		{
			// A group missing from the cache falls back to the app nickname by passing null; any
			// exception is logged and yields null.
			GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(groupId);
			if(ge != null)
				nn = getMyNickNameInGroup(context, ge.getNickname_ingroup());
			else
				nn = getMyNickNameInGroup(context, null);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		return nn;
	}

	/**
	 * 获取"我"的群昵称<b>（首先取群昵称，如果为空则取app昵称）</b>.
	 *
	 * @param context
	 * @param nicknameFromGroup
	 * @return 昵称，都取不到时返回空串
	 */
	public static String getMyNickNameInGroup(Context context, String nicknameFromGroup)
	{
		// A non-empty group nickname wins; otherwise the local user's nickname, or an empty string
		// when no user is logged in.
		if(!CommonUtils.isStringEmpty(nicknameFromGroup, true))
			return nicknameFromGroup;

		UserEntity ue = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(ue != null)
			return ue.getNickname();

		return "";
	}

	/**
	 * 获取群成员昵称<b>（首先取得来自群中的昵称，如果没有找到则取他来自本地定义的昵称）</b>.
	 *
	 * @param defaultNickname
	 * @param nicknameFromGroup
	 * @return
	 */
	public static String getNickNameInGroup(String defaultNickname, String nicknameFromGroup)
	{
		String nn = defaultNickname;
		// defaultNickname is kept whenever CommonUtils.isStringEmpty counts the group nickname as
		// empty.
		if(!CommonUtils.isStringEmpty(nicknameFromGroup, true))
			nn = nicknameFromGroup;

		return nn;
	}

	/**
	 * 刷新某个群的群图像更新时间戳（该时间戳作为群头像URL的一部分，时间戳变化后，
	 * UIL将认为是一个新的URL，将会到服务器上去加载新的图片）.
	 * 
	 * @param gid 要更新的目标群id
	 */
	public void refreshGroupImageUpdateTimestamp(String gid)
	{
		if(gid != null)
		{
			// An unknown gid gives null, which the overload ignores.
			GroupEntity ge = getGroupInfoByGid(gid);
			refreshGroupImageUpdateTimestamp(ge);
		}
	}

	/**
	 * 刷新某个群的群图像更新时间戳（该时间戳作为群头像URL的一部分，时间戳变化后，
	 * UIL将认为是一个新的URL，将会到服务器上去加载新的图片）.
	 * 
	 * @param ge 要更新的目标群对象
	 */
	public void refreshGroupImageUpdateTimestamp(GroupEntity ge)
	{
		// The current time in milliseconds becomes the timestamp, so each call changes what
		// getGroupImageUpdateTimestampS returns for this group.
		if(ge != null)
		{
			// 更新该时间戳，使uil将群头像作为一个新图片重新加载，以达到实时刷新群头像的目的
			ge.setGroupImageUpdateTimestamp(System.currentTimeMillis());
			Log.v(TAG, "注意：正在刷新群id="+ge.getG_id()+", gname="+ge.getG_name()+" 的GroupImageUpdateTimestamp！");
		}
	}

	/**
	 * 取得群图片更新时间（返回null时表示从未更新过），该返回值用于UIL缓存机制，如果返回不同
	 * 的时间则意味着此时UIL会强制更新界面上的群图片.
	 * 
	 * @param gid 要取得群图片更新时间的那个群id
	 * @return 指定群的图片最后更新时间，群不存在或从未更新过则返回null
	 */
	public String getGroupImageUpdateTimestampS(String gid)
	{
		GroupEntity ge = getGroupInfoByGid(gid);
		// A missing group or a timestamp of zero or below gives null; otherwise the milliseconds
		// are returned as a decimal string.
		return (ge != null) && (ge.getGroupImageUpdateTimestamp() > 0)?String.valueOf(ge.getGroupImageUpdateTimestamp()):null; 
	}
	
	public GroupsProvider()
	{
	}
}
