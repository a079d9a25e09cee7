/*
 * Shows a QR code for either adding the current user as a friend or joining a group, depending on
 * a scheme string passed in the intent along with an id. initDataFromIntent reads the scheme and
 * the id first. initViews then fills the name, description, title and hint, generates the QR
 * bitmap through refreshDatas, and loads the avatar or group image through loadAvatar. The
 * title-bar button opens a popup that can save a snapshot of the whole content layout to the
 * gallery or open the scanner. Scan results come back through onActivityResult and are handed to
 * QRCodeScanActivity's shared handler.
 */
package com.renvovan.rbchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.util.CodeUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 二维码生成UI界面。
 * <br><br>
 * 本给类同时兼顾好友邀请二维码、群邀请二维码。
 * 
 */
public class QRCodeGenerateActivity extends ActivityRoot
{
	private final static String TAG = QRCodeGenerateActivity.class.getSimpleName();

	private ViewGroup layoutContent = null;
	private TextView nameTextView;
	private ImageView sexView;
	private TextView descView;
	private ImageView viewAvatar = null;
	private ImageView viewAvatarLogo = null;
	private ImageView viewQrcode = null;
	private TextView viewQrBottomDesc = null;
	private View layoutQrLogo = null;
	private Button btnMore = null;
	/**
	 * This is rebuilt on every press of the more button, and the item listener dismisses whichever
	 * instance is current.
	 */
	private MorePopWindow menuWindow = null;

	// 此schemeFromIntent参考QRCodeScheme中的判断方法
	private String schemeFromIntent = null;
	// 此idFromIntent为userid或groupid等（由schemeFromIntent来定）
	private String idFromIntent = null;

	@Override
	protected void initDataFromIntent()
	{
		// Index 0 is the scheme and index 1 is the id, so the parsed list must hold at least two
		// entries.
		ArrayList<String> params = IntentFactory.parseQRCodeGenerateIntent(this.getIntent());
		this.schemeFromIntent = params.get(0);
		this.idFromIntent = params.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.qrcode_generate_activity_titleBar;
		this.setContentView(R.layout.qrcode_generate_activity);

		btnMore = (Button) getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);

		layoutContent = (ViewGroup)findViewById(R.id.qrcode_generate_activity_contentLayout);
		nameTextView = (TextView) findViewById(R.id.qrcode_generate_activity_nickNameView);
		sexView = (ImageView) findViewById(R.id.qrcode_generate_activity_sexView);
		descView = (TextView) findViewById(R.id.qrcode_generate_activity_descView);
		viewAvatar = (ImageView)findViewById(R.id.qrcode_generate_activity_adavarIv);
		viewAvatarLogo = (ImageView)findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
		viewQrcode = (ImageView) findViewById(R.id.qrcode_generate_activity_qrIv);
		viewQrBottomDesc = (TextView) findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		layoutQrLogo = findViewById(R.id.qrcode_generate_activity_qrLogoLayout);

		refreshDatas();
		loadAvatar();
	}

	@Override
	protected void initListeners()
	{
		btnMore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showMenuWindow();
			}
		});
	}

	/**
	 * 界面个组件中的数据显示初始化。
	 * <p>
	 * 本方法同样支持好友、群聊天二维码的内容显示。
	 *
	 * @see #schemeFromIntent
	 */
	private void refreshDatas()
	{
		// 要生成的二维码的原始字符串信息
		String qrcodeString;

		// 此处的顺序必须放最前面哦
		nameTextView.setText("");
		// The texts, sex icon and logo layout are reset before branching, so a branch that finds
		// no local user or group leaves empty text, a hidden sex icon and the default logo state.
		descView.setText("");
		// 性别默认隐藏
		this.sexView.setVisibility(View.GONE);
		// 默认显示头像logo
		this.layoutQrLogo.setVisibility(View.VISIBLE);
		// UI标题栏文字
		final String finalTitle;
		final String qrBottomTvStr;
		
		// 此页面可用：
		// 1）好友邀请二维码
		// 2）或群聊天邀请二维码
		if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent))
		{
			// Here the name, id and sex come from lu(), while the QR content below is built from
			// idFromIntent.
			UserEntity userFromLocal = this.lu();
			if(userFromLocal != null)
			{
				nameTextView.setText(userFromLocal.getNickname());
				descView.setText(ToolKits.i18n(self(), R.string.qrcode_generate_activity_user_id, userFromLocal.getUser_uid()));
				int resId = userFromLocal.isMan() ? R.drawable.sns_friend_list_form_item_male_img : R.drawable.sns_friend_list_form_item_female_img;
				this.sexView.setVisibility(View.VISIBLE);
				this.sexView.setImageResource(resId);
			}

			finalTitle = $$(R.string.qrcode_generate_activity_title1);
			qrBottomTvStr = $$(R.string.qrcode_generate_activity_generate_hint1);
		}
		else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent))
		{
			// 添加群聊天二维码时不显示头像logo
			this.layoutQrLogo.setVisibility(View.GONE);

			// 群聊天二维码时，idFromIntent为群id
			GroupEntity groupFromLocal = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(this.idFromIntent);
			// If the group is not in the local provider, the name and description stay empty, but
			// the title, hint and QR code are still produced.
			if(groupFromLocal != null)
			{
				nameTextView.setText(groupFromLocal.getG_name());
				descView.setText(ToolKits.i18n(self(), R.string.qrcode_generate_activity_group_create_since, groupFromLocal.getCreate_time()));
			}

			finalTitle = $$(R.string.qrcode_generate_activity_title2);
			qrBottomTvStr = $$(R.string.qrcode_generate_activity_generate_hint2);
		}
		else
		{
			// 此时说明本界面被打开时出现了未知的错误：
			// 是外部传入的schemeFromIntent参数值是本界面未知的scheme
			String alertMsg = "无效的schemeFromIntent="+this.schemeFromIntent;
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.general_error))
			.setMessage(alertMsg)
			.setPositiveButton(getResources().getString(R.string.general_ok), (dialogInterface, i) -> self().finish())
			.show();

			// An unknown scheme returns before the title and QR code are set, and the dialog's OK
			// button finishes the activity.
			return;
		}

		setTitle(finalTitle);
		this.viewQrBottomDesc.setText(qrBottomTvStr);

		// 生成二维码
		try
		{
			// For a group code, the inviter id is the user_uid from lu(), or "" when lu() returns
			// null. Every other accepted scheme is the add-user case, which encodes the scheme and
			// id directly.
			qrcodeString = QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)
					? QRCodeScheme.constructJoinGroupCodeStr(this.idFromIntent // 群id
							, this.lu()!=null?this.lu().getUser_uid():"")		   // 邀请人的用户id
					: QRCodeScheme.constructCodeStr(this.schemeFromIntent
							, this.idFromIntent);

			// 不要logo，这样扫描更容易识别出来
			Bitmap qrBmp = CodeUtils.createQRCode(qrcodeString, WidgetUtils.dip2px(this, 230), null);
			// If generation fails or returns null, the QR view is left empty and the failure is
			// only logged.
			if(qrBmp != null)
			{
				viewQrcode.setImageBitmap(qrBmp);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	public void loadAvatar()
	{
		if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent))
		{
			UserEntity userFromLocal = this.lu();
			// Avatars are loaded only when an avatar file name is present. The same file goes into
			// both the large avatar and the small logo in the middle of the code, with different
			// size arguments and placeholders.
			if(userFromLocal != null && !CommonUtils.isStringEmpty(userFromLocal.getUserAvatarFileName(), true))
			{
				// 本界面用来显示二维码用的头像，因此这里我们强制显示经圆角处理后的大头像图片
				ImageCacheLoader.loadAvatarImgWithGlide(this, userFromLocal.getUser_uid(), userFromLocal.getUserAvatarFileName(), this.viewAvatar, 35, R.drawable.default_avatar_yuan_70_3x, false, false);
				// 二维码中间的小头像logo
				ImageCacheLoader.loadAvatarImgWithGlide(this, userFromLocal.getUser_uid(), userFromLocal.getUserAvatarFileName(), this.viewAvatarLogo, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
			}
		}
		// 上面是加好好友二维码的头像处理，下面是群聊天二维码的头像处理
		else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent))
		{
			// Only viewAvatar is loaded for groups, because refreshDatas hides the logo layout in
			// this case.
			ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), this.idFromIntent, this.viewAvatar, 7, false, -1);
		}
	}

	public void showMenuWindow()
	{
		//实现onClick事件
		View.OnClickListener itemsOnClick = (v) -> {
			// The popup is dismissed before dispatching. The cancel button never reaches this
			// switch because it has its own listener.
			menuWindow.dismiss();

			switch (v.getId())
			{
				case R.id.qrcode_generator_activity_popmenu_dialog_btn_save:
				{
					doSaveQrcode();
				}
				break;
				case R.id.qrcode_generator_activity_popmenu_dialog_btn_scan:
				{
					QRCodeScanActivity.gotoQrCodeScan(self());
				}
				break;
				default:
					break;
			}
		};

		//实例化MorePopWindow
		menuWindow = new MorePopWindow(QRCodeGenerateActivity.this, itemsOnClick);
		//显示窗口
		//设置layout在PopupWindow中显示的位置
		menuWindow.showAtLocation((View) QRCodeGenerateActivity.this.findViewById(R.id.qrcode_generate_activity_MainLL)
				, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 保存二维码功能处理。
	 */
	private void doSaveQrcode()
	{
		// 生成整张UI界面的截屏bitmap以便用于保存（保存到相册里）
		Bitmap pageBmp = WidgetUtils.generateBitmap(layoutContent);

		// Because the snapshot is taken of layoutContent, the saved image includes the name,
		// description, avatar and QR code together. There are three outcomes: saved, save failed,
		// or no bitmap.
		if(pageBmp != null)
		{
			if(ToolKits.saveBmp2Gallery(self(), pageBmp))
				WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
			else
				WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
		}
		else
		{
			Log.w(TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}
	}

	private class MorePopWindow extends ChoiceItemPopWindow
	{
		private Button btnSave;
		private Button btnScan;
		private Button btnCancel;

		public MorePopWindow(Activity parent, View.OnClickListener itemsOnClick)
		{
			// The layout and pop-layout ids are given to the base class, which inflates them and
			// then calls initContentViewComponents.
			super(parent, itemsOnClick
					, R.layout.qrcode_generate_activity_popmenu_dialog
					, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View parent)
		{
			//初始化控件
			btnSave = (Button) parent.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
			btnScan = (Button) parent.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
			btnCancel = (Button) parent.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);
			//取消按钮
			btnCancel.setOnClickListener(this.createCancelClickListener());
			//设置按钮监听
			btnSave.setOnClickListener(mItemsOnClick);
			// Save and scan share the item listener passed to the constructor, so both are handled
			// by the switch in showMenuWindow.
			btnScan.setOnClickListener(mItemsOnClick);
		}
	}

	/**
	 * 用于二维码扫描时接收扫描结果。
	 *
	 * @see QRCodeScanActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled scans and results without data are ignored, and only the scan request code is
		// handled.
		if(Activity.RESULT_OK == resultCode && data != null)
		{
			switch(requestCode)
			{
				// 二维码扫描的请求码
				case ActivityRequestCode.REQUEST_CODE_FOR_QRCODE_SCAN:
					String scanResultString = CameraScan.parseScanResult(data);
					Log.v(TAG,  "2维码扫码结果："+scanResultString);

					// 将扫描结果交由通用方法来处理
					QRCodeScanActivity.processQRCodeScanResult(this, scanResultString);
					break;
			}
		}
	}
}
