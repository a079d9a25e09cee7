package com.renvovan.rbchat.logic.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovan.lan.fragment.ExploreFragment;
import com.renvovan.lan.fragment.ZoneFragment;
import com.renvovan.mall.MainFragment;
import com.renvovan.mall.logic.shop.ShopCarProvider;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.lan.view.HoldViewPager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.contact.FriendListFragment;
import com.renvovan.rbchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rbchat.logic.more.MyFragment;
import com.renvovan.rbchat.logic.main.mainimpl.AbstractMainActivity;
import com.renvovan.rbchat.logic.main.mainimpl.AlarmsFragmentTitleWrapper;
import com.renvovan.rbchat.logic.main.mainimpl.FriendListFragmentTitleWrapper;
import com.renvovan.rbchat.logic.main.mainimpl.MallFragmentTitleWrapper;
import com.renvovan.rbchat.logic.main.mainimpl.MyFragmentTitleWrapper;
import com.renvovan.rbchat.logic.main.mainimpl.NavigationBageViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a page per tab of the bottom navigation bar, each with its own title bar;
 * the conversation list is the first.
 */
public class MainActivity extends AbstractMainActivity
{
	private HoldViewPager contentViewPager;
	private BottomNavigationView bottomNavigationView;

	private AlarmsFragment alarmsFragment;
	private AlarmsFragmentTitleWrapper alarmsTitleWrapper;
	private NavigationBageViewWrapper alarmsBadge;

	private FriendListFragment friendListFragment;
	private FriendListFragmentTitleWrapper friendsTitleWrapper;
	private NavigationBageViewWrapper friendsBadge;

	private MyFragment myFragment;
	private MyFragmentTitleWrapper myTitleWrapper;

	private MainFragment mallFragment;
	private MallFragmentTitleWrapper mallTitleWrapper;

	/** The zone page (settings page_state): first of all, shown without the bars; null when off. */
	private ZoneFragment zoneFragment;
	/** The pages: the zone page when on, then one per item of the bottom navigation bar, in its order. */
	private final List<Fragment> pages = new ArrayList<>();
	/** How many pages come before those of the bottom navigation bar's items. */
	private int firstItemPage;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.main_activity_titleBar;
		setContentView(R.layout.main_activity);
		goHomeOnBackPressed = true;

		contentViewPager = findViewById(R.id.contentViewPager);
		bottomNavigationView = findViewById(R.id.bottomNavigationView);

		alarmsFragment = new AlarmsFragment();
		alarmsTitleWrapper = new AlarmsFragmentTitleWrapper(this);
		friendListFragment = new FriendListFragment().showLetterIndexBar(true);
		friendsTitleWrapper = new FriendListFragmentTitleWrapper(this, friendListFragment);
		myFragment = new MyFragment();
		myTitleWrapper = new MyFragmentTitleWrapper(this);
		mallFragment = new MainFragment();
		mallTitleWrapper = new MallFragmentTitleWrapper(this);
		if(MyApplication.serviceSetting.getPage_state() == 1)
			pages.add(zoneFragment = new ZoneFragment());
		firstItemPage = pages.size();
		pages.add(alarmsFragment);
		pages.add(friendListFragment);
		pages.add(mallFragment);
		if(MyApplication.serviceSetting.getExplore_state() == 1)
			pages.add(new ExploreFragment());
		else
			bottomNavigationView.getMenu().removeItem(R.id.main_navigation_explore);
		pages.add(myFragment);

		// The fragments get setUserVisibleHint when their page is shown: they load their data then.
		contentViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)
		{
			@NonNull
			@Override
			public Fragment getItem(int position)
			{
				return pages.get(position);
			}

			@Override
			public int getCount()
			{
				return pages.size();
			}
		});
		contentViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if(position >= firstItemPage)
					bottomNavigationView.getMenu().getItem(position - firstItemPage).setChecked(true);
				loadTitle(position);
			}
		});
		bottomNavigationView.setOnNavigationItemSelectedListener((MenuItem item) -> {
			contentViewPager.setCurrentItem(firstItemPage + indexOf(item));
			return true;
		});
		loadTitle(0);

		ViewGroup alarmsItem = (ViewGroup) ((ViewGroup) bottomNavigationView.getChildAt(0)).getChildAt(0);
		alarmsBadge = new NavigationBageViewWrapper(this, alarmsItem);
		alarmsItem.addView(alarmsBadge.getBadgeLayoutView());
		new ViewModelProvider(this).get(AlarmsViewModel.class).getAlarmsLiveData().observe(this, o -> refreshAlarmsBadge());

		// The badge of the contacts tab: the unread friend requests.
		ViewGroup friendsItem = (ViewGroup) ((ViewGroup) bottomNavigationView.getChildAt(0)).getChildAt(1);
		friendsBadge = new NavigationBageViewWrapper(this, friendsItem);
		friendsItem.addView(friendsBadge.getBadgeLayoutView());
		FriendsReqViewModel friendsReqViewModel = new ViewModelProvider(this).get(FriendsReqViewModel.class);
		friendsReqViewModel.getUnreadCountChangedLiveData().observe(this, count -> friendsBadge.setNumber(count));
		friendsReqViewModel.reloadUnreadCountData();
	}

	private int indexOf(MenuItem item)
	{
		for(int i = 0; i < bottomNavigationView.getMenu().size(); i++)
		{
			if(bottomNavigationView.getMenu().getItem(i) == item)
				return i;
		}
		return 0;
	}

	private void loadTitle(int position)
	{
		Fragment page = pages.get(position);
		// the zone and explore pages show their own title; the zone page hides the navigation bar
		// too, its message button shows it again
		getCustomeTitleBar().setVisibility(page instanceof com.renvovan.lan.fragment.BaseFragment ? View.GONE : View.VISIBLE);
		bottomNavigationView.setVisibility(page == zoneFragment ? View.GONE : View.VISIBLE);
		mallTitleWrapper.clearShopCarCountView();
		if(page == myFragment)
			myTitleWrapper.loadTitle();
		else if(page == friendListFragment)
			friendsTitleWrapper.loadTitle();
		else if(page == mallFragment)
		{
			mallTitleWrapper.loadTitle();
			refreshShopCarCount();
		}
		else if(page == alarmsFragment)
			alarmsTitleWrapper.loadTitle();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// back from the cart or a goods page, where the cart may have changed
		if(pages.get(contentViewPager.getCurrentItem()) == mallFragment)
			refreshShopCarCount();
	}

	/** The mall's title bar shows the number of goods in the cart, as the server has it. */
	private void refreshShopCarCount()
	{
		new ShopCarProvider.DataRefreshAsyncTask(this, imc().getRobotimeMall().getShopCarProvider())
		{
			@Override
			protected void _dataLoadSucess()
			{
				mallTitleWrapper.refreshShopCarCountShow();
			}
		}.execute();
	}

	/** The badge of the conversations tab: the unread count of all conversations. */
	private void refreshAlarmsBadge()
	{
		int unread = 0;
		for(AlarmDto al : imc().getAlarmsProvider().getAlarmsData().getDataList())
			unread += CommonUtils.getIntValue(al.getFlagNum(), 0);
		alarmsBadge.setNumber(unread);
		if(zoneFragment != null)
			zoneFragment.setNumber(unread);
	}

	/**
	 * The conversation list keeps the point of each touch (its long-press menu shows there).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		alarmsFragment.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
