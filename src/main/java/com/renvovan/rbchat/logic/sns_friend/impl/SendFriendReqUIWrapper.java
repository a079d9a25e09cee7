/*
 * Shows a dialog form where the user types a greeting for a friend request, and hands the typed
 * text to the abstract sendRequest, so each caller decides what happens next. The constructor
 * inflates the form at once, so show() only wraps the ready layout in an AlertDialog.
 * sendAddFriendRequestWidthDialog creates an anonymous subclass whose sendRequest forwards to
 * sendAddFriendRequest. That method first rejects a null target, the user's own uid, an existing
 * friend and a full friend list, in that order. Only then does it send the request on a background
 * task, show the outcome and finish the activity.
 */
package com.renvovan.rbchat.logic.sns_friend.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.renvovan.lan.network.network.ErrorCode;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.common.dto.cnst.MyProcessorConst;
import com.renvovan.rbchat.http.logic.dto.JobDispatchConst;
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl;
import com.renvovan.rbchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 发起好友请求（添加好友的UI实现）.
 */
public abstract class SendFriendReqUIWrapper {

    /**
     * Inflated once in the constructor and reused as the dialog body by show().
     */
    private View layout = null;
    private EditText editSaySomething = null;
    private Activity activity = null;
    private String nickNameOfFriend = null;


    /**
     * Views are built here and not in show(), so the hint and the length counter are ready before
     * the dialog appears.
     */
    public SendFriendReqUIWrapper(Activity activity, String nickNameOfFriend) {
        this.activity = activity;
        this.nickNameOfFriend = nickNameOfFriend;
        this.initViews();
    }

    private void initViews() {
        // The view found in the activity is passed as the inflate root: if it exists the form is
        // attached to it and that root is returned, otherwise the bare inflated form is returned.
        this.layout = activity.getLayoutInflater().inflate(R.layout.sns_friend_request_send_form,
                (ViewGroup) activity.findViewById(R.id.sns_friend_request_send_form_LL));

        // editSaySomething
        this.editSaySomething = layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);
        // MessageFormat fills the placeholders of the hint resource with the friend's nickname.
        editSaySomething.setHint(MessageFormat.format(activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint), nickNameOfFriend));

        // !!! 绑定输入长度动态显示控件
        TextView descLengValue = layout.findViewById(R.id.sns_friend_request_send_form_moreDescLengthCountView);
        // Binds the counter view so it tracks the text length of editSaySomething as the user
        // types.
        WidgetUtils.setTextLengthCounter(editSaySomething, descLengValue);
        //   将输入光标定位到文字末尾
        WidgetUtils.setCursorToEnd((EditText)editSaySomething, true);

    }

    /**
     * Each call builds a new AlertDialog around the same layout; the submit button reads the
     * current text and calls sendRequest, while cancel only dismisses.
     */
    public void show() {
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
                .setView(layout)
                .setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt), (dialogInterface, i) -> {
                    // The Editable is turned into a plain String and passed on untrimmed and
                    // unchecked, so empty text is sent as it is.
                    String friendSaySomething = String.valueOf(editSaySomething.getText());
                    // 执行请求交回调给子类来实现
                    sendRequest(friendSaySomething);
                })
                .setNegativeButton(activity.getString(R.string.general_cancel), (dialog, id)->{
                    // 取消
                    dialog.dismiss();
                }).show();
    }

    /**
     * 发送好友请求实现，友情提示：不同的业务不一样的后续处理，特提供此实现回调方法来实现.
     * @param saySomething 打招呼的消息
     */
    protected abstract void sendRequest(String saySomething);

    // ---------------------------------------------------------------------------------- 公用代码区域 START
    /**
     * 发起添加好友请求. <br>
     * 有弹出框提交发送留言内容.
     *
     * @param activity
     * @param friendUserUid
     * @param friendUserNickName
     * @param maxFriend 允许的最大好友数量（超过该数时将not allow to be added as friend）
     */
    public static void sendAddFriendRequestWidthDialog(Activity activity, final String friendUserUid, String friendUserNickName, int maxFriend) {
        // The anonymous subclass captures the arguments, so the typed greeting is the only value
        // that reaches sendAddFriendRequest from the dialog.
        new SendFriendReqUIWrapper(activity, friendUserNickName) {
            @Override
            protected void sendRequest(String saySomething) {
                sendAddFriendRequest(activity, friendUserUid, friendUserNickName, maxFriend, saySomething);
            }
        }.show();
    }

    /**
     * 发起添加好友操作.
     *
     * @param activity
     * @param friendUserUid
     * @param nickName
     * @param maxFriend 允许的最大好友数量（超过该数时将not allow to be added as friend）
     * @param saySomethingToHim "发起请求"时输入的内容（相当于是打招呼信息）
     */
    public static void sendAddFriendRequest(Activity activity, final String friendUserUid, String nickName, int maxFriend, String saySomethingToHim) {
        // A null uid ends the call silently, with no toast and no request.
        if(friendUserUid == null) {
            return;
        }

        // 检查：要加的好友是不是自己？
        if(friendUserUid.equals(MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid())) {
            // Reached when the target uid equals the logged-in user's uid; a warning is shown and
            // no request is sent.
            WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip), WidgetUtils.ToastType.WARN);
            return;
        }

        // 看是不是已经是好友，如果是好友就不允许再次发用申请
        if (MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUserUid)) {
            // The target is already in the local roster, so a warning naming them is shown instead
            // of sending a second request.
            WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.sns_friend_info_form_has_friend_tip), nickName), WidgetUtils.ToastType.WARN);
            return;
        }

        // 检查好友的最大数量（超过该数时将not allow to be added as friend）
        if(maxFriend > 0) {
            // The limit applies only when maxFriend is above 0. For example, maxFriend 5 with 5
            // friends already gives 5 >= 5, so the dialog is shown and nothing is sent.
            if (MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().size() >= maxFriend) {

                // 显示提示
                new AlertDialog.Builder(activity)
                        .setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), maxFriend))
                        .setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), maxFriend))
                        .setPositiveButton(R.string.general_ok, null)
                        .show();
                // Returning here keeps the activity open, unlike the network path, which finishes
                // it.
                return;
            }
        }

        // 发出请求
        new DataLoadingAsyncTask2<String, Integer, DataFromServer>(activity) {
            // The feedback is taken as a decimal integer string. 0 shows the success toast, and
            // any other value is shown through ErrorCode's description for that code. In both
            // cases the activity is finished afterwards, unless it is already finishing.
            @Override
            protected void onPostExecuteImpl(Object serverFeedback) {
                int returnedCode = Integer.parseInt((String)serverFeedback);
                if (returnedCode == 0) {
                    ToolKits.showCommonTosat(activity, true,
                            R.string.sns_friend_info_form_request_success,
                            Toast.LENGTH_SHORT);
                } else {
                    ToolKits.showCommonTosat(activity, true,
                            ErrorCode.Companion.getErrorDesc(returnedCode),
                            Toast.LENGTH_SHORT);
                }

                // 关闭页面
                if(!activity.isFinishing())
                    activity.finish();
            }

            @Override
            protected DataFromServer doInBackground(String... params) {
                // Three string fields are sent as JSON: the target uid, the local user's uid and
                // the greeting under the key "desc".
                Map<String, String> map = new HashMap<>();
                // 要发送好友请求的用户的id
                map.put("friendUserUid", friendUserUid);
                // 本地用户（即发起者）信息
                map.put("localUserUid", MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid());
                // 留言内容
                map.put("desc", saySomethingToHim);

                // The request is routed by processor id, job dispatch id and action id, and the
                // map is serialized with Gson as the payload.
                DataFromClient dfc = DataFromClient.n()
                        .setProcessorId(MyProcessorConst.PROCESSOR_LOGIC)
                        .setJobDispatchId(JobDispatchConst.LOGIC_SNS)
                        .setActionId(24)
                        .setNewData(new Gson().toJson(map));
                // The send blocks, which is acceptable here because doInBackground runs off the UI
                // thread; its return value becomes the task's result.
                return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc);
            }

        }.execute();
    }
    // ---------------------------------------------------------------------------------- 公用代码区域 END
}
