package com.renvovan.rbchat.logic.chat_root.model;

import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.im.dto.QuoteMeta;

import java.io.Serializable;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 聊天界面中的一条消息（好友聊天、私密聊天、临时聊天和群聊共用），也是聊天记录表中的一行.
 * <p>
 * text为消息内容（文件、名片、位置、音视频记录类消息为相应对象的JSON，见{@link #getTextObject()}），
 * 收到的文本消息被翻译时，oldText为翻译前的原文。
 */
public class Message extends QuoteMeta implements Serializable
{
	private String senderId;
	private String senderDisplayName;
	private long date;
	private String text;
	private int msgType;
	/** 消息的协议指纹码 */
	private String fingerPrintOfProtocal;
	/** 消息的父指纹码（群聊消息：发送方发出时的指纹码） */
	private String fingerPrintOfParent;
	/** 发送状态：0发送中，1发送成功，2发送失败 */
	private int sendStatus;
	/** 二级发送状态（文件上传）：0无需上传，1待上传，2上传中，3上传完成，4上传失败 */
	private int sendStatusSecondary;
	/** 文件上传进度（0-100） */
	private int sendStatusSecondaryProgress;
	/** 是否在消息上方显示时间 */
	private boolean showTopTime;
	/** 是否要高亮显示一次 */
	private boolean highlightOnce;
	/** 是否是转发出去的消息 */
	private boolean forwardOutgoing;
	/** 文件类消息的下载状态 */
	private DownloadStatus downloadStatus = new DownloadStatus();

	public Message()
	{
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType)
	{
		this(senderId, senderDisplayName, date, text, msgType, 0);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary)
	{
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, 0);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus)
	{
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, sendStatus, null);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus
			, String fingerPrintOfProtocal)
	{
		this(senderId, senderDisplayName, date, text, msgType, sendStatusSecondary, sendStatus, fingerPrintOfProtocal, null);
	}

	public Message(String senderId, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary, int sendStatus
			, String fingerPrintOfProtocal, String fingerPrintOfParent)
	{
		this.senderId = senderId;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
		this.sendStatus = sendStatus;
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		this.fingerPrintOfParent = fingerPrintOfParent;
	}

	/**
	 * 是否是本地用户（当前IM登录用户）发出的消息.
	 */
	public static boolean isOutgoing(String senderId)
	{
		return senderId != null && senderId.equals(ClientCoreSDK.getInstance().getCurrentLoginUserId());
	}

	public boolean isOutgoing()
	{
		return isOutgoing(senderId);
	}

	/**
	 * 系统提示、撤回提示和红包状态提示这类消息不是聊天内容.
	 */
	public boolean isControl()
	{
		return msgType == 90 || msgType == 91 || msgType == 95;
	}

	/**
	 * 只有自已发送成功的聊天内容消息可以撤回.
	 */
	public boolean isRevokeEnabled()
	{
		return isOutgoing() && sendStatus == 1 && !isControl();
	}

	/**
	 * 文本、图片、语音、文件、短视频、名片和位置消息可以转发.
	 */
	public boolean isForwardEnabled()
	{
		return msgType == 0 || msgType == 1 || msgType == 2 || msgType == 5 || msgType == 6 || msgType == 7 || msgType == 8;
	}

	/**
	 * @return 消息内容按消息类型解析出的对象：文件和短视频为{@link FileMeta}，名片为{@link ContactMeta}，
	 * 位置为{@link LocationMeta}，音视频通话记录为{@link VoipRecordMeta}，其它类型为内容本身
	 */
	public Object getTextObject()
	{
		return parseContentObject(text, msgType);
	}

	/**
	 * @return 被引用消息的内容按其消息类型解析出的对象（同{@link #getTextObject()}）
	 */
	public Object getQuoteContentObject()
	{
		return parseContentObject(quote_content, quote_type);
	}

	private static Object parseContentObject(String content, int type)
	{
		switch (type)
		{
			case 5:
			case 6:
				return FileMeta.fromJSON(content);
			case 7:
				return ContactMeta.fromJSON(content);
			case 8:
				return LocationMeta.fromJSON(content);
			case 9:
				return VoipRecordMeta.fromJSON(content);
			default:
				return content;
		}
	}

	/**
	 * @return 消息时间的友好显示串
	 */
	public String getDateHuman()
	{
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), true, true);
	}

	/**
	 * @return 翻译前的原文，没有被翻译过时即为消息内容
	 */
	@Override
	public String getOldText()
	{
		return oldText != null ? oldText : text;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}

	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	public void setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
	}

	public String getFingerPrintOfParent()
	{
		return fingerPrintOfParent;
	}

	public void setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
	}

	public int getSendStatus()
	{
		return sendStatus;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}

	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}

	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public int getSendStatusSecondaryProgress()
	{
		return sendStatusSecondaryProgress;
	}

	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}

	public boolean isShowTopTime()
	{
		return showTopTime;
	}

	public void setShowTopTime(boolean showTopTime)
	{
		this.showTopTime = showTopTime;
	}

	public boolean isHighlightOnce()
	{
		return highlightOnce;
	}

	public void setHighlightOnce(boolean highlightOnce)
	{
		this.highlightOnce = highlightOnce;
	}

	public boolean isForwardOutgoing()
	{
		return forwardOutgoing;
	}

	public void setForwardOutgoing(boolean forwardOutgoing)
	{
		this.forwardOutgoing = forwardOutgoing;
	}

	public DownloadStatus getDownloadStatus()
	{
		return downloadStatus;
	}

	/**
	 * 文件类消息的下载状态（0未开始下载，1下载中）.
	 */
	public static class DownloadStatus implements Serializable
	{
		private int status;
		/** 下载进度（0-100） */
		private int progress;

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public int getProgress()
		{
			return progress;
		}
	}

	/**
	 * 文件上传（二级发送状态）过程的回调.
	 */
	public interface SendStatusSecondaryResult
	{
		void processing();

		void processOk();

		void processFaild();
	}
}
