/*
 * Supplies the cells of a chat's extra-functions grid. createChatFunctionsData builds five
 * entries, and each entry pairs an action made by the base class's createChatFunctionsAction with
 * a text label and a selector drawable. The integer IDs are what link a cell to its behaviour: the
 * activity's override of fireChatFunctionsAction switches on these same constants to decide what
 * to launch. The class stays abstract, so every screen that uses it must supply that handling
 * itself.
 */
package com.renvovan.rbchat.logic.chat_guest;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

public abstract class TMoreUIWrapperX extends AbstractMoreUIWrapper
{
    /**
     * The switch that reads these IDs compares them by value, so each must stay distinct. They
     * need not be consecutive.
     */
    public final static int MORE_ACTION_ID_IMAGE = 1;
    public final static int MORE_ACTION_ID_PHOTO = 2;
    public final static int MORE_ACTION_ID_FILE = 3;
    public final static int MORE_ACTION_ID_SHORTVIDEO = 4;
    public final static int MORE_ACTION_ID_CONTACT_FRIEND = 7;
    public final static int MORE_ACTION_ID_CONTACT_GROUP = 8;
    public final static int MORE_ACTION_ID_LOCATION = 6;

    public TMoreUIWrapperX(Activity parentActivity, FrameLayout layoutbottomContent)
    {
        super(parentActivity, layoutbottomContent);
    }

    @Override
    protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
    {
        // A fresh list is built on every call, and grid order follows insertion order: photo
        // album, camera, large file, short video, then personal contact card. Each drawable is
        // looked up from the activity's resources when the list is built.
        ArrayList<SimpleGridView.DefaultElementDTO> dataList = new ArrayList<SimpleGridView.DefaultElementDTO>();

        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_IMAGE),
                "照片",
                this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)
        ));
        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_PHOTO),
                "拍照",
                this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)
        ));
        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_FILE),
                "大文件",
                this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)
        ));

        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_SHORTVIDEO),
                "短视频",
                this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)
        ));
        dataList.add(new SimpleGridView.DefaultElementDTO(
                createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_CONTACT_FRIEND),
                "个人名片",
                this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)
        ));

        return dataList;
    }

}
