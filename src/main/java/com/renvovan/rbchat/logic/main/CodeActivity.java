/*
 * Builds an invite-code entry screen entirely in code: a ConstraintLayout holds a full-screen
 * background image, two labels, a text field and a button. Tapping the button stores the code on
 * the application object and downloads an S3 config keyed by that code into the cache directory.
 * The config is then read, decrypted and parsed from JSON into AWSS3Config, and the code is saved
 * to preferences. After that, system settings are requested and stored, and redirectTo picks a
 * path: a saved auto-login, a visitor login, or the login screen. A missing, unreadable or empty
 * config, or null settings, shows the invalid-code toast.
 */
package com.renvovan.rbchat.logic.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.x.XToolKits;
import com.selsatec.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.lan.network.network.request.BaseRequest;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.network.http.AWSS3Config;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CodeActivity extends BaseActivity {

    /**
     * Read only in onJoinButtonTapped, where its text becomes both the S3 key prefix and the saved
     * invitation code.
     */
    private EditText inviteCodeField;
    private Button joinButton;
    private TextView helloLabel;
    private TextView welcomeLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars let the background image draw behind them.
        XToolKits.setStatusBarTranslucent(this, true);
        XToolKits.setNavigationBarTranslucent(this, true);
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setBackgroundColor( Color.parseColor ("#4D8DFF"));
        setContentView(layout);

        ImageView backgroundImageView = new ImageView(this);
        backgroundImageView.setImageResource(R.drawable.launchbg);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // ConstraintSet ties views together by id, so each view gets a generated id before it is
        // constrained below.
        backgroundImageView.setId(View.generateViewId());
        layout.addView(backgroundImageView);

        helloLabel = new TextView(this);
        helloLabel.setText("HELLO~");
        helloLabel.setTextSize(24f); // 这里设置字体大小
        helloLabel.setTextColor(Color.WHITE);
        helloLabel.setId(View.generateViewId());
        layout.addView(helloLabel);

        welcomeLabel = new TextView(this);
        // welcome_to is a format string, and app_name2 fills its placeholder.
        welcomeLabel.setText(String.format(getString(R.string.welcome_to),getString(R.string.app_name2)));
        welcomeLabel.setTextSize(24f); // 这里设置字体大小
        welcomeLabel.setTextColor(Color.WHITE);
        welcomeLabel.setId(View.generateViewId());
        layout.addView(welcomeLabel);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE); // 设置背景颜色
        // Converted from 10dp to pixels; at density 3.0 this gives a 30px radius.
        drawable.setCornerRadius(dpToPx(10)); // 设置圆角半径

        inviteCodeField = new EditText(this);
        inviteCodeField.setHint(R.string.etInvite);
        inviteCodeField.setBackgroundColor(Color.WHITE);
        inviteCodeField.setId(View.generateViewId());
        layout.addView(inviteCodeField);
        // setBackground replaces the plain white colour set above with the rounded drawable; the
        // same drawable instance also goes to joinButton.
        inviteCodeField.setBackground(drawable);

        joinButton = new Button(this);
        joinButton.setText(R.string.OK);
        joinButton.setBackgroundColor(Color.WHITE);
        joinButton.setTextColor(Color.BLACK);
        joinButton.setId(View.generateViewId());
        joinButton.setTextSize(24f);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoinButtonTapped();
            }
        });
        layout.addView(joinButton);
        joinButton.setBackground(drawable);



        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the params of the children added so far, so it must follow every addView
        // above.
        constraintSet.clone(layout);

        // Background ImageView
        constraintSet.connect(backgroundImageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        // Tied to the parent on all four sides, so the image fills the screen and CENTER_CROP
        // trims any overflow.
        constraintSet.connect(backgroundImageView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.connect(backgroundImageView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraintSet.connect(backgroundImageView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

        // Only the top label has a fixed offset from the parent. The rest stack down from it:
        // welcome 30dp below, field 50dp below that, button 50dp below the field.
        constraintSet.connect(helloLabel.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,dpToPx(120));

        //Welcome to XXX Label
        constraintSet.connect(welcomeLabel.getId(), ConstraintSet.TOP, helloLabel.getId(), ConstraintSet.BOTTOM,dpToPx(30));

        // Invite Code EditText
        constraintSet.connect(inviteCodeField.getId(), ConstraintSet.TOP, welcomeLabel.getId(), ConstraintSet.BOTTOM ,dpToPx(50));
        // Tied to both parent edges with a fixed 300dp width, so the field is centred
        // horizontally.
        constraintSet.connect(inviteCodeField.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(inviteCodeField.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.constrainWidth(inviteCodeField.getId(), dpToPx(300)); // Set width to 300dp
        constraintSet.constrainHeight(inviteCodeField.getId(), dpToPx(50)); // Set height to 50dp


        // Join Button
        constraintSet.connect(joinButton.getId(), ConstraintSet.TOP, inviteCodeField.getId(), ConstraintSet.BOTTOM, dpToPx(50));
        constraintSet.connect(joinButton.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(joinButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.constrainWidth(joinButton.getId(), dpToPx(300)); // Set width to 300dp
        constraintSet.constrainHeight(joinButton.getId(), dpToPx(50)); // Set height to 50dp

        // The labels have no other horizontal constraint, so their left edges line up with the
        // centred field.
        constraintSet.connect(helloLabel.getId(), ConstraintSet.LEFT, inviteCodeField.getId(), ConstraintSet.LEFT);
        constraintSet.connect(welcomeLabel.getId(), ConstraintSet.LEFT, inviteCodeField.getId(), ConstraintSet.LEFT);
        constraintSet.applyTo(layout);
    }

    private void onJoinButtonTapped() {
        String inviteCode = inviteCodeField.getText().toString();
        // The text is not trimmed, so a code made only of spaces passes this check and goes on to
        // the download.
        if (inviteCode.isEmpty()) {
            showAlert(getString(R.string.etInvite));
        } else {
            // Set before the download, so it holds the typed code even if the config later proves
            // invalid.
            MyApplication.getInstance2().inviteCode = inviteCode;

            // The key is the code followed by "/config" under the CONFIG media type; for example,
            // code "abc" looks up "abc/config".
            String configPath = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.CONFIG, inviteCode + "/config");
            File config = new File(this.getCacheDir(), "config");
            // Any copy left from an earlier attempt is removed, because the download writes to the
            // same cache path that onSuccess reads.
            if (config.exists()) config.delete(); // 如果文件已存在，则先删除

            AWSS3Helper.downloadFile(this, configPath, config, new AWSS3Helper.Callback() {
                @Override
                public void onSuccess() {
                    StringBuilder content = new StringBuilder();

                    // Lines are joined without separators, so line breaks in the file never reach
                    // the decryption step.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(config), "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            content.append(line);
                        }
                        String configEncrypted = content.toString(); // 获取config文件的原始加密数据
                        Log.d("CodeActivity", "读取的原始加密数据: " + configEncrypted); // 打印原始加密数据

                        String configJson = AWSS3Helper.aesDecrypt(configEncrypted); // 解密

                        AWSS3Config configObj = new Gson().fromJson(configJson, AWSS3Config.class); // 将JSON字符串转换为AWSS3Config对象
                        // Gson yields null for empty input, which is treated as an invalid code;
                        // malformed JSON throws instead and lands in the catch below.
                        if (configObj != null) {
                            MyApplication.s3Config = configObj;
                            // Saved only after the config parses; SplashActivity reads this value
                            // on the next start to skip this screen.
                            PreferencesToolkits.setInvitationCode(getBaseContext(), inviteCode);

                            // The settings request runs as a later message on this thread's
                            // Handler rather than inside the download callback.
                            Handler handler = new Handler();
                            handler.post(() ->{
                                getSystemSetting();
                            });
                        } else {
                            showAlert(getString(R.string.invalid_code));
                        }
                    } catch (Exception e) {
                        // Read, decrypt and parse errors all end with the same toast as a failed
                        // download.
                        Log.e("CodeActivity", "读取或解析config失败", e);
                        showAlert(getString(R.string.invalid_code));
                    }
                }
                @Override
                public void onFailure() {
                    showAlert(getString(R.string.invalid_code));
                    Log.i("","下载config.json失败");
                }

                @Override
                public void onProgress(double progress) {

                }
            });
        }
    }

    /**
     * Only a success callback is passed to doPost. A null setting shows the invalid-code toast;
     * otherwise it is stored in MyApplication.serviceSetting, where redirectTo reads
     * auto_login_state.
     */
    private void getSystemSetting() {
        Function1<ServiceSetting, Unit> onSuccess = new Function1<ServiceSetting, Unit>() {
            @Override
            public Unit invoke(ServiceSetting serviceSetting) {
                if (serviceSetting != null) {
                    MyApplication.serviceSetting = serviceSetting;
                    redirectTo();
                }else {
                    showAlert(getString(R.string.invalid_code));
                }
                // A Java implementation of the Kotlin function type must return a Unit value, and
                // null is returned here.
                return null;
            }
        };
        BaseViewModel.Companion.doPost(HttpClient.getApi().systemSetting(new BaseRequest()),onSuccess);
    }


    private void showAlert(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void redirectTo(){
        // Despite its name, this observer opens the login screen and finishes this activity. The
        // other observer hands off to LoginHelper.afterLoginIMServerSucess.
        Observer loginSuccessObserver = (o, arg) -> {
            Intent i = IntentFactory.createLoginIntent(this);
            startActivity(i);
            finish();
        };

        Observer autoLoginSuccessObserver = (o, arg) -> {
            LoginHelper.afterLoginIMServerSucess(this);
        };

        LoginInfoToSave autoLoginInfo= PreferencesToolkits.getDefaultLoginName(this);
        if (autoLoginInfo != null){
            String loginName = autoLoginInfo.getLoginName();
            String loginPsw = autoLoginInfo.getLoginPsw();
            // A saved auto-login is used only when the name and password are both present and the
            // auto-login flag is set.
            if (loginName != null && loginPsw != null && autoLoginInfo.isAutoLogin()) {
                LoginInfo2 loginInfo = LoginHelper.constructLoginInfo(this,loginName,loginPsw);
                // An empty saved password selects a visitor login under the saved name; otherwise
                // a full login uses the LoginInfo2 built above.
                if (loginPsw.isEmpty()){
                    new LoginHelper.visitorLogin(this, loginName,loginSuccessObserver,autoLoginSuccessObserver).execute();
                }else{
                    new LoginHelper.Login$CheckUpdateAsyc(this,loginInfo,loginSuccessObserver,autoLoginSuccessObserver).execute();
                }
                // Returning here stops the fallback below from starting a second login or screen.
                return;
            }
        }

        // With auto_login_state 1, a visitor login starts with an empty name. Any other value, or
        // no settings, opens the login screen.
        if (MyApplication.serviceSetting != null && MyApplication.serviceSetting.getAuto_login_state() == 1){
            new LoginHelper.visitorLogin(this,"",loginSuccessObserver,autoLoginSuccessObserver).execute();
        }else{
            Intent i = IntentFactory.createLoginIntent(this);
            startActivity(i);
            finish();
        }
    }


    /**
     * Rounds dp times the screen density; for example, 300dp at density 2.75 gives 825px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

}
