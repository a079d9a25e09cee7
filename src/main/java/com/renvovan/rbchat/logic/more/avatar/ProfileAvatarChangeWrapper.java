/*
 * Lets the user change their own avatar. A click on the avatar row opens AvatarWrapper's photo
 * menu. Uploading happens only in onParantActivityResult, so the owning activity must forward its
 * results there. When a result leaves a new Bitmap in the avatar view's tag, that bitmap is
 * uploaded under the logged-in user's uid.
 */
package com.renvovan.rbchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

/**
 * 更换本人头像：点头像所在的一栏（user_info_avatarRL）弹出拍照/相册菜单，
 * 选图、裁剪和显示由 {@link AvatarWrapper} 完成，裁剪出新头像后即上传。
 */
public class ProfileAvatarChangeWrapper {
    private final Activity parentActivity;
    private final ImageView viewAvatar;
    private final AvatarWrapper avatarWrapper;

    /**
     * @param parentViewForShow 本界面的根视图（头像菜单从它的底部弹出）
     */
    public ProfileAvatarChangeWrapper(Activity parentActivity, View parentViewForShow) {
        this.parentActivity = parentActivity;
        this.viewAvatar = parentActivity.findViewById(R.id.main_more_settings_avatarView);
        this.avatarWrapper = new AvatarWrapper(parentActivity, viewAvatar);
        parentViewForShow.findViewById(R.id.user_info_avatarRL).setOnClickListener(v -> avatarWrapper.showAvatarChangeDialog());
    }

    public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
        // AvatarWrapper puts a newly cropped avatar into the view's tag
        Object before = viewAvatar.getTag();
        avatarWrapper.onParantActivityResult(requestCode, resultCode, data);
        Object after = viewAvatar.getTag();
        // Comparing the tag objects from before and after tells a fresh crop apart from a
        // cancelled or unrelated result. A bitmap left over from an earlier crop is the same
        // object, so it is not uploaded again.
        if (after instanceof Bitmap && after != before) {
            String uid = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid();
            avatarWrapper.processAvatarUpload(uid, (Bitmap) after);
        }
    }
}
