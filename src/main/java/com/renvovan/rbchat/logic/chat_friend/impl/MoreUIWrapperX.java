/*
 * Builds the list of extra chat functions shown in the friend-chat "more" panel. It pairs each
 * action id with a localized label and a selector drawable. Voice/video calls, big-file transfer
 * and red packets are added only when the matching server-side setting flag equals 1. The click
 * action for each entry comes from createChatFunctionsAction, which this abstract class inherits
 * and does not define itself.
 */
package com.renvovan.rbchat.logic.chat_friend.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

public abstract class MoreUIWrapperX extends AbstractMoreUIWrapper
{
    /**
     * Action ids passed to createChatFunctionsAction to tell the entries apart; they are distinct
     * values, with the red packet id set apart at 100 rather than continuing the 1 to 10 run.
     */
    public static final int MORE_ACTION_ID_IMAGE = 1;
    public static final int MORE_ACTION_ID_PHOTO = 2;
    public static final int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 3;
    public static final int MORE_ACTION_ID_REALTIME_VIDEO_CHAT = 4;
    public static final int MORE_ACTION_ID_GIFT = 5;
    public static final int MORE_ACTION_ID_FILE = 6;
    public static final int MORE_ACTION_ID_SHORTVIDEO = 7;
    public static final int MORE_ACTION_ID_LOCATION = 8;
    public static final int MORE_ACTION_ID_CONTACT_FRIEND = 9;
    public static final int MORE_ACTION_ID_CONTACT_GROUP = 10;
    public static final int MORE_ACTION_ID_REDPACKET = 100;

    public MoreUIWrapperX(Activity context, FrameLayout mOtherView)
    {
        super(context, mOtherView);
    }

    /**
     * Entries are appended in a fixed order, so list position follows this code order: image,
     * photo, optional voice and video call, optional file, short video, friend card, group card,
     * optional red packet.
     */
    @Override
    protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
    {
        ArrayList<SimpleGridView.DefaultElementDTO> dataList = new ArrayList<SimpleGridView.DefaultElementDTO>();
        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE)
                , parentActivity.getString(R.string.photo)
                , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));

        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO)
                , parentActivity.getString(R.string.user_info_take_photo)
                , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));

        //*****  判断是否开启音视频会话功能  *****//
        if(MyApplication.serviceSetting.getTalk_state() == 1)
        {
            // Voice and video call entries are added together or not at all, and only when
            // getTalk_state() is exactly 1; any other value, such as 0 or 2, hides both.
            dataList.add(new SimpleGridView.DefaultElementDTO(
                    createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VOICE_CHAT)
                    , parentActivity.getString(R.string.sns_friend_info_form_info_friend_voice_chat)
                    , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_audio_selector)));

            dataList.add(new SimpleGridView.DefaultElementDTO(
                    createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VIDEO_CHAT)
                    , parentActivity.getString(R.string.sns_friend_info_form_info_friend_video_chat)
                    , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_video_selector)));
        }

        // The big-file entry appears only when getBig_file_state() returns 1.
        if(MyApplication.serviceSetting.getBig_file_state() == 1)
        {
            dataList.add(new SimpleGridView.DefaultElementDTO(
                    createChatFunctionsAction(parentActivity, MORE_ACTION_ID_FILE)
                    , parentActivity.getString(R.string.general_bigfile_desc)
                    , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
        }

        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(parentActivity, MORE_ACTION_ID_SHORTVIDEO)
                , parentActivity.getString(R.string.general_shortvideo_desc)
                , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));

        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(parentActivity, MORE_ACTION_ID_CONTACT_FRIEND)
                , parentActivity.getString(R.string.general_card_user_desc)
                , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));

        // Unlike the other entries, this label is a literal string rather than a string resource,
        // so it does not change with the app's locale.
        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(parentActivity, MORE_ACTION_ID_CONTACT_GROUP)
                , "群名片"
                , parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_contact2_selector)));


        // The red packet entry uses the plain btn_packet drawable instead of a chat_plus_func
        // selector, and is gated by getRed_packet_state() being 1.
        if(MyApplication.serviceSetting.getRed_packet_state() == 1){
            dataList.add(new SimpleGridView.DefaultElementDTO(
                    createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REDPACKET)
                    , parentActivity.getString(R.string.packet)
                    , parentActivity.getResources().getDrawable(R.drawable.btn_packet)));

        }

        // With all three flags at 1 the list holds 9 entries (5 fixed plus 2 call, 1 file and 1
        // red packet); with every flag off it holds the 5 fixed ones.
        return dataList;
    }
}
