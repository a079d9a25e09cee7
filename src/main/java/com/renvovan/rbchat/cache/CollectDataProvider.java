/*
 * Keeps the local user's favourites list, fetched from the server when the provider is built and
 * again on each refreshData. Each response replaces the contents of one list object in place, then
 * calls the listener.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;

import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.request.UserRequest;
import com.renvovan.lan.network.network.response.CollectResponse;
import com.renvovan.rbchat.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地用户的收藏列表（聊天界面表情面板中的"收藏"页），从服务端加载.
 */
public class CollectDataProvider
{
	private final List<CollectResponse.Item> collectDatas = new ArrayList<CollectResponse.Item>();

	/** 收藏列表刷新完成后的回调 */
	private RefreshListener refreshListener = null;

	public CollectDataProvider(Context context)
	{
		// The request starts during construction, so a listener set afterwards sees the first
		// result only if it is set before the response arrives.
		refreshData();
	}

	/**
	 * @return 收藏列表（刷新时原列表对象的内容被替换）
	 */
	public List<CollectResponse.Item> getCollectDatas()
	{
		return collectDatas;
	}

	public void setRefreshListener(RefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	/**
	 * （异步）从服务端重新加载收藏列表，完成后通知回调.
	 */
	public void refreshData()
	{
		// Reads MyApplication.user, which must be non-null here or getUser_uid throws.
		BaseViewModel.Companion.doPost(HttpClient.getApi().getMyCollect(new UserRequest(MyApplication.user.getUser_uid())),
				result -> {
					// clear plus addAll keeps the same list object, so anyone holding it sees the
					// new contents. A null result leaves the list empty.
					collectDatas.clear();
					if(result != null)
						collectDatas.addAll(result);
					if(refreshListener != null)
						refreshListener.onRefresh(collectDatas);
					return null;
				});
	}

	public interface RefreshListener
	{
		void onRefresh(List<CollectResponse.Item> collectDatas);
	}
}
