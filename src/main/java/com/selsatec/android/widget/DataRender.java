/*
 * Holds id and name pairs for selection widgets, replacing a null array with an empty one so
 * getItems never returns null.
 */
package com.selsatec.android.widget;

import com.selsatec.epc.common.dto.IdName;

/**
 * 数据字典（id与显示名称的对应表），用于在Spinner等组件中显示可选项.
 */
public class DataRender
{
	private final IdName[] items;

	public DataRender(IdName[] items)
	{
		this.items = (items != null ? items : new IdName[0]);
	}

	public IdName[] getItems()
	{
		return items;
	}
}
