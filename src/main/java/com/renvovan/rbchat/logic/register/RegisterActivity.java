/*
 * Runs the sign-up form. initViews binds the fields and uses server settings to show or hide the
 * invite-code field and the avatar picker. initListeners wires the buttons and opens the
 * user-agreement dialog straight away. fireSave checks the input, then either hands the form data
 * to a phone-verification screen or submits it through RegisterSubmitAsyncTask. On success the
 * task opens the success screen and uploads the chosen avatar under the returned uid. Both child
 * screens use request code 3, and onActivityResult closes this screen with their OK result while
 * passing other codes to the avatar wrapper.
 */
package com.renvovan.rbchat.logic.register;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.ToastMessage;
import com.renvovan.lan.activity.PhoneActivity;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.logic.more.avatar.AvatarWrapper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;

/**
 * 用户注册UI。
 *
 */
public class RegisterActivity extends DataLoadableActivity {
    private TextView txtNickname = null;
    /**
     * Holds the account name: the input filter admits only ASCII letters and digits, and
     * getFormData lowercases it before sending it as the mail field.
     */
    private TextView txtEmail = null;
    private TextView txtPassword = null;
    private ImageView ivHead = null;
    /**
     * Invitation code; getFormData reads it even when the field is hidden.
     */
    private EditText etInvalid = null;
    private RadioButton cbMan = null;
    private RadioButton cbWomen = null;
    private CheckBox cbAgreeLisence = null;
    private TextView btnLookCaluse = null;
    private TextView btnLookPrivacy = null;
    private View btnSubmit = null;
    private TextView btnCancel = null;

    /**
     * Handles picking the avatar into ivHead; the rest of this class treats ivHead's tag as the
     * chosen Bitmap, with null meaning none picked.
     */
    private AvatarWrapper avatarWrapper = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.register_form_titleBar;

        setContentView(R.layout.register_form);
        setTitle(R.string.register_form_title);
        setLoadDataOnCreate(false);

        txtNickname = findViewById(R.id.resigter_form_nicknameEdit);
        txtEmail = findViewById(R.id.register_form_emailEdit);
        txtPassword = findViewById(R.id.register_form_passwordEdit);
        etInvalid = findViewById(R.id.etInvite);

        cbMan = findViewById(R.id.register_form_manCb);
        cbWomen = findViewById(R.id.register_form_womanCb);
        cbAgreeLisence = findViewById(R.id.register_form_agreeLisenseCb);
        btnLookCaluse = findViewById(R.id.register_form_to_clause);
        btnLookPrivacy = findViewById(R.id.register_form_to_privacy);
        btnSubmit = findViewById(R.id.register_form_submitBtn);
        ivHead = findViewById(com.white.sugar.im.R.id.ivHead);
        btnCancel = findViewById(R.id.register_form_cancelBtn);
        // Feature switches from the server settings: the invite field shows only when
        // invalid_state is 1, and the avatar only when register_state is 1, which also makes the
        // avatar mandatory in fireSave.
        findViewById(R.id.etInvite).setVisibility(MyApplication.serviceSetting.getInvalid_state() == 1 ? View.VISIBLE : View.GONE);
        ivHead.setVisibility(MyApplication.serviceSetting.getRegister_state() == 1 ? View.VISIBLE : View.GONE);
        avatarWrapper = new AvatarWrapper(this, ivHead);

        this.setAccountInputFilter();
    }

    /**
     * 只允许输入字母和数字
     */
    private void setAccountInputFilter() {
        // Returning "" drops the whole inserted chunk if any character is not an ASCII letter or
        // digit, and null keeps it unchanged; so pasting "ab1" is kept but pasting "ab-1" inserts
        // nothing, not even "ab".
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces the field's existing filter array, so any filter declared in the
        // layout for this field no longer applies.
        if (this.txtEmail != null) this.txtEmail.setFilters(new InputFilter[]{filter});

    }

    @Override
    protected void initListeners() {
        btnLookCaluse.setOnClickListener((v) -> showUserAgreementDialog());
        btnLookPrivacy.setOnClickListener((v) -> showPrivacyAgreementDialog());
        btnSubmit.setOnClickListener((v) -> fireSave());
        btnCancel.setOnClickListener((v) -> finish());
        // The agreement dialog opens as soon as the listeners are set. It cannot be cancelled, so
        // the user must press agree or disagree, and that choice sets the agreement checkbox.
        showUserAgreementDialog();
    }

    /**
     * Loads the terms page into a dialog that cannot be cancelled. The URL is the server root plus
     * "clause/agreement_", the app language and ".html"; for a language value of en that gives
     * clause/agreement_en.html.
     */
    private void showUserAgreementDialog() {


        // 自定义弹出框内容显示, 该自定义内容可以是一个单独的xml文件
        final AppCompatDialog alertDialog = new AppCompatDialog(RegisterActivity.this);

        //子布局
        alertDialog.setContentView(R.layout.dialog_user_agreement);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView titleTv = alertDialog.findViewById(R.id.dialog_title);
        if (titleTv != null) titleTv.setText(R.string.register_form_view_look_caluse);

        WebView webView = alertDialog.findViewById(R.id.webview);
        if (webView != null) {
            // A plain WebViewClient keeps link navigation inside the dialog's WebView instead of
            // handing it to an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // 按当前语言拼接协议页面的URL
            String baseUrl = Const.getHTTP_SERVER_ROOT_URL() + "clause/agreement_";
            String language = LanUtil.getAppLanguage(getBaseContext());
            String parameterizedUrl = baseUrl + language + ".html";

            webView.loadUrl(parameterizedUrl);


        }
        Button btnAgree = alertDialog.findViewById(R.id.btn_agree);
        if (btnAgree != null) {
            btnAgree.setOnClickListener(view -> {
                cbAgreeLisence.setChecked(true);
                alertDialog.dismiss();
            });
        }
        Button btnDisagree = alertDialog.findViewById(R.id.btn_disagree);
        if (btnDisagree != null) {
            btnDisagree.setOnClickListener(view -> {
                cbAgreeLisence.setChecked(false);
                alertDialog.dismiss();
            });
        }


        // 显示自定义弹出框
        alertDialog.show();
    }

    /**
     * Same dialog as the terms one but for the privacy page; its buttons drive the same single
     * checkbox, so disagreeing here also clears an earlier agreement to the terms.
     */
    private void showPrivacyAgreementDialog() {


        // 自定义弹出框内容显示, 该自定义内容可以是一个单独的xml文件
        final AppCompatDialog alertDialog = new AppCompatDialog(RegisterActivity.this);

        //子布局
        alertDialog.setContentView(R.layout.dialog_user_agreement);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView titleTv = alertDialog.findViewById(R.id.dialog_title);
        if (titleTv != null) titleTv.setText("隐私协议");


        WebView webView = alertDialog.findViewById(R.id.webview);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // 按当前语言拼接协议页面的URL
            String baseUrl = Const.getHTTP_SERVER_ROOT_URL() + "clause/privacy_";
            String language = LanUtil.getAppLanguage(getBaseContext());
            String parameterizedUrl = baseUrl + language + ".html";

            webView.loadUrl(parameterizedUrl);


        }
        Button btnAgree = alertDialog.findViewById(R.id.btn_agree);
        if (btnAgree != null) {
            btnAgree.setOnClickListener(view -> {
                cbAgreeLisence.setChecked(true);
                alertDialog.dismiss();
            });
        }
        Button btnDisagree = alertDialog.findViewById(R.id.btn_disagree);
        if (btnDisagree != null) {
            btnDisagree.setOnClickListener(view -> {
                cbAgreeLisence.setChecked(false);
                alertDialog.dismiss();
            });
        }


        // 显示自定义弹出框
        alertDialog.show();
    }


    @Override
    protected void refreshToView(Object dynamicObj) {
    }

    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    /**
     * Built from the fields as they are at call time; fireSave uses it for the phone-verification
     * path and doInBackground for direct submission. Sex is "1" only when the man button is
     * checked, so "0" also covers neither being checked.
     */
    public UserRegisterDTO getFormData() {
        UserRegisterDTO rbd = new UserRegisterDTO();
        rbd.setNickname(String.valueOf(txtNickname.getText()));
        rbd.setUser_mail(String.valueOf(txtEmail.getText()).toLowerCase());
        rbd.setUser_psw(String.valueOf(txtPassword.getText()));
        rbd.setUser_sex(cbMan.isChecked() ? "1" : "0");
        rbd.setInvitation_code(etInvalid.getText().toString());
        return rbd;
    }

    /**
     * Checks run in the order nickname, account, avatar, password, agreement; the first failure
     * shows its error and stops, so nothing is submitted.
     */
    private void fireSave() {
        // 进行一些简单的数据有效性校验
        if (String.valueOf(txtNickname.getText()).trim().length() <= 0) {
            txtNickname.setError($$(R.string.register_form_valid_nick_name));
            return;
        }
        // Spaces are removed and written back into the field, so the value checked here is the
        // same one getFormData later reads.
        txtEmail.setText(txtEmail.getText().toString().replaceAll(" ", ""));
        // The account must be 6 to 18 characters with at least one digit and one lowercase letter:
        // "abc123" passes, "abcdef" fails for lack of a digit, and "ABC123" fails because the
        // check runs before lowercasing.
        if (!txtEmail.getText().toString().trim().matches("^(?=.*\\d)(?=.*[a-z]).{6,18}$")) {
            txtEmail.setError($$(R.string.register_form_valid_mail));
            return;
        }
        // The avatar is required only when its view is shown; a null tag means no image was
        // picked.
        if (ivHead.getVisibility() == View.VISIBLE && ivHead.getTag() == null) {
            ToastMessage.show(getString(R.string.head_empty));
            return;
        }
        if (String.valueOf(txtPassword.getText()).trim().length() <= 0) {
            txtPassword.setError($$(R.string.register_form_valid_psw));
            return;
        }
        if (!cbAgreeLisence.isChecked()) {
            cbAgreeLisence.setError($$(R.string.register_form_valid_agree_role));
            return;
        }

        // OK，数据有效性校验均通过时，真正提交到服务器上
        if (MyApplication.serviceSetting.is_sms_code() == 1) {
            startActivityForResult(PhoneActivity.Companion.getIntent(this, getFormData()), 3);

        } else {
            new RegisterSubmitAsyncTask().execute();

        }
    }

    // 注册信息提交服务器的异步线程
    protected class RegisterSubmitAsyncTask extends DataLoadingAsyncTask2<String, Integer, DataFromServer> {

        /**
         * Kept from doInBackground so that onPostExecuteImpl can add the returned uid and pass the
         * full record to the success screen.
         */
        private UserRegisterDTO registerData = null;

        public RegisterSubmitAsyncTask() {
            super(RegisterActivity.this, RegisterActivity.this.$$(R.string.general_submitting));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 提交时禁用提交按钮
            btnSubmit.setEnabled(false);
        }

        @Override
        protected DataFromServer doInBackground(String... paramArrayOfParams) {
            // 获得提交到服务器上的用户注册信息
            registerData = getFormData();
            // 发送给服务器
            DataFromServer dfs = HttpRestHelper.submitRegisterToServer(registerData);

            return dfs;
        }

        @Override
        protected void onPostExecute(DataFromServer dataFromServer) {
            super.onPostExecute(dataFromServer);
            // 恢复提交按钮
            btnSubmit.setEnabled(true);
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // 服务器返回了
            // * 提交成功时:包含注册的用户uid
            // * 提交失败因已存在同名mail）:uid=0
            // * 提交因服务端异常导致时:返回空null
            if (result != null) {
                // The reply is parsed to a uid string: "0" means the account already exists, any
                // other non-empty value is the new uid, and an empty value gets the general error
                // dialog.
                String mailRegisted = HttpRestHelper.parseRegisterFromServer((String) result);

                if (!CommonUtils.isStringEmpty(mailRegisted)) {
                    // uid==0说明了用户提交的注册邮件已存在
                    if (mailRegisted.equals("0")) {
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle(R.string.general_error)// 标题
                                .setMessage(R.string.register_form_error_mail_exist)// 内容
                                .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null)
                                .show();
                    }
                    // 注册成功后的界面跳转
                    else {
                        // 直接记录用户注册时填写的注册数据，以便注册成功后的页面跳转时能显示该注册信息
                        registerData.setUser_uid(mailRegisted);

                        // 直接显示成功界面
                        Intent intentToRegisterSuccess = IntentFactory.createRegisterSuccessIntent(
                                RegisterActivity.this, registerData);
                        // Request code 3 means the success screen's OK result also closes this
                        // screen. The avatar upload runs under the new uid with whatever Bitmap is
                        // in the tag.
                        startActivityForResult(intentToRegisterSuccess, 3);
                        avatarWrapper.processAvatarUpload(mailRegisted, (Bitmap) ivHead.getTag());
                    }
                } else {
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle(R.string.general_error)// 标题
                            .setMessage(R.string.register_form_error_message)// 内容
                            .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null)
                            .show();
                }
            }
            // 服务端异常
            else {
                new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle(R.string.general_error)// 标题
                        .setMessage(R.string.register_form_error_message)// 内容
                        .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null)
                        .show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3: {
                // Only an OK result closes the form; otherwise the user stays here and can edit
                // and resubmit.
                if (resultCode == RESULT_OK) {
                    // Forwards the child screen's result intent, such as the login intent from the
                    // success screen, to this screen's caller.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            }
            default: {
                // Every request code other than 3 is treated as part of the avatar picking flow.
                avatarWrapper.onParantActivityResult(requestCode, resultCode, data);
                break;
            }
        }

    }

}
