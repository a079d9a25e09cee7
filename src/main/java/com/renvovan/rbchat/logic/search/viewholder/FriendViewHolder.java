/*
 * Fills a search row for a friend. If the friend has a remark, the remark is the title and is
 * highlighted when it contains the keywords; otherwise the title is the highlighted nickname. When
 * a remark exists but does not match, the nickname appears on a second line so the user sees what
 * matched. The avatar is reset to the default, then loaded through ImageCacheLoader.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;

/**
 * 本类封装了联系人（好友）数据的UI填充视图控制器。
 * 
 *
 */
public class FriendViewHolder extends AbstractViewHolder<UserEntity>
{
	public FriendViewHolder(Fragment fragment, @NonNull View itemView)
	{
		super(fragment, itemView);
	}

	@Override
	public void onBind(String keywords, UserEntity u, boolean showCategory)
	{
		// 是否显示分类标签
		itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
		// The label is cleared when false because a recycled row still holds the state of its
		// previous item.
		tvCatlog.setText(showCategory?"好友":null);
		// 隐藏用不上的UI控件
		tvMoreDesc.setVisibility(View.GONE);

		final String name = u.getNickname();
		String remark = u.getFriendRemark();

		boolean hasRemark = !CommonUtils.isStringEmpty(remark, true);
		// The match ignores case. For example, remark "Bob Lee" with keywords "lee" matches, so
		// only the highlighted remark is shown and the nickname line stays hidden. Null keywords
		// never count as a remark match.
		boolean isRemarkMatched = hasRemark && keywords!=null&&remark.toLowerCase().contains(keywords.toLowerCase());
		final String desc = "昵称: ";

		if(hasRemark)
		{
			if(isRemarkMatched)
			{
				// 因为备注中已有匹配上，因此就只需要用醒目色显示备注即可
				SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext(), remark, keywords, R.color.common_list_light_red_for_text);
				tvName.setText(ssb!=null?ssb:remark);
			}
			else
			{
				// 备注中没有匹配时，就只能显示一行两部分信息了
				tvName.setText(remark);
				// 显示第2个详情，昵称
				tvMoreDesc.setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext(), name, keywords, R.color.common_list_light_red_for_text);
				// The line reads "昵称: " plus the highlighted nickname. If highlighting returns
				// null, the bare nickname is shown without the prefix.
				tvMoreDesc.setText(ssb!=null?new SpannableStringBuilder(desc).append(ssb):name);
			}
		}
		else
		{
			SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext(), name, keywords, R.color.common_list_light_red_for_text);
			tvName.setText(ssb!=null?ssb:name);
		}

		// Clearing the earlier Glide request first stops a load started for a recycled row from
		// landing on this one. The default avatar shows until the new load completes.
		Glide.with(fragment).clear(ivAvatar);
		ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
		String ai = u.getUserAvatarFileName();
		ImageCacheLoader.loadAvatarImgWithGlide(fragment, u.getUser_uid(), ai, ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround,
                false, false);
	}
}
