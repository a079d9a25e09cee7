/*
 * A string-keyed HashMap whose static n() and put-then-return-this p() let request data be built
 * in one chained expression.
 */
package com.selsatec.epc.common.util;

import java.util.HashMap;

/**
 * 便于链式构造REST请求数据的HashMap（如：RestHashMap.n().p("uid", uid).p("sex", sex)）.
 */
public class RestHashMap extends HashMap<String, Object>
{
	public static RestHashMap n()
	{
		return new RestHashMap();
	}

	/**
	 * 放入一个键值对，返回自身以便继续放入.
	 */
	public RestHashMap p(String key, Object value)
	{
		put(key, value);
		return this;
	}
}
