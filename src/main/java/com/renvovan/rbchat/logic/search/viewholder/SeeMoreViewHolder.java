/*
 * Row holder for a category's "see more" entry. It binds a label made from a fixed prefix plus the
 * caller's text.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.R;

/**
 * 本类封装了"加载更多"后的动态填充UI的控制器。
 * 
 *
 */
public class SeeMoreViewHolder extends RecyclerView.ViewHolder
{
	private TextView tvSeeMore = null;

	public SeeMoreViewHolder(@NonNull View itemView)
	{
		super(itemView);
		this.tvSeeMore = itemView.findViewById(R.id.search_result_item_see_more_descView);
	}


	/**
	 * 本方法用于列表滚动显示时动态填充UI。
	 * 
	 * @param content 本"查看更多"展现的内容对象
	 */
	public void onBind(String content)
	{
		// For example, content "好友" shows "查看更多好友". Null content would show "查看更多null".
		tvSeeMore.setText("查看更多"+content);
	}

}
