package com.renvovan.rbchat.logic.chat_root.impl;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

/**
 * 输入框中的消息引用：引用一条消息后，输入框上方显示被引用消息的摘要（可取消），
 * 此后在同一会话中发出的消息带上该引用.
 */
public class Quote4InputWrapper
{
	private Activity parentActivity = null;

	/** 输入框上方的引用条（首次引用时创建） */
	private View quoteBar = null;
	private TextView quoteContentView = null;

	/** 被引用的消息及其所在会话 */
	private Message quoteMessage = null;
	private int quoteChatType = -1;
	private String quoteToId = null;

	public Quote4InputWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	/**
	 * 引用一条消息.
	 */
	public void doQuote(int chatType, String toId, Message msg)
	{
		this.quoteChatType = chatType;
		this.quoteToId = toId;
		this.quoteMessage = msg;

		if(quoteBar == null)
			createQuoteBar();
		if(quoteBar != null)
		{
			String nick = getQuoteNick(parentActivity, chatType, toId, msg.getSenderId(), getSenderNick(msg));
			quoteContentView.setText(nick + ": " + MessageExt.parseMessageContentPreview(parentActivity, msg.getText(), msg.getMsgType()));
			quoteBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 取消引用.
	 */
	public void cancelQuote()
	{
		this.quoteMessage = null;
		if(quoteBar != null)
			quoteBar.setVisibility(View.GONE);
	}

	/**
	 * 当前引用的消息（只在引用时的同一会话中有效）.
	 *
	 * @return 没有引用时为null
	 */
	public QuoteMeta getQuoteMeta(int chatType, String toId)
	{
		if(quoteMessage == null || chatType != quoteChatType || toId == null || !toId.equals(quoteToId))
			return null;

		QuoteMeta meta = new QuoteMeta();
		// 群聊中的消息以父指纹标识
		meta.setQuote_fp(chatType == 2 ? quoteMessage.getFingerPrintOfParent() : quoteMessage.getFingerPrintOfProtocal());
		meta.setQuote_sender_uid(quoteMessage.getSenderId());
		meta.setQuote_sender_nick(getSenderNick(quoteMessage));
		meta.setQuote_content(quoteMessage.getText());
		meta.setQuote_type(quoteMessage.getMsgType());
		meta.setQuote_status(0);
		return meta;
	}

	/**
	 * 被引用消息发送者显示的名字：是好友时用其备注名，否则用引用中带的昵称.
	 */
	public static String getQuoteNick(Context ctx, int chatType, String chatId, String quoteSenderUid, String quoteSenderNick)
	{
		UserEntity friend = quoteSenderUid == null ? null
				: MyApplication.getInstance(ctx).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(quoteSenderUid);
		return friend != null ? friend.getNickNameWithRemark() : quoteSenderNick;
	}

	/**
	 * 自己发出的消息的发送者名字是本地显示用的，引用中改为自己的昵称.
	 */
	private static String getSenderNick(Message msg)
	{
		UserEntity local = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return msg.isOutgoing() && local != null ? local.getNickname() : msg.getSenderDisplayName();
	}

	/**
	 * 把引用条放到聊天界面输入框所在行的上方.
	 */
	private void createQuoteBar()
	{
		EditText input = findEditText(parentActivity.findViewById(android.R.id.content));
		if(input == null || !(input.getParent() instanceof View) || !(input.getParent().getParent() instanceof ViewGroup))
			return;
		View inputRow = (View)input.getParent();
		ViewGroup container = (ViewGroup)inputRow.getParent();

		quoteBar = parentActivity.getLayoutInflater().inflate(R.layout.chatting_quote4input_bar, container, false);
		quoteContentView = quoteBar.findViewById(R.id.chatting_quote4input_bar_contentView);
		quoteBar.findViewById(R.id.chatting_quote4input_bar_cancelBtn).setOnClickListener(v -> cancelQuote());
		container.addView(quoteBar, container.indexOfChild(inputRow));
	}

	private static EditText findEditText(View v)
	{
		if(v instanceof EditText)
			return (EditText)v;
		if(v instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				EditText et = findEditText(((ViewGroup)v).getChildAt(i));
				if(et != null)
					return et;
			}
		}
		return null;
	}
}
