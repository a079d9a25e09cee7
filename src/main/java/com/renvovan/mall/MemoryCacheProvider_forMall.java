/*
 * Fetches id-name lists from the server's dictionary query and can keep them in memory per query.
 * A single instance, holding the application context, lives for the process. getCachableComboItems
 * is synchronized, so concurrent callers wait for each other and a cached key is served without
 * another request.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.epc.common.dto.IdName;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.util.HashMap;
import java.util.Map;

/**
 * 商城数据字典（如国家列表）的内存缓存：从服务端查询一次后缓存在内存中.
 */
public class MemoryCacheProvider_forMall
{
	private static MemoryCacheProvider_forMall instance = null;

	private final Context context;
	private final Map<String, IdName[]> cache = new HashMap<String, IdName[]>();

	private MemoryCacheProvider_forMall(Context context)
	{
		this.context = context;
	}

	public synchronized static MemoryCacheProvider_forMall getInstance(Activity activity)
	{
		if (instance == null)
			instance = new MemoryCacheProvider_forMall(activity.getApplicationContext());
		return instance;
	}

	/**
	 * 查询数据字典（阻塞调用，不可在UI主线程中调用）.
	 *
	 * @param processorId 服务端处理器
	 * @param table 表名
	 * @param fields id列和名称列，逗号分隔
	 * @param where 查询条件
	 * @param order 排序
	 * @param useCache true表示结果缓存在内存中，下次直接使用
	 * @return 查询失败时为空数组（不缓存）
	 */
	public synchronized IdName[] getCachableComboItems(int processorId, String table, String fields, String where, String order, boolean useCache)
	{
		// The key joins every query part with "|". For example, processor 5, table t, fields
		// "id,name", where w and order o give "5|t|id,name|w|o"; a null part appears as "null".
		String key = processorId + "|" + table + "|" + fields + "|" + where + "|" + order;
		if (useCache && cache.containsKey(key))
			return cache.get(key);

		JSONObject query = new JSONObject();
		query.put("table", table);
		query.put("fields", fields);
		query.put("where", where);
		query.put("order", order);
		DataFromServer dfs = MallGlobal.getMallProviderInstance(context).getRobotimeMall().getNoNeedAuthedService()
				.sendObjToServer(DataFromClient.n().setProcessorId(processorId).setJobDispatchId(1).setActionId(8).setNewData(query.toJSONString()));
		// A missing or failed answer returns an empty array and is not cached, so the next call
		// asks the server again.
		if (dfs == null || !dfs.isSuccess())
			return new IdName[0];

		// Each row is a JSON array; its first cell becomes the id and its second the name.
		JSONArray rows = JSON.parseArray((String) dfs.getReturnValue());
		IdName[] items = new IdName[rows.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = new IdName(rows.getJSONArray(i).getString(0), rows.getJSONArray(i).getString(1));
		if (useCache)
			cache.put(key, items);
		return items;
	}
}
