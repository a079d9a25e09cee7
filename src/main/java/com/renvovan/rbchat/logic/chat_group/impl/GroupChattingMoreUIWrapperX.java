/*
 * Builds the entries of the group chat "+" panel grid, each pairing the action that
 * createChatFunctionsAction returns for an action ID with a label string and a drawable from
 * resources. The order in which entries are added is the order they are shown. The big-file and
 * red-packet entries are added only when the matching serviceSetting flag is exactly 1. isForBBS
 * returns false here and a subclass may override it.
 */
package com.renvovan.rbchat.logic.chat_group.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 群聊界面的“+”号功能扩展实现类。
 */
public abstract class GroupChattingMoreUIWrapperX extends AbstractMoreUIWrapper
{
	/**
	 * Action IDs passed to createChatFunctionsAction to tag each grid entry; the values are not
	 * contiguous, and the on-screen order comes from the add sequence in createChatFunctionsData,
	 * not from these numbers.
	 */
	public final static int MORE_ACTION_ID_IMAGE = 1;
	public final static int MORE_ACTION_ID_PHOTO = 2;
	public final static int MORE_ACTION_ID_FILE = 3;
	public final static int MORE_ACTION_ID_SHORTVIDEO = 4;
	public final static int MORE_ACTION_ID_LOCATION = 6;
	public final static int MORE_ACTION_ID_CONTACT_FRIEND = 7;
	public final static int MORE_ACTION_ID_CONTACT_GROUP = 8;
	public final static int MORE_ACTION_ID_AT = 9;
	public final static int MORE_ACTION_ID_REDPACKET = 101;
	
	public GroupChattingMoreUIWrapperX(Activity activity, FrameLayout parentLayout)
	{
		super(activity, parentLayout);
	}
	
	/**
	 * 是否用于论坛版面（默认返回false，子类可按需重写此方法）。
	 * @return
	 */
	protected boolean isForBBS() {
		return false;
	}
	
	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		// A new list is built on every call. With both optional flags off it holds 6 entries
		// (image, photo, short video, friend card, group card, @); with both on it holds 8.
		ArrayList<SimpleGridView.DefaultElementDTO> allList = new ArrayList<SimpleGridView.DefaultElementDTO>();

		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity,
				MORE_ACTION_ID_IMAGE),
				parentActivity.getString(R.string.photo), parentActivity
						.getResources().getDrawable(
								R.drawable.chat_plus_func_image_selector)));
		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity,
				MORE_ACTION_ID_PHOTO),
				parentActivity.getString(R.string.user_info_take_photo), parentActivity
						.getResources().getDrawable(
								R.drawable.chat_plus_func_photo_selector)));
		// Any value other than 1, including 0, leaves the file entry out, so every later entry
		// moves up one grid position.
		if(MyApplication.serviceSetting.getBig_file_state() == 1) {
			allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(
					parentActivity, MORE_ACTION_ID_FILE), parentActivity
					.getString(R.string.general_bigfile_desc), parentActivity
					.getResources().getDrawable(
							R.drawable.chat_plus_func_file_selector)));
		}
		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(
				parentActivity, MORE_ACTION_ID_SHORTVIDEO), parentActivity
				.getString(R.string.general_shortvideo_desc), parentActivity
				.getResources().getDrawable(
						R.drawable.chat_plus_func_shortvideo_selector)));
		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity,
				MORE_ACTION_ID_CONTACT_FRIEND),
				parentActivity.getString(R.string.general_card_user_desc), parentActivity
						.getResources().getDrawable(
								R.drawable.chat_plus_func_contact_selector)));
		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity,
				MORE_ACTION_ID_CONTACT_GROUP),
				parentActivity.getString(R.string.general_card_group_desc), parentActivity
						.getResources().getDrawable(
								R.drawable.chat_plus_func_contact2_selector)));
		// Same rule as the file entry: the red packet entry appears only when the state is exactly
		// 1. Unlike the others, it uses the plain btn_packet drawable rather than a chat_plus_func
		// selector.
		if (MyApplication.serviceSetting.getRed_packet_state() == 1) {
			allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(
					parentActivity, MORE_ACTION_ID_REDPACKET), parentActivity
					.getString(R.string.packet), parentActivity.getResources()
					.getDrawable(R.drawable.btn_packet)));
		}
		// The @ entry is added after both optional checks, so it stays last whatever the settings
		// are.
		allList.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity,
				MORE_ACTION_ID_AT),
				parentActivity.getString(R.string.at), parentActivity
						.getResources().getDrawable(
								R.drawable.chat_plus_func_at_selector)));
		
		return allList;
	}
}
