/*
 * Base for search result rows. The constructor looks up the shared category label, avatar, name,
 * detail and private-chat icon views once. Each subclass then fills them in onBind with its own
 * content type R. The fragment is kept so subclasses can get a Context and tie Glide image loads
 * to it.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 用于统一处理搜索结果列表项Viewhodler所需统一样式的数据。
 */
public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder
{
	/** 用于显示"联系人"、"群组"、"聊天记录"等分类名称文本标签的 */
	protected TextView tvCatlog;
	/** 用于显示"联系人"、"群组"、"聊天记录"等对象的头像图标的 */
	protected ImageView ivAvatar;
	/** 用于显示"联系人"、"群组"、"聊天记录"等对象的名称文本标签的 */
	protected TextView tvName;
	/** 某些场合下用于显示"联系人详细信息"、"群组详细信息"、"聊天记录摘要"的文本标签的 */
	protected TextView tvMoreDesc;
	/** 私聊标识图标 */
	protected ImageView viewPrivateIcon;
	/**
	 * Subclasses use this both as the Context source and as the Glide owner, so image requests
	 * follow the fragment's lifecycle.
	 */
	protected Fragment fragment;

	public AbstractViewHolder(Fragment fragment, @NonNull View itemView)
	{
		super(itemView);

		this.fragment = fragment;
		// 类型参数R遮蔽了资源类R，因此这里使用全限定名
		this.tvCatlog = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_categoryView);
		this.ivAvatar = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_avatarView);
		this.tvName = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_nameView);
		this.tvMoreDesc = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_moreInfoView);
		// findViewById returns null when the inflated layout lacks an id. Subclasses call these
		// views without null checks, so each layout they bind needs the ids that holder uses.
		viewPrivateIcon = itemView.findViewById(com.renvovan.rbchat.R.id.simi);
	}

	/**
	 * 本方法用于当列表滚动显示视图中的item时统一进行UI的填充。
	 * 
	 * @param keywords 搜索的关键词。<u>当搜索关键词不为null且不是空字符串时，关键词命中从成功匹配展现形式为"醒目色文本"，否则为普通字体</u>。
	 * @param content 搜索结果内容对象
	 * @param showCategory 是否显示分类首标签，当true时，则在该项上方将显示一个"分类名标题"标签封条。比如：当true时，
	 * 则在该项上显示一个封条标签"联系人"（之后就是显示第一个联系人对象了）
	 */
	public abstract void onBind(String keywords, R content, boolean showCategory);
}
