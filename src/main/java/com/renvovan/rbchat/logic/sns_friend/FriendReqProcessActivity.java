/*
 * Shows one incoming friend request, using the requester's UserEntity from the intent, and lets
 * the user agree or reject. Both buttons build a CMDBody4ProcessFriendRequest from the local user
 * and the requester's uid and send it through MessageHelper on a NewAsyncTask. A result of 0 sets
 * RESULT_OK, returns the requester's uid under RESULT_EXTRA_IDENT_PROCESSED_UID and closes the
 * screen. Agree first checks whether the requester is already a friend and whether the local
 * friend limit is reached. Tapping the info row opens the requester's profile, and no server data
 * is loaded at creation.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.NewAsyncTask;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.IntentFactory;

import java.text.MessageFormat;

/**
 * 在“新的朋友”中，选中一个朋友后的查看和响应窗口Activity。
 *
 */
public class FriendReqProcessActivity extends DataLoadableActivity
{
    /** Log TAG */
    private static String TAG = "FriendReqProcessActivity";

    /**
     * Extra key under which setResultImpl returns the processed requester's uid; callers must read
     * the result with this same constant.
     */
    public static final String RESULT_EXTRA_IDENT_PROCESSED_UID = "__friendInfoForInit__";
    private TextView viewNickname = null;
    private TextView viewUid = null;
    private TextView viewBz = null;
    private ImageView viewFace = null;
    private Button btnAgree = null;
    private Button btnReject = null;
    private LinearLayout friendInfoLL = null;

    /**
     * The requester's entity from the intent; the display, the avatar, the request body and the
     * result all read from it.
     */
    private UserEntity friendInfoForInit = null;

    @Override
    protected void initDataFromIntent()
    {
        // Unlike the remark editor, the whole UserEntity comes from the intent. initViews and the
        // listeners call methods on it directly, so the intent is expected to carry it.
        this.friendInfoForInit = (UserEntity) IntentFactory.parseFriendReqProcessIntent(getIntent()).get(0);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        customeTitleBarResId = R.id.sns_friend_request_process_form_titleBar;
        setContentView(R.layout.sns_friend_request_process_form);

        viewNickname = (TextView) this.findViewById(R.id.sns_friend_request_process_form_nicknameView);
        viewUid = (TextView) this.findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
        viewBz = (TextView) this.findViewById(R.id.sns_friend_request_process_form_bzView);
        btnAgree = (Button) this.findViewById(R.id.sns_friend_request_process_form_agreeBtn);
        btnReject = (Button) this.findViewById(R.id.sns_friend_request_process_form_rejectBtn);
        viewFace = (ImageView) this.findViewById(R.id.sns_friend_request_process_form_faceView);
        friendInfoLL = (LinearLayout) this.findViewById(R.id.sns_friend_request_person_info_LL);

        setTitle(R.string.sns_friend_request_process_form_title);

        // Data comes only from the intent, so loading on create is turned off and the view is
        // filled straight away.
        setLoadDataOnCreate(false);

        this.refreshToView(this.friendInfoForInit);

        // The avatar is found by the requester's uid and avatar file name, with
        // default_avatar_yuan_60_3x passed as the default image.
        ImageCacheLoader.loadAvatarImgWithGlide(
                this,
                this.friendInfoForInit.getUser_uid(),
                this.friendInfoForInit.getUserAvatarFileName(),
                viewFace, 30,
                R.drawable.default_avatar_yuan_60_3x, true, true);
    }

    /**
     * Built anew inside each background task, so it reads the local user at send time. Its getters
     * are called directly, so a local user must exist when Agree or Reject is pressed.
     */
    private CMDBody4ProcessFriendRequest getProcessFriendRequestMeta()
    {
        UserEntity localUserInfo = MyApplication.getInstance(this)
                .getIMClientManager().getLocalUserInfo();

        CMDBody4ProcessFriendRequest request = new CMDBody4ProcessFriendRequest();
        request.setLocalUserUid(localUserInfo.getUser_uid());
        request.setSrcUserUid(this.friendInfoForInit.getUser_uid());
        request.setLocalUserNickName(localUserInfo.getNickname());

        return request;
    }

    @Override
    protected void initListeners()
    {
        btnAgree.setOnClickListener(v ->
        {
            // 同意对方添加自己为好友后，本地好友人数将增加，此处判断数量是否已大于服务端为本用户设定的好友数量限制。
            UserEntity localUserInfo = MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getLocalUserInfo();
            // The limit is parsed from the local user's maxFriend string, with 1 also given as the
            // second argument. With no local user, "1" is parsed, giving a limit of 1. Example:
            // maxFriend "200" and a roster of 200 gives 200 >= 200, so the dialog is shown.
            int maxFriendLimit = CommonUtils.getIntValue(localUserInfo == null ? "1" : localUserInfo.getMaxFriend(), 1);

            // 如果这个人已是本地好友列表中的人，则提示之
            if (MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getFriendsListProvider().isUserInRoster(this.friendInfoForInit.getUser_uid()))
            {
                // After this toast the limit check is skipped and the agree request is still sent
                // below.
                WidgetUtils.showToastLong(FriendReqProcessActivity.this, MessageFormat.format($$(R.string.sns_friend_request_process_form_tip), this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.INFO);
            }
            // 好友上限判断
            else if (MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getFriendsListProvider().size() >= maxFriendLimit)
            {
                new AlertDialog.Builder(FriendReqProcessActivity.this)
                        .setTitle(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_tip), maxFriendLimit))
                        .setMessage(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_message), maxFriendLimit))
                        .setPositiveButton(R.string.general_ok, null)
                        .show();
                // This is the listener's only early return, so reaching the limit is the only case
                // in which Agree sends nothing.
                return;
            }

            // The background step returns MessageHelper's integer code, and onPostExecute branches
            // on it on the UI thread.
            NewAsyncTask<Object, Integer, Integer> agreeTask = new NewAsyncTask<Object, Integer, Integer>()
            {
                @Override
                protected Integer doInBackground(Object... params)
                {
                    // 此消息指令将发给服务端，由服务端完成业务中转
                    return MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
                }

                @Override
                protected void onPostExecute(Integer returnValue)
                {
                    // A code of 0 means the message was sent, so the screen records its result and
                    // closes; any other code shows a warning and leaves the screen open for
                    // another try.
                    if (returnValue == 0)
                    {
                        setResultImpl();
                        FriendReqProcessActivity.this.finish();
                    }
                    else
                    {
                        WidgetUtils.showToast(FriendReqProcessActivity.this, FriendReqProcessActivity.this.$$(R.string.sns_friend_request_process_form_send_request_failure_tip), WidgetUtils.ToastType.WARN);
                    }
                }
            };
            agreeTask.execute();
        });

        btnReject.setOnClickListener(v ->
        {
            // This check uses isUserInRoster2 rather than the isUserInRoster used by Agree, and
            // after its toast the reject request is still sent.
            if (MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getFriendsListProvider().isUserInRoster2(this.friendInfoForInit.getUser_uid()))
            {
                WidgetUtils.showToastLong(FriendReqProcessActivity.this, MessageFormat.format($$(R.string.sns_friend_request_process_form_tip), this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.INFO);
            }

            NewAsyncTask<Object, Integer, Integer> rejectTask = new NewAsyncTask<Object, Integer, Integer>()
            {
                @Override
                protected Integer doInBackground(Object... params)
                {
                    // 此消息指令将发给服务端，由服务端完成业务中转
                    return MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
                }

                @Override
                protected void onPostExecute(Integer returnValue)
                {
                    if (returnValue == 0)
                    {
                        // The success toast puts the requester's nickname and uid into the message
                        // format before the result is set and the screen closes.
                        WidgetUtils.showToast(FriendReqProcessActivity.this, MessageFormat.format(FriendReqProcessActivity.this.$$(R.string.sns_friend_request_process_form_refuse_friend_request), friendInfoForInit.getNickname(), friendInfoForInit.getUser_uid()), WidgetUtils.ToastType.OK);
                        setResultImpl();
                        FriendReqProcessActivity.this.finish();
                    }
                    else
                    {
                        WidgetUtils.showToast(FriendReqProcessActivity.this, MessageFormat.format(FriendReqProcessActivity.this.$$(R.string.sns_friend_request_process_form_refuse_friend_request_failure), friendInfoForInit.getNickname(), friendInfoForInit.getUser_uid()), WidgetUtils.ToastType.WARN);
                    }
                }
            };
            rejectTask.execute();
        });

        // The info row opens the requester's profile by uid, passing null as the third argument to
        // QueryFriendInfo.gotoWatchUserInfo.
        this.friendInfoLL.setOnClickListener(v ->
        {
            QueryFriendInfo.gotoWatchUserInfo(self(), this.friendInfoForInit.getUser_uid(), null);
        });
    }

    /**
     * Used by both the agree and reject success paths, so the caller gets the same RESULT_OK and
     * uid extra whichever was chosen.
     */
    private void setResultImpl()
    {
        Intent result = new Intent();
        // 返回被请求加好友的人的uid值就可以了
        result.putExtra(RESULT_EXTRA_IDENT_PROCESSED_UID, this.friendInfoForInit.getUser_uid());
        FriendReqProcessActivity.this.setResult(Activity.RESULT_OK, result);
    }

    /**
     * 本方法给本页面传入的dateToView值目前就是其对应的friendInfoForInit。
     */
    @Override
    protected void refreshToView(Object dateToView)
    {
        // The nickname and mail come from dateToView, but the note text is read from
        // friendInfoForInit.getEx1(). It is shown only when ex1 is non-null and its string form is
        // not empty; otherwise viewBz keeps whatever text the layout gave it.
        if ((dateToView != null) && (dateToView instanceof UserEntity))
        {
            UserEntity friendInfoTmp = (UserEntity) dateToView;

            this.viewNickname.setText(friendInfoTmp.getNickname());
            this.viewUid.setText(friendInfoTmp.getUser_mail());
            if (this.friendInfoForInit.getEx1() != null && !CommonUtils.isStringEmpty(String.valueOf(this.friendInfoForInit.getEx1())))
                this.viewBz.setText(String.valueOf(this.friendInfoForInit.getEx1()));
        }
        else
        {
            Log.w(TAG, "dateToView=" + dateToView);
            WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * Returns null so that no server query runs; all data shown here comes from the intent.
     */
    @Override
    protected DataFromServer queryData(String... extra)
    {
        // 通过重写本方法，我们取消了本界面在创建时还定义了从服务器加载数据的行为
        return null;
    }
}
