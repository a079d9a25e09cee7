/*
 * Shows the contact list in a RecyclerView with three header rows and one footer row. The data
 * comes from two ViewModels scoped to the host Activity: LiveData observers push friend lists,
 * change notices and the unread friend-request count into the adapter. Both ViewModels are
 * reloaded on resume and whenever the fragment becomes visible after its adapter exists. An A–Z
 * index bar scrolls the list to the first friend at or after the chosen letter, shifting each list
 * index by the header count. While the view exists, a received-gift observer is registered with
 * the IM transport listener, and a lazily created gifts popup gets lifecycle and recharge results
 * forwarded to it.
 */
package com.renvovan.rbchat.logic.contact;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.LetterIndexBar;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rbchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rbchat.logic.contact.model.FooterItemValue;
import com.renvovan.rbchat.logic.contact.model.FriendItemValue;
import com.renvovan.rbchat.logic.contact.model.FriendRequestHeaderItemValue;
import com.renvovan.rbchat.logic.contact.model.HeaderItemValue;
import com.renvovan.rbchat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewholder.head.HeaderItemViewHolder;
import com.renvovan.rbchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rbchat.logic.contact.viewmodel.FriendsViewModel;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.List;
import java.util.Observer;

/**
 * 联系人列表界面。
 */
public class FriendListFragment extends DataLoadableFragment
		implements LetterIndexBar.OnLetterIndexSlectionListener, FriendListAdapter.OnItemClickListener {
	private static final String TAG = "FriendListFragment";

	/**
	 * Both ViewModels come from the host Activity's ViewModelProvider, so other fragments of that
	 * Activity share these same instances. They must be set before initViews runs, because
	 * initHeaderViewHolders reads viewModel4FriendsReq.
	 */
	private FriendsViewModel viewModel4Friends;
	private FriendsReqViewModel viewModel4FriendsReq;

	private RecyclerView recyclerView4Friends;
	private LetterIndexBar viewLetterIndexBar;
	private TextView viewLetter4CurrentIndex;
	private FriendListAdapter listAdapter4Friends;
	/**
	 * Can be set through showLetterIndexBar() before any view exists, and initSubViews reads it
	 * later to decide visibility. It defaults to false, so the bar stays hidden unless enabled.
	 */
	private boolean showLetterIndexBar;
	private LinearLayoutManager layoutManager;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		//【注意】此setUserVisibleHint()方法会在onViewCreated()方法之前调用哟。
		if (listAdapter4Friends != null && isVisibleToUser) {
			Log.i(TAG,"@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
			viewModel4Friends.reloadFriendsData();
			viewModel4FriendsReq.reloadUnreadCountData();
		}
	}

	/**
	 * Fragment创建后获取所在Activity共享的好友及好友请求ViewModel。
	 */
	@Override
	public void onCreateAfter() {
		viewModel4Friends = ViewModelProviders.of(getActivity()).get(FriendsViewModel.class);
		viewModel4FriendsReq = ViewModelProviders.of(getActivity()).get(FriendsReqViewModel.class);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 每次界面恢复时刷新好友列表及好友请求未读数
		Log.i(TAG,"@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
		viewModel4Friends.reloadFriendsData();
		viewModel4FriendsReq.reloadUnreadCountData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// 界面销毁时取消礼物接收观察者的注册
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(null);

		// Pauses an existing popup together with its parent view; initSubViews resumes it again
		// when the view is rebuilt.
		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A coin recharge started from the gifts popup comes back here, and only that request code
		// is forwarded so the popup can refresh.
		if (requestCode == ActivityRequestCode.GIFTS_RECHARGE_CIONS_RESULT) {
			if (giftsToolsPopupWindow != null) {
				giftsToolsPopupWindow.forParentAvtivityResult();
			}
		}
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		// The base class builds contentView, which initSubViews needs. initDatas must come after
		// it because its observers use the adapter and the layout manager.
		View v = super.initViews(inflater, container);
		initSubViews();
		initDatas();
		return v;
	}

	private void initSubViews() {
		recyclerView4Friends = contentView.findViewById(R.id.usersRecyclerView);
		viewLetterIndexBar = contentView.findViewById(R.id.quickIndexBar);
		viewLetter4CurrentIndex = contentView.findViewById(R.id.indexLetterTextView);

		// Created through an overridable factory method so subclasses can supply their own
		// adapter.
		listAdapter4Friends = onCreateUserListAdapter();
		listAdapter4Friends.setOnItemClickListener(this);

		// Headers are added in a fixed order, so adapter position 0 is the friend-request row, 1
		// is add-friend and 2 is groups. onHeaderItemClick and the unread-count observer both
		// depend on that order.
		initHeaderViewHolders();
		initFooterViewHolders();
		recyclerView4Friends.setAdapter(listAdapter4Friends);

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView4Friends.setLayoutManager(layoutManager);

		if (showLetterIndexBar) {
			viewLetterIndexBar.setVisibility(View.VISIBLE);
			viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
		} else {
			viewLetterIndexBar.setVisibility(View.GONE);
		}

		receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(getActivity());
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentResume();
	}

	private void initDatas() {
		// 最终显示好友列表用的logic观察者。
		viewModel4Friends.getFriendsDataReloadLiveData().observe(getViewLifecycleOwner(), userInfos -> {
			if (userInfos != null) {
				showContent();
				// A null list is only logged, which leaves the previous rows and the loading state
				// unchanged.
				listAdapter4Friends.setUsers(userInfos);
			} else {
				Log.w(TAG, "【TODO Fix】FriendListFragment.viewModel4Friends.getFriendsDataReloadLiveData().observe()方法中收到的userInfos==null!");
			}
			Log.i(TAG,"@@@@【FriendListFragment】收到reload完成的postValue！");
		});
		// 好友数据变动时刷新可见列表项的观察者。
		viewModel4Friends.getFriendsDataChangedLiveData().observe(getViewLifecycleOwner(), userInfos -> {
			// A change notice does not replace the list; it only rebinds the rows currently on
			// screen.
			notifyVisibleDataSetChanged(layoutManager, listAdapter4Friends);
			Log.i(TAG,"@@@@【FriendListFragment】收到dataChanged完成的postValue！");
		});
		// 好友请求未读数变化的观察者。
		viewModel4FriendsReq.getUnreadCountChangedLiveData().observe(getViewLifecycleOwner(), integer -> {
			// Header 0 is replaced with a value carrying the new count, and notifyItemChanged(0)
			// rebinds that single row.
			listAdapter4Friends.updateHeader(0, new FriendRequestHeaderItemValue(integer));
			listAdapter4Friends.notifyItemChanged(0);

			Log.i(TAG,"@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
		});
	}

	protected FriendListAdapter onCreateUserListAdapter() {
		return new FriendListAdapter(this);
	}

	/**
	 * 初始化Header数据。
	 */
	public void initHeaderViewHolders() {
		// 添加“新的朋友”
		addHeaderViewHolder(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendRequestHeaderItemValue(viewModel4FriendsReq.getUnreadCount()));

		// 添加“添加朋友”
		addHeaderViewHolder(AddFriendItemViewHolder.class, R.layout.contact_item_header_addfriend, new HeaderItemValue());

		// 添加“群聊”
		addHeaderViewHolder(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new HeaderItemValue());
	}

	/**
	 * 初始化Footer数据。
	 */
	public void initFooterViewHolders() {
		// 添加“共有多少个好友“
		addFooterViewHolder(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItemValue());
	}

	/**
	 * Header及Footer动态操作方法：Header数据操作，添加。
	 */
	protected void addHeaderViewHolder(Class<? extends HeaderItemViewHolder> holderClass, int layoutId, HeaderItemValue extData) {
		listAdapter4Friends.addHeaderViewHolder(holderClass, layoutId, extData);
	}

	/**
	 * Header及Footer动态操作方法：Footer数据操作，添加。
	 */
	protected void addFooterViewHolder(Class<? extends FooterItemViewHolder> holderClass, int layoutId, FooterItemValue extData) {
		listAdapter4Friends.addFooterViewHolder(holderClass, layoutId, extData);
	}

	/**
	 * 显示聊天礼品弹窗界面
	 */
	public void showGiftsToolsPopupWindow() {
		// The popup is created once, on first use, and immediately resumed so its state matches
		// the running parent.
		if (giftsToolsPopupWindow == null) {
			giftsToolsPopupWindow = new GiftsToolsPopupWindow(
					true, getActivity(), null);
			giftsToolsPopupWindow.forParentResume();
		}

		giftsToolsPopupWindow.loadGiftsData();
		// Anchored to the fragment's root view, at the bottom and centred horizontally.
		giftsToolsPopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 当触摸A-Z索引条旁右边的浮动大字字母时触发此方法。
	 */
	@Override
	public void onLetterIndexSelected(String letter) {
		viewLetter4CurrentIndex.setVisibility(View.VISIBLE);
		viewLetter4CurrentIndex.setText(letter);

		List<FriendItemValue> users = listAdapter4Friends.getUsers();
		// The floating letter is still shown even when there are no friends; only the scroll is
		// skipped.
		if (users == null || users.isEmpty()) {
			return;
		}
		//滚动到顶部
		if ("\u2191".equalsIgnoreCase(letter)) {
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
		//滚动到好友列表的第一项（紧跟在Header之后）
		else if ("\u2606".equalsIgnoreCase(letter)) {
			layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount(), 0);
		}
		//滚动到指定索引字母对应的好友所在列表中的位置
		else {
			if ("#".equalsIgnoreCase(letter)) {
				for (int i = 0; i < users.size(); i++) {
					FriendItemValue user = users.get(i);
					// "#" needs an exact category match, unlike letters, which use an ordering
					// test.
					if (user.getCategory().equals("#")) {
						layoutManager.scrollToPositionWithOffset(i + listAdapter4Friends.headerCount(), 0);
						break;
					}
				}
			} else {
				for (int i = 0; i < users.size(); i++) {
					FriendItemValue user = users.get(i);
					// This picks the first friend whose category is not before the letter, and the
					// scan only gives the right row if users are sorted by category. For example,
					// with categories A, A, C, the letter "B" and three headers, index 2 ("C") is
					// the first match, so the list scrolls to position 5. If nothing matches, no
					// scroll happens.
					if (user.getCategory().compareTo(letter) >= 0) {
						layoutManager.scrollToPositionWithOffset(i + listAdapter4Friends.headerCount(), 0);
						break;
					}
				}
			}
		}

	}

	@Override
	public void onLetterIndexUnselected() {
		viewLetter4CurrentIndex.setVisibility(View.GONE);
	}

	/**
	 * 是否显示A-Z索引条。
	 */
	public FriendListFragment showLetterIndexBar(boolean show) {
		// The value is stored so a later initSubViews applies it. If the bar already exists, it is
		// updated at once and the listener is attached even when hiding.
		showLetterIndexBar = show;
		if (viewLetterIndexBar != null) {
			viewLetterIndexBar.setVisibility(show ? View.VISIBLE : View.GONE);
			viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
			viewLetterIndexBar.invalidate();
		}
		return this;
	}

	/**
	 * Assumes the views have been created, because both fields are dereferenced without a null
	 * check.
	 */
	public void clearLetterIndexSelected() {
		viewLetter4CurrentIndex.setVisibility(View.GONE);
		viewLetterIndexBar.resetTouchIndex();
	}

	@Override
	public void onFooterItemClick(int index) {
	}

	/**
	 * 好友item点击事件回调。
	 */
	@Override
	public void onFriendItemClick(FriendItemValue itemVal) {
		// Opens the profile screen for the clicked friend's uid.
		QueryFriendInfo.gotoWatchUserInfo(getActivity(), itemVal.getFriendInfo().getUser_uid(), null);
	}

	/**
	 * 头部点击事件回调。
	 *
	 * @param index index为0则表示“新朋友”，为1表示“添加朋友”，为2表示“群组”
	 */
	@Override
	public void onHeaderItemClick(int index) {
		Log.i(TAG, "点击了头item，index=" + index + "!!!!!!!");

		// Indexes follow the order of the rows added in initHeaderViewHolders; any other index
		// does nothing.
		if (index == 0) {
			startActivity(IntentFactory.createVerificationRemindersActivityIntent(getActivity()));
		} else if (index == 1) {
			startActivity(IntentFactory.createFindFriendIntent(getActivity()));
		}  else if (index == 2) {
			startActivity(IntentFactory.createGroupsIntent(getContext(), false));
		}
	}

	@Override
	protected int contentLayout() {
		return R.layout.contact_list_fragment;
	}

	/**
	 * Stays null until showGiftsToolsPopupWindow is first called, which is why every lifecycle
	 * forwarding checks for null.
	 */
	private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
	// 礼物接收通知观察者
	private Observer receivedGiftObserverForCommonUI = null;
}
