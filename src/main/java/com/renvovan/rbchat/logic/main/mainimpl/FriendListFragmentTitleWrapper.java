package com.renvovan.rbchat.logic.main.mainimpl;

import android.content.Intent;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.contact.FriendListFragment;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivity;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Title bar wrapper for the friend list page: a search button on the left and a "more" button with
 * a float menu on the right.
 */
public class FriendListFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private FriendListFragment fragment = null;

	/**
	 * Action ids matched by the click switch. They must stay distinct and equal to the ids set on
	 * the MenuItems.
	 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;

	private FloatMenu floatMenu = null;

	private Button btnMore = null;

	private Button btnSearch;

	public FriendListFragmentTitleWrapper(ActivityRoot parentActivity, FriendListFragment fragment)
	{
		super(parentActivity);

		this.fragment = fragment;
	}

	private void initSearchButton()
	{
		btnSearch = getTitleBar().getLeftGeneralButton(R.drawable.common_title_btn_search);
		btnSearch.setOnClickListener( view -> {
			Intent it = new Intent(parentActivity, SearchMainActivity.class);
			parentActivity.startActivity(it);
		});
	}

	public void loadTitle()
	{
		resetTitle();

		// 初始化浮动菜单
		if(floatMenu == null)
			initFloatMenu();

		// “更多”按钮
		btnMore = getTitleBar().getRightGeneralButton(R.drawable.roster_list_view_more_btn);

		// 搜索按钮
		initSearchButton();
		// 侦听和显示浮动菜单
		btnMore.setOnClickListener( view -> {
			floatMenu.show();
		});

		// Re-targets the menu to the button fetched on this call, since each loadTitle fetches the
		// right button again.
		floatMenu.setTargetView(btnMore);
	}

	/**
	 * “更多”按钮浮动菜单的数据初始化。
	 */
	private void initFloatMenu()
	{
		final List<MenuItem> lstData = new ArrayList<MenuItem>();
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_add_friend)).setItemResId(R.drawable.main_alarms_floatmenu_adduser).setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_create_group)).setItemResId(R.drawable.main_alarms_floatmenu_addgroup).setItemActionId(FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON));
		lstData.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_scan)).setItemResId(R.drawable.main_alarms_floatmenu_scan).setItemActionId(FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON));

		// A null listener is passed because the item click listener is attached right after items
		// are set.
		floatMenu = new FloatMenu(parentActivity, null/*点击事件在外部手动添加*/, 130);
		floatMenu.items(lstData);

		floatMenu.setOnItemClickListener((iv, position) -> {
			// position indexes lstData, the list given to items(), so menu order decides which
			// action runs.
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

}
