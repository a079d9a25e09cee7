/*
 * Shows another user's profile and changes its bottom buttons, remark section and top-right menu
 * depending on whether that user is in the local friend roster. The user comes from the launching
 * intent in initDataFromIntent. initViews binds the views, sets up the buttons for friend or
 * non-friend, turns off the parent's automatic data load, fills the fields through refreshToView
 * and starts the photo preview task. initListeners attaches the click handlers and uses btnMore,
 * which initViews only sets for friends, so it depends on initViews having run first. Remark
 * editing starts through startActivityForResult, and onActivityResult re-reads the friend from the
 * roster to redraw the remark part.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.FriendsListProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rbchat.logic.sns_friend.impl.SendFriendReqUIWrapper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.DeleteFriendAsync;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Vector;

public class FriendInfoActivity extends DataLoadableActivity
{
	/**
	 * Log tag, also used for the warning when refreshToView receives something other than a
	 * UserEntity.
	 */
	private static String TAG = FriendInfoActivity.class.getSimpleName();
	// --------------------------------------------------------------------------------------------------- 各种控件定义 开始
	public final int REQUEST_CODE_FOR_GO_TO_REMARK_EDIT = 1;

	/**
	 * Stays null for non-friends, because initViews only fetches the title-bar "more" button when
	 * isFriend() holds; initListeners guards its use with the same check.
	 */
	private Button btnMore = null;
	/**
	 * A new window is built on every showMenuWindow call, and its item listener dismisses it
	 * through this field.
	 */
	private MorePopWindow menuWindow = null;

	/**
	 * The photo and voice sections are made visible only by the count callbacks in refreshToView,
	 * and only when the count is above zero.
	 */
	private ViewGroup layoutOfPhotos;
	private ViewGroup layoutOfPVoices;
	private TextView viewPhotosCount;
	private TextView viewPVoicesCount;

	private TextView viewNickname;
	private TextView viewOriginalNickname;
	private TextView viewUid;
	private TextView viewRegisterTime;
	private TextView viewStatus;
	private TextView viewLatestLoginTime;
	private TextView viewGuestFlag;
	private TextView viewWhatsup;
	private TextView viewOtherCaption;

	private ImageView viewAvadar;
	private Button btnBottomRight;
	private Button btnBottomLeft;


	private ViewGroup layoutRemark;
	private ViewGroup layoutMobileNum;
	private ViewGroup layoutMoreDesc;
	private View viewMobileNumHSeperator;
	private View viewMoreDescHSeperator;

	private Button btnRemark;
	private Button btnMobileNum;
	private Button btnMoreDesc;

	private TextView viewMobileNum;
	private TextView viewMoreDesc;

	private View snsSeperator;
	// --------------------------------------------------------------------------------------------------- 各种控件定义 结束



	private UserEntity friendInfoForInit = null;





	@Override
	protected void initDataFromIntent()
	{
		// The intent parser returns a list, and only its first element is used as the profile
		// being shown.
		friendInfoForInit = (UserEntity) IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
	}
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Tells the parent which view in this layout is the title bar, before the layout is set
		// and before getCustomeTitleBar is used for the "more" button.
		super.customeTitleBarResId = R.id.sns_friend_info_form_titleBar;

		setContentView(R.layout.sns_friend_info);

		// ** 获取个界面控件引用 ************************************************************************************************/
		viewNickname = findViewById(R.id.sns_friend_info_form_nickNameView);
		viewOriginalNickname = findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		viewUid = findViewById(R.id.sns_friend_info_form_uidView);
		viewRegisterTime = findViewById(R.id.sns_friend_info_form_registerTimeView);
		viewLatestLoginTime = findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		viewGuestFlag = findViewById(R.id.sns_friend_info_form_guestFlagView);
		btnBottomRight = findViewById(R.id.sns_friend_info_form_addFriendBtn);
		btnBottomLeft = findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);

		viewAvadar = findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		viewStatus = findViewById(R.id.sns_friend_list_form_item_status);
		viewWhatsup = findViewById(R.id.sns_friend_list_form_item_whatsupView);
		viewOtherCaption = findViewById(R.id.sns_friend_list_form_item_othercaptionView);

		layoutOfPhotos = findViewById(R.id.sns_friend_list_form_item_photos_LL);
		layoutOfPVoices = findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		viewPhotosCount = findViewById(R.id.sns_friend_list_form_item_photos_count);
		viewPVoicesCount = findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		layoutRemark = findViewById(R.id.sns_friend_list_form_layout_remark);
		layoutMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		layoutMoreDesc = findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		viewMobileNumHSeperator = findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		viewMoreDescHSeperator = findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);

		/****************************************************************************************************************************/
		btnRemark = findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		btnMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		btnMoreDesc = findViewById(R.id.sns_friend_list_form_item_moreDescBtn);

		viewMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		viewMoreDesc = findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);


		/****************************************************************************************************************************/

		snsSeperator = findViewById(R.id.sns_friend_info_form_btns_seperator);


		// ** 其它界面控件初始化 ***************************************************************************************************/

		if(isFriend())
		{
			// B. 底部按钮根据当前是否好友状态显示成“发起聊天”
			if (MyApplication.serviceSetting.getPrivate_chat_switch() == 1)
			{
				// When private chat is switched on (value 1), a friend's right button is hidden
				// together with its separator. The left button then opens the chat intent with the
				// extra arguments instead (see its listener).
				btnBottomRight.setVisibility(View.GONE);
				snsSeperator.setVisibility(View.GONE);
			} else
			{
				// With private chat off, the right button becomes the private-chat entry and gets
				// its icon on the left.
				btnBottomRight.setText($$(R.string.sns_friend_info_form_info_friend_chat_private));
				Drawable img_off = ContextCompat.getDrawable(this,R.drawable.alarm_private);
				btnBottomRight.setCompoundDrawablesWithIntrinsicBounds(img_off,null,null,null);

			}
			// For friends the left button always starts a normal chat; whether private chat is on
			// decides which chat intent it builds.
			btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_friend_chat));

			// C. 好友，则肯定不是访客，则无须显示访客标识
			viewGuestFlag.setVisibility(View.GONE);

			// D. 是好友，则备注信息层需要显示出来
			layoutRemark.setVisibility(View.VISIBLE);

			// E. 是好友，需要显示右上角的更多按钮
			btnMore = super.getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);
		}
		// 如果不是好友
		else
		{
			// A. 底部按钮根据当前是否好友状态显示成“加好友”
			btnBottomRight.setText($$(R.string.sns_friend_info_form_info_add_friend));
			// A non-friend gets a single "add friend" button; the left chat button and the
			// separator are hidden.
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_add_ico, btnBottomRight);
			btnBottomLeft.setVisibility(View.GONE);
			snsSeperator.setVisibility(View.GONE);

			// B. 非好友，则不需要备注信息层
			layoutRemark.setVisibility(View.GONE);

			// C. 非好友，需要显示是访客的标识
			viewGuestFlag.setText(ToolKits.isSystemAdmin(friendInfoForInit.getUser_uid())?"管理员":$$(R.string.sns_friend_info_form_info_guest_flag));
		}

		// 设置界面标题
		setTitle(R.string.sns_friend_info_form_title);

		// ** 把父类中自动异步加载UI数据的特性关闭 ***************************************************************************************/
		setLoadDataOnCreate(false);



		// ** 初始化各输入组件的内容 ***************************************************************************************************/
		refreshToView(friendInfoForInit);

		// 异步加载相册预览
		new PreviewPhotosAsyncTask(this).execute();

	}


	@Override
	protected void initListeners()
	{
		// ** 右上角添加按钮点击时要显示的菜单 ***************************************************************************************************/
		if(isFriend())
		{
			btnMore.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showMenuWindow();
				}
			});
		}


		// ** 底部“加好友”和“发起聊天”两个按钮点击时要显示的处理 ***************************************************************************************************/
		btnBottomRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				// Only the self check is on here. Tapping your own profile shows a warning toast
				// and does nothing else.
				if(!checkValidForTempChat(true, false))
					return;

				if(isFriend())
				{
					// isFriend() is evaluated again on every click, so the branch follows the
					// roster at tap time rather than at screen creation.
					Intent it1 = IntentFactory.createChatIntent(self(), friendInfoForInit.getUser_uid(),false,0L,3);
					startActivity(it1);
				}
				else
				{
					UserEntity myInfo=imc().getLocalUserInfo();
					// If the local user info is missing, the friend limit falls back to "1" before
					// it is parsed to an int for the add-friend dialog.
					int maxfriend=CommonUtils.getIntValue(myInfo==null?"1":myInfo.getMaxFriend());
					SendFriendReqUIWrapper.sendAddFriendRequestWidthDialog(FriendInfoActivity.this
							, friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname(), maxfriend);
				}
			}
		});
		btnBottomLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!checkValidForTempChat(true, false))
					return;

				if(isFriend())
				{
					// Mirrors the right button: with private chat on, this button takes over the
					// private-chat intent (false, 0L, 3); otherwise it opens a plain chat.
					if (MyApplication.serviceSetting.getPrivate_chat_switch() == 1) {
						Intent it1 = IntentFactory.createChatIntent(self(), friendInfoForInit.getUser_uid(),false,0L,3);
						startActivity(it1);
					}
					else
					{
						Intent it1 = IntentFactory.createChatIntent(self(), friendInfoForInit.getUser_uid());
						startActivity(it1);
					}

				}
				else
				{
					// Non-friends get a temporary chat keyed by uid and nickname.
					Intent it1 = IntentFactory.createTempChatIntent(self(), friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname());
					startActivity(it1);
				}
			}
		});

		// ** 大头像点击的处理 ************************************************************************************************/
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// System admin accounts have no avatar to show, so the user gets a warning toast
				// instead of the viewer.
				if(ToolKits.isSystemAdmin(friendInfoForInit.getUser_uid()))
				{
					WidgetUtils.showToastLong(self(), "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
				}
				else
				{
					AvatarHelper.showAvatarImage(self(), friendInfoForInit.getUser_uid(), null);
				}
			}
		});


		// ** 相册预览区的点击事件的处理 ************************************************************************************************/
		layoutOfPhotos.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Guards against a missing user before opening that user's photo list in read-only
				// mode (false).
				if(friendInfoForInit != null)
				{
					Intent it1 = IntentFactory.createPhotosViewActivityIntent(self(), friendInfoForInit.getUser_uid(), false);
					startActivity(it1);
				}
			}
		});


		// ** 语音区的点击事件的处理 ************************************************************************************************/
		layoutOfPVoices.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(friendInfoForInit != null)
				{
					Intent it1 = IntentFactory.createPVoiceViewActivityIntent(self(), friendInfoForInit.getUser_uid(), false);
					startActivity(it1);
				}
			}
		});



		// ** 详细信息中设置备注按钮的处理逻辑（非常重要） ***************************************************************************************************/

		if(isFriend())
		{
			// A single listener is shared by the remark, mobile-number and more-description
			// buttons. All three open the same remark editor, and its result comes back in
			// onActivityResult under request code 1.
			View.OnClickListener ol4remark = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent it1 = IntentFactory.createFriendRemarkEditIntent(self(), friendInfoForInit.getUser_uid());
					startActivityForResult(it1, REQUEST_CODE_FOR_GO_TO_REMARK_EDIT);
				}
			};

			btnRemark.setOnClickListener(ol4remark);
			btnMobileNum.setOnClickListener(ol4remark);
			btnMoreDesc.setOnClickListener(ol4remark);
		}

	}

	/**
	 * Returns false after showing a toast when the shown user is the logged-in user (checkSelf) or
	 * is already a friend (checkAlreadyFriend). When no local user exists, the uid is compared
	 * with null and is never equal. friendInfoForInit and its uid must be non-null.
	 */
	private boolean checkValidForTempChat(boolean checkSelf, boolean checkAlreadyFriend) {
		// 如果是自己，则不允许
		if(checkSelf && friendInfoForInit.getUser_uid().equals((lu()==null?null:lu().getUser_uid())))
		{
			WidgetUtils.showToastLong(self(), $$(R.string.sns_friend_info_form_tempchat_self_tip), WidgetUtils.ToastType.WARN);
			return false;
		}

		// 如果已经是好友，则不允许
		if(checkAlreadyFriend && isFriend())
		{
			WidgetUtils.showToastLong(self(), com.selsatec.android.ToolKits.i18n(this, R.string.sns_friend_info_form_tempchat_hasadd_tip, friendInfoForInit.getNickname()), WidgetUtils.ToastType.WARN);
			return false;
		}

		return true;
	}


	/**
	 * False when the user, the roster provider, or the roster entry is missing. The roster is
	 * queried fresh on each call.
	 */
	private boolean isFriend()
	{
		FriendsListProvider f = imc().getFriendsListProvider();
		return friendInfoForInit != null && f != null && f.isUserInRoster2(friendInfoForInit.getUser_uid());
	}


	@Override
	protected void refreshToView(Object dateToView)
	{
		// The instanceof test already rejects null. Anything else falls through to the warning log
		// and toast.
		if((dateToView != null) && (dateToView instanceof UserEntity))
		{
			UserEntity u = (UserEntity)dateToView;

			// The main name line includes the remark, while the line below always shows the plain
			// nickname.
			viewNickname.setText(u.getNickNameWithRemark());

			viewOriginalNickname.setText($$(R.string.sns_friend_info_form_original_nickname)+"："+u.getNickname());
		
			viewUid.setText(u.getUser_mail());
			viewRegisterTime.setText(u.getRegister_time());
			// An empty last-login value shows a fixed "never logged in" text; otherwise the
			// timestamp is converted by getLatestLoginTimeStr.
			viewLatestLoginTime.setText(CommonUtils.isStringEmpty(u.getLatest_login_time())?"从未登陆":getLatestLoginTimeStr(u.getLatest_login_time()));
			viewStatus.setText($$(u.isOnline()?R.string.sns_friend_list_form_item_status_online:R.string.sns_friend_list_form_item_status_offline));

			viewStatus.setTextColor(u.isOnline()?getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online)
					:getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));

			// The status view is hidden right after its online/offline text and color are set, and
			// the gender icon below is still attached to it.
			viewStatus.setVisibility(View.GONE);

			
			// A blank what's-up leaves the layout's default text, while a blank description is
			// replaced by "-".
			if(!CommonUtils.isStringEmpty(u.getWhatsUp(), true))
			{
				viewWhatsup.setText(u.getWhatsUp());
			}

			if(!CommonUtils.isStringEmpty(u.getUserDesc(), true))
			{
				viewOtherCaption.setText(u.getUserDesc());
			}
			else
				viewOtherCaption.setText("-");

			// Picks the male or female icon from isMan(). Bounds are set from the drawable's
			// minimum size because setCompoundDrawables draws nothing without them.
			int img = u.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;
			Drawable drawable = getResources().getDrawable(img);
			// 使用setCompoundDrawables时必须先设置setBounds，否则图标无法显示
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			viewStatus.setCompoundDrawables(null, null, drawable, null);


			// 显示头像
			ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfoForInit.getUser_uid(), friendInfoForInit.getUserAvatarFileName(), viewAvadar, 35, R.drawable.default_avatar_yuan_70_3x, true,true);
			// 刷新备注信息（其实就是刷新备注信息层）
			refreshToViewForRemark(u);
		}
		else
		{
			// Any non-UserEntity input is logged and shown in a toast, and the views keep their
			// old contents.
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}

		// Runs after either branch. A missing user brings up an alert asking to restart, and no
		// counts are queried.
		if(friendInfoForInit == null)
		{
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
					.setPositiveButton($$(R.string.general_ok), null)
					.show();
		}
		// 异步加载用户相册时间线的条数
		else
		{
			// Queries the photo and voice counts in the background and overrides the two callbacks
			// to show each section.
			new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, friendInfoForInit.getUser_uid()){
				@Override
				protected void onPostExecute_findPhotoCount(int photoCount)
				{
					// A count of zero hides only the number. The section itself is never hidden
					// here; it simply stays as it was.
					if(photoCount > 0)
					{
						layoutOfPhotos.setVisibility(View.VISIBLE);
						viewPhotosCount.setVisibility(View.VISIBLE);
						viewPhotosCount.setText(String.valueOf(photoCount));
					}
					else
						viewPhotosCount.setVisibility(View.GONE);
				}
				@Override
				protected void onPostExecute_findPVoiceCount(int pvoiceCount)
				{
					if(pvoiceCount > 0)
					{
						layoutOfPVoices.setVisibility(View.VISIBLE);
						viewPVoicesCount.setVisibility(View.VISIBLE);
						viewPVoicesCount.setText(String.valueOf(pvoiceCount));
					}
					else
						viewPVoicesCount.setVisibility(View.GONE);
				}
			}.execute();
		}
	}

	/** 刷新备注信息层 */
	private void refreshToViewForRemark(final UserEntity u)
	{
		// The displayed name is refreshed for anyone, but the remark fields below are only updated
		// for friends.
		viewNickname.setText(u.getNickNameWithRemark());
		
		boolean isFriend = isFriend();
		if(isFriend)
		{

			// The original-nickname line is shown only when a friend remark is set.
			if(!CommonUtils.isStringEmpty(u.getFriendRemark())){
				viewOriginalNickname.setVisibility(View.VISIBLE);
			}
			else {
				viewOriginalNickname.setVisibility(View.GONE);
			}

			// Mobile number and more-description text are set first; each row and its separator
			// are then shown or hidden together depending on whether the value is empty.
			viewMobileNum.setText(u.getFriendMobileNum());
			viewMoreDesc.setText(u.getFriendMoreDesc());

			// 如果手机号不为空
			if(!CommonUtils.isStringEmpty(u.getFriendMobileNum(), true))
			{
				layoutMobileNum.setVisibility(View.VISIBLE);
				viewMobileNumHSeperator.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutMobileNum.setVisibility(View.GONE);
				viewMobileNumHSeperator.setVisibility(View.GONE);
			}
			// 如果更多信息不为空
			if(!CommonUtils.isStringEmpty(u.getFriendMoreDesc(), true))
			{
				layoutMoreDesc.setVisibility(View.VISIBLE);
				viewMoreDescHSeperator.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutMoreDesc.setVisibility(View.GONE);
				viewMoreDescHSeperator.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected DataFromServer queryData(String... args)
	{
		// Nothing is loaded through the parent mechanism, because initViews turned off loading on
		// create; data comes from the intent and the async tasks.
		return null;
	}


	/**
	 * An inner (non-static) task, so it reads the outer activity's friendInfoForInit and calls its
	 * findViewById when results arrive.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		private Context parentActivity = null;

		public PreviewPhotosAsyncTask(Context context)
		{
			parentActivity = context;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Runs off the UI thread; the result is handled only in onPostExecute.
			return HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}

		@Override
		protected void onPostExecute(DataFromServer resuestJsonObject)
		{
			// Failure or a null result leaves the preview row hidden. Parse or view errors are
			// caught and logged below.
			if((resuestJsonObject != null) && resuestJsonObject.isSuccess())
			{
				try
				{
					// The return value is a JSON string parsed as a list of lists; each inner list
					// carries the photo file name at index 0.
					Vector<Vector> photosPreviewList = new Gson().fromJson((String)resuestJsonObject.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());

					// An empty list leaves the preview row hidden. Otherwise the row is shown and
					// entries fill the preview image slots in order.
					if(photosPreviewList.size() > 0)
					{
						ViewGroup layoutPrevies = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						ImageView img1 = (ImageView)FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview1View);
						ImageView img2 = (ImageView)FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview2View);
						ImageView img3 = (ImageView)FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview3View);
						ImageView img4 = (ImageView)FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview4View);

						ImageView[] previewImgViews = new ImageView[]{img1,img2,img3,img4};
						layoutPrevies.setVisibility(View.VISIBLE);

						int previewImageIndex = 0;
						for (Vector photoItem:photosPreviewList	)
						{
							// Previews load the thumbnail: with name "a.jpg" the requested file is
							// "th_a.jpg".
							String photoName = (String)photoItem.get(0);

							ImageView previewImgView = previewImgViews[previewImageIndex++];
							previewImgView.setVisibility(View.VISIBLE);

							// 预览图使用缩略图文件（文件名加“th_”前缀）
							ImageCacheLoader.loadImgWithGlide(parentActivity
									, UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_" + photoName)
									, null
									, previewImgView
									, 10
									, R.drawable.common_default_img_no_border_50dp_3x_r30px
									, -1
									, false, false);
						}
					}
				} catch (Exception e)
				{
					// Any exception in parsing or binding is only logged, so the screen keeps
					// whatever previews were already set.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}


	/**
	 * 右上角“更多”弹出菜单（删除好友）。
	 */
	private class MorePopWindow extends ChoiceItemPopWindow
	{
		private Button btnDelete;
		private Button btnCancel;

		/**
		 * Passes the popup layout and its inner layout id to ChoiceItemPopWindow, together with
		 * the item listener used for the delete button.
		 */
		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick)
		{
			super(context, itemsOnClick, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View contentView)
		{
			// Cancel uses the parent's cancel listener, while delete goes to the listener supplied
			// by showMenuWindow.
			btnDelete = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			btnCancel = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			// 取消按钮
			btnCancel.setOnClickListener(createCancelClickListener());
			// 选择按钮
			btnDelete.setOnClickListener(mItemsOnClick);
		}
	}


	/**
	 * Builds and shows the popup at the bottom centre of the main layout. Its listener first
	 * dismisses the popup, then for the delete button asks for confirmation before running
	 * DeleteFriendAsync on the shown user.
	 */
	public void showMenuWindow()
	{

		// 实例化标题栏弹窗
		menuWindow = new MorePopWindow(FriendInfoActivity.this, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// 隐藏弹窗窗口
				menuWindow.dismiss();
				// The popup listener is also attached to the delete button, so its id decides
				// whether the delete confirmation opens.
				int id = v.getId();
				/** 删除好友的逻辑 */
				if (id == R.id.sns_friend_info_popmenu_dialog_btn_delete)
				{
					new AlertDialog.Builder(self())
							.setTitle(R.string.roster_list_delete_title)
							.setMessage(MessageFormat.format($$(R.string.roster_list_delete_confirm_message), friendInfoForInit.getNickNameWithRemark()))
							.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									new DeleteFriendAsync(self()).execute(friendInfoForInit);
								}
							})
							.setNegativeButton(R.string.general_no, null)
							.show();
				}
			}
		});


		// 显示窗口
		menuWindow.showAtLocation((View)FriendInfoActivity.this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}


	// 相应 startActivityForResult()的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK return early, before the parent's onActivityResult is
		// reached.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		if (requestCode == REQUEST_CODE_FOR_GO_TO_REMARK_EDIT && friendInfoForInit != null)
		{
			// Reloads the friend from the roster rather than using friendInfoForInit, so edited
			// remark values appear. If the uid is no longer found, nothing is redrawn.
			UserEntity ui = imc().getFriendsListProvider().getFriendInfoByUid2(friendInfoForInit.getUser_uid());
			if(ui != null)
				this.refreshToViewForRemark(ui);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * 把从后台获得的最后登陆时间转换到默认时区，并格式化为“yyyy-MM-dd HH:mm”。
	 *
	 * @param latestLoginTimeStr 后台取出的最近登陆时间
	 * @return 转换好的指定格式的最后登陆时间
	 */
	private static String getLatestLoginTimeStr(String latestLoginTimeStr)
	{
		// Converts the server timestamp into the default time zone and formats it as "yyyy-MM-dd
		// HH:mm".
		return TimeToolKit.convertTimstampToDefaultTimeZone(latestLoginTimeStr, "yyyy-MM-dd HH:mm");
	}

}
