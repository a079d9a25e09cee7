/*
 * A mutable reply holder with plain getters and setters. A fresh instance is already a failure,
 * with no return value and code 0.
 */
package com.selsatec.framework.dto;

/**
 * 服务端返回给客户端的数据封装.
 * <p>
 * success为true时returnValue是处理结果（通常是JSON串），为false时通常是错误描述；
 * code正常为0，为1表示用户token已失效.
 */
public class DataFromServer
{
	private boolean success = false;
	private Object returnValue = null;
	private int code = 0;

	/**
	 * 一个默认的失败结果（没有返回值）.
	 */
	public static DataFromServer createDefaultFailed()
	{
		DataFromServer dfs = new DataFromServer();
		// This repeats the field's default, so the result matches a newly constructed instance.
		dfs.setSuccess(false);
		return dfs;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}
}
