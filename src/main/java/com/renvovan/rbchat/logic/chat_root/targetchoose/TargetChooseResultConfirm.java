/*
 * Builds and shows a modal confirmation dialog for a chosen target, a person or a group, and hands
 * the user's choice to subclass hooks. The constructor inflates the form, fills the title, head
 * icon, name and emoji-rendered content, and shows the dialog at once, so loadHeadIcon runs during
 * construction. The positive button passes the typed note to doClickOK and then passes the edit
 * field to afterClickOK. The negative button calls doClickCancel. createToSayObserver and toSay
 * let a subclass delay sending the note as a plain text message until an Observable notifies;
 * toSay picks the sender by chat type.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_friend.utils.PrivateMessageHelper;
import com.renvovan.rbchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rbchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;

import java.util.Observer;

/**
 * 从某处选择目标（人/群）结果的确认窗口的通用框架。
 *
 */
public abstract class TargetChooseResultConfirm {

    public TargetChooseResultConfirm(final Activity activity, String title, String toName, String toId, String contentDesc) {
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.target_choose_confirm_form, (ViewGroup)activity.findViewById(R.id.target_choose_confirm_form_LL));

        TextView titleView = ((TextView)dialogLayout.findViewById(R.id.target_choose_confirm_form_titleView));
        ImageView toImageView = ((ImageView)dialogLayout.findViewById(R.id.target_choose_confirm_form_toImageView));
        TextView toNameView = ((TextView)dialogLayout.findViewById(R.id.target_choose_confirm_form_toNameView));
        TextView toIdView = ((TextView)dialogLayout.findViewById(R.id.target_choose_confirm_form_toIdView));
        TextView contentDescView = ((TextView)dialogLayout.findViewById(R.id.target_choose_confirm_form_contentDescView));
        // Declared final so the button lambdas below can read the note when a button is tapped.
        final EditText toSayEdit = (EditText)dialogLayout.findViewById(R.id.target_choose_confirm_form_toSayEdit);

        // 标题
        if(title != null)
            titleView.setText(title);

        // 目标的logo显示
        loadHeadIcon(toImageView);

        // 目标的名称显示
        toNameView.setText(toName);
        // 目标的id不显示
        toIdView.setText("");

        // 内容显示（含表情转换）
        contentDescView.setText(EmojiUtil.replaceEmoticons(activity, contentDesc, 50, 50, 0));

        // The builder gets no title because the form has its own title view.
        // setCanceledOnTouchOutside(false) is applied to the shown dialog, so a tap outside it
        // does not dismiss it.
        new AlertDialog.Builder(activity)
                .setTitle(null)
                .setView(dialogLayout)
                .setPositiveButton(R.string.sns_friend_info_form_info_say_hi_send, (d, which) ->
                {
                    // Order matters: doClickOK gets the note as a String first, then afterClickOK
                    // gets the edit field itself.
                    doClickOK(toSayEdit.getText().toString());
                    afterClickOK(toSayEdit);
                })
                .setNegativeButton(activity.getResources().getString(R.string.general_cancel), (d, which) ->
                        doClickCancel(toSayEdit))
                .show()
                .setCanceledOnTouchOutside(false);
    }

    /**
     * Called from the constructor before the dialog is shown, to fill the target's head icon.
     */
    protected abstract void loadHeadIcon(ImageView v);

    protected abstract void doClickOK(String content);

    protected abstract void afterClickOK(final EditText toSayEdit);

    protected abstract void doClickCancel(final EditText toSayEdit);

    /**
     * 构建观察者，以便进一步处理发送 .
     *
     * @param activity
     * @param chatType
     * @param toId
     * @param toName
     * @param content
     * @return
     */
    protected Observer createToSayObserver(final Activity activity, final int chatType, final String toId, final String toName, final String content) {
        // The observer ignores the Observable and its argument and sends the captured values, so
        // the note text is fixed when the observer is built.
        return (o, arg) -> toSay(activity, chatType, toId, toName, content);
    }

    /**
     * 发送附言消息.
     *
     * @param activity
     * @param chatType
     * @param toId
     * @param toName
     * @param content
     */
    protected void toSay(final Activity activity, final int chatType, final String toId, final String toName, final String content) {
        // 有输入内容时，则把输入的内容做为一条消息发送
        if (!CommonUtils.isStringEmpty(content, true)) {
            // The chat type chooses the sender: 0 and 3 send to a user id, 1 also passes toName,
            // and 2 uses the group helper. Any other value sends nothing, and so does content that
            // isStringEmpty reports as empty.
            if(chatType == 0)
                MessageHelper.sendPlainTextMessageAsync(activity, toId, content, null, null);
            else if(chatType == 3)
                PrivateMessageHelper.sendPlainTextMessageAsync(activity, toId, content, null, null);
            else if(chatType == 1)
                TMessageHelper.sendPlainTextMessageAsync(activity, toId, toName, content, null, null);
            else if(chatType == 2)
                GMessageHelper.sendPlainTextMessageAsync(activity, toId, content, null, null, null);
        }
    }

}
