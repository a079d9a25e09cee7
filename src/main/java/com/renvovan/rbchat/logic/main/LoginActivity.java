/*
 * Runs the login screen. On first launch it asks for consent and records the answer in the
 * "app_settings" preferences. It then picks a server node, either locked to a saved invitation
 * code or chosen from a spinner filled with the folder names listed asynchronously by AWSS3Helper.
 * Choosing a node downloads that node's encrypted config, decrypts it into MyApplication.s3Config,
 * restarts the IM SDK and the HTTP client, and fetches the service settings that refreshUI uses to
 * show or hide widgets. Login, visitor login, register and password reset all first require a node
 * in selectedServerNode. The static doLogout helpers notify the server, log out of IM, and then
 * exit the app or close every activity.
 */
package com.renvovan.rbchat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.framework.dto.LoginInfo2;
import com.selsatec.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.renvovan.lan.BaseViewModel;
import com.renvovan.lan.LanUtil;
import com.renvovan.lan.network.network.HttpClient;
import com.renvovan.lan.network.network.bean.ServiceSetting;
import com.renvovan.lan.network.network.request.BaseRequest;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.CallManager;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.network.http.AWSS3Config;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.sqlite.MessageLanguageTable;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.NotificationPromptHelper;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 登录界面。
 */
public class LoginActivity extends ActivityRoot {

	public static final String TAG = "LoginActivity";
	/**
	 * Request code for the register screen; onActivityResult only fills in the returned
	 * credentials when both this code and RESULT_OK match.
	 */
	public static final int REQUEST_CODE_FOR_REGISTER = 3;

	private EditText txtUid = null;
	private EditText txtLoginPsw = null;
	/**
	 * The one agreement checkbox that every agreement dialog's buttons set or clear, and that
	 * isAgreedLicense reads before any login.
	 */
	private CheckBox cbAgreeLicense;
	private CheckBox cbSaveDefaultLoginName = null;
	private CheckBox cbShowPass = null;
	private View btnSubmit = null;
	private View btnRegister = null;
	private View btnForgot = null;
	private View btnToClause;
	private View btnToPrivacy;
	/**
	 * Background view that startBgAnimation animates.
	 */
	private View loginBg;
	/**
	 * Shows a non-cancelable dialog with the user agreement page at the server root plus
	 * "clause/agreement_<app language>.html". Agree checks cbAgreeLicense and Disagree clears it.
	 * Each view lookup is null-checked, so a layout without one of these ids still shows the
	 * dialog, only without that part.
	 */
	private void showUserAgreement() {
		AppCompatDialog dialog = new AppCompatDialog(this);
		dialog.setContentView(R.layout.dialog_user_agreement);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView title = dialog.findViewById(R.id.dialog_title);
		if (title != null) {
			title.setText(R.string.register_form_view_look_caluse);
		}

		WebView webView = dialog.findViewById(R.id.webview);
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(Const.getHTTP_SERVER_ROOT_URL() + "clause/agreement_" + LanUtil.getAppLanguage(getBaseContext()) + ".html");
		}

		Button btnAgree = dialog.findViewById(R.id.btn_agree);
		if (btnAgree != null) {
			btnAgree.setOnClickListener(v -> {
				cbAgreeLicense.setChecked(true);
				dialog.dismiss();
			});
		}

		Button btnDisagree = dialog.findViewById(R.id.btn_disagree);
		if (btnDisagree != null) {
			btnDisagree.setOnClickListener(v -> {
				cbAgreeLicense.setChecked(false);
				dialog.dismiss();
			});
		}

		dialog.show();
	}

	/**
	 * Shows the privacy page in the same dialog layout at "clause/privacy_<app language>.html".
	 * Its buttons drive the same cbAgreeLicense as the user agreement, so agreeing in either
	 * dialog satisfies isAgreedLicense.
	 */
	private void showPrivacyAgreement() {
		AppCompatDialog dialog = new AppCompatDialog(this);
		dialog.setContentView(R.layout.dialog_user_agreement);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView title = dialog.findViewById(R.id.dialog_title);
		if (title != null) {
			title.setText("隐私协议");
		}

		WebView webView = dialog.findViewById(R.id.webview);
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(Const.getHTTP_SERVER_ROOT_URL() + "clause/privacy_" + LanUtil.getAppLanguage(getBaseContext()) + ".html");
		}

		Button btnAgree = dialog.findViewById(R.id.btn_agree);
		if (btnAgree != null) {
			btnAgree.setOnClickListener(v -> {
				cbAgreeLicense.setChecked(true);
				dialog.dismiss();
			});
		}

		Button btnDisagree = dialog.findViewById(R.id.btn_disagree);
		if (btnDisagree != null) {
			btnDisagree.setOnClickListener(v -> {
				cbAgreeLicense.setChecked(false);
				dialog.dismiss();
			});
		}

		dialog.show();
	}

	// 首次启动时若尚未展示过协议，则弹出协议确认框
	private void checkAndShowFirstLaunchAgreement() {
		SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// The default of false means a fresh install, with no stored key, shows the dialog. Both
		// of its buttons store true, so it appears again only while it has not yet been answered.
		boolean hasShownAgreement = prefs.getBoolean(PREF_FIRST_LAUNCH, false);

		if (!hasShownAgreement) {
			showFirstLaunchAgreementDialog();
		}
	}

	/**
	 * Opens the first-launch consent dialog. Its two link buttons open the full agreement dialogs
	 * on top of it, and Agree or Disagree closes it.
	 */
	private void showFirstLaunchAgreementDialog() {
		AppCompatDialog dialog = new AppCompatDialog(this);
		dialog.setContentView(R.layout.dialog_first_launch_agreement);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button btnUserAgreement = dialog.findViewById(R.id.btn_user_agreement);
		Button btnPrivacyPolicy = dialog.findViewById(R.id.btn_privacy_policy);
		Button btnAgree = dialog.findViewById(R.id.btn_agree);
		Button btnDisagree = dialog.findViewById(R.id.btn_disagree);

		if (btnUserAgreement != null) {
			btnUserAgreement.setOnClickListener(v -> {
				showUserAgreement();
			});
		}

		if (btnPrivacyPolicy != null) {
			btnPrivacyPolicy.setOnClickListener(v -> {
				showPrivacyAgreement();
			});
		}

		if (btnAgree != null) {
			btnAgree.setOnClickListener(v -> {
				SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
				prefs.edit().putBoolean(PREF_FIRST_LAUNCH, true).apply();

				// Null-guarded because this dialog can be answered independently of when the views
				// were bound.
				if (cbAgreeLicense != null) {
					cbAgreeLicense.setChecked(true);
				}

				// 用户同意隐私政策后初始化通话管理器
				initCallManagerAfterPrivacyAgreement();

				dialog.dismiss();
			});
		}

		if (btnDisagree != null) {
			btnDisagree.setOnClickListener(v -> {
				// The flag is stored on decline as well, so the next launch skips this dialog; the
				// process then ends through System.exit(0).
				SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
				prefs.edit().putBoolean(PREF_FIRST_LAUNCH, true).apply();

				if (cbAgreeLicense != null) {
					cbAgreeLicense.setChecked(false);
				}

				dialog.dismiss();
				System.exit(0);
			});
		}

		dialog.show();
	}

	// 在用户同意隐私政策后初始化通话管理器
	private void initCallManagerAfterPrivacyAgreement() {
		try {
			// 获取CallManager实例并初始化
			CallManager.getInstance().initialize(this);
			Log.d(TAG, "用户同意隐私政策后，通话管理器初始化完成");
		} catch (Exception e) {
			Log.e(TAG, "SDK初始化失败", e);
		}
	}
	/**
	 * Preference key for the consent flag in the "app_settings" file.
	 */
	private static final String PREF_FIRST_LAUNCH = "first_launch_agreement_shown";
	private Spinner spinnerServerSelector;
	/**
	 * The node in use. null means none is chosen. The download callback in onJoinServer compares
	 * against this value to drop a download that arrives after the user has picked something else.
	 */
	private String selectedServerNode = null;
	/**
	 * Labels currently shown by the spinner adapter, reassigned each time the adapter is replaced.
	 * onServerSelected and findServerPositionByCode index into it, so it must be replaced together
	 * with the adapter. Index 0 is the placeholder unless the list holds only a saved invitation
	 * code.
	 */
	String[] serverOptions = new String[] {"请选择服务器节点", "北京服务器节点160", "北京服务器节点170", "北京服务器节点174", "北京服务器节点180"};

	/**
	 * The bar settings come before super.onCreate. The consent check runs after it, once the
	 * activity exists to host the dialog.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// 使用XToolKits设置透明状态栏（沉浸式状态栏）
		XToolKits.setStatusBarTranslucent(this, true);
        XToolKits.setNavigationBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
		checkAndShowFirstLaunchAgreement();

	}

	protected void init(Bundle savedInstanceState) {
		// Runs the base initialization first, then prefills any remembered credentials.
		super.init(savedInstanceState);

		initAutoLogin();
	}

	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.login_form_v9);

		this.txtUid = ((EditText)this.findViewById(R.id.login_form_uidEdit));
		this.txtLoginPsw = ((EditText)this.findViewById(R.id.login_form_passwordEdit));
		this.cbSaveDefaultLoginName = ((CheckBox)this.findViewById(R.id.login_form_rememberPswCb));
		this.cbShowPass = ((CheckBox)this.findViewById(R.id.login_form_shoiwPassCheckBox));
		this.btnSubmit = this.findViewById(R.id.login_form_submigBtn);
		this.btnRegister = this.findViewById(R.id.login_form_registerBtn);
		this.btnForgot = this.findViewById(R.id.login_form_forgotPswBtn);
		loginBg = this.findViewById(R.id.login_form_bg);
		// The spinner must be bound before initServerSelector, which sets its adapter.
		spinnerServerSelector = this.findViewById(R.id.spinner_server_selector);
		this.cbAgreeLicense = ((CheckBox)this.findViewById(R.id.login_form_agreeLisenseCb));
		this.btnToClause = this.findViewById(R.id.login_form_to_clause);
        this.btnToPrivacy = this.findViewById(R.id.login_form_to_privacy);
		TextView tvManager = this.findViewById(R.id.tvManager);

		// 初始化服务器选择器
		initServerSelector();

		// Hides the manager link, agreement row and visitor button until service settings exist.
		refreshUI();
       tvManager.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Any exception is caught, so a tap does nothing when there are no settings, the
               // link is null, or no app can open the URI.
               try {
                   Intent intent = new Intent();
                   intent.setAction(Intent.ACTION_VIEW);
                   intent.setData(Uri.parse(MyApplication.serviceSetting.getCustomer_link()));
                   startActivity(intent);
               }catch (Exception e){

               }

           }
       });

		TextView tvVersion = findViewById(R.id.login_form_versionView);
		// MessageFormat places the APK version name at {0} and the version code at {1} of the
		// localized template.
		tvVersion.setText(MessageFormat.format($$(R.string.login_form_version_info), LoginHelper.getAPKVersionName(), LoginHelper.getAPKVersionCode()));

		setTitle(getText(R.string.app_name2));
		startBgAnimation();

	    setAccountInputFilter();
	}

	// 设置账户输入过滤器
	private void setAccountInputFilter() {
		// Rejects a whole inserted chunk if any character in it is not an ASCII letter or digit.
		// Returning "" drops the chunk, and returning null keeps it as typed. Example: pasting
		// "ab_c" inserts nothing, while "abc1" goes in unchanged.
		InputFilter inputFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);
					if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
						continue;
					} else {
						return "";
					}
				}
				return null;
			}
		};

		// setFilters replaces the filter array the field already had, so this filter is the only
		// one on the login name.
		txtUid.setFilters(new InputFilter[] { inputFilter });
	}

	private void initServerSelector() {
		// The spinner starts with the placeholder alone, so it has an adapter while the node list
		// is still loading.
		List<String> serverList = new ArrayList<>();
		serverList.add("请选择服务器节点");
		serverOptions = serverList.toArray(new String[0]);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				serverOptions
		);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerServerSelector.setAdapter(adapter);
		String saveInvitation = PreferencesToolkits.getInvitationCode(this);
		// A saved invitation code locks the spinner to that single option and joins at once,
		// without loading the list. selectedServerNode is set before onJoinServer because
		// onJoinServer reads it.
		if (null !=  saveInvitation && !saveInvitation.isEmpty()) {
			serverOptions = new String[] {saveInvitation};
			final ArrayAdapter<String> adapter0 = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item,
					serverOptions
			);
			adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerServerSelector.setAdapter(adapter0);
			spinnerServerSelector.setSelection(0);
			selectedServerNode = saveInvitation;
			MyApplication.getInstance2().inviteCode = saveInvitation;
			spinnerServerSelector.setEnabled(false);
			onJoinServer();
		}else {
			loadServerListAsync();
		}

		// Spinner also reports its initial selection after layout. In the locked case that is
		// position 0 while the spinner is disabled, and the name already equals
		// selectedServerNode, so onServerSelected skips a second join.
		spinnerServerSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Guards against a position outside the adapter's current items, since the
					// adapter can be swapped between the selection and this callback.
					if (parent != null && parent.getCount() > position && position >= 0) {
						String selectedItem = (String) parent.getItemAtPosition(position);
						onServerSelected(position, selectedItem);
					} else {
						Log.w(TAG, "Spinner选择位置越界: position=" + position + ", count=" + (parent != null ? parent.getCount() : "null"));
					}
				} catch (Exception e) {
					Log.e(TAG, "Spinner选择事件处理出错", e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the node is cleared so the login actions ask for one
				// again.
				selectedServerNode = null;
				Log.d(TAG, "Spinner没有选择任何项");
			}
		});

	}

	/**
	 * 异步加载服务器列表
	 */
	private void loadServerListAsync() {
		// Every folder under "config/" becomes one node option. Both callbacks first check that
		// the activity is not finishing or destroyed, since they can arrive after it has gone.
		AWSS3Helper.listFoldersInPath("config/", new AWSS3Helper.FolderListCallback() {
			@Override
			public void onSuccess(String[] folderNames) {
				if (!isFinishing() && !isDestroyed()) {
					updateServerSpinner(folderNames);
				}
			}

			@Override
			public void onFailure(String error) {
				Log.e(TAG, "加载服务器列表失败: " + error);

				if (!isFinishing() && !isDestroyed()) {
					Toast.makeText(LoginActivity.this,
							"加载服务器列表失败，请检查网络连接",
							Toast.LENGTH_SHORT).show();
					// Without the node list, the node is entered by its invitation code.
					startActivity(new Intent(LoginActivity.this, CodeActivity.class));
					// The login screen is finished so that CodeActivity replaces it.
					finish();
				}
			}
		});
	}

	/**
	 * 更新服务器选择器
	 */
	private void updateServerSpinner(String[] folderNames) {
		try {
			spinnerServerSelector.setSelection(0);
				// Builds the placeholder followed by every non-blank folder name. Example: {"a", "
				// ", "b"} gives ["请选择服务器节点", "a", "b"].
				List<String> items = new ArrayList<>();
				items.add("请选择服务器节点");

				if (folderNames != null && folderNames.length > 0) {
					for (String folderName : folderNames) {
						if (folderName != null && !folderName.trim().isEmpty()) {
							String displayName = getServerDisplayName(folderName);
							items.add(displayName);
						}
					}
				}

				// Assigned before the new adapter and before refreshServerNode, which searches
				// this array for the saved code.
				serverOptions = items.toArray(new String[0]);
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(
					this,
					android.R.layout.simple_spinner_item,
					serverOptions
			);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerServerSelector.setAdapter(adapter);
			spinnerServerSelector.setSelection(0);

			// The first count is the raw folder count, blanks included, so it can be one or more
			// higher than the options minus the placeholder.
			Log.d(TAG, "服务器列表更新成功，共找到 " + (folderNames != null ? folderNames.length : 0) +
					" 个服务器，总选项数：" + serverOptions.length);

			// Re-applies a saved invitation code against the freshly built list, or resets to the
			// placeholder.
			refreshServerNode();

		} catch (Exception e) {
			Log.e(TAG, "更新服务器列表失败", e);
			try {
				// Fallback if building or setting the list fails: only the placeholder, so the
				// spinner stays usable.
				serverOptions = new String[]{"请选择服务器节点"};
				final ArrayAdapter<String> adapter = new ArrayAdapter<>(
						this,
						android.R.layout.simple_spinner_item,
						serverOptions
				);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerServerSelector.setAdapter(adapter);
				spinnerServerSelector.setSelection(0);
			} catch (Exception fallbackException) {
				Log.e(TAG, "设置回退适配器也失败", fallbackException);
			}
		}
	}

	/**
	 * 获取服务器显示名称
	 */
	private String getServerDisplayName(String folderName) {
		// Returns the folder name unchanged. onServerSelected stores this label as the node, and
		// onJoinServer builds the config key from it, so label and folder name must match.
		switch (folderName) {
			default:
				return folderName;
		}
	}
	/**
	 * 服务器选择事件处理
	 */
	private void onServerSelected(int position, String originalName) {
		if (serverOptions != null && position >= 0 && position < serverOptions.length) {
			// Index 0 is the placeholder unless the spinner is locked to a saved invitation code,
			// its sole option, which is a real node and falls through to the else branch.
			if (position == 0 && spinnerServerSelector.isEnabled()) {
				// The placeholder resets the invitation code, replaces s3Config with an empty
				// AWSS3Config, clears serviceSetting, and refreshUI then hides the manager link,
				// agreement row and visitor button.
				selectedServerNode = null;
				Log.d(TAG, "未选择服务器节点");
				MyApplication.getInstance2().inviteCode = null;
				MyApplication.s3Config = new AWSS3Config();
				MyApplication.serviceSetting = null;
				refreshUI();
			} else if (!originalName.equals(selectedServerNode)) {
				// The node already chosen is no new choice: a second download of its config into
				// the one cache file would mix the two downloads' bytes.
				selectedServerNode = originalName;
				Log.d(TAG, "选择了服务器节点: " + originalName + " (位置: " + position + ")");
				// selectedServerNode is assigned just above because the join this triggers reads
				// it.
				toastServerSelected(originalName);
			}
		} else {
			Log.w(TAG, "无效的服务器选择位置: " + position + ", 数组长度: " + (serverOptions != null ? serverOptions.length : "null"));
		}
	}

	/**
	 * Toast提示服务器选择
	 */
	private void toastServerSelected(String serverName) {
		// The join starts before the toast, so the download is already under way when the message
		// appears.
		onJoinServer();
		Toast.makeText(this, "已选择: " + serverName, Toast.LENGTH_SHORT).show();
	}

	// 获取当前选择的服务器节点
	public String getSelectedServerNode() {
		return selectedServerNode;
	}

	// 验证服务器节点是否已选择
	public boolean isSelectedServerNode() {
		// Shows a prompt on failure, so callers only need to return when this gives false.
		if (selectedServerNode != null && !selectedServerNode.isEmpty()) {
			return true;
		}

		Toast.makeText(this, "请选择服务器节点", Toast.LENGTH_SHORT).show();
		return false;
	}

	public boolean isAgreedLicense(){
		// Like the node check, a false result has already shown a toast asking the user to agree.
		if (this.cbAgreeLicense != null && this.cbAgreeLicense.isChecked()) {
			return true;
		}
		Toast.makeText(this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * 下载所选服务器节点的加密配置，解密后应用并重新初始化IM与HTTP服务
	 */
	private void onJoinServer() {
		String node = getSelectedServerNode();
		// Does nothing without a node. The node is also published as MyApplication's invitation
		// code before the download starts.
		if (node != null && !node.isEmpty()) {
			MyApplication.getInstance2().inviteCode = node;
			// The object key is built for the CONFIG media type from "<node>/config".
			String s3Key = AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.CONFIG, node + "/config");
			// Each node has its own cache file, so a late download of another node can't write
			// into this one.
			final File destinationFile = new File(getCacheDir(), "config1_" + node);
			// Deletes any earlier copy, so the file holds only this download.
			if (destinationFile.exists()) {
				destinationFile.delete();
			}
			AWSS3Helper.downloadFile(this, s3Key, destinationFile, new AWSS3Helper.Callback() {
				@Override
				public void onSuccess() {
					// A node chosen meanwhile (or the placeholder) wins over this late download.
					if (!node.equals(getSelectedServerNode()))
						return;
					// readLine drops line breaks, so a payload split over several lines is joined
					// into one string before decryption.
					StringBuilder content = new StringBuilder();
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(destinationFile), "UTF-8"))) {
						String line;
						while ((line = reader.readLine()) != null) {
							content.append(line);
						}
						String encrypted = content.toString();
						Log.d("S3Config", "读取的原始加密数据: " + encrypted);
						String decrypted = AWSS3Helper.aesDecrypt(encrypted);
						// Gson maps the decrypted JSON to AWSS3Config. A null result, which Gson
						// returns for empty input, leaves the previous MyApplication.s3Config in
						// place.
						AWSS3Config config = new Gson().fromJson(decrypted, AWSS3Config.class);
						if (config != null) {
							MyApplication.s3Config = config;
							// Posted as one task in a fixed order: the IM SDK is released before
							// it is initialized again, and the API service is reset before
							// getSystemSetting sends its request through it.
							new Handler().post(new Runnable() {
								public void run() {
									MyApplication.getInstance2().getIMClientManager().releaseMobileIMSDK();
									MyApplication.getInstance2().getIMClientManager().initMobileIMSDK();
									HttpClient.getInstance().resetApiService();
									getSystemSetting();
								}
							});
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure() {
					Log.i("", "下载config.json失败");
				}

				@Override
				public void onProgress(double progress) {
				}
			});
		}
	}

	private void getSystemSetting() {
		// Requests the system settings. Only a non-null result replaces
		// MyApplication.serviceSetting and refreshes the widgets; otherwise the earlier values
		// stay.
		BaseViewModel.Companion.doPost(HttpClient.getApi().systemSetting(new BaseRequest()), new Function1<ServiceSetting, Unit>() {
			@Override
			public Unit invoke(ServiceSetting serviceSetting) {
				if (serviceSetting != null) {
					MyApplication.serviceSetting = serviceSetting;
					refreshUI();
				}
				return null;
			}
		});
	}

	/**
	 * 根据预存的邀请码恢复服务器节点选择
	 */
	private void refreshServerNode() {
		// Runs after the node list is loaded. The saved code becomes the node right away, and the
		// spinner is then locked to the matching option.
		String saveInvitation = PreferencesToolkits.getInvitationCode(this);
		if (saveInvitation != null && !saveInvitation.isEmpty()) {
			selectedServerNode = saveInvitation;
			MyApplication.getInstance2().inviteCode = saveInvitation;
			int position = findServerPositionByCode(saveInvitation);
			// Position 0 is the placeholder and -1 means no match, so only a positive index counts
			// as found.
			if (position > 0) {
				try {
					// Because selectedServerNode already holds the code, the listener's later
					// callback for this position skips a second join when the option text equals
					// the code.
					spinnerServerSelector.setSelection(position);
					spinnerServerSelector.setEnabled(false);
					onJoinServer();
					Log.d(TAG, "设置预存的服务器节点: " + saveInvitation + " 位置: " + position);
				} catch (Exception e) {
					Log.e(TAG, "设置服务器节点选择失败", e);
					setDefaultServerSelection();
				}
			} else {
				Log.w(TAG, "未找到预存的服务器节点: " + saveInvitation + "，重置为默认选择");
				// A saved code that is no longer in the list is treated the same as having none,
				// and the node state is cleared.
				setDefaultServerSelection();
			}
		} else {
			setDefaultServerSelection();
		}
	}

	private int findServerPositionByCode(String code) {
		if (serverOptions != null && code != null) {
			// Starts at 1 to skip the placeholder. The first option that equals or contains the
			// code wins. Example: with ["请选择服务器节点", "node10", "node1"] and code "node1", the
			// result is 1, because "node10" contains "node1".
			for (int i = 1; i < serverOptions.length; i++) {
				String option = serverOptions[i];
				if (option != null && (option.equals(code) || option.contains(code))) {
					return i;
				}
			}
		}
		return -1;
	}

	private void setDefaultServerSelection() {
		// Unlocks the spinner on the placeholder and clears the same global node state as choosing
		// the placeholder, but without calling refreshUI.
		try {
			spinnerServerSelector.setSelection(0);
			spinnerServerSelector.setEnabled(true);
			selectedServerNode = null;
			MyApplication.getInstance2().inviteCode = null;
			MyApplication.s3Config = new AWSS3Config();
			MyApplication.serviceSetting = null;
		} catch (Exception e) {
			Log.e(TAG, "设置默认服务器选择失败", e);
		}
	}

	private void refreshUI() {
		// Every visibility here follows MyApplication.serviceSetting: null hides the manager link,
		// the agreement row and the visitor button.
		final TextView tvManager = findViewById(R.id.tvManager);
		View xieyi = findViewById(R.id.xieyi);
		if (MyApplication.serviceSetting != null) {
			tvManager.setVisibility(LanUtil.isNullOrEmpty(MyApplication.serviceSetting.getCustomer()) ? View.GONE : View.VISIBLE);
			// 在子线程中翻译客服名称，再回到主线程显示
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String title = MessageLanguageTable.getInstance(getBaseContext())
							.translate2(MyApplication.serviceSetting.getCustomer());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvManager.setText(title);
						}
					});
				}
			}).start();
			xieyi.setVisibility(View.VISIBLE);
			// The visitor button appears only when landfall_state equals 1.
			findViewById(R.id.btnVisitor).setVisibility(MyApplication.serviceSetting.getLandfall_state() == 1 ? View.VISIBLE : View.GONE);
		} else {
			tvManager.setVisibility(View.GONE);
			xieyi.setVisibility(View.GONE);
			findViewById(R.id.btnVisitor).setVisibility(View.GONE);
		}
	}

	protected void initListeners() {
		// Wires each button to its action. Every action runs its own node check, so listeners can
		// be active before any node is chosen.
		this.btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginActivity.this.doLogin();
			}
		});
		this.findViewById(R.id.btnVisitor).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				visitorLogin();
			}
		});
		this.btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goRegister();
			}
		});
		this.btnForgot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forgetPassWord();
			}
		});
		this.cbShowPass.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches between plain and masked password display; the selection that follows
				// puts the cursor back at the end of the text.
				LoginActivity.this.txtLoginPsw.setTransformationMethod(isChecked ? HideReturnsTransformationMethod
						.getInstance() : PasswordTransformationMethod.getInstance());
				LoginActivity.this.txtLoginPsw.setSelection(LoginActivity.this.txtLoginPsw.length());
			}
		});
		btnToClause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                showUserAgreement();
			}
		});
        btnToPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPrivacyAgreement();
            }
        });
	}

	private void forgetPassWord() {
		// Opens password reset only once a node is chosen.
		if(isSelectedServerNode()){
			startActivity(IntentFactory.createForgetPassWordIntent(self()));
		}

	}

	private void goRegister() {

        // Started for a result so that onActivityResult can fill in the new account's credentials.
        if(isSelectedServerNode()){
            ActivityCompat.startActivityForResult(self(), IntentFactory.createRegisterIntent(self()),
                    REQUEST_CODE_FOR_REGISTER, null);
        }

	}

	/**
	 * 游客登录
	 */
	private void visitorLogin(){
		// Checks run in the same order as doLogin: the node first, then the agreement.
		if(!isSelectedServerNode()){ //登录逻辑前验证是否已经选择了服务器节点
			return;
		}
		if(!isAgreedLicense()){ //登陆前验证用户是否已经同意了协议
			return;
		}
		Observer loginSubmitActionObserver = new Observer(){
			// The first observer only logs that this login attempt failed.
			@Override
			public void update(Observable arg0, Object obj){
				Log.w(TAG, "本次登陆失败!");
			}
		};


        String node = getSelectedServerNode();
        Log.d(TAG, "准备保存服务器节点: " + node);
        // Saving the node as the invitation code makes the next launch lock the spinner to it in
        // initServerSelector.
        if (node != null && !node.isEmpty()) {
            PreferencesToolkits.setInvitationCode(this, node);
            String saved = PreferencesToolkits.getInvitationCode(this);
            Log.d(TAG, "保存后验证读取结果: " + saved);
        }

		// 登录成功后延迟1秒进入主界面
		Observer loginOkForLaunchObserver = new Observer(){
			@Override
			public void update(Observable o, Object obj){
				// The Handler is created inside runOnUiThread, so the one-second delayed launch of
				// the main screen runs on the main thread.
				runOnUiThread(
						new Runnable(){
							public void run(){
								new Handler().postDelayed(new Runnable(){
									public void run(){
										LoginHelper.afterLoginIMServerSucess(self());
									}
								}, 1000);
							}
						});
			}
		};
		new LoginHelper.visitorLogin(this, "", loginSubmitActionObserver, loginOkForLaunchObserver).execute();
	}

	protected void initAutoLogin(){
		// 先看看是否有记住默认输入过的登录名，有的话在界面上设置
		if(this.txtUid.getText().length() <= 0){
			LoginInfoToSave itos = PreferencesToolkits.getDefaultLoginName(this);
			if (itos != null){
				this.txtUid.setText(itos.getLoginName());
				this.txtLoginPsw.setText(itos.getLoginPsw());
				// With a remembered password, focus moves to the password field with the cursor at
				// its end.
				if(this.txtLoginPsw.length() > 0){
					this.txtLoginPsw.requestFocus();
					this.txtLoginPsw.setSelection(this.txtLoginPsw.length());
				}
			}
		}
	}

	private void doLogin() {
		if(!isSelectedServerNode()){ //登录逻辑前验证是否已经选择了服务器节点
			return;
		}
		if(!isAgreedLicense()){ //登陆前验证用户是否已经同意了协议
			return;
		}
		// 检查用户名与密码是否为空
		if (String.valueOf(this.txtUid.getText()).trim().length() <= 0) {
			this.txtUid.setError($$(R.string.login_form_validate_login_name_empty));
			return;
		}
		if (this.txtLoginPsw.getText().length() <= 0) {
			this.txtLoginPsw.setError($$(R.string.login_form_validate_login_psw_length_less_six));
			return;
		}

		// The login name is trimmed and lowercased, and the password only trimmed. Example: "
		// Alice " becomes "alice".
		String uid = String.valueOf(txtUid.getText()).trim().toLowerCase();
		String upsw = String.valueOf(this.txtLoginPsw.getText()).trim();

		String node = getSelectedServerNode();
        Log.d(TAG, "准备保存服务器节点: " + node);
        // As in visitorLogin, the node is stored as the invitation code before the request starts.
        if (node != null && !node.isEmpty()) {
            PreferencesToolkits.setInvitationCode(this, node);
            String saved = PreferencesToolkits.getInvitationCode(this);
            Log.d(TAG, "保存后验证读取结果: " + saved);
        }
		// 确认用户名密码后到服务端执行正式登录（检查用户合法性并取回登录信息）
        Observer loginSubmitActionObserver = new Observer(){
            @Override
            public void update(Observable arg0, Object obj){
                runOnUiThread(
                        new Runnable(){
                            public void run(){
                                new Handler().postDelayed(new Runnable(){
                                    public void run(){
                                        LoginHelper.afterLoginIMServerSucess(self());
                                    }
                                }, 1000);
                            }
                        });
            }
        };
            // Builds the login DTO from the credentials and runs the async check. The observer
            // passed last opens the main screen one second after it is notified.
            LoginInfo2 loginInfo = LoginHelper.constructLoginInfo(this, uid, upsw);
            new LoginHelper.Login$CheckUpdateAsyc(this, loginInfo, null, loginSubmitActionObserver).execute();
	}

	private void startBgAnimation(){
		// Loads the background animation and runs it on loginBg.
		Animation loginAnim = AnimationUtils.loadAnimation(self(), R.anim.login_bg_translate_anim);
		loginBg.startAnimation(loginAnim);
	}

	@Override
	public void onBackPressed()
	{
		// Back does not leave this screen; it asks for confirmation and then logs out and exits
		// the app.
		doLogout(self(), true, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 如果是注册成功后的返回，则自动将登录名和登录密码填上
		if(requestCode == REQUEST_CODE_FOR_REGISTER && resultCode == RESULT_OK) {
			// Index 0 holds the login name and index 1 the password returned by the register
			// screen.
			ArrayList<String> al = IntentFactory.parseLoginFormIntent(data);
			this.txtUid.setText(al.get(0));
			this.txtLoginPsw.setText(al.get(1));
		}
	}

	public static void doLogout(final Activity activity, boolean exitApp, final Observer observer)
	{
		// Same as the four-argument form, with no completion action.
		doLogout(activity, null, exitApp, observer);
	}

	public static void doLogout(final Activity activity, final Action completeAction, boolean exitApp, final Observer observer)
	{
		// Confirmation dialog: OK logs out without asking again, and Cancel only closes the
		// dialog.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.general_are_u_sure))
				.setMessage(activity.getResources().getString(R.string.login_form_exit_app_tip))
				.setPositiveButton(activity.getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						doLogoutNoConfirm(activity, exitApp, observer);
					}
				})
				.setNegativeButton(activity.getResources().getString(R.string.general_cancel), null)
				.show();
	}

	public static void doLogoutNoConfirm(final Context context, final boolean exitApp, final Observer observer){

		// 告诉服务端用户正在退出登录
		if (ClientCoreSDK.getInstance().isConnectedToServer()){
			new AsyncTask<Object, Integer, Object>(){
				@Override
				protected Object doInBackground(Object... params){
					UserEntity ue = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
					if (ue != null){
						LogoutInfo dto = new LogoutInfo();
						dto.setUid(ue.getUser_uid());
						dto.setDeviceInfo("just in android!");
						dto.setOsType("0");
						// 调用RESTful API进行退出登陆时通知服务器
						HttpRestHelper.submitLogoutToServer(dto);
					}
					return null;
				}
			}.execute();
		}

		// 退出IM服务后的处理：退出应用或关闭所有界面
		Observer myObserver = new Observer(){
			public void update(Observable o, Object arg){
				//客户端用户注销退出
				systemExit(context, exitApp);
				if (observer != null){
					observer.update(null, null);
				}
			}
		};
		// When connected, the IM logout calls myObserver when it finishes. Otherwise the SDK is
		// released here and myObserver is called directly, so the exit happens in both cases.
		if(ClientCoreSDK.getInstance().isConnectedToServer()){
			IMClientManager.doLogoutIMServer(context, myObserver);
		}
		else{
			//确保MobileIMSDK引擎也正确释放了哦
			try{
				MyApplication.getInstance2().getIMClientManager().releaseMobileIMSDK();
			}
			catch (Exception e){
				Log.e(TAG , "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时：" + e.getMessage() , e);
			}
			myObserver.update(null, null);
		}
		// Runs on both paths, right after the IM logout has been started.
		MyApplication.getInstance2().getIMClientManager().getBigFileDownloadManager().clear();
	}

	public static void systemExit(Context context, boolean exitApp){
		// Notifications are cleared first; then the app either exits completely or only finishes
		// every activity.
		NotificationPromptHelper.cancalAllNotification(context);

		if(exitApp){
			AppManager.getAppManager().AppExit(context);
		}
		else{
			try{
				AppManager.getAppManager().finishAllActivity();
			}
			catch (Exception e){
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	protected void configStatusBarTextColorDark() {
		// 空实现，不执行父类的默认逻辑
		// 登录页面使用沉浸式状态栏样式
	}
}
