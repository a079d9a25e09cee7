/*
 * Builds the profile and settings tab: initViews inflates the layout, shows or hides each optional
 * row from the `MyApplication.serviceSetting` flags and wires the navigation buttons, while
 * initListeners wires the avatar, profile, logout, about, message-tone, version-check, help and
 * report actions. The listeners and refreshDatas use the view fields assigned in initViews, so
 * they depend on it having run first. refreshDatas fills in the nickname, id, version, avatar and
 * sign badge again on every resume and every time the tab becomes visible. VersionCheckAsyncTask
 * sends the installed version code off the UI thread, then shows either an update prompt or an
 * "already latest" dialog. Results from the profile screen come back through onActivityResult, and
 * results from the multi-choice screen come back through multiLauncher.
 */
package com.renvovan.rbchat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.selsatec.android.AutoUpdateDaemon;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.activity.LanguageActivity;
import com.renvovan.lan.activity.MultiChattingActivity;
import com.renvovan.lan.activity.MultiChoiceActivity;
import com.renvovan.lan.activity.SafeSettingActivity;
import com.renvovan.lan.activity.SignActivity;
import com.renvovan.lan.activity.wallet.MyWalletActivity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.common.dto.cnst.AutoUpdateInfoFromServer;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.sqlite.MessageLanguageTable;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

public class MyFragment extends BaseFragment {
    /**
     * Tag used for the warnings and errors logged by refreshDatas and by the version-check task.
     */
    private final static String TAG = "MyFragment";

    /*用来跳转到用户个人信息界面用的*/
    public static final int REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY = 1;

    private ViewGroup currentUserBtn;/**个人信息(头像+昵称等)按钮*/
    private CheckBox msgToneChkBox;/**是否接要声音按钮*/
    private Button msgToneBtn;/**是否接要声音按钮区域*/

    /**
     * All of these view references stay null until initViews assigns them from the inflated
     * layout.
     */
    private Button exitBtn = null;
    private Button aboutUsBtn = null;
    private Button helpBtn = null;
    private ImageView viewlocalUserAvatar = null;
    private Button versionBtn = null;
    private Button reportBtn = null;

    /**
     * tvMessage and ivSign always share one visibility, which refreshDatas derives from the user's
     * sign price.
     */
    private TextView tvMessage = null;
    private View ivSign = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before the view exists; refreshDatas then fails on getView(), and
        // the exception is caught and logged instead of thrown.
        if (isVisibleToUser) {

            refreshDatas();
        }
    }

    /**
     * 因为数据要及时刷新，所以这里需要刷新
     */
    @Override
    public void onResume() {
        super.onResume();

        // Both this and setUserVisibleHint call refreshDatas, so one screen appearance may refresh
        // twice; the method only sets values, so repeating it does no harm.
        refreshDatas();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        // The root is not attached here (attachToRoot is false); it is returned so the base
        // fragment can install it.
        View root = inflater.inflate(R.layout.main_my_fragment, container, false);

        this.currentUserBtn = root.findViewById(R.id.main_more_settings_currentUserBtn);
        // 消息提示音开关
        this.msgToneChkBox = root.findViewById(R.id.sms_block_info_switch);
        this.msgToneBtn = root.findViewById(R.id.main_more_settings_recordLoginNameBtn);

        this.exitBtn = root.findViewById(R.id.main_more_settings_exitSystemBtn);

        aboutUsBtn = root.findViewById(R.id.main_more_settings_aboutBtn);

        tvMessage = root.findViewById(com.white.sugar.im.R.id.tvMessage);
        ivSign = root.findViewById(R.id.ivSign);

        helpBtn = root.findViewById(R.id.main_more_settings_helpBtn);

        this.viewlocalUserAvatar = root.findViewById(R.id.main_more_settings_avatarView);

        this.versionBtn = root.findViewById(R.id.main_more_settings_currentVersionBtn);

        this.reportBtn = root.findViewById(R.id.main_more_settings_reportBtn);

        // The customer-service row appears only when the configured customer value is non-empty;
        // otherwise the else branch hides it.
        if (!LanUtil.isNullOrEmpty(MyApplication.serviceSetting.getCustomer())) {
            Button btnManager = root.findViewById(R.id.btnManager);
            root.findViewById(R.id.flManager).setVisibility(View.VISIBLE);
            // translate2 runs on a plain background thread, and its result is posted back to the
            // button so that setText runs on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String s = MessageLanguageTable.getInstance(btnManager.getContext()).translate2(MyApplication.serviceSetting.getCustomer());
                    btnManager.post(new Runnable() {
                        @Override
                        public void run() {
                            btnManager.setText(s);
                        }
                    });
                }
            }).start();
            // The link is read from serviceSetting at click time, so it reflects the setting
            // current then rather than the value at inflation.
            btnManager.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(MyApplication.serviceSetting.getCustomer_link());
                intent.setData(content_url);

                startActivity(intent);
            });
        } else {
            root.findViewById(R.id.flManager).setVisibility(View.GONE);
        }
        // Each row is visible only when its flag is exactly 1; any other value hides it. For
        // example, a logout state of 0 or 2 gives View.GONE.
        exitBtn.setVisibility(MyApplication.serviceSetting.getLogout_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.flMulti).setVisibility(MyApplication.serviceSetting.getAssistant_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.flLanguage).setVisibility(MyApplication.serviceSetting.getLanguage_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.flAbout).setVisibility(MyApplication.serviceSetting.getAbout_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.flSetting).setVisibility(MyApplication.serviceSetting.getSafe_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(com.white.sugar.im.R.id.flSign).setVisibility(MyApplication.serviceSetting.getSign_state() == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.flWallet).setVisibility(MyApplication.serviceSetting.getAmount_bag_state() == 1 ? View.VISIBLE : View.GONE);

        // Goes through multiLauncher rather than startActivity, so the chosen items return to the
        // callback registered on the field at the bottom of this class.
        root.findViewById(R.id.btnMulti).setOnClickListener(v -> {
            // 使用 ActivityResultContracts 来处理 Activity 结果
            multiLauncher.launch(MultiChoiceActivity.Companion.getIntent(getContext(), 0, getString(R.string.multi)));
        });
        root.findViewById(R.id.btnSetting).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), SafeSettingActivity.class));
        });
        root.findViewById(R.id.btnLanguage).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), LanguageActivity.class));
        });
        root.findViewById(R.id.btnWallet).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), MyWalletActivity.class));
        });
        root.findViewById(R.id.btnSign).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), SignActivity.class));
        });

        // 从本地配置里恢复消息提示音开关的状态
        this.msgToneChkBox.setChecked(PreferencesToolkits.isAPPMsgToneOpen(getContext()));
        return root;
    }

    @Override
    protected void initListeners() {
        // The avatar viewer opens only when lu() returns a non-null entity, and it is keyed by
        // that entity's uid.
        this.viewlocalUserAvatar.setOnClickListener(view -> {
            UserEntity localUserInfo = lu();
            if(localUserInfo != null) {
                AvatarHelper.showAvatarImage(getActivity(), localUserInfo.getUser_uid(), null);
            }
        });

        // 进入个人信息界面
        this.currentUserBtn.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), UserActivity.class);
            // Started with a request code so that the returned result reaches onActivityResult
            // below.
            startActivityForResult(intent, REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY);
        });
        // 注销
        this.exitBtn.setOnClickListener(view -> {
            // Logout runs only from the positive button; the negative button has a null listener,
            // so choosing it just closes the dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle($$(R.string.general_are_u_sure))
                    .setMessage($$(R.string.main_more_msg_tone_exit_to_login))
                    .setPositiveButton($$(R.string.general_ok)
                            , (DialogInterface dialog, int whichButton) -> {
                                //退出app并回到登录窗口
                                ToolKits.exitAndGotoLogin(getActivity());
                            })
                    .setNegativeButton($$(R.string.general_cancel), null).show();
        });
        // 关于我们
        this.aboutUsBtn.setOnClickListener(view -> {
            startActivity(new Intent(getContext(), AboutActivity.class));
        });
        // 声音开关（同时用了ChkBox、btn两种占件，故此处2个都要监听）
        this.msgToneBtn.setOnClickListener(view -> {
            // Flipping the checkbox fires its OnCheckedChange listener below, so the preference
            // write and the toast happen along one path whichever control is tapped.
            msgToneChkBox.setChecked(!msgToneChkBox.isChecked());
        });
        this.msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setChecked fires this listener only once it is attached, so the restore in initViews
            // produces a toast only if it runs after initListeners.
            PreferencesToolkits.setAPPMsgToneOpen(getActivity(), isChecked);
            WidgetUtils.showToast(getActivity(), $$(isChecked?R.string.main_more_msg_tone_opend_hint :R.string.main_more_msg_tone_closed_hint),
                    WidgetUtils.ToastType.OK);
        });

        // 检查新版本
        this.versionBtn.setOnClickListener(view -> new VersionCheckAsyncTask().execute());

        // 功能帮助
        this.helpBtn.setOnClickListener(view -> {
            startActivity(IntentFactory.createHelpActivityIntent(getActivity(), 0, true));
        });

        this.reportBtn.setOnClickListener(view -> {
            // Inflated with a null parent because the dialog supplies the container when setView
            // is called.
            View layout = getLayoutInflater().inflate(R.layout.user_info_update_whatsup, null);
            final EditText whatsupView = layout.findViewById(R.id.user_info_update_whatsupView);
            WidgetUtils.setTextLengthCounter(whatsupView,
                    layout.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView));
            // The text is cleared on each open, so earlier input is never shown, and the hint
            // doubles as the prompt in the empty-input toast.
            whatsupView.setText("");
            whatsupView.setHint($$(R.string.report_dialog_hint));
            // [start]光标移动到末端的代码段代码
            WidgetUtils.setCursorToEnd(whatsupView, true);
            // 自动获取输入焦点
            whatsupView.requestFocus();

            new AlertDialog.Builder(getContext())
                    .setTitle($$(R.string.report_dialog_title))
                    .setView(layout)
                    .setPositiveButton($$(R.string.OK), (dialogInterface, i) -> {
                        // Input that is blank after trimming, such as three spaces, counts as
                        // empty and shows the hint toast instead of the success toast.
                        if (!whatsupView.getText().toString().trim().isEmpty()) {
                            Toast.makeText(getContext(), $$(R.string.report_success_message), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), $$(R.string.report_dialog_hint), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton($$(R.string.general_cancel), null)
                    .show();
        });
    }

    /**
     * Every lookup goes through getView(), so a call made before the view exists or after it is
     * destroyed throws; the catch below logs it and leaves the UI unchanged.
     */
    private void refreshDatas() {
        try {
            // 显示个人信息
            UserEntity localUserInfo = lu();
            if(localUserInfo != null) {
                ((TextView)getView().findViewById(R.id.main_more_settings_currentUserInfoView))
                        .setText(localUserInfo.getNickname());
                ((TextView)getView().findViewById(R.id.main_more_settings_kchatIdView))
                        .setText(com.selsatec.android.ToolKits.i18n(getContext(), R.string.qrcode_generate_activity_user_id, localUserInfo.getUser_mail()));
            }
            ((TextView)getView().findViewById(R.id.main_more_settings_currentVersionInfoView))
                    .setText(LoginHelper.getAPKVersionName());

            // 刷新local用户头像
            if(localUserInfo != null) {
                // The avatar is looked up by uid and file name, with the default round avatar
                // drawable as the fallback image.
                ImageCacheLoader.loadAvatarImgWithGlide(this, localUserInfo.getUser_uid(), localUserInfo.getUserAvatarFileName()
                        , viewlocalUserAvatar, 5, R.drawable.default_avatar_yuan_60_3x, false, false);
            }


            // The badge shows only when the sign price is non-null and not the exact string "0".
            // Because the comparison is on text, "0" hides it while "5" and "0.00" both show it.
            tvMessage.setVisibility(MyApplication.user.getSign_price() != null &&!"0".equals(MyApplication.user.getSign_price())?View.VISIBLE:View.GONE);
            // Copies the visibility just computed for tvMessage, so the two views never disagree.
            ivSign.setVisibility(tvMessage.getVisibility());
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 在APP内检查程本更新版本号.
     */
    protected class VersionCheckAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
        public VersionCheckAsyncTask() {
            // Passes the host activity and a localized string to the base task; getActivity() is
            // evaluated at construction, so the task is tied to the activity of that moment.
            super(getActivity(), $$(R.string.main_more_version_check_loading));
        }

        @Override
        protected DataFromServer doInBackground(Object... parameters) {
            // 向服务远程请求检查最新的客户端版本号
            return HttpRestHelper.submitCheckUpdateToServer(LoginHelper.getAPKVersionCode() + "");
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // The fragment may have detached while the request ran; without an activity no dialog
            // can be built, so the method returns early.
            if (getActivity() == null) {
                Log.w(MyFragment.TAG, "getActivity() == null，VersionCheckAsyncTask.onPostExecuteImpl(..)无法继续!");
                return;
            }

            // Only String results are parsed into update info; any other result is logged as an
            // error and nothing is shown to the user.
            if (result instanceof String) {
                final AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer((String) result);

                if (aui.isNeedUpdate()) {
                    Log.d("MoreActivity", "isNeedUpdate?" + aui.isNeedUpdate()
                            + ",getLatestClientAPKVercionCode=" + aui.getLatestClientAPKVercionCode()
                            + ",getLatestClientAPKFileSize=" + aui.getLatestClientAPKFileSize()
                            + ",getLatestClientAPKURL" + aui.getLatestClientAPKURL());

                    new AlertDialog.Builder(getActivity())
                            .setTitle($$(R.string.login_form_have_latest_version))
                            .setMessage($$(R.string.login_form_have_latest_version_descrption))
                            .setPositiveButton($$(R.string.login_form_have_latest_version_update_now),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 新版本检查和下载
                                            final AutoUpdateDaemon aud = new AutoUpdateDaemon(getActivity(),
                                                    aui.getLatestClientAPKVercionCode(),
                                                    aui.getLatestClientAPKFileSize(),
                                                    aui.getLatestClientAPKURL());
                                            try {
                                                aud.doUpdate();
                                            } catch (Exception e) {
                                                WidgetUtils.showToast(getActivity(), $$(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                                                Log.d("MoreActivity", "新版检查和下载时遇到错误，" + e.getMessage(), e);
                                            }
                                        }
                                    }
                            ).setNegativeButton($$(R.string.login_form_have_latest_version_ignore),
                            null).show();
                } else {
                    // No update is needed, so a plain dialog with only an OK button confirms that
                    // the installed build is the latest.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.general_prompt)
                            .setMessage(R.string.main_more_version_check_is_latest)
                            .setPositiveButton(R.string.general_ok, null)
                            .show();
                }
            } else {
                Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return before both the switch and the super call below.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY:// 个人设置界面的返回
                lu();
                break;
        }

        // Reached only for RESULT_OK, so the base class never sees cancelled results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in a field initializer, so registration happens when the fragment is constructed;
     * registerForActivityResult must be called before the fragment reaches STARTED.
     */
    ActivityResultLauncher<Intent> multiLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The selected items are read from the "data" string ArrayList extra, and
                        // only when the result is OK and carries an intent.
                        if (result.getData() != null) {
                            Intent data = result.getData();
                            MultiChattingActivity.newIntent(getContext(), data.getStringArrayListExtra("data"));
                        }
                    }
                }
            }
    );

}
