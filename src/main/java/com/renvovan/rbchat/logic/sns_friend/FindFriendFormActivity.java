/*
 * Offers two ways to look for users, chosen by a pair of radio buttons: a random search filtered
 * by online status and gender, which opens a result list, or a lookup of one typed id. The radio
 * listeners swap which panel is visible, and the search button branches on whichever mode radio is
 * checked. The inherited data-loading hooks are left empty: automatic loading on create is turned
 * off and queryData returns null.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.IntentFactory;

import java.text.MessageFormat;

/**
 * “发现新朋友”表单页面.
 */
public class FindFriendFormActivity extends DataLoadableActivity {
	
	/**
	 * Panels for the two modes; exactly one is visible after a mode radio is checked.
	 */
	private ViewGroup randomSearchLL = null;
	private ViewGroup strictSearchLL = null;
	private RadioButton randomSearchRadio = null;
	private RadioButton strictSearchRadio = null;
	private RadioButton randomStatusALLRadio = null;
	private RadioButton randomOnlineRadio = null;
	private RadioButton randomOfflineRadio = null;
	private RadioButton randomSexALLRadio = null;
	private RadioButton randomMaleRadio = null;
	private RadioButton randomFemaleRadio = null;
	private EditText uidEditText = null;
	private Button searchBtn = null;
	
	
	@Override 
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.sns_add_friend_form_random_titleBar;  
		this.setContentView(R.layout.sns_find_friend_form_all); 
		
		this.randomSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_random_search_LL); 
		this.strictSearchLL = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_strict_search_LL);  
		
		this.randomSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_radio); 
		this.strictSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_strict_search_radio); 
		
		this.randomStatusALLRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio); 
		this.randomOnlineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_online_radio); 
		this.randomOfflineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_offline_radio); 
		
		this.randomSexALLRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio); 
		this.randomMaleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_male_radio); 
		this.randomFemaleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_female_radio); 
		
		this.uidEditText = (EditText)this.findViewById(R.id.sns_add_friend_form_strict_uidEdit); 
		
		this.searchBtn = (Button)this.findViewById(R.id.sns_add_friend_form_search_btn); 
		
		this.setTitle(R.string.sns_find_firend_form_title);
		// Turned off because this form has nothing to load itself; queryData returns null.
		this.setLoadDataOnCreate(false); 
		
		
		// The hint is formatted with the local user's max friend count, or "1" when no local user
		// info is available.
		UserEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		((TextView)this.findViewById(R.id.sns_add_friend_form_random_hintView)).setText(
				MessageFormat.format($$(R.string.sns_find_firend_form_random_search_hint)
						, localUserInfo == null ? "1" : localUserInfo.getMaxFriend()));
	}

	@Override
	protected void initListeners() {
		this.randomSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) { 
				randomSearchLL.setVisibility(View.VISIBLE);
				strictSearchLL.setVisibility(View.GONE); 
				// Leaving the exact-lookup mode hides the keyboard that the id field may still
				// hold.
				ToolKits.hideInputMethod(self(), uidEditText);  
			} 
		});
		this.strictSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) { 
				randomSearchLL.setVisibility(View.GONE);
				strictSearchLL.setVisibility(View.VISIBLE);  
				uidEditText.requestFocus();
			} 
		});

		
		this.searchBtn.setOnClickListener((v) -> {
			if(this.randomSearchRadio.isChecked()){
				// Filters are encoded as strings: "-1" means any, "1" means online or male, "0"
				// means offline or female. For example, "any status" with "female" gives isOnline
				// "-1" and gender "0".
				String isOnline = randomStatusALLRadio.isChecked() ? "-1" : (randomOnlineRadio.isChecked()?"1":"0");
				String gender = randomSexALLRadio.isChecked() ? "-1" : (randomMaleRadio.isChecked()?"1":"0");

				startActivity(IntentFactory.createFriendInfoListIntent(this, isOnline, gender));
			}
			else if (this.strictSearchRadio.isChecked()){
				// The typed id is trimmed, so surrounding spaces neither count as input nor reach
				// the query.
				String uid = String.valueOf(this.uidEditText.getText()).trim();
				
				// Empty input shows an inline error on the field and stops the search.
				if(CommonUtils.isStringEmpty(uid)){
					this.uidEditText.setError($$(R.string.sns_find_firend_form_check_text_empty));
					return;
				}

				// Whether the input looks like an email is passed as the first query argument,
				// followed by the same id twice.
				boolean uidRegx = ToolKits.isEmail(uid); 

				// Searching for one's own id opens the local UserActivity with request code 1
				// instead of querying the server.
				if(MyApplication.getInstance2().getIMClientManager().isLocalUser(uid)) {
					Intent it = new Intent(self(), UserActivity.class); 
	                self().startActivityForResult(it, 1); 
				}
				else {
					QueryFriendInfo queryObj = new QueryFriendInfo(FindFriendFormActivity.this);
					queryObj.execute(uidRegx, uid, uid);
				}
			}
		});
		
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object captcha) {
	}
}
