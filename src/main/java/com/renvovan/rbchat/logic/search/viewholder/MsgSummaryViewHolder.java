/*
 * Fills a search row that summarizes the matches within one conversation. A single match shows its
 * time and highlighted text; several matches show only a count. Single and private chats resolve
 * the peer's avatar and name from the friends list or the stranger alarm cache. Every other chat
 * type is treated as a group and is resolved through the groups provider. tryGetGustNickname is
 * static so that MsgDetailViewHolder can reuse the stranger name lookup.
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
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

/**
 * 本类封装了聊天记录摘要数据的UI填充视图控制器。
 * 
 *
 */
public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO>
{
	/** 用于显示消息的发送时间的文本标签的 */
	protected TextView tvDateDesc;

	public MsgSummaryViewHolder(Fragment fragment, @NonNull View itemView)
	{
		super(fragment, itemView);
		this.tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
	}

	@Override
	public void onBind(String keywords, MsgSummaryContentDTO md, boolean showCategory)
	{
		// 是否显示分类标签
		itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
		tvCatlog.setText(showCategory?"聊天记录":null);
		
		// 是否是每条摘要中只有1条聊天记录？
		if (md.getResultCount() == 1)
		{
			// 显示1条聊天记录摘要的时间
			tvDateDesc.setVisibility(View.VISIBLE);
			// The date comes from getDate, which is only meaningful when the summary covers one
			// message.
			tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(md.getDate()), false, false));
			
			// 真正的数据内容
			String text = md.getText();
			SpannableStringBuilder textSSB = WidgetUtils.coloredStringForSearch(fragment.getContext(), text, keywords, R.color.common_list_light_red_for_text);
			tvMoreDesc.setText(textSSB!=null?textSSB:text);
		}
		else
		{
			// 聊天记录摘要的时间
			tvDateDesc.setVisibility(View.GONE);
			// The text is cleared as well as hidden, so no date from a previous item stays in the
			// recycled view.
			tvDateDesc.setText(null);
			
			// 显示聊天记录摘要数量
			tvMoreDesc.setText(md.getResultCount()+"条相关的聊天记录");
		}
		
		// 处理头像
		Glide.with(fragment).clear(ivAvatar);
		
		// The icon is shown again only for a private chat whose peer is in the friends list. A
		// private chat with a stranger shows no icon.
		viewPrivateIcon.setVisibility(View.GONE);
		// Any other chatType, including SGROUP and the unset -1, goes to the group branch.
		if (md.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_SINGLE || md.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_PRIVATE)
		{
			ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
			// 头像（对方）uid
			String uid = md.getDataId();
			// 对方显示名称
			String nickName = uid;
			
			// With a null uid the name becomes null and the default avatar stays.
			if(uid != null)
			{
				String ai = null;
				// 头像文件名是否无效（陌生人时也视为无效）
				boolean avatarEmpty;
				
				// 从好友列表中找
				UserEntity fui = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
				// 在好友列表找到了
				if(fui != null)
				{
					// 头像文件名
					ai = fui.getUserAvatarFileName();
					// 发送者显示名称按绑定"备注>真实昵称"设置
					nickName = fui.getNickNameWithRemark();

					// Friends with a blank avatar file name are passed as empty so the loader can
					// skip a remote fetch. Strangers are always passed as empty below.
					avatarEmpty = CommonUtils.isStringEmpty(ai, true);
					//判断是否是私聊
					if (md.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_PRIVATE) {
						viewPrivateIcon.setVisibility(View.VISIBLE);
					}
				}
				// 在好友列表中未找到，则尝试从Alarm表中查找本地是否有缓存
				else
				{
					// 8为陌生人消息的Alarm类型
					AlarmDto alarmDto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, uid);
					if(alarmDto != null)
						ai = alarmDto.getExtraString1();
					
					// 从本地缓存的内存“陌生人信息列表”中获取
					nickName = tryGetGustNickname(uid);
					avatarEmpty = true;
				}
				// 显示头像：先从默认头像显示，然后再获取头像异步进行加载显示
				ImageCacheLoader.loadAvatarImgWithGlide(fragment, uid, ai, ivAvatar, 7, R.drawable.default_avatar_for_contact_40dp_21pxround,
						avatarEmpty, false);
			}
			
			tvName.setText(nickName);
		}
		else // 群聊
		{
			ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
			// 头像（群组）gid
			String gid = md.getDataId();
			// 群组名称（保底为gid哟）
			String groupName = gid;
			
			// 处理群组名称真实数据获取并显示
			if(gid != null)
			{ 
				// If the group is not cached locally, the gid itself stays as the name. The avatar
				// load is still attempted by id.
				GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
				if(ge != null)
				{
					// 显示真实的群名称来
					groupName = ge.getG_name();
				}
				// 查看和显示群组头像
				ImageCacheLoader.loadGroupImgWithGlide(Glide.with(fragment), gid, ivAvatar, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
			}
			
			tvName.setText(groupName);
		}
	}
	
	/**
	 * 把指定uid的缓存信息从陌生人信息表中提取成易读的描述字符串。
	 * 
	 * @param uid uid
	 * @return uid的信息描述字符串
	 */
	public static String tryGetGustNickname(String uid)
	{
		// Looks up alarm type 8, the stranger-message record, for this uid. For example, no record
		// for uid "10086" gives "陌生人（UID: 10086）"; otherwise the record's title is returned.
		AlarmDto alarmDto = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, uid);
		return alarmDto!=null?alarmDto.getTitle(): ("陌生人（UID: "+uid+"）");
	}

}
