package com.renvovan.rbchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.utils.StringUtils;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rbchat.Const;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rbchat.logic.alarm.impl.BBSAlarmUIWrapper;
import com.renvovan.rbchat.logic.alarm.impl.NetConnectionFaildHintWrapper;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.BroadcastToolKits;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.renvovan.rbchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App主界面 - 会话（alarms）界面。
 */
public class AlarmsFragment extends DataLoadableFragment
{
	private static final String TAG = AlarmsFragment.class.getSimpleName();

	/** 此界面的ViewModel */
	private AlarmsViewModel viewModel4Alarms;
	/** 会话的列表界面 */
	private RecyclerView listView;
	/** 会话列表的Adapter */
	private AlarmsListAdapter listAdapter;
	/**
	 * 长按弹出浮动菜单-删除menuItem id。
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private final int CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW = 1;
	/**
	 * 长按弹出浮动菜单-置顶ID。
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 2;
	/**
	 * 长按弹出浮动菜单-取消置顶ID。
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 3;
	/**
	 * 长按弹出浮动菜单-标为已读ID。
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private final int CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW = 4;
	/**
	 * 长按弹出浮动菜单-标为未读ID。
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private final int CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW = 5;
	/**
	 * 浮动菜单在屏幕上的显示起址。
	 */
	private final Point floatMenuShowPoint_forListView = new Point();

	private LinearLayoutManager layoutManager = null;
	/**
	 * 没有任何会话信息时的UI.
	 */
	private LinearLayout llNoAlarms = null;

	/** “网络未连接”提示条UI operation */
	private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;

	/** “系统公告列表有最新内容”提示条UI operation */
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;

	/**
	 * 长按item对应的会话索引位置。
	 */
	private int currentLongPressedItemIndex = -1;

	/**
	 * Registered in _initBroadCastReciever and unregistered in onDestroyView.
	 */
	private BroadcastReceiver friendRemarkChangedBR = null;

	public AlarmsFragment()
	{
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);

	    // This can be called before initViews has built the list. A null adapter means there is
	    // nothing to refresh yet, so loading is skipped.
	    if(listAdapter == null)
	        return;

	    if(isVisibleToUser)
	    {
			Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... "+System.currentTimeMillis());

	    	viewModel4Alarms.loadAlarmsData();
	    }
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Data is reloaded on every resume, in addition to when the page becomes visible.
		viewModel4Alarms.loadAlarmsData();

		if(bbsAlarmUIWrapper != null)
		{
			bbsAlarmUIWrapper.onParentResume();
		}

		Log.i(TAG, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
	}

	@Override
	public void onCreateAfter()
	{
		// 以Activity为scope范围，获得本界面（Fragment）的ViewModel
		this.viewModel4Alarms = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		View root = super.initViews(inflater, container);

		this.llNoAlarms = root.findViewById(R.id.main_alarms_list_noAlarmsLL);
		// Order matters here. The list adapter must exist before the receiver and observers, which
		// call listAdapter. _initOtherUI must run before _initLiveDataObserver, because the BBS
		// observer calls bbsAlarmUIWrapper without a null check.
		_initListView(root);
		_initExtraDatas();
        _initOtherUI(root);

        _initBroadCastReciever();
        _initLiveDataObserver();

		return root;
	}

	private void _initLiveDataObserver()
	{
		Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");

		// 会话列表数据的观察者
		this.viewModel4Alarms.getAlarmsLiveData().observe(getViewLifecycleOwner(), alarms -> {
						showContent();
						listAdapter.notifyDataSetChanged();

						Log.i(TAG, "@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，" +
								"viewModel4Alarms.hash="+viewModel4Alarms.hashCode());
					});

		// 网络连接变化时的通知LiveData观察者
		this.viewModel4Alarms.getNetConnectionChangeLiveData().observe(getViewLifecycleOwner(), (d) -> {
						if(netConnectionFaildHintWrapper != null)
							netConnectionFaildHintWrapper.refreshUI();

						Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
			});

		// BBS公告栏UI的监听LiveData观察者
		this.viewModel4Alarms.getBbsAlarmLiveData().observe(getViewLifecycleOwner(), (bbsAlarm) -> {
				// A null BBS value is ignored, so the wrapper keeps whatever it last showed.
				if(bbsAlarm != null)
					bbsAlarmUIWrapper.refreshData(bbsAlarm);
				Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
		});
	}

	/**
	 * 初始化主界面的会话列表界面及数据.
	 *
	 * @param root AlarmsFragment对应的页面根View
	 */
	private void _initListView(View root)
	{
		listView = (RecyclerView) root.findViewById(R.id.main_alarms_list_listView);
		// Tells RecyclerView that adapter changes never alter its own size, so it can skip
		// relayout of itself on item updates.
		listView.setHasFixedSize(true);
		//创建线性分割线
		DividerItemDecoration divider = new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL);
		divider.setDrawable(ContextCompat.getDrawable(c(), R.drawable.main_alarms_listview_divider));
		listView.addItemDecoration(divider);
		//注意这里采用单列而不是网格
		this.layoutManager = new LinearLayoutManager(c());
		listView.setLayoutManager(layoutManager);

		// 设置列表的Adapter
		this.listAdapter = new AlarmsListAdapter(a(), createOnItemClickListener(), creteOnLongClickListener());
		listView.setAdapter(listAdapter);
	}

	/**
	 * 初始化主界面中除列表外的其它UI。
	 *
	 * @param root AlarmsFragment对应的页面根View
	 */
	private void _initOtherUI(View root)
	{
		netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(AlarmsFragment.this, root);
		bbsAlarmUIWrapper = new BBSAlarmUIWrapper(AlarmsFragment.this, root);
	}

	/**
	 * 广播接收器初始化。
	 */
	protected void _initBroadCastReciever()
	{
		this.friendRemarkChangedBR = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String friendUid = intent.getStringExtra("friend_uid");
				String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
				Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");

				// A friend's remark shows in both the friend-chat row (4) and the private-chat row
				// (5) for the same uid, so both are looked up. -1 means that row is not in the
				// list.
				int index = imc().getAlarmsProvider().getAlarmIndex(4, friendUid);
				if(index != -1)
				{
					listAdapter.notifyItemChanged(index);
					Log.i(TAG, "【好友备注更新】当前列表item ui显示刷新成功！");
				}

				int privateChatIndex = imc().getAlarmsProvider().getAlarmIndex(5, friendUid);
				if(privateChatIndex != -1)
				{
					listAdapter.notifyItemChanged(privateChatIndex);
					Log.i(TAG, "【好友备注更新】当前列表item ui显示刷新成功！");
				}
			}
		};
		BroadcastToolKits.friendRemarkChanged_REGISTER(c(), friendRemarkChangedBR);
	}

	@Override
	public void onDestroyView()
	{
		// 取消监听好友备注变动广播
		BroadcastToolKits.friendRemarkChanged_UNREGISTER(c(), friendRemarkChangedBR);

		Log.i(TAG, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");

		super.onDestroyView();
	}

	/**
	 * 点列表项item时的回调listener。
	 */
	private ARecyclerViewAdapter.OnItemClickListener createOnItemClickListener()
	{
		return new ARecyclerViewAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(int index)
			{
				AlarmDto al = listAdapter.getItem(index);
				if(al == null)
					return;

				// === 好友添加请求
				if(al.getAlarmType() == 1)
				{
					// 跳到验证提醒页面
					startActivity(IntentFactory.createVerificationRemindersActivityIntent(a()));
				}
				// === 临时聊天消息
				else if(al.getAlarmType() == 8)
				{
					final String _dataId = al.getDataId();
					final String _title = al.getTitle();
					// 不是好友时，直接进入临时聊天界面
					if(!imc().getFriendsListProvider().isUserInRoster2(_dataId))
					{
						gotoSingleChattingActivity(a(), _dataId, _title, null, 0);
					}
					// 已经是好友时，需要提示并更新会话类型，然后再进入好友聊天界面
					else
					{
						// On confirm, the row's type is changed from temp chat (8) to friend chat
						// (4) before navigating. gotoSingleChattingActivity re-checks the roster
						// itself and opens the normal chat.
						new AlertDialog.Builder(c())
								.setTitle($$(R.string.general_prompt))
								.setMessage("\""+_title+"\"已经是你的好友了，将自动删除遗留的陌生人聊天信息后进入好友聊天界面。")
								.setPositiveButton($$(R.string.general_got_it), (dialog, which) ->
								{
									// 更新AlarmType为好友聊天类型
									imc().getAlarmsProvider().updateAlarmType(al.getAlarmType(), al.getDataId(), 4, true);
									// 跳到单个聊天界面
									gotoSingleChattingActivity(a(), _dataId, _title, null, 0);
								})
								.show();
					}
				}
				// === 好友聊天
				else if(al.getAlarmType() == 4)
				{
					final String _dataId = al.getDataId();
					final String _title = al.getTitle();

					// 对方已不是好友时，先把此item的AlarmType更新为临时聊天类型，然后再进入聊天界面
					if(!imc().getFriendsListProvider().isUserInRoster2(_dataId))
					{
						// The type is switched to temp chat first. gotoSingleChattingActivity then
						// sees the user is not in the roster and opens the temp chat screen.
						imc().getAlarmsProvider().updateAlarmType(al.getAlarmType(), al.getDataId(), 8, true);
					}

					// 跳到单个聊天界面
					gotoSingleChattingActivity(a(), _dataId, _title, null, 0);
				}
				// === 私密聊天
				else if(al.getAlarmType() == 5)
				{
					final String _dataId = al.getDataId();
					final String _title = al.getTitle();
					// 跳到用户聊天界面
					gotoSingleChattingActivity(a(), _dataId, _title, null, 3);
				}
				// === 好友添加请求被拒绝通知
				else if(al.getAlarmType() == 2)
				{
					QueryFriendInfo.gotoWatchUserInfo(a(), al.getDataId(),null);
				}
				// 群聊信息
				else if(al.getAlarmType() == 9)
				{
					final String _gid = al.getDataId();
					final String _gname = al.getTitle();
					Log.i(TAG, "从首页点击进入群聊：gid=" + _gid + ", gname=" + _gname);
					// If either the group id or name is null, the click does nothing at all.
					if (_gid != null && _gname != null)
					{
						startActivity(IntentFactory.createGroupChatIntent(a(), _gid, _gname));
					}
				}
				// === 帮助界面
				else if(al.getAlarmType() == 6)
				{
					startActivity(IntentFactory.createHelpActivityIntent(a(), 0, true));
				}
				// === Q&A咨询
				else if(al.getAlarmType() == 7)
				{
					startActivity(IntentFactory.createCommonWebActivity2Intent(a()
							, (ToolKits.isChinese_SimplifiedChinese()?Const.RBCHAT_QNA_CN_URL:Const.RBCHAT_QNA_EN_URL)
							, $$(R.string.main_alarms_list_view_qna_title)
							, true));
				}
				else
				{
					WidgetUtils.showToast(a(), "无效的会话类型！");
				}
			}


		};
	}

	private ARecyclerViewAdapter.OnLongClickListener creteOnLongClickListener()
	{
		return new ARecyclerViewAdapter.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(int index)
			{
				// 长按时会弹出浮动菜单
				if(!listAdapter.checkIndexValid(index))
					return true;

				currentLongPressedItemIndex = index;
				AlarmDto al = (AlarmDto) listAdapter.getListData().get(
						currentLongPressedItemIndex);

				ArrayList<MenuItem> menuItems = new ArrayList<>();
				addContextMenuItems_forListView(menuItems, al);

				FloatMenu floatMenu = new FloatMenu(a(), 130);
				floatMenu.items(menuItems);
				floatMenu.setOnItemClickListener((view, position) ->
				{
					// position indexes into menuItems exactly as it was handed to floatMenu.items.
					MenuItem item = menuItems.get(position);
					if (item != null)
					{
						fireContextMenuItemSelected_forListView(item);
					}
				});
				floatMenu.show(floatMenuShowPoint_forListView);

				return true;
			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// 长按回调中拿不到点击点的屏幕坐标，所以在这里记下按下时的
			// 坐标，用作浮动菜单的显示位置。
			floatMenuShowPoint_forListView.x = (int) ev.getRawX();
			floatMenuShowPoint_forListView.y = (int) ev.getRawY();

		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 构建会话列表上下文菜单的菜单项。
	 *
	 * @param items 构建后的上下文菜单项
	 * @param al 本次长按菜单对应的会话数据对象
	 */
	protected void addContextMenuItems_forListView(ArrayList<MenuItem> items, AlarmDto al)
	{
		if(items == null)
			return;

		// Pin and read/unread are offered only for group, friend, temp and private chats. Every
		// other type gets only the delete item.
		if(al.getAlarmType() == 9
				|| al.getAlarmType() == 4
				|| al.getAlarmType() == 8
				|| al.getAlarmType() == 5)
		{
			if(al.isAlwaysTop())
			{
				items.add(new MenuItem().setItem($$(R.string.sns_chat_info_activity_clear_top_btn_title)).setItemResId(R.drawable.main_alarms_menu_item_uptop_ico).setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			}
			else
			{
				items.add(new MenuItem().setItem($$(R.string.sns_chat_info_activity_clear_top_btn_title)).setItemResId(R.drawable.main_alarms_menu_item_top_ico).setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			}
			// A flagNum that is missing or not a number is read as 0, so the menu offers "mark
			// unread".
			if(CommonUtils.getIntValue(al.getFlagNum(), 0) > 0)
			{
				items.add(new MenuItem().setItem("设为已读").setItemResId(R.drawable.main_alarms_menu_item_read_ico).setItemActionId(CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW));
			}
			else
				items.add(new MenuItem().setItem("设为未读").setItemResId(R.drawable.main_alarms_menu_item_unread_ico).setItemActionId(CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW));
		}
		// 所有消息类型都有删除菜单
		items.add(new MenuItem().setItem($$(R.string.general_delete)).setItemResId(R.drawable.main_alarms_menu_item_del_ico).setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW));
	}

	/**
	 * 触发上下文菜单项时的处理事件。
	 *
	 * @param item 被点的上下文菜单项
	 */
	protected void fireContextMenuItemSelected_forListView(MenuItem item)
	{
		// The row is looked up in the provider's alarm list by the index recorded at long-press,
		// not passed in with the menu item, so currentLongPressedItemIndex must still point at the
		// pressed row when the menu is clicked.
		AlarmDto al = (AlarmDto) imc().getAlarmsProvider()
				.getAlarmsData()
				.getDataList()
				.get(currentLongPressedItemIndex);

		switch (item.getItemActionId())
		{
			case CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW:
				// System-defined conversations are refused here, before any confirmation dialog is
				// shown.
				if(al != null && AlarmsProvider.isSystemDefineAlarm(al.getAlarmType()))
				{
					// 系统定义的会话不能被删除
					WidgetUtils.showToast(c(), $$(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
				}
				else
				{
					// 非系统定义的会话可以删除

					new AlertDialog.Builder(c())
							.setTitle(
									$$(R.string.general_are_u_sure))
							.setMessage(
									$$(R.string.main_alarms_list_view_delete_item_hint))
							.setPositiveButton(
									$$(R.string.general_ok),
									(dialog, which) ->
											imc().getAlarmsProvider().removeAlarm(c(), currentLongPressedItemIndex, true))
							.setNegativeButton(
									$$(R.string.general_cancel), null)
							.show();

				}

				break;
			// 指定会话为置顶
			case CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				imc().getAlarmsProvider().setAlwaysTop(c(), true, al);
				// Only the pressed row is refreshed. Any reordering caused by the pin change is
				// not reflected until the list data is reloaded.
				listAdapter.notifyItemChanged(currentLongPressedItemIndex);
				break;
			// 指定会话为已读
			case CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW:
				imc().getAlarmsProvider().setupReadOrUnread(c(), al, true);
				// The observer ignores the posted value and only calls showContent() and
				// notifyDataSetChanged(), so null works purely as a refresh signal. postValue also
				// lets the refresh run later on the main thread.
				viewModel4Alarms.getAlarmsLiveData().postValue(null);
				break;
			// 指定会话为未读
			case CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW:
				imc().getAlarmsProvider().setupReadOrUnread(c(), al, false);
				viewModel4Alarms.getAlarmsLiveData().postValue(null);
				break;
			// 取消会话置顶
			case CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				imc().getAlarmsProvider().setAlwaysTop(c(), false, al);
				listAdapter.notifyItemChanged(currentLongPressedItemIndex);
				break;
		}
	}

	/**
	 * 启动聊天界面（能根据用户和好友关系，自动区分是临时聊天界面还是普通聊天界面）。
	 *
	 * @param ctx 上下文对象
	 * @param uid 本次聊天对方的uid
	 * @param nickname 本次聊天对方的nickname（用于临时聊天）
	 * @param gotoChattingMsgId 进入聊天界面后要高亮定位的聊天记录指纹
	 * @param chatType 聊天的类型（0为普通聊天，3为私密聊天；对临时聊天无效）
	 */
	public static void gotoSingleChattingActivity(Context ctx, String uid, String nickname, String gotoChattingMsgId, int chatType)
	{
		if(uid != null)
		{
			// A null uid does nothing. Roster membership alone decides between the normal chat and
			// the temp chat, and chatType is used only for the normal chat.
			if(MyApplication.getInstance2().getIMClientManager()
					.getFriendsListProvider().isUserInRoster2(uid))
			{
				Intent intent = IntentFactory.createChatIntent(ctx, uid, false, 0L, chatType);
				intent.putExtra("__highlight_msg_fp__", gotoChattingMsgId);

				ctx.startActivity(intent);
			}
			else
			{
				Intent intent = IntentFactory.createTempChatIntent(ctx, uid, nickname);
				intent.putExtra("__highlight_msg_fp__", gotoChattingMsgId);

				ctx.startActivity(intent);
			}
		}
	}

	/**
	 * 启动群聊界面。
	 *
	 * @param ctx 上下文对象
	 * @param gid 要启动哪个群聊天的群id
	 * @param groupEntity 如果是null，会在这里从内存中的群列表再获取一次，否则直接使用此参数
	 * @param gotoChattingMsgId 进入聊天界面后要高亮定位的聊天记录指纹
	 */
	public static void gotoGroupChattingActivity(Context ctx, String gid, GroupEntity groupEntity, String gotoChattingMsgId)
	{
		// 要聊天的群信息
		GroupEntity group = groupEntity != null?groupEntity:(MyApplication.getInstance2().getIMClientManager()
						.getGroupsProvider().getGroupInfoByGid(gid));

		// The passed groupEntity wins; the in-memory group list is used only when it is null.
		// Nothing starts unless the group, its id and its name are all present.
		if(group != null)
		{
			final String groupName = group.getG_name();
			if(gid != null && groupName != null)
			{
				Intent intent = IntentFactory.createGroupChatIntent(ctx, gid, groupName);
				intent.putExtra("__highlight_msg_fp__", gotoChattingMsgId);

				ctx.startActivity(intent);
			}
		}
	}

	/**
	 * 供子类初始化额外数据。
	 */
	protected void _initExtraDatas() {}

	@Override
	protected int contentLayout() {
		return R.layout.main_alarms_fragment;
	}

	private class AlarmsListAdapter extends ARecyclerViewAdapter<AlarmDto>
	{
		public AlarmsListAdapter(Activity activity, OnItemClickListener listener,
								 OnLongClickListener longClickListener)
		{
			super(activity, R.layout.main_alarms_fragment_list_item, listener, longClickListener);
		}

		@Override
		protected List<AlarmDto> createListData()
		{
			// The adapter lists the alarm provider's data list, the same list the menu handler
			// indexes into.
			return imc().getAlarmsProvider().getAlarmsData().getDataList();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new LinearViewHolder(this.layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);

			LinearViewHolder vh = (LinearViewHolder) holder;

			AlarmDto al = this.listData.get(position);

			// 要显示“静音”小喇叭吗
			boolean silent = isSilent(al.getAlarmType(), al.getDataId());

			// 要隐藏角标数字吗
			boolean hidenTrayFlagNum = CommonUtils.isStringEmpty(al.getFlagNum(), true) || CommonUtils.getIntValue(al.getFlagNum(), 0) <= 0;

			// 标题
			vh.viewTitle.setText(al.getTitle());
			// 日期时间
			vh.viewDate.setText(al.getDateHuman());
			// 最新会话内容
			String alarmContent = al.getAlarmContent();
			if(!CommonUtils.isStringEmpty(alarmContent, true))
			{
				// 弄一个表情图片文本对象
				int emojiMaxSize = (int) (vh.viewMsgContent.getTextSize() * 1.2);
				SpannableString spannableString = EmojiUtil.replaceEmoticons(context,
						alarmContent, emojiMaxSize, emojiMaxSize, 0);

				// JSON content is replaced by its "text" field only when both "text" and
				// "language" are non-empty. Otherwise the whole string, emoji included, is shown.
				// The "text" value is set as plain text, without emoji replacement.
				if (StringUtils.isJson(spannableString.toString())) {
					// json格式的内容只显示其中的text
					Map<String, String> convertContent = new Gson().fromJson(spannableString.toString(), Map.class);
					if (convertContent != null && !TextUtils.isEmpty(convertContent.get("text")) &&
							!TextUtils.isEmpty(convertContent.get("language"))) {
						vh.viewMsgContent.setText(convertContent.get("text"));
					} else {
						vh.viewMsgContent.setText(spannableString);
					}

				} else {
					// 设成最新消息显示内容
					vh.viewMsgContent.setText(spannableString);
				}
			}
			else
			{
				vh.viewMsgContent.setText(alarmContent==null?"":alarmContent);
			}

			//私密图标--是私密单聊
			if (al.getAlarmType() == 5) {
				//是私密
				vh.viewPrivateIcon.setVisibility(View.VISIBLE);
			} else {
				//不是私密
				vh.viewPrivateIcon.setVisibility(View.GONE);
			}

			// 设置角标数字和小红点显示（静音时只显示小红点）
			if(hidenTrayFlagNum)
			{
				vh.viewFlagNum.setVisibility(View.GONE);
				vh.viewFlagDot.setVisibility(View.GONE);
			}
			else
			{
				// Muted conversations show only the dot. The count moves into the message prefix
				// below instead.
				if(silent)
				{
					vh.viewFlagNum.setVisibility(View.GONE);
					vh.viewFlagDot.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.viewFlagNum.setVisibility(View.VISIBLE);
					vh.viewFlagDot.setVisibility(View.GONE);
				}
				// The count is always written to the badge, even when the dot is shown instead, so
				// the badge text stays current.
				vh.viewFlagNum.setText(al.getFlagNum());
			}

			String prefix = "";
			// Defaults leave the prefix hidden and empty, so a recycled holder never keeps an
			// earlier row's prefix.
			int prefixIconRes = R.color.gray_dark_for_text;
			int prefixVisibility = View.GONE;
			// 显示"@"
			if(al.isAtMe())
			{
				prefix = AlarmsFragment.this.getString(R.string.at_me);
				prefixIconRes = R.color.red_for_at;
				prefixVisibility = View.VISIBLE;
			}
			else if(!hidenTrayFlagNum && silent)
			{
				prefix = "["+al.getFlagNum()+AlarmsFragment.this.getString(R.string.msg_num)+"]";
				prefixVisibility = View.VISIBLE;
			}
			vh.viewMsgPrefix.setVisibility(prefixVisibility);
			vh.viewMsgPrefix.setText(prefix);
			vh.viewMsgPrefix.setTextColor(AlarmsFragment.this.getResources().getColor(prefixIconRes));

			// 设置置顶图标显示
			vh.viewIsAlwaysTop.setVisibility(al.isAlwaysTop()?View.VISIBLE:View.GONE);

			// 设置左侧特殊标记view显示
			vh.viewTitleLeftFlag.setVisibility(View.GONE);

			// 设置“静音”小喇叭标识显示
			vh.viewSilentIcon.setVisibility(silent?View.VISIBLE:View.GONE);

			// ** 设置左侧的icon图片
			Glide.with(context).clear(vh.viewIcon);
			if(al.getAlarmType() == 2)
			// 好友添加回复（拒绝）
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
			}
			else if(al.getAlarmType() == 4 || al.getAlarmType() == 5)
			// 好友聊天消息（包括私密聊天）
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);

				final String uid = al.getDataId();
				if(uid != null)
				{
					UserEntity ui = imc().getFriendsListProvider().getFriendInfoByUid2(uid);
					String avatarFileName = null;
					if(ui != null)
					{
						avatarFileName = ui.getUserAvatarFileName();
						// For friend rows the stored title is overridden by the nickname with
						// remark, which is why a remark-change broadcast only needs to rebind the
						// row.
						vh.viewTitle.setText(ui.getNickNameWithRemark());
					}

					boolean useDefaultAvatar = CommonUtils.isStringEmpty(avatarFileName, true);
					ImageCacheLoader.loadAvatarImgWithGlide(getContext(), uid, avatarFileName, vh.viewIcon, 7, R.drawable.main_alarms_chat_message_icon, useDefaultAvatar, false);
				}
			}
			else if(al.getAlarmType() == 8)
			// 临时聊天消息
			{
				final String uid = al.getDataId();
				vh.viewIcon.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
				if(uid != null)
				{
					String avatarFileName = al.getExtraString1();
					// Temp chat rows have no roster entry, so the avatar file name comes from the
					// alarm's extraString1.
					ImageCacheLoader.loadAvatarImgWithGlide(getContext(), uid, avatarFileName, vh.viewIcon, 7, R.drawable.main_alarms_tenpchat_message_icon, true, false);
				}
			}
			else if(al.getAlarmType() == 9)
			// 群聊消息
			{
				final String gid = al.getDataId();
				vh.viewIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
				final GroupEntity groupEntity = imc().getGroupsProvider().getGroupInfoByGid(gid);
				if (groupEntity != null) {
					vh.viewTitle.setText(groupEntity.getG_name());
				}
				if(gid != null)
				{
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(AlarmsFragment.this.getContext()), gid, vh.viewIcon, 7, false, -1);
				}
			}
			else if(al.getAlarmType() == 1)
			// 好友添加请求消息
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			}
			else if(al.getAlarmType() == 6)
			// 帮助
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			else if(al.getAlarmType() == 7)
			// Q&A
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			else
			{
				vh.viewIcon.setImageResource(R.drawable.main_alarms_system_message_icon);
			}
		}

		//对临时、好友、私密单聊和群聊会话按消息提示音设置判断是否静音
		private boolean isSilent(int type, String uid) {
			// An empty uid is never treated as muted.
			if (CommonUtils.isStringEmpty(uid)) {
				return false;
			}

			if (type == 8
					|| type == 4
					|| type == 5
					|| type == 9) {
				//需要静音的type
				return !(PreferencesToolkits.isChatMsgToneOpen(c(), uid));
			}
			return false;
		}

		@Override
		protected void dataSetChanged()
		{
			// 在数据改变时，检测，若当前有数据则隐藏无数据提示的UI
			boolean hasData = getListData().size() > 0;

			AlarmsFragment.this.llNoAlarms.setVisibility(hasData?View.GONE:View.VISIBLE);
			AlarmsFragment.this.listView.setVisibility(hasData?View.VISIBLE:View.GONE);
		}
	}

	private class LinearViewHolder extends RecyclerView.ViewHolder
	{
		LinearLayout group = null;
		TextView viewTitle = null;
		TextView viewMsgPrefix = null;
		TextView viewMsgContent = null;
		TextView viewDate = null;
		TextView viewFlagNum = null;
		TextView viewFlagDot = null;
		ImageView viewIcon = null;
		ImageView viewSilentIcon = null;
		ImageView viewIsAlwaysTop = null;
		TextView viewTitleLeftFlag =null;
		//私密图标
		ImageView viewPrivateIcon = null;

		public LinearViewHolder(View itemView) {
			super(itemView);
			group = (LinearLayout) itemView.findViewById(R.id.list_balloon_id);
			viewTitle = (TextView)itemView.findViewById(R.id.main_alarms_list_item_titleView);
			viewMsgPrefix = (TextView)itemView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
			viewMsgContent = (TextView)itemView.findViewById(R.id.main_alarms_list_item_msgView);
			viewDate = (TextView)itemView.findViewById(R.id.main_alarms_list_item_dateView);
			viewFlagNum = (TextView)itemView.findViewById(R.id.main_alarms_list_item_flagNumView);
			viewFlagDot = (TextView)itemView.findViewById(R.id.main_alarms_list_item_flagDotView);
			viewIcon = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_iconView);
			viewSilentIcon = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_silentIconView);
			viewIsAlwaysTop = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
			viewTitleLeftFlag = (TextView)itemView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
			viewPrivateIcon = (ImageView)itemView.findViewById(R.id.simi);
		}
	}
}
