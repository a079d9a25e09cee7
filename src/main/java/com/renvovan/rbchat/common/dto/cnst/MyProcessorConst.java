package com.renvovan.rbchat.common.dto.cnst;

import com.selsatec.framework.dto.SysProcessorConst;

/**
 * 服务器端processor常量定义(用于客户端与服务器之间的JSON格式通信)。
 * 
 */
public interface MyProcessorConst extends SysProcessorConst
{
	/** 服务器端业务逻辑JSON通信Processor */
	public final static int PROCESSOR_LOGIC = 1008;
	/** 服务器端通信的Processor：登录及检查新版本 */
	public final static int PROCESSOR_LOGIN$CHECKUPDATE_4A = 1009;
	/** 服务器端通信的Processor：仅用于精简版检查新版本专用 */
	public final static int PROCESSOR_CHECK_UPDATE_4A = 1010;
	/** 服务器端录音文件上传JSON通信Processor */
	public final static int PROCESSOR_UPLOAD_BINARY = 1011;
	/** 服务器端礼物逻辑JSON通信Processor */
	public final static int PROCESSOR_GIFT = 1012;
	/** 服务器端登录逻辑JSON通信Processor */
	public final static int PROCESSOR_LOGIN_4ALL = 1013;
	/** 服务器端后台管理Processor */
	public final static int PROCESSOR_ADMIN = 1014;
	/** 服务器端文件上传下载JSON通信Processor */
	public final static int PROCESSOR_FILE = 1015;
	/** 服务器端群聊逻辑JSON通信Processor */
	public final static int PROCESSOR_GROUP_CHAT = 1016;
}
