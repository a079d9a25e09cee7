/*
 * Shows the signed-in user's profile and lets them edit it through pop-up dialogs. initViews takes
 * the user object from the IM client manager into field u and fills the views from it. Each
 * dialog's save button starts a DataAsyncTask whose first parameter is one of the IS_CHANGE_*
 * action codes. On success the task copies the submitted values into u and calls refreshDatas
 * again. Photo and voice counts come from a background query and from the results of the photo and
 * voice screens; any other activity result goes to the avatar-change wrapper.
 */
package com.renvovan.rbchat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rbchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

import java.lang.reflect.Field;

/**
 * 用户信息界面。
 */
public class UserActivity
	extends DataLoadableActivity
{
	private static final String TAG = "UserActivity";

	/**
	 * Used as request codes for startActivityForResult; onActivityResult matches on them to read
	 * the new photo or voice count back.
	 */
	public static final int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
	public static final int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;

	/**
	 * Preference keys for the "new" badges. refreshNewFlags reads them with a default of true, so
	 * each badge shows until its button has been tapped once.
	 */
	public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW = "__my_profile_photo_new__";
	public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW = "__my_profile_voice_new__";

	/**
	 * Returns null and refreshToView does nothing; initViews turns off load-on-create and fills
	 * the screen from the locally held user object.
	 */
	@Override
	protected DataFromServer queryData(String... otherParams)
	{
		return null;
	}
	
	@Override
	protected void refreshToView(Object dataFromServer)
	{
	}

	/**
	 * Action codes passed as params[0] to DataAsyncTask; doInBackground and onPostExecuteImpl both
	 * branch on them.
	 */
	private final static int IS_CHANGE_BASE_INFO = 0;
	private final static int IS_CHANGE_PASSWORD = 1;
	private final static int IS_CHANGE_WHATSUP = 2;
	private final static int IS_CHANGE_OTHERCAPTION = 3;

	private TextView nameTextView;
	private TextView uidTextView;
	private TextView emailTextView;
	private TextView sexTextView;
	private TextView whatsupTextView;
	private TextView othercaptionTextView;
	private Button changePswBtn;
	private Button deleteAccountBtn;
	/**
	 * The current user. The edit dialogs read it for current values, and DataAsyncTask writes
	 * accepted edits back into it.
	 */
	private UserEntity u;
	
	private Button btnNickName;
	private Button btnQrcode;
	private Button btnSex;
	private Button btnWhatsup;
	private Button btnOthercaption;
	private Button btnProfilePhoto;
	private Button btnProfileVoice;
	private TextView viewPhotosCount;
	private TextView viewPVoiceCount;

	private ImageView viewAvatar = null;
	private ProfileAvatarChangeWrapper profilePhotoWrapper = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Set before setContentView, while the title bar id is assigned to the base class field.
		this.customeTitleBarResId = R.id.user_info_title_bar;
		
		setContentView(R.layout.user_info);

		nameTextView = (TextView) findViewById(R.id.user_info_name_text);
		uidTextView = (TextView) findViewById(R.id.user_info_uid_text);
		emailTextView = (TextView) findViewById(R.id.user_info_email_text);
		sexTextView = (TextView) findViewById(R.id.user_info_sex_text);
		changePswBtn = (Button) findViewById(R.id.user_info_update_psw_btn);
		deleteAccountBtn = (Button) findViewById(R.id.user_info_delete_account_btn);
		whatsupTextView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		othercaptionTextView = (TextView) findViewById(R.id.user_info_update_othercaption_text);
		this.viewPhotosCount = (TextView) findViewById(R.id.user_info_photos_count);
		this.viewPVoiceCount = (TextView) findViewById(R.id.user_info_voices_count);
		
		viewAvatar = (ImageView) findViewById(R.id.main_more_settings_avatarView);
		btnNickName = (Button)findViewById(R.id.user_info_nick_nameBtn);
		btnQrcode = (Button)findViewById(R.id.user_info_other_qrcodeBtn);
		btnSex = (Button)findViewById(R.id.user_info_sexBtn);
		btnWhatsup = (Button)findViewById(R.id.user_info_what_s_up_btn);
		btnOthercaption = (Button)findViewById(R.id.user_info_other_captionBtn);
		btnProfilePhoto = (Button)findViewById(R.id.user_info_photosBtn);
		btnProfileVoice = (Button)findViewById(R.id.user_info_profilevoicesBtn);
		
		setTitle(R.string.user_info_title);

		setLoadDataOnCreate(false);

		// 取出当前登录用户的信息
		u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();

		// Runs after u is assigned, because refreshDatas reads u and does nothing when it is null.
		refreshNewFlags();
		refreshDatas();
		
		// Built here so that onActivityResult can pass it every request code other than the photo
		// and voice ones.
		profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, (this.findViewById(R.id.user_info_MainLL)));
		loadAvatar();
	}

	@Override
	protected void initListeners()
	{
		viewAvatar.setOnClickListener((e) -> {
			UserEntity so = lu();
			if(so != null)
			{
				AvatarHelper.showAvatarImage(self(), so.getUser_uid(), null);
			}
		});
		
		btnQrcode.setOnClickListener((e) -> {
			Intent i = IntentFactory.createQRCodeGenerateMyIntent(self());
			if(i != null)
				startActivity(i);
		});
		
		// 编辑个人昵称事件
		btnNickName.setOnClickListener((e) -> {
			LayoutInflater inflater = UserActivity.this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_user_nickname,
					(ViewGroup) findViewById(R.id.user_info_update_user_nickname_LL));
			
			EditText nickEdit = ((EditText)layout.findViewById(R.id.user_info_update_user_nicknameView));
			nickEdit.setText(u==null?"":u.getNickname());
			WidgetUtils.setCursorToEnd(nickEdit, true);
			
			new AlertDialog.Builder(UserActivity.this)
			.setTitle($$(R.string.user_info_update_nick_name_title))
			.setView(layout)
			.setPositiveButton($$(R.string.general_save), (dlg, v1) -> {
				if (!CommonUtils.isStringEmpty(nickEdit.getText().toString(), true)) {
					// Compares against the trimmed text, so "Tom " is treated as unchanged when
					// the nickname is "Tom" and no request is sent.
					boolean notModified = u.getNickname().equals(nickEdit.getText().toString().trim());
					if (!notModified) {
						// Parameters for IS_CHANGE_BASE_INFO are nickname, sex and uid; the
						// current sex is sent again so that only the name changes.
						new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, nickEdit.getText().toString().trim(), u.getUser_sex(), u.getUser_uid());
					}
				} else {
					Toast.makeText(UserActivity.this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton($$(R.string.general_cancel), null).show();
		});

		// 编辑个人动态事件
		btnWhatsup.setOnClickListener((e) -> {
			LayoutInflater inflater = UserActivity.this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_whatsup,
					(ViewGroup) findViewById(R.id.user_info_update_what_s_up_LL));
			
			EditText whatsUpEdit = ((EditText)layout.findViewById(R.id.user_info_update_whatsupView));
			TextView lengthCountView = ((TextView)layout.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView));

			WidgetUtils.setTextLengthCounter(whatsUpEdit, lengthCountView);
			whatsUpEdit.setText(u==null?"":u.getWhatsUp());
			WidgetUtils.setCursorToEnd(whatsUpEdit, true);

			whatsUpEdit.requestFocus();
			
			new AlertDialog.Builder(UserActivity.this)
				.setTitle($$(R.string.user_info_what_s_up))
				.setView(layout)
				.setIcon(R.drawable.user_info_edit_icon_whatsup)
				.setPositiveButton($$(R.string.general_save), (dlg, v1) -> {
					// The trimmed text is compared but the untrimmed text is submitted. For
					// example, with a status of "hi", typing "hi " counts as unchanged.
					boolean notModified = whatsUpEdit.getText().toString().trim().equals(u.getWhatsUp());
					if (!notModified) {
						new DataAsyncTask().execute(IS_CHANGE_WHATSUP, whatsUpEdit.getText().toString(), u.getUser_uid());
					}
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
		});
		
		// 编辑个人信息事件
		btnOthercaption.setOnClickListener((e) -> {
			LayoutInflater inflater = UserActivity.this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_othercaption,
					(ViewGroup) findViewById(R.id.user_info_update_othercaption_LL));
			
			EditText uesrDescEdit = ((EditText)layout.findViewById(R.id.user_info_update_othercaptionView));
			TextView lengthCountView = ((TextView)layout.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView));

			WidgetUtils.setTextLengthCounter(uesrDescEdit, lengthCountView);
			uesrDescEdit.setText(u==null?"":u.getUserDesc());
			WidgetUtils.setCursorToEnd(uesrDescEdit, true);
			
			new AlertDialog.Builder(UserActivity.this)
				.setTitle($$(R.string.user_info_other_caption))
				.setIcon(R.drawable.user_info_edit_icon_othercaption)
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dlg, v1) -> {
					boolean notModified = uesrDescEdit.getText().toString().trim().equals(u.getUserDesc());
					if (!notModified) {
						new DataAsyncTask().execute(IS_CHANGE_OTHERCAPTION, uesrDescEdit.getText().toString(), u.getUser_uid());
					}
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
		});
		
		btnSex.setOnClickListener((e) -> {
			LayoutInflater inflater = UserActivity.this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_gender,
					(RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));

			RadioButton maleRadioButton = ((RadioButton)layout.findViewById(R.id.user_info_update_gender_male));
			RadioButton femaleRadioButton = ((RadioButton)layout.findViewById(R.id.user_info_update_gender_female));
			// When u is null or not male, the female option is preselected.
			if (u != null && u.isMan()) {
				maleRadioButton.setChecked(true);
			} else {
				femaleRadioButton.setChecked(true);
			}
			
			new AlertDialog.Builder(UserActivity.this)
				.setTitle($$(R.string.user_info_update_gender_title))
				.setIcon(R.drawable.user_info_edit_icon_sex)
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dlg, v1) -> {
					// Sex is coded "1" for male and "0" otherwise, and a request is only sent when
					// the chosen code differs from the stored one.
					if (!(maleRadioButton.isChecked() ? "1" : "0").equals(u.getUser_sex())) {
						// Reuses IS_CHANGE_BASE_INFO with the current nickname, so the nickname
						// and sex edits share one server call.
						new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, u.getNickname(), maleRadioButton.isChecked() ? "1" : "0", u.getUser_uid());
					}
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
		});

		// 更改密码事件
		changePswBtn.setOnClickListener((e) -> {
			LayoutInflater inflater = UserActivity.this.getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_user_psw,
					(ViewGroup) findViewById(R.id.user_info_update_user_psw_LL));
			
			EditText name = ((EditText)layout.findViewById(R.id.user_info_update_user_psw_old_psw));
			EditText psw = ((EditText)layout.findViewById(R.id.user_info_update_user_psw_new_psw));
			EditText pswRepeat = ((EditText)layout.findViewById(R.id.user_info_update_user_psw_repeat_new_psw));

			// The fields are cleared on each opening, because a new layout is inflated for every
			// click.
			name.setText("");
			psw.setText("");
			pswRepeat.setText("");
			
			new AlertDialog.Builder(UserActivity.this)
				.setTitle($$(R.string.user_info_update_psw_title))
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dlg, v1) -> {
						// If validation fails, allowCloseDialog(false) keeps the dialog open so
						// the errors set on the fields stay visible; on success it is allowed to
						// close.
						boolean isValide = checkPasswordValide(name, psw, pswRepeat);
						if (isValide) { //密码格式有效
							String modifiedPsw = String.valueOf(psw.getText());
							String modifiedName = String.valueOf(name.getText());
							new DataAsyncTask().execute(IS_CHANGE_PASSWORD, modifiedName, modifiedPsw, u.getUser_uid());
							allowCloseDialog(dlg, true);
						} else { //密码格式无效
							allowCloseDialog(dlg, false);
						}
				})
				.setNegativeButton($$(R.string.general_cancel), (dlg, v1) -> {
						allowCloseDialog(dlg, true);
				})
				.show();
		});

		// 删除（注销）帐号事件
		deleteAccountBtn.setOnClickListener((e) -> {
				// Confirming only removes the stored default login name and exits to the login
				// screen; no server request is made here.
				new AlertDialog.Builder(UserActivity.this)
					.setTitle($$(R.string.user_info_delete_account_confirm_title))
					.setMessage($$(R.string.user_info_delete_account_confirm_message))
					.setPositiveButton($$(R.string.general_yes), (dlg, v1) -> {
							// 清除本地SharedPreferences里的登陆用户名
							PreferencesToolkits.removeDefaultLoginName(UserActivity.this);
							
							// 退出并回到登录界面
							ToolKits.exitAndGotoLogin(UserActivity.this);
					})
					.setNegativeButton($$(R.string.general_no), null)
					.show();
		});
		
		// 个人相册浏览
		btnProfilePhoto.setOnClickListener((e) -> {
				// The badge flag is cleared and refreshed even when u is null and no screen is
				// opened.
				if(u != null)
				{
					Intent intent = IntentFactory.createPhotosViewActivityIntent(UserActivity.this, u.getUser_uid(), true);
					startActivityForResult(intent, UserActivity.RESULT_CODE_FOR_UPLOAD_PHOTOS);
				}
				
				PreferencesToolkits.set(this, UserActivity.SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, false);
				refreshNewFlags();
		});
		
		// 个人语音浏览
		btnProfileVoice.setOnClickListener((e) -> {
			if(u != null)
			{
				Intent intent = IntentFactory.createPVoiceViewActivityIntent(UserActivity.this, u.getUser_uid(), true);
				startActivityForResult(intent, UserActivity.RESULT_CODE_FOR_UPLOAD_PVOICES);
			}
			
			PreferencesToolkits.set(this, UserActivity.SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, false);
			refreshNewFlags();
		});

		super.initListeners();
	}

	private void refreshNewFlags()
	{
		View viewFlag1 = findViewById(R.id.user_info_photos_viewNewFlag);
		View viewFlag2 = findViewById(R.id.user_info_voices_viewNewFlag);
		
		// Both flags default to true, so on first use both badges are visible.
		boolean isPhotoNew = PreferencesToolkits.is(this, UserActivity.SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, true);
		if(isPhotoNew)
			viewFlag1.setVisibility(View.VISIBLE);
		else
			viewFlag1.setVisibility(View.GONE);
		
		boolean isVoiceNew = PreferencesToolkits.is(this, UserActivity.SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, true);
		if(isVoiceNew)
			viewFlag2.setVisibility(View.VISIBLE);
		else
			viewFlag2.setVisibility(View.GONE);
	}
	
	private void refreshDatas()
	{
		// Called from initViews and again after each successful edit, so every edit also starts a
		// new count query through loadPhotosAndVoicesCount.
		Log.e(TAG, "----> u=" + u);

		if (u != null) {
			Log.e(TAG, "----> u is not null");
			nameTextView.setText(u.getNickname());
			// Both the uid view and the email view are filled with getUser_mail().
			uidTextView.setText(u.getUser_mail());
			emailTextView.setText(u.getUser_mail());
			sexTextView.setText(u.isMan() ? $$(R.string.user_info_sex_male) : $$(R.string.user_info_sex_female));
			
			// 设置个人动态
			if (!CommonUtils.isStringEmpty(u.getWhatsUp(), true)) {
				whatsupTextView.setText(u.getWhatsUp());
			} else {
				whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
			}
			// 设置个人信息
			if (!CommonUtils.isStringEmpty(u.getUserDesc(), true)) {
				othercaptionTextView.setText(u.getUserDesc());
			} else {
				othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));
			}
			Log.e(TAG,"----> u.getUserAvatarFileName=" + u.getUserAvatarFileName()
					+ ", isNull?" + (u.getUserAvatarFileName() != null ? false : true)
					);
			if(CommonUtils.isStringEmpty(u.getUserAvatarFileName()))
			{
				Log.e(TAG,"----> u.isMan?" + u.isMan());
			}

			this.loadPhotosAndVoicesCount();
		}
	}
	
	/**
	 * Only positive counts are shown. Zero or a negative count hides the badge rather than showing
	 * "0".
	 */
	private void refreshPhotoCountShow(int count)
	{
		if(count > 0)
		{
			viewPhotosCount.setVisibility(View.VISIBLE);
			viewPhotosCount.setText(String.valueOf(count));
		}
		else
		{
			viewPhotosCount.setVisibility(View.GONE);
		}
	}
	
	private void refreshPVoiceCount(int count)
	{
		if(count > 0)
		{
			viewPVoiceCount.setVisibility(View.VISIBLE);
			viewPVoiceCount.setText(String.valueOf(count));
		}
		else
		{
			viewPVoiceCount.setVisibility(View.GONE);
		}
	}
	
	public void loadAvatar()
	{
		if(u != null)
		{
			// Draws into the same view as viewAvatar, and only when u is non-null.
			ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(),
				(ImageView) findViewById(R.id.main_more_settings_avatarView)
				, 30, R.drawable.default_avatar_yuan_60_3x, false, false);
		}
	}

	private void loadPhotosAndVoicesCount()
	{
		// The anonymous subclass sends each count returned by the query to its badge method; u is
		// used without a null check, and refreshDatas only calls this method when u is non-null.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, this.u.getUser_uid())
		{
			@Override
			protected void onPostExecute_findPhotoCount(int count)
			{
				refreshPhotoCountShow(count);
			}

			@Override
			protected void onPostExecute_findPVoiceCount(int count)
			{
				refreshPVoiceCount(count);
			}
		}.execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Photo and voice results are handled here; anything else, such as avatar selection
		// results, goes to profilePhotoWrapper.
		if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS
			|| requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				if(bundle != null)
				{
					// Bundle.getInt returns 0 when the key is missing, and a count of 0 hides the
					// badge.
					int curentCount = bundle.getInt("__current_count_");
					if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS)
					{
						viewPhotosCount.setText(String.valueOf(curentCount));

						refreshPhotoCountShow(curentCount);
					}
					else if(requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
					{
						viewPVoiceCount.setText(String.valueOf(curentCount));

						refreshPVoiceCount(curentCount);
					}
				}
			}
		}
		else
		{
			profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish()
	{
		// Every exit reports RESULT_OK to the caller, whether or not anything was edited.
		this.setResult(Activity.RESULT_OK);
		
		super.finish();
	}
	
	/**
	 * 控制dialog点击按钮后是否关闭。安卓dialog默认点击按钮后自动消失，调用此方法可避免dialog消失。
	 * @param dialog 要控制的dialog
	 * @param isClose true表示允许关闭，false表示保持显示
	 */
	private void allowCloseDialog(DialogInterface dialog, boolean isClose)
	{
		try
		{
			 // Looks up the field on the superclass of the dialog's runtime class, not on the
			 // class itself. Any exception, such as a missing field, is logged and ignored, and
			 // the dialog then closes as normal.
			 Field field = dialog.getClass().getSuperclass()
			 .getDeclaredField("mShowing");

			 field.setAccessible(true);
			 
			 // 设置true,value为false的dialog会消失，不执行onclick 设置false,value为true的dialog不会消失,执行onclick
			 field.set(dialog, isClose); 
		} catch (Exception e)
		{
			Log.w(TAG,e.getMessage(), e);
		}
	}
	
	/**
	 * The checks run in order and stop at the first failure, which sets an error on the field at
	 * fault. For example, old "abc123", new "abc12" and repeat "abc12" pass the empty and match
	 * checks but fail the length check, since 5 is less than 6.
	 */
	private boolean checkPasswordValide(TextView name, TextView psw, TextView pswRepeat)
	{
		String modifiedPsw = String.valueOf(psw.getText());
		String modifiedPswRepeat = String.valueOf(pswRepeat.getText());

		if (CommonUtils.isStringEmpty(String.valueOf(name.getText()))) {
			name.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		}
		if (CommonUtils.isStringEmpty(modifiedPsw)) {
			psw.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		}
		if (CommonUtils.isStringEmpty(modifiedPswRepeat)) {
			pswRepeat.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		}
		// A mismatch marks both new-password fields.
		if (!modifiedPsw.equals(modifiedPswRepeat)) {
			psw.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			pswRepeat.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		}
		if (modifiedPsw.length() < 6) {
			psw.setError($$(R.string.user_info_update_user_psw_length));
			return false;
		}
		// Rejects a new password that is the same as the text in the first field (the old-password
		// input).
		if (String.valueOf(name.getText()).equals(modifiedPsw)) {
			psw.setError($$(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}
		return true;
	}

	/**
	 * Runs one profile update per instance. The parameter layout depends on params[0]: password is
	 * old and new password plus uid, base info is nickname, sex and uid, and the two text edits
	 * are text and uid.
	 */
	protected class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		private int sysActionConst = 0;
		private Object[] params = null;

		public DataAsyncTask()
		{
			super(UserActivity.this, UserActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Kept in a field so that onPostExecuteImpl can write the submitted values into u once
			// the server accepts them.
			this.params = params;
			this.sysActionConst = (Integer) params[0];

			// 根据系统动作常量动态调用不同的网络访问
			if (sysActionConst == IS_CHANGE_PASSWORD) {// 如果是更改密码
				return HttpRestHelper.submitUserPasswordModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
			} else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
			} else if (sysActionConst == IS_CHANGE_WHATSUP) {
				return HttpRestHelper.submitUserWhatsUpModifiyToServer((String) params[1], (String) params[2]);
			} else if (sysActionConst == IS_CHANGE_OTHERCAPTION) {
				return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String) params[1], (String) params[2]);
			} else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				DataFromServer dfs = new DataFromServer();
				dfs.setSuccess(false);
				return dfs;
			}

			// An action code outside the handled ones produces a null result, which
			// onPostExecuteImpl reports as an error.
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Success means the result equals the string "1". Any other value, including null,
			// counts as failure.
			boolean isSuccess = "1".equals(result);
			
			int resId = isSuccess ? R.string.user_info_update_success : R.string.general_error;
			if (sysActionConst == IS_CHANGE_PASSWORD) {
				// For a password change, a result of "2" shows the "old password wrong" message in
				// place of the general error.
				if ("2".equals(result)) {
					resId = R.string.user_info_update_user_psw_old_psw_false;
				}
			} else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				if (isSuccess) {
					// params[1] and params[2] are the nickname and sex exactly as submitted, so u
					// matches what the server accepted.
					u.setNickname((String) this.params[1]);
					u.setUser_sex((String) this.params[2]);
					refreshDatas();
				} else {
					resId = R.string.user_info_update_failure;
				}
			} else if (sysActionConst == IS_CHANGE_WHATSUP) {//更新个人签名
				if (isSuccess) {
					u.setWhatsUp((String) this.params[1]);
					refreshDatas();
				}
			} else if (sysActionConst == IS_CHANGE_OTHERCAPTION) {//更新个人信息
				if (isSuccess) {
					u.setUserDesc((String) this.params[1]);
					refreshDatas();
				}
			}

			// Shows one toast per request, with the message chosen above and the success flag
			// passed along with it.
			ToolKits.showCommonTosat(UserActivity.this, isSuccess, resId, 0);
		}
	}
}
