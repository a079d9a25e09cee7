/*
 * Fills a search row for one matched message: the send time, the highlighted message text on the
 * second line, and the sender's avatar and name. The sender is resolved in this order: the local
 * user's own profile, then the in-memory friends list (remark before nickname), then the cached
 * stranger alarm record. The stranger name comes from MsgSummaryViewHolder.tryGetGustNickname. A
 * private-chat icon appears when the chat type is private.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

/**
 * 本类封装了详细聊天记录数据（只是简单地多封装了一个时间显示控制）的UI填充视图控制器。
 * 
 *
 */
public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO>
{
	/** 用于显示消息的发送时间的文本标签的 */
	protected TextView tvDateDesc;

	public MsgDetailViewHolder(Fragment fragment, @NonNull View itemView)
	{
		super(fragment, itemView);
		this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
	}

	@Override
	public void onBind(String keywords, MsgDetailContentDTO md, boolean showCategory)
	{
		// 是否显示分类标签
		itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
		tvCatlog.setText(showCategory?"聊天记录":null);

		// 显示1条聊天记录摘要的时间
		tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(md.getDate()), false, false));

		// 真正的数据内容
		String text = md.getText();
		SpannableStringBuilder textSSB = WidgetUtils.coloredStringForSearch(fragment.getContext(), text, keywords, R.color.common_list_light_red_for_text);
		tvMoreDesc.setText(textSSB!=null?textSSB:text);
		
		// 处理头像
		Glide.with(fragment).clear(ivAvatar);
		ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
		String uid = md.getSenderId();
		
		// 发送者显示名称
		String nickName = md.getSenderDisplayName();
		
		// 尝试获取本地用户信息（用于确定发送者是否是本地用户自己哟）
		final IMClientManager imClientManager = MyApplication.getInstance2().getIMClientManager();
		UserEntity localUserInfo = imClientManager.getLocalUserInfo();
		// This decides where the sender's avatar and name come from: the local profile, the
		// friends list, or the stranger cache.
		boolean isMyself = imClientManager.isLocalUser(uid);
		// 头像文件名是否无效（陌生人时也视为无效）
		boolean avatarEmpty = false;

		// 私聊标识
		viewPrivateIcon.setVisibility(View.GONE);
		// The icon is hidden first because a recycled row may have shown it for an earlier private
		// message.
		if (md.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_PRIVATE) {
			viewPrivateIcon.setVisibility(View.VISIBLE);
		}
		
		String ai = null;
		// With a null sender no avatar load starts, the default image stays, and the name is the
		// DTO's display name.
		if(uid != null)
		{
			// 非本地用户自己，则从好友列表中找（本地内存中的）
			if(!isMyself)
			{
				UserEntity fui = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
				// 在好友列表找到了
				if(fui != null)
				{
					// 头像文件名
					ai = fui.getUserAvatarFileName();
					// 发送者显示名称按绑定"备注>真实昵称"设置
					nickName = fui.getNickNameWithRemark();
					avatarEmpty = CommonUtils.isStringEmpty(ai, true);
				}
				// 在好友列表中未找到，则尝试从Alarm表中查找本地是否有缓存
				else
				{
					// 8为陌生人消息的Alarm类型
					AlarmDto alarmDto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, uid);
					if(alarmDto != null)
						ai = alarmDto.getExtraString1();
					
					// 从本地缓存的内存“陌生人信息列表”中获取
					nickName = MsgSummaryViewHolder.tryGetGustNickname(uid);
					avatarEmpty = true;
				}
			}
			// 本地用户自己
			else
			{
				// If local user info is null, ai stays null, avatarEmpty stays false, and the
				// DTO's display name is kept.
				if(localUserInfo != null)
				{
					// 头像文件名
					ai = localUserInfo.getUserAvatarFileName();
					// 发送者显示名称为本地用户的昵称
					nickName = localUserInfo.getNickname();
				}
			}
		
			// 显示头像：先从默认头像显示，然后再获取头像异步进行加载显示
			ImageCacheLoader.loadAvatarImgWithGlide(fragment, uid, ai, ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround,
                    avatarEmpty, false);
		}
		
		// The name is set after the lookup, so it shows the friend's remark or nickname, the
		// stranger title, or the local nickname whenever one was found.
		tvName.setText(nickName);
	}

}
