/*
 * Holds the quote fields that chat bodies inherit, plus the text as it was before translation. The
 * field names double as JSON keys. setQuoteMeta copies one quote onto another object, and plain
 * getters and setters cover everything else.
 */
package com.renvovan.rbchat.im.dto;

import java.io.Serializable;

/**
 * 引用消息的元数据（被引用消息的指纹、发送者、状态、内容和类型），以及翻译前的原文.
 * <p>
 * 字段名即JSON键名，也与{@link com.renvovan.rbchat.sqlite.QuoteFields}中的列名相同。
 */
public class QuoteMeta implements Serializable
{
	/** 被引用消息的指纹码 */
	protected String quote_fp;
	/** 被引用消息的发送者uid */
	protected String quote_sender_uid;
	/** 被引用消息的发送者昵称 */
	protected String quote_sender_nick;
	/** 被引用消息的状态（1:已删除或已撤回，其它表示正常） */
	protected int quote_status;
	/** 被引用消息的内容 */
	protected String quote_content;
	/** 被引用消息的消息类型 */
	protected int quote_type;
	/** 翻译前的原文（未翻译时为null） */
	protected String oldText;

	/**
	 * 复制另一个对象的引用信息（为null时不作处理）.
	 */
	public void setQuoteMeta(QuoteMeta meta)
	{
		// A null meta is a no-op. oldText is not copied, so the target keeps its own
		// pre-translation text.
		if(meta != null)
		{
			this.quote_fp = meta.getQuote_fp();
			this.quote_sender_uid = meta.getQuote_sender_uid();
			this.quote_sender_nick = meta.getQuote_sender_nick();
			// quote_status and quote_type are ints, so a missing source value arrives here as 0,
			// not null.
			this.quote_status = meta.getQuote_status();
			this.quote_content = meta.getQuote_content();
			this.quote_type = meta.getQuote_type();
		}
	}

	public String getQuote_fp()
	{
		return quote_fp;
	}

	public void setQuote_fp(String quote_fp)
	{
		this.quote_fp = quote_fp;
	}

	public String getQuote_sender_uid()
	{
		return quote_sender_uid;
	}

	public void setQuote_sender_uid(String quote_sender_uid)
	{
		this.quote_sender_uid = quote_sender_uid;
	}

	public String getQuote_sender_nick()
	{
		return quote_sender_nick;
	}

	public void setQuote_sender_nick(String quote_sender_nick)
	{
		this.quote_sender_nick = quote_sender_nick;
	}

	public int getQuote_status()
	{
		return quote_status;
	}

	public void setQuote_status(int quote_status)
	{
		this.quote_status = quote_status;
	}

	public String getQuote_content()
	{
		return quote_content;
	}

	public void setQuote_content(String quote_content)
	{
		this.quote_content = quote_content;
	}

	public int getQuote_type()
	{
		return quote_type;
	}

	public void setQuote_type(int quote_type)
	{
		this.quote_type = quote_type;
	}

	public String getOldText()
	{
		return oldText;
	}

	public void setOldText(String oldText)
	{
		this.oldText = oldText;
	}
}
