/*
 * Builds the About screen. initViews sets the layout, binds the buttons and shows the app version,
 * and initListeners then gives each button its destination. The terms and privacy buttons go
 * through startWebAcvitity, which builds a page URL for the current app language. The three social
 * buttons share one plain-text share chooser. The listeners read the button fields assigned in
 * initViews, so those fields must be set before initListeners runs.
 */
package com.renvovan.rbchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.lan.LanUtil;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.sns_friend.SendMailActivity;
import com.renvovan.rbchat.utils.IntentFactory;

/**
 * 关于信息的Activity。
 */
public class AboutActivity extends ActivityRoot
{
	/** 可点此查阅《服务协议》 */
    private Button termsBtn = null; 
    /** 《隐私政策》 */
    private Button privacyBtn = null; 
    /** 官方网站 */
    private Button websiteBtn = null;
    /** 电子邮件 */
    private Button mailBtn = null;
    /** 分享 */
    private Button facebookBtn = null;
    private Button twitterBtn = null;
    private Button tumblrBtn = null;
    /** 显示软件版本号的view */
    private TextView versionView = null;
        
    @Override
    protected void initViews(Bundle _savedInstanceState)
	{   
		// Identifies the view in main_about used as the custom title bar, which setTitle at the
		// end of this method relies on.
		this.customeTitleBarResId = R.id.main_about_titleBar;
		
        //这句非常重要，必须在this.setTitle(...)方法执行前调用
        setContentView(R.layout.main_about);

		// 获取控件对象
		this.termsBtn = findViewById(R.id.main_about_terms_conditions);
        this.privacyBtn = findViewById(R.id.main_about_privacy_policy);
        this.facebookBtn = findViewById(R.id.main_about_facebook);
        this.twitterBtn = findViewById(R.id.main_about_twitter);
        this.tumblrBtn = findViewById(R.id.main_about_tumblr);
		this.websiteBtn = findViewById(R.id.main_about_official_website);
        this.mailBtn = findViewById(R.id.main_about_mail);
		this.versionView = findViewById(R.id.main_about_versionView);
		// Shows the version name followed by the version code in parentheses, so name 2.1 with
		// code 15 reads "2.1(15)".
		this.versionView.setText(LoginHelper.getAPKVersionName()+"("+LoginHelper.getAPKVersionCode()+")");
		
		this.setTitle(R.string.main_about_title);
	}

	@Override
	protected void initListeners()
	{
		// 通过Email给我们
		mailBtn.setOnClickListener((view)->{
            startActivity(new Intent(AboutActivity.this, SendMailActivity.class));
        });
		// 点此查阅《服务协议》按钮的事件监听器
		this.termsBtn.setOnClickListener((view)->{
            // The prefix "agreement_" selects the terms page, and true keeps the web page's title
            // visible.
            startWebAcvitity("agreement_", AboutActivity.this.$$(R.string.register_form_view_look_caluse_simple),
                    true);
        });
        privacyBtn.setOnClickListener((view)-> {
                startWebAcvitity("privacy_", AboutActivity.this.$$(R.string.main_about_privacy_policy),
                        true);
        });
        websiteBtn.setOnClickListener((view)-> {
            // Opens a fixed address directly instead of a language-specific page, and passes false
            // for the same flag startWebAcvitity forwards as showTitle.
            startActivity(IntentFactory.createCommonWebActivity2Intent(this, "http://www.chat-site.example",
                    AboutActivity.this.$$(R.string.main_about_official_website), false));
        });
        // A single listener serves all three social buttons, so they behave identically. Each one
        // offers a system chooser of any app that accepts plain text.
        View.OnClickListener fbOnClickListener = ((v) ->{
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "The email subject text");
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent,
                    "Choose Share Client"));
        });
        facebookBtn.setOnClickListener(fbOnClickListener);
        twitterBtn.setOnClickListener(fbOnClickListener);
        tumblrBtn.setOnClickListener(fbOnClickListener);
	}

    /**
     * 打开服务端 clause 目录下对应当前语言的网页。
     */
    private void startWebAcvitity(String urlPostfix, String title, boolean showTitle )
    {
        // No separator is added between the server root and "clause/". With prefix "privacy_" and
        // language "en", the URL ends in "clause/privacy_en.html".
        String targetWebUrl = Const.getHTTP_SERVER_ROOT_URL()+"clause/" +
                    urlPostfix + LanUtil.getAppLanguage(this.getBaseContext())+".html";

        Log.i("", "startWebAcvitity: "+targetWebUrl);

        startActivity(IntentFactory.createCommonWebActivity2Intent(this,
                targetWebUrl,
                title,
                    showTitle));
    }
}
