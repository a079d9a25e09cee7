/*
 * Runs at app start. It clears messages held by the IM client's providers, ends a duplicate
 * launcher instance, fades in the splash layout over two seconds, then requests storage and
 * notification permissions and redirects. When an invitation code is saved, the node's S3 config
 * loads and system settings are fetched early; those settings may raise an update dialog and
 * refresh the sensitive-word list. redirectTo waits while the dialog is open (flag) or the
 * settings are pending, recording redirectPending; the settings callback or the dialog's ignore
 * button resumes it. A redirect reloads the config, initialises the IM SDK and makes the same
 * login choice as CodeActivity; with no saved code it opens the login screen.
 */
package com.renvovan.rbchat.logic.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.framework.dto.LoginInfo2;
import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.lan.network.network.request.BaseRequest;
import com.renvovan.lan.network.network.response.ShieldResponse;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.permission2.PermissionManager;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SplashActivity extends BaseActivity {

    /**
     * Used only to open the preferences file in continueAfterInitialization; nothing is read from
     * or written to it here.
     */
    public static String SHAREDPREFERENCES_NAME = "first_pref";

    /**
     * True while the update dialog is showing. checkVersion sets it, and only the ignore button
     * clears it.
     */
    boolean flag = false;

    /**
     * Set when redirectTo is called while blocked. Whichever of the settings callback or the
     * ignore button removes the last blocker calls redirectTo again.
     */
    boolean redirectPending = false;

    /** True while the saved node's settings are on their way: the redirect waits for them. */
    boolean settingsPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These run first, so messages are cleared even when this instance is about to finish as a
        // duplicate.
        MyApplication.getInstance2().getIMClientManager().getMessagesProvider().removeAllMessage();
        MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().removeAllMessage();
        // 不是任务栈根且由桌面图标启动时，直接结束
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null
                    && action.equals(Intent.ACTION_MAIN)) {
                // super.onCreate is still called before returning, because the platform requires
                // it on every path, even one that ends the activity.
                finish();
                super.onCreate(savedInstanceState);
                return;
            }
        }
        MyApplication.appHearthCheckFlag=1;


        // Mark：获取AppSetting
        Function1<ServiceSetting, Unit> onSuccess = new Function1<ServiceSetting, Unit>() {
            @Override
            public Unit invoke(ServiceSetting serviceSetting) {
                if (serviceSetting != null){
                    Log.i("","serviceSetting---: " + serviceSetting);
                    // need_update 1 opens the dialog, which sets flag and holds back the redirect.
                    if (serviceSetting.getNeed_update() == 1){
                        checkVersion(serviceSetting);
                    }

                    MyApplication.serviceSetting = serviceSetting;

                    String isShield = LanUtil.getStringData(SplashActivity.this, "shield_version");
                    // The sensitive-word list is fetched again only when the server version
                    // differs from the stored one. The new version is saved once that fetch
                    // succeeds.
                    if (!isShield.equals(serviceSetting.getSensitive_version())) {
                        BaseViewModel.Companion.doPost(HttpClient.getApi().getShield(new BaseRequest()), () -> false, integer -> null, response -> {
                            StringBuilder shieldList = new StringBuilder();
                            // Titles are joined with "|" and the trailing separator is cut; titles
                            // a and b are saved as "a|b", and an empty response saves "".
                            for (ShieldResponse.Shield shield : response){
                                shieldList.append(shield.getTitle()).append("|");
                            }
                            LanUtil.saveData(SplashActivity.this, "shield", shieldList.length() > 0 ? shieldList.substring(0, shieldList.length() - 1) : "");
                            LanUtil.saveData(SplashActivity.this, "shield_version", serviceSetting.getSensitive_version());
                            return null;
                        });
                    }
                }
                // Cleared for null settings too, so a failed request, which arrives here as null,
                // still releases a waiting redirect.
                settingsPending = false;
                if (redirectPending) {
                    redirectTo();
                }
                return null;
            }
        };

        // Sent before super.onCreate and the layout, so the response can arrive before or after
        // the fade ends. The settings are the saved node's, so its config is loaded first.
        String savedCode = PreferencesToolkits.getInvitationCode(this);
        // With no saved code, no settings are fetched, settingsPending stays false, and the
        // redirect goes straight to the login screen.
        if (!savedCode.isEmpty()) {
            settingsPending = true;
            MyApplication.getInstance2().inviteCode = savedCode;
            MyApplication.getInstance2().getS3Config(() -> {
                // The API service is reset after the node's config loads and before the settings
                // request is built.
                HttpClient.getInstance().resetApiService();
                // A failed request goes on as an answer with no settings.
                BaseViewModel.Companion.doPost(HttpClient.getApi().systemSetting(new BaseRequest()), () -> false, code -> onSuccess.invoke(null), onSuccess);
            });
        }

        XToolKits.setStatusBarTranslucent(this, true);
        XToolKits.setNavigationBarTranslucent(this, true);

        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.main_splash_activity_v9_light,
                null);
        setContentView(view);
        // The fade runs from 20% to full opacity over 2000 ms, and the redirect is first attempted
        // only when it ends.
        AlphaAnimation alpha = new AlphaAnimation(0.2f, 1.0f);
        alpha.setDuration(2000);
        view.startAnimation(alpha);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both the granted and the denied callback go on to redirectTo.
                PermissionManager.requestPermission_STORAGE_$_POST_NOTIFICATIONS(SplashActivity.this,
                        (o, arg) -> redirectTo(), (o, arg) -> {
                            Log.w("SplashActivity", "用户拒绝了通知权限，但应用将继续运行");
                            // 用户拒绝了通知权限，但应用将继续运行
                            redirectTo();
                        }, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Shows a non-cancelable dialog. The update button opens android_version_url in a browser and
     * finishes the splash a second later. Only when force_update is 0 is an ignore button added;
     * it clears flag and resumes a waiting redirect. Otherwise flag stays set, so the redirect
     * never proceeds.
     */
    private void checkVersion(ServiceSetting serviceSetting){
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                .setCancelable(false)
                .setTitle($$(R.string.login_form_have_latest_version))
                .setMessage($$(R.string.login_form_have_latest_version_descrption))
                .setPositiveButton($$(R.string.login_form_have_latest_version_update_now), (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceSetting.getAndroid_version_url())); //启动系统的浏览器程序
                    startActivity(intent);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        SplashActivity.this.finish();
                    }, 1000);
                });

        if (serviceSetting.getForce_update() == 0) {
            builder.setNegativeButton($$(R.string.login_form_have_latest_version_ignore), (dialog, which) -> {
                flag = false;
                if (redirectPending) {
                    redirectTo();
                }
            });
        }

        builder.show();
        // Set after show; click callbacks run later on this main thread, so the ignore button
        // always sees it set.
        flag = true;
    }

    private void redirectTo() {
        if (flag || settingsPending) {
            redirectPending = true;
            return;
        }
        // The code is read again from preferences, so a missing code always leads to the login
        // screen.
        String configCode = PreferencesToolkits.getInvitationCode(this);
        if (configCode.isEmpty()) {
            Intent i = IntentFactory.createLoginIntent(this);
            startActivity(i);
            finish();
        }
        else{
            MyApplication.getInstance2().inviteCode = configCode;
            // The config is loaded again even if onCreate already loaded it. Its callback
            // initialises the IM SDK and resets the API service before the login choice.
            MyApplication.getInstance2().getS3Config(new MyApplication.S3ConfigCallback() {
                @Override
                public void onComplete() {
                    MyApplication.getInstance2().getIMClientManager().initMobileIMSDK();
                    HttpClient.getInstance().resetApiService();


                    continueAfterInitialization();
                }
            });
        }
    }

    /**
     * Makes the same login choice as CodeActivity's redirectTo: a saved auto-login first, then a
     * visitor login if settings enable it, otherwise the login screen.
     */
    private void continueAfterInitialization() {

        // The returned preferences object is not kept.
        this.getSharedPreferences(
                SHAREDPREFERENCES_NAME, MODE_PRIVATE); //私有数据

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
            if (loginName != null && loginPsw != null && autoLoginInfo.isAutoLogin()) {
                LoginInfo2 loginInfo = LoginHelper.constructLoginInfo(this,loginName,loginPsw);
                if (loginPsw.isEmpty()){
                    new LoginHelper.visitorLogin(this, loginName,loginSuccessObserver,autoLoginSuccessObserver).execute();
                }else{
                    new LoginHelper.Login$CheckUpdateAsyc(this,loginInfo,loginSuccessObserver,autoLoginSuccessObserver).execute();
                }
                return;
            }
        }

        // Settings can be null here when the early fetch failed or never ran, and the login screen
        // opens in that case.
        if (MyApplication.serviceSetting != null && MyApplication.serviceSetting.getAuto_login_state() == 1){
            new LoginHelper.visitorLogin(this,"",loginSuccessObserver,autoLoginSuccessObserver).execute();
        }else{
            Intent i = IntentFactory.createLoginIntent(this);
            startActivity(i);
            finish();
        }
    }

}
