/*
 * Lets the user edit a friend's remark name, mobile number and extra description and submit them
 * to the server. Only the friend's uid arrives in the intent; initViews looks up the full
 * UserEntity in the friends list provider and fills the three fields from it. Every edit compares
 * the trimmed field text with that entity's stored values, and the save button is enabled only
 * while something differs. Saving runs DataAsyncTask, which posts the trimmed values with the
 * local user's uid; on success it writes them back into the entity, refreshes alarm titles,
 * broadcasts the new display name and finishes with RESULT_OK.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.ToolKits;

/**
 * 好友备注信息（备注名、电话、更多描述）的编辑界面Activity。
 *
 */
public class FriendRemarkEditActivity extends DataLoadableActivity
{
	/** Log TAG */
	private static final String TAG = "FriendReqProcessActivity";
	
	/**
	 * The three edit fields hold the remark, mobile number and description; each has a matching
	 * TextView below that initListeners wires up as its live length counter.
	 */
	private EditText editRemark = null;
	private EditText editMobileNum = null;
	private EditText editMoreDesc = null;
	private TextView viewRemarkLengthCount = null;
	private TextView viewMobileNumLengthCount = null;
	private TextView viewMoreDescLengthCount = null;
    private Button btnOK = null;
    
	/**
	 * 好友的uid值，此值用于本Activity初始化时加载它的详细信息.
	 * @see #friendInfo
	 */
	private String friendUidForInit = null;
	/** 本Activity的主角——好友的详细信息 */
	private UserEntity friendInfo = null;
	
	/**
	 * Only the uid is read here; initViews uses it to fetch the full record, so if it is null
	 * friendInfo stays null and the invalid-data dialog is shown.
	 */
	@Override
	protected void initDataFromIntent() 
	{
		// 注意，这里取到的只是uid值而已
		friendUidForInit = (String)IntentFactory.parseFriendRemarkEditIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.sns_friend_remark_edit_form_titleBar;
		setContentView(R.layout.sns_friend_remark_edit_form);
		
		editRemark = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_remarkView);
		editMobileNum = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView);
		editMoreDesc = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_moreDescView);
		viewRemarkLengthCount = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		viewMobileNumLengthCount = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView);
		viewMoreDescLengthCount = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView);

		// The title bar's right-hand button acts as the save button; GroupMemberActivity's helpers
		// style it here and later switch its enabled state.
		btnOK = (Button)getCustomeTitleBar().getRightGeneralButton();	
        GroupMemberActivity.setTextButtonStyleForTitle(this, btnOK);
        _setOkButtonEnable(false);	// 默认应该是禁用状态("保存"按钮)，因为编辑框中的值没变化
		
		setTitle(R.string.sns_friend_remark_edit_title);

		// Together with queryData returning null, this keeps the screen on cached data only, so
		// the server is contacted only when the user saves.
		setLoadDataOnCreate(false);

		// 从intent里面取到的好友的uid值，此处尝试从内存缓存中取其详情（当然，
		// 正常情况下，只要intent里面有值（uid），则就一定有其好友的详情，但以防万一，再判断一次）
		if(this.friendUidForInit != null)
			this.friendInfo = MyApplication.getInstance2().getIMClientManager()
					.getFriendsListProvider()
					.getFriendInfoByUid(friendUidForInit);
		// 检查数据有效性
		if (this.friendInfo == null)
		{
			Log.w(TAG, "this.friendInfo == null！");

			// After the dialog and finish(), execution still reaches refreshToView with null,
			// which takes its warning branch rather than filling the fields.
			WidgetUtils.showWithDialog(this
							, $$(R.string.general_prompt)
							, $$(R.string.sns_friend_remark_edit_hint_for_invalide_data));
			finish();
		}

		// 执行数据展现
		this.refreshToView(this.friendInfo);
	}
	
	@Override
	protected void initListeners()
	{
		// Each click starts a new DataAsyncTask, which reads the fields, submits them and handles
		// the result.
		this.btnOK.setOnClickListener(v -> {
          // 简单处理一下
          new DataAsyncTask().execute();
      });
		
		// ** 注意这里的去空格处理，不然会造成实际备注为一个空白格
		final TextWatcher valueTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any keystroke in any of the three fields re-runs the full comparison, so the
				// button reflects the combined state of all fields, not just the one edited.
				FriendRemarkEditActivity.this.setOkButtonForChanged();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        };
        // One watcher instance is shared by all three fields because it ignores which field fired.
        editRemark.addTextChangedListener(valueTextWatcher);
        editMobileNum.addTextChangedListener(valueTextWatcher);
        editMoreDesc.addTextChangedListener(valueTextWatcher);
        
        WidgetUtils.setTextLengthCounter(editRemark, viewRemarkLengthCount);
        WidgetUtils.setTextLengthCounter(editMobileNum, viewMobileNumLengthCount);
        WidgetUtils.setTextLengthCounter(editMoreDesc, viewMoreDescLengthCount);
	}

	@Override
	protected void refreshToView(Object dateToView) 
	{
		// The instanceof test is also false for null, so null and any non-UserEntity value both
		// fall through to the warning branch.
		if((dateToView != null) && (dateToView instanceof UserEntity))
		{
			UserEntity friendInfoTmp = (UserEntity)dateToView;
			// Because these values equal the cached ones, any watcher that fires here finds no
			// change and the save button stays disabled.
			editRemark.setText(friendInfoTmp.getFriendRemark());
			editMobileNum.setText(friendInfoTmp.getFriendMobileNum());
			editMoreDesc.setText(friendInfoTmp.getFriendMoreDesc());
		}
		else
		{
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}
		
		WidgetUtils.setCursorToEnd(editRemark, true);
	}
	
	/**
	 * Returns whether any field differs from friendInfo after trimming; with no friendInfo it
	 * returns false, so the button can never be enabled. Example: stored remark "Tom" and field
	 * "Tom " trims to "Tom", which is equal and unchanged, while "Tommy" is changed. A null stored
	 * value counts as changed only when the new text is not empty according to
	 * CommonUtils.isStringEmpty.
	 */
	private boolean contentHasChanged()
	{
		if(this.friendInfo == null)
			return false;
		
		String _newRemark = editRemark.getText().toString().trim();
		String _newMobileNum = editMobileNum.getText().toString().trim();
		String _newMoreDesc = editMoreDesc.getText().toString().trim();
		String _originRemark = this.friendInfo.getFriendRemark();
		String _originMobileNum = this.friendInfo.getFriendMobileNum();
		String _originMoreDesc = this.friendInfo.getFriendMoreDesc();
		
		boolean hasChanged = false;
		hasChanged = (_originRemark != null && !_originRemark.equals(_newRemark)) || (_originRemark == null && !CommonUtils.isStringEmpty(_newRemark));
		// Once a field has shown a change, the ternary keeps the result true, so a single
		// differing field is enough.
		hasChanged = hasChanged ? true : ((_originMobileNum != null && !_originMobileNum.equals(_newMobileNum)) || (_originMobileNum == null && !CommonUtils.isStringEmpty(_newMobileNum)));
		hasChanged = hasChanged ? true : ((_originMoreDesc != null && !_originMoreDesc.equals(_newMoreDesc)) || (_originMoreDesc == null && !CommonUtils.isStringEmpty(_newMoreDesc)));
		
		return hasChanged;
	}
	
	/**
	 * Disabling also restores the label to the generic "save" string, so a disabled button always
	 * shows that text.
	 */
	private void _resetOkButton()
	{
		GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, false);
		btnOK.setText($$(R.string.general_save));
	}
	/**
	 * Enabling only flips the enabled state; disabling goes through _resetOkButton, which also
	 * resets the text.
	 */
	private void _setOkButtonEnable(boolean enable)
	{
		if(enable)
		{ 
			GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, true);
		}
		else
		{
			_resetOkButton();
		}
	}

	private void setOkButtonForChanged()
	{
		_setOkButtonEnable(this.contentHasChanged());
	}


	@Override
	protected DataFromServer queryData(String... extra)
	{
		// 通过重写本方法，我们取消了本界面在创建时还定义了从服务器加载数据的行为
		return null;
	}

	/**
	 * Submits the edited remark fields in the background; the constructor gives
	 * DataLoadingAsyncTask2 the activity and the "submitting" string.
	 */
	private class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		public DataAsyncTask()
		{
			super(FriendRemarkEditActivity
					.this, FriendRemarkEditActivity
					.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params) 
		{
			// The local user's uid is sent as the owner of the roster entry being changed.
			UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			// 正常逻辑下，能点到此页面，本地的User对象已经是存在的，此处判断下仅为了鲁棒性。
			if(localUser != null)
			{
				// The same trim() used by contentHasChanged is applied here, so the server
				// receives exactly the values that were compared.
				return HttpRestHelper.submitRosterRemarkModifiyToServer(FriendRemarkEditActivity.this.editRemark.getText().toString().trim()
						, FriendRemarkEditActivity.this.editMobileNum.getText().toString().trim()
						, FriendRemarkEditActivity.this.editMoreDesc.getText().toString().trim()
						, localUser.getUser_uid(), friendUidForInit);
			}
			else
			{
				// With no local user, a fatal-error alert is shown and a default failed result is
				// returned instead of calling the server.
				ToolKits.fetalErrorAlert(this.context);
				return DataFromServer.createDefaultFailed();
			}
		}
		
		@Override
		protected void onPostExecuteImpl(Object returnValue)
		{
			// Only a return value equal to "1" counts as success; any other value, including null,
			// shows the failure toast and keeps the screen open for a retry.
			if("1".equals((String)returnValue))
			{
				WidgetUtils.showToast(FriendRemarkEditActivity
								.this
								, FriendRemarkEditActivity.this.$$(R.string.general_update_successfully)
								, WidgetUtils.ToastType.OK);
				
				//好友备注变更在通讯录UI中有体现，那么此处需要更新本地缓存数据
				FriendRemarkEditActivity.this.friendInfo.setFriendRemark(FriendRemarkEditActivity.this.editRemark.getText().toString().trim());
				// The new values are written into friendInfo, the object obtained from the friends
				// list provider, before the display name is read below.
				FriendRemarkEditActivity.this.friendInfo.setFriendMobileNum(FriendRemarkEditActivity.this.editMobileNum.getText().toString().trim());
				FriendRemarkEditActivity.this.friendInfo.setFriendMoreDesc(FriendRemarkEditActivity.this.editMoreDesc.getText().toString().trim());
	        	
	        	// 同时也通知聊天左上角消息入口处的头像处，更新显示备注后的好友昵称
	        	AlarmsProvider alarmsProvider = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	        	if(alarmsProvider != null)
	        	{
	        		// getNickNameWithRemark is called after the setters above, so both alarm
	        		// entries (types 4 and 5) for this uid get the updated name.
	        		alarmsProvider.updateAlarmTitle(4, FriendRemarkEditActivity.this.friendInfo.getUser_uid(), FriendRemarkEditActivity.this.friendInfo.getNickNameWithRemark(), true);
		        	alarmsProvider.updateAlarmTitle(5, FriendRemarkEditActivity.this.friendInfo.getUser_uid(), FriendRemarkEditActivity.this.friendInfo.getNickNameWithRemark(), true);
	        	}
	        	
	        	// 通知聊天页面中的标题更新显示备注后的好友昵称
	        	BroadcastToolKits.friendRemarkChanged_SEND(MyApplication.getInstance2(), FriendRemarkEditActivity.this.friendInfo.getUser_uid(), FriendRemarkEditActivity.this.friendInfo.getNickNameWithRemark());
		        
	        	// RESULT_OK is set before finish() so the calling screen can tell that the remark
	        	// was saved.
	        	FriendRemarkEditActivity.this.setResult(Activity.RESULT_OK);
	    		FriendRemarkEditActivity.this.finish();
			}
			else
			{
				WidgetUtils.showToast(FriendRemarkEditActivity
						.this
						, FriendRemarkEditActivity.this.$$(R.string.general_update_fail)
						, WidgetUtils.ToastType.ERROR);
			}
		}
	}
}
