/*
 * Pairs an id with its display name; toString returns the name, which is what adapter-backed
 * widgets such as the spinner filled in WidgetUtils show.
 */
package com.selsatec.epc.common.dto;

/**
 * 一个id及其显示名称.
 */
public class IdName
{
	private String id;
	private String name;

	public IdName(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * 在列表、下拉框等组件中显示名称.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
