/*
 * Fills a search row for a group: the category header, the group avatar, the highlighted group
 * name, and a second line that says why the group matched. getDesc picks that text from the match
 * type in GroupContentDTO and also sets the line's visibility. onBind therefore hides the line
 * before calling getDesc.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.search.model.GroupContentDTO;

/**
 * 本类封装了群组数据的UI填充视图控制器。
 * 
 *
 */
public class GroupViewHolder extends AbstractViewHolder<GroupContentDTO>
{
	public GroupViewHolder(Fragment fragment, @NonNull View itemView)
	{
		super(fragment, itemView);
	}

	@Override
	public void onBind(String keywords, GroupContentDTO gd, boolean showCategory)
	{
		// 用于内部引用有些东西时要用的
		final Context context = fragment.getContext();

		// 真正的数据类
		GroupEntity g = gd.getGroupInfo();
		// Returns before any view is touched, so the row keeps whatever it showed before.
		if(g == null)
		{
			Log.w("GroupViewHolder", "GroupViewHolder中无效的GroupEntity，g=null!");
			return ;
		}
		
		// 是否显示分类标签
		itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
		tvCatlog.setText(showCategory?"群组":null);
		
		// 处理头像
		Glide.with(context).clear(ivAvatar);
		ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
		// With a null group id no load is started, and the default group icon stays.
		if(g.getG_id() != null)
			ImageCacheLoader.loadGroupImgWithGlide(Glide.with(context), g.getG_id(), ivAvatar, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
		
		// 处理群名称
		String name = g.getG_name();
		SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(context,name, keywords, R.color.common_list_light_red_for_text);
		tvName.setText(ssb!=null?ssb:name);
		
		// 处理第二行：显示命中的具体信息
		tvMoreDesc.setVisibility(View.GONE);
		// getDesc turns tvMoreDesc visible only for the ALL and MNAME match types. Hiding the line
		// just before the call leaves it hidden for a name-only match.
		String moreDesc = getDesc(gd.getMachedType(), keywords);
		tvMoreDesc.setText(moreDesc!=null?moreDesc:"");
	}
	
	/**
	 * Returns null for MACHED_TYPE_GNAME and unknown codes. The caller then sets empty text.
	 */
	private String getDesc(int machedType, String keywords)
	{
		String desc = null;
		switch (machedType)
		{
			case GroupContentDTO.MACHED_TYPE_ALL:
				tvMoreDesc.setVisibility(View.VISIBLE);
				// For example, keywords "abc" give "群名称和群成员名称都包含: abc". Null keywords would print
				// as "null".
				desc="群名称和群成员名称都包含: "+keywords;
				break;
			case GroupContentDTO.MACHED_TYPE_MNAME:
				tvMoreDesc.setVisibility(View.VISIBLE);
				desc="包含: "+keywords;
				break;
			case GroupContentDTO.MACHED_TYPE_GNAME:
				break;
			default:
				break;
		}
		return desc;
	}

}
