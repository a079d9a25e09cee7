/*
 * Version-check result, read only through getters. Nothing here sets the fields, so they keep the
 * defaults false, 0 and null until something outside this class fills them.
 */
package com.renvovan.rbchat.common.dto.cnst;

/**
 * 检查新版本（processor 1010）时服务端返回的版本信息.
 */
public class AutoUpdateInfoFromServer
{
	/** 是否需要更新 */
	private boolean needUpdate;
	/** 最新版本的版本号 */
	private int latestClientAPKVercionCode;
	/** 最新版本安装包的大小（字节） */
	private long latestClientAPKFileSize;
	/** 最新版本安装包的下载地址 */
	private String latestClientAPKURL;

	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public int getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}
}
