package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rbchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivity;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序消息列表页面的自定义标题栏功能处理的包装类。
 */
public class AlarmsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private static final String TAG = AlarmsFragmentTitleWrapper.class.getSimpleName();


	/**
	 * These ids tie each MenuItem to its branch in the click switch. They must stay distinct and
	 * match the ids set on the items.
	 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;

	private FloatMenu floatMenu_forAddButton = null;

	private AlarmsViewModel viewModel4Alarms = null;
	private FriendsReqViewModel viewModel4FriendReq = null;

	private Button btnAdd;
	private Button btnAllRead;
	private Button btnSearch;

	public AlarmsFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		super(parentActivity);

		// Both view models are scoped to the activity. Anything that requests these classes from
		// the same activity gets the same instances, so doAllRead's clears reach them.
		this.viewModel4Alarms = new ViewModelProvider(parentActivity).get(AlarmsViewModel.class);
		this.viewModel4FriendReq = new ViewModelProvider(parentActivity).get(FriendsReqViewModel.class);
	}

	public void loadTitle()
	{
		// Reset first: it clears text, listeners and visibility on the cached buttons before the
		// init methods reconfigure them.
		resetTitle();

		// 初始化右则“+”按钮
		initAddButton();
		// 初始化搜索按钮
		initSearchButton();

		// 初始化标题栏左端的“全已读”按钮
		initAllReadButton();
	}

	/**
	 * 程序主界面“+”按钮的处理。
	 */
	private void initAddButton()
	{
		// The menu is built once per wrapper. Later loadTitle calls only point it at the button
		// fetched for that call.
		if(floatMenu_forAddButton == null)
			initFLoatMenu_forAddButton();

		btnAdd = getTitleBar().getRightGeneralButton(R.drawable.main_alarms_head_right_btn);
		btnAdd.setOnClickListener( view -> {
			floatMenu_forAddButton.show();
		});

		floatMenu_forAddButton.setTargetView(btnAdd);
	}

	/**
	 * “全已读”按钮的处理。
	 */
	private void initAllReadButton()
	{
		// The left back button slot is reused as the "all read" button.
		btnAllRead = getTitleBar().getLeftBackButton();
		btnAllRead.setText(parentActivity.getString(R.string.main_alarms_clear_all_unread));
		btnAllRead.setBackgroundResource(R.drawable.main_alarms_allread_btn);
		// Visible only when read_state is 1. Any other value hides it.
		if(MyApplication.serviceSetting.getRead_state() == 1)
			btnAllRead.setVisibility(View.VISIBLE);
		else
			btnAllRead.setVisibility(View.GONE);
		// The cast assumes the button sits in a LinearLayout and throws ClassCastException
		// otherwise.
		LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) btnAllRead.getLayoutParams();
		lParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lParam.height = WidgetUtils.dip2px(parentActivity, 26.0F);
		lParam.leftMargin = WidgetUtils.dip2px(parentActivity, 14.0F);
		//---------------------------------------------------------------------------上：布局样式;下，文字、图标样式
		btnAllRead.setTextSize(12.0F);
		btnAllRead.setTextColor(parentActivity.getResources().getColor(R.color.common_btn_text_color_red));
		btnAllRead.setTypeface(null, Typeface.NORMAL);
		btnAllRead.setPadding(WidgetUtils.dip2px(parentActivity, 10.0F), WidgetUtils.dip2px(parentActivity, 0.0F), WidgetUtils.dip2px(parentActivity, 10.0F), WidgetUtils.dip2px(parentActivity, 0.0F));
		WidgetUtils.setDrawLeft(parentActivity, R.drawable.main_alarms_head_allread_btn_ico2_2, btnAllRead);
		btnAllRead.setCompoundDrawablePadding(WidgetUtils.dip2px(parentActivity, 4.0F));

		//---------------------------------------------------------------------------事件处理注册
		btnAllRead.setOnClickListener(view-> {
			new AlertDialog.Builder(parentActivity)
					.setTitle(R.string.general_are_u_sure)
					.setMessage(R.string.allReadMessage)
					.setPositiveButton(R.string.general_yes, (di,i)->{
						doAllRead();
					})
					.setNegativeButton(R.string.general_no, null)
					.show();
		});
	}

	private void initSearchButton()
	{
		btnSearch = getTitleBar().getLeftGeneralButton(R.drawable.common_title_btn_search);
		btnSearch.setOnClickListener( view -> {
			Intent it = new Intent(parentActivity, SearchMainActivity.class);
			parentActivity.startActivity(it);
		});
	}

	/**
	 * 修改标题栏左边“全已读”按钮的文字颜色
	 * 和左侧图标颜色。
	 *
	 * @param color
	 */
	public void setLeftTitleColor(int color) {
		btnAllRead.setTextColor(color);
		// Compound drawable tint is applied only on API 23 and above. On older versions only the
		// text color changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			TextViewCompat.setCompoundDrawableTintList(btnAllRead, ColorStateList.valueOf(color));
		}
	}

	/**
	 * 程序主界面“消息”Tab标题栏右端“+”按钮浮动菜单的数据初始化。
	 */
	private void initFLoatMenu_forAddButton()
	{
		final List<MenuItem> lstData = new ArrayList<MenuItem>();
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_add_friend)).setItemResId(R.drawable.main_alarms_floatmenu_adduser).setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_create_group)).setItemResId(R.drawable.main_alarms_floatmenu_addgroup).setItemActionId(FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON));
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_scan)).setItemResId(R.drawable.main_alarms_floatmenu_scan).setItemActionId(FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON));


		// A null listener is passed here because the item click listener is set just below.
		floatMenu_forAddButton = new FloatMenu(parentActivity, null/*点击事件在外部手动添加*/, 140);
		floatMenu_forAddButton.items(lstData);

		floatMenu_forAddButton.setOnItemClickListener((iv, position) -> {
			// position indexes lstData, the same list given to items(), so menu positions follow
			// list order.
			MenuItem item = lstData.get(position);
			if(item != null)
			{
				switch (item.getItemActionId())
				{
					case FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON:
					{
						parentActivity.startActivity(IntentFactory.createFindFriendIntent(parentActivity));
						break;
					}
					case FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON:
					{
						parentActivity.startActivity(IntentFactory.createGroupMemberActivityIntent(parentActivity, 0, null, true, null));
						break;
					}
					case FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON:
					{
						QRCodeScanActivity.gotoQrCodeScan(parentActivity);
						break;
					}
				}
			}
		});
	}

	/**
	 * 执行“全已读”标记操作。
	 */
	private void doAllRead()
	{
		// 清除消息及好友请求的未读计数
		if(viewModel4Alarms != null)
			viewModel4Alarms.clearAllAlarmsAndBBSUnread();

		// Stores the current time as the latest-read friend request moment, so requests up to now
		// count as read.
		if(viewModel4FriendReq != null) {
			viewModel4FriendReq.clearUnreadCountData();
			PreferencesToolkits.setHasReadLatestFriendReqTimestamp(MyApplication.getInstance2(), System.currentTimeMillis());
		}
	}
}
