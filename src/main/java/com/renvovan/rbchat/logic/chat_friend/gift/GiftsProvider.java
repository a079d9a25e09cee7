/*
 * Caches the gift catalog and the local user's gift package as single shared objects. It also
 * offers two async tasks that fill those objects from the server and then pass them to an
 * Observer. The getters hand out the cached objects, or fresh empty ones when renew is set, and
 * the tasks take them as their first execute argument.
 */
package com.renvovan.rbchat.logic.chat_friend.gift;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;

import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * 礼物数据的提供者：缓存礼物目录和本地用户的礼物包，并提供从服务端加载它们的异步任务.
 */
public class GiftsProvider
{
	/**
	 * Created on the first getIntance call and kept for the life of the process.
	 */
	private static GiftsProvider instance = null;

	private GiftsMeta giftsMeta = null;
	private GiftInPackageMeta giftInPackageMeta = null;

	public static GiftsProvider getIntance()
	{
		if(instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	/**
	 * @param renew true 表示丢弃已缓存的礼物目录（下次加载时重新从服务端取）
	 */
	public GiftsMeta getGiftsMeta(boolean renew)
	{
		// A fresh GiftsMeta has isHasLoaded false, so the next LoadGiftsMetaAsyncTask run fetches
		// it again.
		if(renew || giftsMeta == null)
			giftsMeta = new GiftsMeta();
		return giftsMeta;
	}

	/**
	 * @param renew true 表示丢弃已缓存的礼物包（下次加载时重新从服务端取）
	 */
	public GiftInPackageMeta getGiftInPackageMeta(boolean renew, Context ctx)
	{
		// A fresh object starts with an empty count map and isHasLoaded false.
		if(renew || giftInPackageMeta == null)
			giftInPackageMeta = new GiftInPackageMeta();
		return giftInPackageMeta;
	}

	/**
	 * 加载礼物目录：execute(GiftsMeta, Observer)，目录未加载时从服务端取（1012-21-24），
	 * 之后在UI线程通知Observer，参数为该GiftsMeta.
	 */
	public static class LoadGiftsMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private GiftsMeta meta = null;
		private Observer observer = null;

		public LoadGiftsMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Parameters must be given in the order meta, then observer. They are stored in fields
			// because onPostExecuteImpl needs them later.
			meta = (GiftsMeta) params[0];
			observer = (Observer) params[1];
			// A catalog that is already loaded skips the request and returns null.
			// onPostExecuteImpl then leaves the gifts as they are and still notifies with the
			// cached meta.
			if(meta.isHasLoaded())
				return null;
			return HttpRestHelper.queryGifsFromServer();
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A non-null result is taken as a JSON array of gifts, and setGifts replaces the whole
			// catalog with it.
			if(result != null)
				meta.setGifts(new Gson().<List<Gift>>fromJson((String) result, new TypeToken<List<Gift>>(){}.getType()));
			if(observer != null)
				observer.update(null, meta);
		}
	}

	/**
	 * 加载本地用户的礼物包：execute(GiftInPackageMeta, Observer)，从服务端取（1012-21-23），
	 * 之后在UI线程通知Observer，参数为该GiftInPackageMeta.
	 */
	public static class LoadGiftInPackageMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private GiftInPackageMeta meta = null;
		private Observer observer = null;

		public LoadGiftInPackageMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			meta = (GiftInPackageMeta) params[0];
			observer = (Observer) params[1];
			// Unlike the catalog task, this one does not check isHasLoaded, so each run queries
			// the server.
			return HttpRestHelper.queryUserGifsFromServer(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is taken as a JSON object of gift ident to count; setCounts replaces the
			// whole package with it.
			meta.setCounts(new Gson().<Map<String, Integer>>fromJson((String) result, new TypeToken<Map<String, Integer>>(){}.getType()));
			if(observer != null)
				observer.update(null, meta);
		}
	}
}
