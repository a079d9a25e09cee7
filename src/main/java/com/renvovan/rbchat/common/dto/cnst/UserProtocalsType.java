package com.renvovan.rbchat.common.dto.cnst;

/**
 * 定义用户IM协议的消息类型。
 * 
 */
public interface UserProtocalsType
{
	/** type of forwarding messages of user online notification */
	public static final int MT01_OF_ONLINE_NOTIVICATION = 1;

	/** type of forwarding messages of user offline notification */
	public static final int MT02_OF_OFFLINE_NOTIVICATION = 2;

	/** type of messages when client send chat message to server */
	public static final int MT03_OF_CHATTING_MESSAGE = 3;

	/** 添加好友请求：A发给服务端 */
	public static final int MT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER = 5;
	/** 添加好友请求：服务端给A的失败响应 */
	public static final int MT06_OF_ADD_FRIEND_REQUEST_RESPONSE$FOR$ERROR_SERVER$TO$A = 6;
	/** 添加好友请求通知信息：服务端给B */
	public static final int MT07_OF_ADD_FRIEND_REQUEST_INFO_SERVER$TO$B = 7;
	/** 添加好友请求确认信息：B给服务端，且同意添加好友 */
	public static final int MT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE = 8;
	/** 添加好友请求确认信息：B给服务端，且拒绝添加好友 */
	public static final int MT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT = 9;
	/** 添加好友请求确认信息：服务端给客户端的好友信息 */
	public static final int MT10_OF_PROCESS_ADD$FRIEND$REQ_FRIEND$INFO$SERVER$TO$CLIENT = 10;
	/** 添加好友请求确认信息：B处理好友请求时的错误信息 */
	public static final int MT11_OF_PROCESS_ADD$FRIEND$REQ_RESPONSE$FOR$ERROR_SERVER$TO$B = 11;
	/** 添加好友请求确认信息：B拒绝添加好友时，通知A对方已经拒绝 */
	public static final int MT12_OF_PROCESS_ADD$FRIEND$REQ_SERVER$TO$A_REJECT_RESULT = 12;

	/** 终止音视频聊天：发送。 */
	public static final int MT14_OF_VIDEO$VOICE_END$CHATTING = 14;
	/** 通知对方我的请求音视频聊天方式要切换为纯语音：发送。 */
	public static final int MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY = 15;
	/** 通知对方我的请求音视频聊天方式要切换为视频（和语音）：发送。 */
	public static final int MT16_OF_VIDEO$VOICE_SWITCH$TO$VOICE$AND$VIDEO = 16;
	/** 音视频聊天时：A发给B正在请求音视频聊天。 */
	public static final int MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A = 17;
	/** 音视频聊天时：A主动终止刚才的音视频请求。 */
	public static final int MT18_OF_VIDEO$VOICE$REQUEST_ABRORT$FROM$A = 18;
	/** 音视频聊天时：B接收此音视频聊天请求。 */
	public static final int MT19_OF_VIDEO$VOICE$REQUEST_ACCEPT$TO$A = 19;
	/** 音视频聊天时：B拒绝A发过来的音视频聊天请求。 */
	public static final int MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A = 20;

	/** 实时语音对讲时：A请求对方发起实时语音对讲。 */
	public static final int MT31_OF_REAL$TIME$VOICE$REQUEST_REQUESTING$FROM$A = 31;
	/** 实时语音对讲时：A主动终止刚才的实时语音对讲请求。 */
	public static final int MT32_OF_REAL$TIME$VOICE$REQUEST_ABRORT$FROM$A = 32;
	/** 实时语音对讲时：B接收此实时语音对讲请求。 */
	public static final int MT33_OF_REAL$TIME$VOICE$REQUEST_ACCEPT$TO$A = 33;
	/** 实时语音对讲时：B拒绝A发过来的实时语音对讲请求。 */
	public static final int MT34_OF_REAL$TIME$VOICE$REQUEST_REJECT$TO$A = 34;
	/** 终止实时语音对讲：发送。 */
	public static final int MT35_OF_REAL$TIME$VOICE_END$CHATTING = 35;


	/** 临时聊天_聊天消息_服务端。 */
	public static final int MT42_OF_TEMP$CHAT$MSG_A$TO$SERVER = 42;
	/** 临时聊天_聊天消息_客户端。 */
	public static final int MT43_OF_TEMP$CHAT$MSG_SERVER$TO$B = 43;
	/** 群聊通用消息:消息包.发送到服务端 */
	public static final int MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER = 44;
	/** 群聊通用消息:消息包.客户端收到 */
	public static final int MT45_OF_GROUP$CHAT$MSG_SERVER$TO$B = 45;

	/** 群聊系统命令:收到来自服务端的“被邀请加入群组”的通知. */
	public final static int MT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER = 46;
	/** 群聊系统命令:收到来自服务端的通用提示信息的通知. */
	public final static int MT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER = 47;
	/** 群聊系统命令:收到来自服务端的“群已被解散的”通知. */
	public final static int MT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER = 48;
	/** 群聊系统命令:收到来自服务端的“你被踢出群”的通知. */
	public final static int MT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER = 49;
	/** 群聊系统命令:收到来自服务端的“有群成员被移出群”的通知. */
	public final static int MT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER = 50;
	/** 群聊系统命令:收到来自服务端的“群名称被更改”的通知. */
	public final static int MT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER = 51;
}
