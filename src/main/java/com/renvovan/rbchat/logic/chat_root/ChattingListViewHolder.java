/*
 * Holds the view and listener references of one chat list row so an adapter can reuse them without
 * looking the views up again. Every field is public and starts null (isComMsg at 0), and the class
 * itself fills, reads or invokes none of them.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 聊天列表中item的holder对象的定义.
 */
public class ChattingListViewHolder
{
	/** 
	 * 本holder的UI布局所表示的消息方向（是我发出去的还是他人发过来的）
	 */
	public int isComMsg = 0;

	public TextView tvRedPacket = null;
	public ImageView mvChatSendFaild = null;
	public ImageView mvUserHead = null;
	public TextView mvUserName = null;
	public TextView tvIdentify = null;
	public ViewGroup mvContentMainLayout = null;// 用于引用回复/编辑中的额外提示文字等的消息主布局
	public View mvContent = null;
	public TextView mvContentDesc = null; // 预览文字信息
	public ImageView mvContentIcon = null; // 表情符，语音，图片等
	public TextView mvSendTime_v2020 = null;
	public TextView ev_chatcontent_type_forContact = null;
	public ImageView evGiftRotateEfectView = null;
	// 各点击事件监听器
	public View.OnClickListener contentOnClickListener = null;
	/**
	 * These listeners are only stored here; whoever binds the row must attach them to the views.
	 */
	public View.OnClickListener quoteContentOnClickListener = null;
	public View.OnClickListener headIconOnClickListener = null;
	public View.OnClickListener sendFialedOnClickListener = null;

	// 显示引用消息用的容器
	public View evQuoteLayout = null;
	public ImageView evQuoteContentTypeIcon = null;
	public View evQuoteContentIconLayout = null;

	// 裸文本或cmd指令的发送状态的辅助显示layout
	public View evSendstatusSencondaryLayout = null;
	public TextView evSendstatusSencondaryHintView = null;
	public ProgressBar evProgressBar = null;
}
