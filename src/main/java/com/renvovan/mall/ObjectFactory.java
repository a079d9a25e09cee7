/*
 * Builds DataRender lookup tables that pair stored codes with display text for currency, sex,
 * order status and countries, plus a helper that fills a country Spinner in the background. The
 * fixed tables are built from literals and string resources on each call, while the country tables
 * come from the mall's memory cache.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;

import com.selsatec.android.widget.DataRender;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.dto.IdName;
import com.renvovan.rbchat.R;

/** 
 * 本类主要用于构建MALL中结构特殊的对象。
 */
public class ObjectFactory
{
	/**
	 * 创建货币类型 的DataRender（目前仅存在货币符号＄一种）.
	 *
	 * @return
	 */
	public static DataRender createCurrencyTypeRenderer()
	{
		// One entry only: code "0" shows the dollar sign.
		IdName[] lan = new IdName[]{new IdName("0", "＄")};

		return new DataRender(lan);
	}

	/**
	 * 通用的性别定义（本类的性别数据为0表示女，为1表示男）。
	 *
	 * @param c
	 * @return
	 */
	public static DataRender createForSexRenderer(Context c)
	{
		// Code "0" maps to the female label and "1" to the male label, both read from resources in
		// the caller's locale.
		IdName[] load = new IdName[]{
				new IdName("0", c.getString(R.string.common_general_female)),
				new IdName("1", c.getString(R.string.common_general_male))};

		return new DataRender(load);
	}

	/**
	 * 创建订单状态字典数据的DataRender.
	 *
	 * @return
	 */
	public static DataRender createSOStatusRenderer(Context c)
	{
		// Codes -1 through 3 map to the five transfer status labels; a code outside this range has
		// no entry.
		IdName[] lan = new IdName[]{
				new IdName("-1", c.getString(R.string.transfer_status_cannot_sent)),
				new IdName("0", c.getString(R.string.transfer_status_not_payment)),
				new IdName("1", c.getString(R.string.transfer_status_shipping)),
				new IdName("2", c.getString(R.string.transfer_status_shipped)),
				new IdName("3", c.getString(R.string.transfer_status_receipted))};

		return new DataRender(lan);
	}

	/**
	 * 创建国家选择的Spinner（数据异步加载）.
	 *
	 * @param c
	 * @return
	 */
	public static Spinner createCountrySpinner(Activity c, int spinnerId)
	{
		final Activity mContext = c;
		final int mSpinnerId = spinnerId;

		// The spinner is returned at once, and its items arrive only after the async creator has
		// fetched the renderer in the background.
		final Spinner spinner = (Spinner) mContext.findViewById(mSpinnerId);

		// 初始化spinner的DataRender
		new WidgetUtils.RenderedSpinnerCreatorAsync(mContext, mSpinnerId)
		{
			protected DataRender fetchDataRender()
			{
				return createCountryRenderer(mContext);
			}
		}.execute();

		return spinner;
	}

	/**
	 * 创建国家的数据字典的DataRender. 本方法使用内存缓存提速。
	 * 
	 * @param activity
	 * @return
	 */
	public static DataRender createCountryRenderer(Activity activity)
	{
		// Asks the memory cache for the country_id and country_name columns of sales_country rows
		// where is_valid=1, so repeated calls can be served from memory.
		return new DataRender(MemoryCacheProvider_forMall
				.getInstance(activity).getCachableComboItems(8001, "sales_country",
						"country_id,country_name", " is_valid=1 ", "",
						true));
	}

	/**
	 * 创建商品名称的字典DataRender（当前使用的是国家数据）。
	 * 
	 * @param activity
	 * @return
	 */
	public static DataRender createDeviceNameRenderer(Activity activity)
	{
		// Issues the same cached query as createCountryRenderer, so it yields country entries.
		return new DataRender(MemoryCacheProvider_forMall.getInstance(activity).getCachableComboItems(8001, "sales_country", "country_id,country_name", " is_valid=1 ", "",true));
	}
}
