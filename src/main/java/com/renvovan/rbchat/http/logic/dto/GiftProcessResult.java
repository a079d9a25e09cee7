/*
 * Gift result: a code plus the balance afterwards, read-only.
 */
package com.renvovan.rbchat.http.logic.dto;

/**
 * 礼物处理（送礼物、礼物兑换积分）的服务端结果.
 */
public class GiftProcessResult
{
	/** 0 成功，1 余额不足（送礼物时） */
	private int code;
	/** 处理后本地用户的余额 */
	private String score;

	public int getCode()
	{
		return code;
	}

	public String getScore()
	{
		return score;
	}
}
