/*
 * Shows the newly registered account. It reads a UserRegisterDTO from the launching intent and
 * displays it. The button returns a login intent as the OK result and then finishes.
 */
package com.renvovan.rbchat.logic.register;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.x.XToolKits;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.utils.IntentFactory;

/**
 * 注册成功后的显示界面。建议根据你的业务需求进行定制。
 *
 */
public class RegisterSuccessActivity extends ActivityRoot {
    private TextView uidTextView = null;
    private TextView mailTextView = null;
    private Button goButton = null;

    private UserRegisterDTO u = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        XToolKits.setStatusBarTranslucent(this, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataFromIntent() {
        // Runs before initViews uses u; u stays null if the intent carries no registration data.
        u = IntentFactory.parseRegisterSuccessIntent(this.getIntent());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.register_success);

        uidTextView = (TextView) findViewById(R.id.register_sucess_uid_text);
        mailTextView = (TextView) findViewById(R.id.register_sucess_email_text);
        if (u != null) {
            // The uid label shows the account name, and the mail label shows the nickname.
            uidTextView.setText(u.getUser_mail());
            mailTextView.setText(u.getNickname());
        }
        goButton = (Button) findViewById(R.id.register_success_go_btn);
    }

    @Override
    protected void initListeners() {
        goButton.setOnClickListener((v) -> {
            if (u != null) {
                // Without data no result is set, so RegisterActivity receives no RESULT_OK and
                // stays open.
                setResult(RESULT_OK, IntentFactory.createLoginIntent(this, u.getUser_mail(), u.getUser_psw()));
            }
            finish();
        });
    }
}
