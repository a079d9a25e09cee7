package com.renvovan.rbchat.http.logic.dto;

/**
 * Job dispatch interface of Server，the primary task of it that is dispatch different
 * type http job to different logic module.

 */
public interface JobDispatchConst
{
	/** 注册用户相关的Job */
    public final static int LOGIC_REGISTER = 1;
    /** 好友关系相关的Job */
    public final static int LOGIC_ROSTER = 2;
    /** 通用的Job */
	public final static int LOGIC_SNS = 3;
	/** 与不同的消息表示相关的Job */
	public final static int LOGIC_MESSAGES = 4;
	/** [删除好友]需要业务逻辑层的支持 */
	public final static int LOGIC_DELETE$FRIEND = 5;

	/** 用户管理：资料更新、头像上传的Job */
	public final static int LOGIC_MGR$PROFILE = 10;
	
	/** 礼物、积分 */
	public final static int LOGIC_GIFTANDSCORE = 21;
	
	/** 消息PUSH */
	public final static int LOGIC_MSG$PUSH = 22;
	
	/** 文件管理 */
	public final static int LOGIC_FILE_MGR = 23;
	
	/** 群增删改 */
	public final static int LOGIC_GROUP_BASE_MGR = 24;
	
	/** 群查询 */
	public final static int LOGIC_GROUP_QUERY_MGR = 25;
	
	/** 各类及综合信息检索 */
	public final static int LOGIC_COMMON_QUERY_MGR = 26;
}
