/*
 * A mutable request envelope whose setters each return this, so a request is built in one chain
 * that starts from n(). The three int ids pick the server-side handler, and newData carries the
 * payload.
 */
package com.selsatec.framework.dto;

/**
 * 客户端发往服务端的数据封装（"rest_post"请求的信封）.
 * <p>
 * processorId、jobDispatchId、actionId三个id选定服务端的处理器，newData是要提交的数据
 * （字符串原样发送，其它对象由HTTP服务实现类转成JSON串后发送）.
 */
public class DataFromClient
{
	private int processorId;
	private int jobDispatchId;
	private int actionId;
	private Object newData;
	/**
	 * Starts true, so a request reads the server's answer unless setDoInput(false) is called. The
	 * three ids start at 0.
	 */
	private boolean doInput = true;

	/**
	 * 新建一个请求对象，便于链式设置.
	 */
	public static DataFromClient n()
	{
		return new DataFromClient();
	}

	public int getProcessorId()
	{
		return processorId;
	}

	public DataFromClient setProcessorId(int processorId)
	{
		this.processorId = processorId;
		return this;
	}

	public int getJobDispatchId()
	{
		return jobDispatchId;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId)
	{
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public int getActionId()
	{
		return actionId;
	}

	public DataFromClient setActionId(int actionId)
	{
		this.actionId = actionId;
		return this;
	}

	public Object getNewData()
	{
		return newData;
	}

	public DataFromClient setNewData(Object newData)
	{
		this.newData = newData;
		return this;
	}

	/**
	 * 是否需要读取服务端的返回数据，默认true.
	 */
	public boolean isDoInput()
	{
		return doInput;
	}

	public DataFromClient setDoInput(boolean doInput)
	{
		this.doInput = doInput;
		return this;
	}
}
