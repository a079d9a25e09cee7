package com.renvovan.rbchat.common.dto.cnst;

/**
 * 普通HTTP协议通信中参数的编码方式。
 * 
 */
public class EncodeConf
{
	/**
	 * 用于HTTP参数解码时（用于与客户端通信）。
	 */
	public final static String DECODE_FROM_CLIENT = "UTF-8";
	/**
	 * 用于HTTP编码时（用于与客户端通信）。
	 */
	public final static String ENCODE_TO_CLIENT = "UTF-8";
}
