/*
 * A plain bean of three strings with getters and setters. The count and time stay as text, so any
 * arithmetic or ordering must parse them first.
 */
package com.renvovan.mall.score.dto;

/**
 * 一条积分（token）充值记录，离线时缓存在本地，联网后提交服务端.
 */
public class TokenRechangeHistory
{
	private String user_uid;
	/** 充值的积分数 */
	private String token_count;
	/** 充值时间 */
	private String rechange_time;

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getToken_count()
	{
		return token_count;
	}

	public void setToken_count(String token_count)
	{
		this.token_count = token_count;
	}

	public String getRechange_time()
	{
		return rechange_time;
	}

	public void setRechange_time(String rechange_time)
	{
		this.rechange_time = rechange_time;
	}
}
