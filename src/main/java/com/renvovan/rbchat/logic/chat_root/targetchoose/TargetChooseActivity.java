/*
 * Shows a list of chat targets (recent chats, friends, groups, or the members of one group) and
 * returns the ones the user picks to the caller. The sources on offer come from a bit mask in the
 * launching intent. initDataFromIntent reads the mask, optional per-source filters, an extra
 * object and a group id. initViews then builds the title, search box and list, and loads the first
 * enabled source; the radio buttons load the others. queryData turns each source's records into
 * TargetEntity objects through the construct methods. refreshToView stores them in staticListData,
 * and doSearch copies the matching ones into staticListData2, which the adapter shows. Row taps
 * flip selection flags on those entities, dataSetChanged updates the OK button, and OK puts the
 * selection into a RESULT_OK intent.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.network.http.async.QueryGroupInfo;
import com.renvovan.rbchat.utils.IntentFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 可支持通用的好友或群等目标选择的页面。
 *
 */
public class TargetChooseActivity extends DataLoadableActivity {
	private static final String TAG = TargetChooseActivity.class.getSimpleName();

	/**
	 * Intent extra keys read in initDataFromIntent for the initial keyword, the show-all flag and
	 * whether the search box keeps its focus.
	 */
	public static final String INTENT_KEY_KEYWORD = "keyword";
	public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";
	public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";
	
	private ViewGroup radioButtonsContainer;
	private RadioButton latestChattingRadio, friendRadio, groupRadio, groupMemberRadio;
	/**
	 * Placeholder shown in place of the list whenever the adapter has no rows; dataSetChanged
	 * swaps the two.
	 */
	private ViewGroup addGroupLL = null;
	private RecyclerView groupListView;
	private RecyclerViewLinearAdapter groupListAdapter;
	private Button btnOK = null;
	
	/** 专用于UI展示的数据集合对象引用 */
	private ArrayList<TargetEntity> staticListData = new ArrayList<TargetEntity>();
	/**
	 * Subset of staticListData that matches the current keyword; this is the list the adapter
	 * shows after every doSearch.
	 */
	private ArrayList<TargetEntity> staticListData2 = new ArrayList<TargetEntity>();
	/**
	 * Current search text, kept so refreshToView can apply the same filter again after a source is
	 * reloaded.
	 */
	private String keyword = "";

	/** （必须的参数）将通过intent参数传入 */
	private int supportedTargetSource = -1;
	/**
	 * Optional per-source filters; when one is non-null, queryData skips every record whose
	 * allow() returns false.
	 */
	private TargetSourceFilter4LatestChatting targetSourceFilter4LatestChatting = null;
	private TargetSourceFilter4Friend targetSourceFilter4Friend = null;
	private TargetSourceFilter4Group targetSourceFilter4Group = null;
	private TargetSourceFilter4GroupMember targetSourceFilter4GroupMembers = null;
	/**
	 * Handed back unchanged under "extra_obj" in the result intent of either selection mode.
	 */
	private Serializable extraObjFromItent = null;
	private String gidFromItent = null;

	/**
	 * Set from single bits of supportedTargetSource in initDataFromIntent.
	 */
	private boolean supportedLatestChattingTargetSource = false;
	private boolean supportedFriendTargetSource = false;
	private boolean supportedGroupTargetSource = false;
	private boolean supportedGroupMembersTargetSource = false;
	
	/** 是否在每条记录前显示出checkbox供选择 */
	private boolean showCheckBox = true;
	/** 是否单选模式 */
	private boolean singleSelection = false;

	/** 搜索框容器 */
	private SearchInputView searchInputView = null;
	protected String keywordFromIntent = null;
	protected boolean showAllResultFromIntent = false;
	protected boolean autoFocusFromIntent = true;

	/**
	 * 设置搜索控件
	 */
	private void setupSearchView() {
		// Each change of the query text filters staticListData again through doSearch.
		searchInputView.setOnQueryTextListener((keyword -> doSearch(keyword)));
		
		// Only a false value has an effect: it drops focus and hides the keyboard; true leaves the
		// view as the layout created it.
		focusSearchView(this.autoFocusFromIntent);
		
		// The cancel control clears the text through the search view instead of calling doSearch
		// directly.
		findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener((View v) -> {
			searchInputView.setKeyword("");
		});
	}

	/**
	 * 由于数据内容可能很多，所以重新对数据集合进行过滤、查询、然后刷新显示（本方法不会重新从数据源读取数据和重建缓存
	 * dataCached)。
	 */
	public void doSearch(String newText) {
		// Example: with entries "Alice", "Bob" and the "@all" entry (id "0"), keyword "Al" keeps
		// only Alice, while an empty keyword copies all three. newText must be non-null, since
		// length() is called on it.
		this.staticListData2.clear();
		this.keyword = newText;
		if (keyword.length() > 0) {
			// Matching is a case-sensitive substring test on the target name.
			for (TargetEntity u :staticListData)
			{
				if (u.getTargetName().contains(keyword))
				{
					// The "@all" entry is dropped from every non-empty search, so it appears only
					// when no keyword is set.
					if(!u.getTargetId().equals("0"))
						this.staticListData2.add(u);
				}
			}
		} else {
			staticListData2.addAll(staticListData);
		}

		// The adapter receives the staticListData2 reference itself, so a later clear() or add()
		// here changes its data directly.
		groupListAdapter.setListData(this.staticListData2);
	}

	/**
	 * 将搜索焦点置于EditText或取消掉.
	 *
	 * @param focus true表示搜索框焦点生效，否则取消之
	 */
	private void focusSearchView(boolean focus)
	{
		if(!focus) {
			// 搜索框取消焦点，并隐藏输入法
			WidgetUtils.hideInputMethod(this, getCurrentFocus());
			searchInputView.getEditView().clearFocus();
		}
	}
	
	@Override
	protected void initDataFromIntent() {
		// 获得搜索关键字数据
		this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
		// 获得显示所有搜索结果的参数设定
		this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
		// 搜索界面是否自动获取焦点
		this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);
		
		// Positional list: 0 is the source mask, 1 to 4 are the filters for recent chats, friends,
		// groups and members, 5 is the extra object and 6 is the group id.
		final ArrayList unwrappedParamsForUserChooseActivity = IntentFactory.parseTargetChooseActivityIntent(this.getIntent());

		
		// Unboxes the first entry, so it must be a non-null Integer.
		supportedTargetSource = (int)unwrappedParamsForUserChooseActivity.get(0);

		// 目标来源以位标志表示：1最近聊天、2好友、4群组、8群成员
		supportedLatestChattingTargetSource = ((supportedTargetSource & 1) == 1);
		// Example: mask 6 sets only the friend and group flags; since 6 is not a single-source
		// value, initViews shows the radio row.
		supportedFriendTargetSource = ((supportedTargetSource & 2) == 2);
		supportedGroupTargetSource = ((supportedTargetSource & 4) == 4);
		supportedGroupMembersTargetSource = ((supportedTargetSource & 8) == 8);

		Object targetSourceFilter4LatestChatting = unwrappedParamsForUserChooseActivity.get(1);
		Object targetSourceFilter4Friend = unwrappedParamsForUserChooseActivity.get(2);
		Object targetSourceFilter4Group = unwrappedParamsForUserChooseActivity.get(3);
		Object targetSourceFilter4GroupMember = unwrappedParamsForUserChooseActivity.get(4);
		
		Object extraObj = unwrappedParamsForUserChooseActivity.get(5);
		Object gid = unwrappedParamsForUserChooseActivity.get(6);
		
		
		// Null entries leave the matching field null, which queryData treats as "no filtering".
		if(targetSourceFilter4LatestChatting != null)
			this.targetSourceFilter4LatestChatting = (TargetSourceFilter4LatestChatting)targetSourceFilter4LatestChatting;
		if(targetSourceFilter4Friend != null)
			this.targetSourceFilter4Friend = (TargetSourceFilter4Friend)targetSourceFilter4Friend;
		if(targetSourceFilter4Group != null)
			this.targetSourceFilter4Group = (TargetSourceFilter4Group)targetSourceFilter4Group;
		if(targetSourceFilter4GroupMember != null)
			this.targetSourceFilter4GroupMembers = (TargetSourceFilter4GroupMember)targetSourceFilter4GroupMember;
		if(extraObj != null)
			this.extraObjFromItent= (Serializable)extraObj;
		if(gid != null)
			this.gidFromItent= (String)gid;

	}
	
	/**
	 * 重写Activity的onResume()方法.
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebinds all rows each time the page comes to the foreground, so selection marks and
		// avatars match the entities.
		groupListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.target_choose_list_view_titleBar;

		setContentView(R.layout.target_choose_list);

		// 激活搜索框并为之设置监听器
		searchInputView = (SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view);
		// 设置搜索控件
		setupSearchView();
		
		
		radioButtonsContainer = (ViewGroup)findViewById(R.id.target_choose_list_view_radioButonsContainer);
		latestChattingRadio = (RadioButton)findViewById(R.id.target_choose_list_view_latestChattingRb);
		friendRadio = (RadioButton)findViewById(R.id.target_choose_list_view_friendsRb);
		groupRadio = (RadioButton)findViewById(R.id.target_choose_list_view_groupsRb);
		groupMemberRadio = (RadioButton)findViewById(R.id.target_choose_list_view_groupMemberRb);
		addGroupLL = (ViewGroup) findViewById(R.id.target_choose_list_view_addGroupLL);

		// The title bar's right button becomes the OK button; it starts disabled until a row is
		// selected.
		GroupMemberActivity.setTextButtonStyleForTitle(this, this.btnOK = getCustomeTitleBar().getRightGeneralButton());
		_setOkButtonEnable(false);

		groupListView = (RecyclerView)findViewById(R.id.target_choose_list_listView);

		_initRecyclerView();
		
		// 一种来源类型都不支持时提示并关闭
		if (!supportedLatestChattingTargetSource && !supportedFriendTargetSource
				&& !supportedGroupTargetSource && !supportedGroupMembersTargetSource)
		{
			// A mask with none of the four bits (for example 0 or 16) shows a prompt and calls
			// finish(). finish() does not end this method, but with no flag set, no load below is
			// started.
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), i18n(R.string.target_choose_activity_no_surpported_source_type, supportedTargetSource));
			
			// 关闭本页面
			finish();
		}
		
		//--------------------------------------------------------------------------------------------------
		// 动态适配各个组件的显示（依据supportedTargetSource）
		if(supportedTargetSource == 1)
		{
			// A mask naming exactly one source hides the radio row and puts that source's label
			// into the title.
			setTitle(i18n(R.string.target_choose_activity_selecte_some, latestChattingRadio.getText()));
			
			btnOK.setVisibility(View.VISIBLE);
			
			// 显示选择框
			this.showCheckBox = true;
			// 界面选择模式设置为单选
			this.singleSelection = true;
			
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(supportedTargetSource == 2)
		{
			setTitle(i18n(R.string.target_choose_activity_selecte_some, friendRadio.getText()));
			
			btnOK.setVisibility(View.VISIBLE);

			// 显示选择框
			this.showCheckBox = true;
			// 界面选择模式设置为单选
			this.singleSelection = true;
			
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(supportedTargetSource == 4)
		{
			setTitle(i18n(R.string.target_choose_activity_selecte_some, groupRadio.getText()));
			
			btnOK.setVisibility(View.VISIBLE);

			// 显示选择框
			this.showCheckBox = true;
			// 界面选择模式设置为单选
			this.singleSelection = true;
			
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(supportedTargetSource == 8)
		{
			// Group-member mode is the only single-source case that allows multiple selection; the
			// OK label then shows the count.
			setTitle(i18n(R.string.target_choose_activity_selecte_some, groupMemberRadio.getText()));
			
			btnOK.setVisibility(View.VISIBLE);

			// 显示选择框
			this.showCheckBox = true;
			// 界面选择模式设置为多选
			this.singleSelection = false;
			
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else
		{
			// 本标题仅当支持2种以上时才使用
			setTitle($$(R.string.target_choose_activity_selecte_target));
				
			// Combined masks such as 3 or 6 keep single selection and show the radio row so the
			// user can switch sources.
			btnOK.setVisibility(View.VISIBLE);
				
			// 显示选择框
			this.showCheckBox = true;
			// 界面选择模式设置为单选
			this.singleSelection = true;
			
			radioButtonsContainer.setVisibility(View.VISIBLE);
		}
		//--------------------------------------------------------------------------------------------------
		
		// 此页面使用自已定义的加载数据方式，而非父类统一提供的方式
		setLoadDataOnCreate(false);
		
		// 开始加载数据
		if(supportedLatestChattingTargetSource)
		{
			// 设置默认选中项
			latestChattingRadio.setChecked(true);
			
			// Only the first enabled source, in the order recent chats, friends, groups, members,
			// is loaded at start; mask 6 loads "2" here.
			this.loadData(String.valueOf(1));
		}
		else if(supportedFriendTargetSource)
		{
			// 设置默认选中项
			friendRadio.setChecked(true);
			
			this.loadData(String.valueOf(2));
		}
		else if(supportedGroupTargetSource)
		{
			// 设置默认选中项
			groupRadio.setChecked(true);
			
			this.loadData(String.valueOf(4));
		}
		else if(supportedGroupMembersTargetSource)
		{
			// 设置默认选中项
			groupMemberRadio.setChecked(true);
			
			this.loadData(String.valueOf(8));
		}
		
	}
	
	private void _initRecyclerView()
	{
		// 通知可以加强底层布局的前进后退效率
		groupListView.setHasFixedSize(true);

		// 添加分隔线
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
				this
				, DividerItemDecoration.VERTICAL);
		((DividerItemDecoration)itemDecoration).setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));
		// 设置分隔线
		groupListView.addItemDecoration(itemDecoration);

		// 设置布局管理器的样式（垂直还是水平）
		groupListView.setLayoutManager(new LinearLayoutManager(this));//RecycleView必须有布局管理器LayoutManager，否则程序无法运行

		// 创建Adapter，并指定数据集
		groupListAdapter = new RecyclerViewLinearAdapter(this, null);
		// 设置Adapter
		groupListView.setAdapter(groupListAdapter);
		// 这个地方执行的时候adapter是个空的。所以应该在onResume方法里再执行一次
		groupListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initListeners() {
		// 添加最近聊天接口监听事件
		latestChattingRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Calls with isChecked false are ignored, so only the newly checked source is loaded.
			if(isChecked)
				loadData(false,String.valueOf(1));
		});
		// 添加好友接口监听事件
		friendRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
				loadData(false,String.valueOf(2));
		});
		// 添加群组且接口监听事件
		groupRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
				loadData(false,String.valueOf(4));
		});
		groupMemberRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
				loadData(true,String.valueOf(8));
		});
		
		
		// Single mode returns one entity under "selected_user", multi mode returns a list under
		// "selected_users". Both add "extra_obj" and RESULT_OK, and an empty selection only shows
		// a prompt.
		btnOK.setOnClickListener((v) -> {
			// 查询多选还是单选
			if (this.showCheckBox){
				// 查询此时多选与单选
				if (this.singleSelection){
					TargetEntity selected=null;
					// 获取选择的对象
					selected = this.getSingleSelectedUser();
					if (selected!=null){
						Log.i(TAG,"【目标选择】选择完成，id="+selected.getTargetId()+", name="+selected.getTargetName());
						
						Intent result = new Intent();
						result.putExtra("selected_user", selected);
						result.putExtra("extra_obj", extraObjFromItent);
						// 返回RESULT_OK表示用户点的是“确定”，返回RESULT_CANCELED表示用户点的是“返回”
						this.setResult(Activity.RESULT_OK, result);
						this.finish();
					}
					else
					{
						WidgetUtils.showWithDialog(self(),$$(R.string.general_prompt),$$(R.string.target_choose_activity_selecte_target_empty));
					}
				}else{
					ArrayList<TargetEntity> ids=null;
					ids = this.getSelectedItems();
					// getSelectedItems always builds a new list, so only emptiness needs checking.
					if(!ids.isEmpty()){
						Intent result = new Intent();
						result.putExtra("selected_users", ids);
						result.putExtra("extra_obj", extraObjFromItent);
						// 返回RESULT_OK表示用户点的是“确定”，返回RESULT_CANCELED表示用户点的是“返回”
						this.setResult(Activity.RESULT_OK, result);
						this.finish();
					}
					else
					{
						WidgetUtils.showWithDialog(self(),$$(R.string.general_prompt),$$(R.string.target_choose_activity_selecte_target_empty));
					}
				}
			}
		});
	}

	/*
	 获取单选模式下的选中的用户
	  */
	private TargetEntity getSingleSelectedUser() {
		// Returns the first selected entry of the displayed list, or null. In single mode
		// deSelectedAll keeps at most one entry selected.
		TargetEntity u = null;
		for (TargetEntity loopU : groupListAdapter.getListData()){
			if (loopU.isSelected()){
				u = loopU;
				break;
			}
		}
		return u;
	}

	/*获得多选模式选中的用户*/
	private ArrayList<TargetEntity> getSelectedItems() {
		// Only displayed rows count. Example: select Alice and Bob, then search "Bo", and only Bob
		// is returned or counted.
		ArrayList<TargetEntity> selectedItems = new ArrayList<TargetEntity>();
		for (TargetEntity e : groupListAdapter.getListData()){
			if(e.isSelected()){
				selectedItems.add(e);
			}
		}
		return selectedItems;
	}
	
	// 获取用户选中了几个选项
	public int getSelectedCount() {
		// The count behind the OK button state; it is recomputed on every dataSetChanged.
		return getSelectedItems().size();
	}

	/*多选模式设置OK按钮状态*/
	private void _resetOkButton() {
		// The disabled state always goes with the plain OK label, which removes any earlier "(n)"
		// count.
		GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, false);
		btnOK.setText($$(R.string.general_ok));
	}
	/*多选模式设置OK按钮状态*/
	private void _setOkButtonEnable(boolean enable) {
		if (enable) {
			GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, true);
		}
		else
			_resetOkButton();
	}
	/*多选模式设置OK按钮状态*/
	private void setOkButtonForSelected(int selectedCount){
		// Example: three rows selected in multi mode gives the OK label followed by "(3)"; single
		// mode keeps the plain label, and zero disables the button.
		if (selectedCount > 0){
			_setOkButtonEnable(true);

			if(this.singleSelection) {
				btnOK.setText($$(R.string.general_ok));
			}
			else {
				btnOK.setText($$(R.string.general_ok)+"(" + selectedCount + ")");
			}
		} else {
			_setOkButtonEnable(false);
		}
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// Start time for the load-duration log line below.
		final long startTime = System.currentTimeMillis();

		// The source code arrives as text. A value that does not parse gives -1, and then retDv is
		// returned as a new DataFromServer with no return value and no setSuccess call.
		int oriType = CommonUtils.getIntValue(params[0], -1);
		DataFromServer retDv = new DataFromServer();
		// 类型无效时返回空结果
		if(oriType != -1){
			ArrayList<TargetEntity> data_tmp = new ArrayList<TargetEntity>();

			// 根据目标类型加载数据
			if(oriType == 1)
			{
				// （来源于最近聊天记录）
				ArrayListObservable<AlarmDto> fs = imc().getAlarmsProvider().getAlarmsData();
				// 如果有必要则执行过滤
				if(fs != null && fs.getDataList().size() > 0)
				{
					// Each record passes the optional filter first, then is converted; a null
					// conversion result is skipped.
					for(AlarmDto alarmInfo : fs.getDataList()){
						if(this.targetSourceFilter4LatestChatting != null){
							if(!this.targetSourceFilter4LatestChatting.allow(alarmInfo)){
								continue;
							}
						}
						/* 构造为转发对象 */
						TargetEntity te = constructFromLatestChatting(alarmInfo);
						// 若对象不为空，保存
						if(te!=null){
							data_tmp.add(te);
						}
					}
				}
				
				// Set even when the list is empty, so an empty source still counts as a successful
				// load.
				retDv.setReturnValue(data_tmp);
				// 警告：此句代码必须的（否则数据加载方法那边无法正确判断数据加载是否正常哦）
				retDv.setSuccess(true);
			}
			else if(oriType == 2)
			{
				// （来源于用户的好友列表数据）
				ArrayListObservable<UserEntity> fs = imc().getFriendsListProvider().getRosterData(this,false);
				// 如果有必要则执行过滤
				if(fs != null && fs.getDataList().size() > 0)
				{
					// Friend records go through the same filter-then-construct steps as recent
					// chats.
					for(UserEntity u : fs.getDataList()){
						if(this.targetSourceFilter4Friend != null){
							if(!this.targetSourceFilter4Friend.allow(u)){
								continue;
							}
						}
						/* 构造为转发对象 */
						TargetEntity te = constructFromRosterElement(u);
						// 若对象不为空，保存
						if(te!=null){
							data_tmp.add(te);
						}
					}
				}
				
				retDv.setReturnValue(data_tmp);
				// 警告：此句代码必须的（否则数据加载方法那边无法正确判断数据加载是否正常哦）
				retDv.setSuccess(true);
			}
			else if(oriType == 4)
			{
				// （来源于用户的群组列表数据）
				ArrayListObservable<GroupEntity> gs = imc().getGroupsProvider().getGroupsListData(null,false);
				// 如果有必要则执行过滤
				if(gs != null && gs.getDataList().size() > 0)
				{
					// Group records go through the same filter-then-construct steps as recent
					// chats.
					for(GroupEntity u : gs.getDataList()){
						if(this.targetSourceFilter4Group != null){
							if(!this.targetSourceFilter4Group.allow(u)){
								continue;
							}
						}
						/* 构造为转发对象 */
						TargetEntity te = constructFromGroupEntity(u);
						// 若对象不为空，保存
						if(te!=null){
							data_tmp.add(te);
						}
					}
				}
				
				retDv.setReturnValue(data_tmp);
				// 警告：此句代码必须的（否则数据加载方法那边无法正确判断数据加载是否正常哦）
				retDv.setSuccess(true);
			}
			else if(oriType == 8)
			{
				// （来源于用户的群成员数据）

				DataFromServer data4GroupMembers = HttpRestHelper.submitGetGroupMembersListFromServer(gidFromItent);
				// The server response becomes the result, so a failed request is returned as is,
				// and its success flag is never forced to true.
				retDv = data4GroupMembers;
				if(data4GroupMembers.isSuccess())
				{
					// On success, the return value is the raw JSON text of the member list, which
					// is parsed into entities here.
					String jsonStr = (String)data4GroupMembers.getReturnValue();
					ArrayList<GroupMemberEntity> groupMemberEntities = HttpRestHelper.parseGetGroupMembersListFromServer(jsonStr);

					// 如果有必要则执行过滤
					if(groupMemberEntities != null && groupMemberEntities.size() > 0)
					{
						for(GroupMemberEntity u : groupMemberEntities){
							if(this.targetSourceFilter4GroupMembers != null){
								if(!this.targetSourceFilter4GroupMembers.allow(u)){
									continue;
								}
							}
							/* 构造为转发对象 */
							TargetEntity te = constructFromGroupMember(u);
							// 若对象不为空，保存
							if(te!=null){
								data_tmp.add(te);
							}
						}
					}
					// The group owner also gets an "@all" entry, even when no member passes the
					// filter.
					if(GroupsProvider.isThisGroupOwner(gidFromItent)){
						// 如果是群主，则在首位加一个@所有人
						TargetEntity te = constructAtAll();
						// Index 0 keeps "@all" at the top of the member list.
						data_tmp.add(0,te);
					}

					// 更新界面数据
					data4GroupMembers.setReturnValue(data_tmp);
				}
			}
		}

		// Logs time spent, including the network request in member mode.
		Log.i(TAG,"数据加载完成，本次耗时："+(System.currentTimeMillis() - startTime)+"毫秒。");

		return retDv;
	}

	@Override
	protected void refreshToView(Object retDataFromServer) {// 刷新整个列表的相关UI
		// Every construct method creates fresh entities with selected=false, so reloading or
		// switching source clears all selections. A null result gives an empty list.
		staticListData = (retDataFromServer == null) ? new ArrayList<TargetEntity>() : (ArrayList<TargetEntity>)retDataFromServer;

		// 过滤数据
		doSearch(keyword);

		groupListAdapter.setListData(staticListData2);
		groupListAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 目标列表适配器
	 *
	 */
	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<TargetEntity> {
		/** 内容视图上的点击监听器 */
		private ContentOnClickListener contentOnClickListener = new ContentOnClickListener();
		
		/**
		 * One shared listener per adapter; each row's avatar handler stores its own entity in it
		 * just before calling onClick.
		 */
		private HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
		
		public RecyclerViewLinearAdapter(Activity context, OnItemClickListener itemClickListener) {
			// Every row uses the target_choose_list_item layout.
			super(context, R.layout.target_choose_list_item, itemClickListener);
		}

		@Override
		protected List<TargetEntity> createListData() {
			// Before the first doSearch the adapter starts on the unfiltered staticListData
			// reference.
			return TargetChooseActivity.this.staticListData;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			TargetChooseActivity.RecyclerViewLinearAdapter.LinearViewHolder linearViewHolder = new TargetChooseActivity.RecyclerViewLinearAdapter.LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
			return linearViewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			LinearViewHolder linearViewHolder = (LinearViewHolder)viewHolder;
			// Rows are read from the adapter's current list, which is staticListData2 once any
			// search or load has run.
			final TargetEntity te = listData.get(position);

			if(TargetChooseActivity.this.showCheckBox)
				linearViewHolder.cbSelect.setVisibility(View.VISIBLE);
			else
				linearViewHolder.cbSelect.setVisibility(View.GONE);

			linearViewHolder.viewName.setText(te.getTargetName());
			linearViewHolder.viewId.setText(te.getTargetOtherInfo());
			linearViewHolder.cbSelect.setChecked(te.isSelected());

			// 显示表情内容
			if(latestChattingRadio.isChecked())
			{
				// In recent-chat mode the second line holds the last message, so emoticon codes in
				// it become 50x50 image spans.
				if(!CommonUtils.isStringEmpty(te.getTargetOtherInfo(), true))
				{
					final SpannableString ss = EmojiUtil.replaceEmoticons(TargetChooseActivity.this.self(), te.getTargetOtherInfo(), 50, 50, 0);
					linearViewHolder.viewId.setText(ss);
				}
			}

			Glide.with((Context) context) .clear(linearViewHolder.viewAvatar) ;// 不及时清理，可能极端情况下会加载进来旧的图片（比如在本类中这个getView方法会被连续调里，而Glide加载图片需要一定的时间）

			// 991表示“@所有人”项
			if(te.getTargetChatType() != 991){
				// Ordinary rows get gray detail text; the "@all" row gets red text in the else
				// branch.
				linearViewHolder.viewId.setTextColor(TargetChooseActivity.this.getResources().getColor(R.color.gray_dark_for_text));

				boolean isLatestChattingRadioChecked = TargetChooseActivity.this.latestChattingRadio.isChecked();// item图片和最近聊天布局item不一样，单独处理
				// Type 1 uses the avatar file name stored on the entity. Type 0 looks the friend
				// up for its file name, and type 2 loads a group image. Types 3 and -1 get no
				// image here beyond the Glide clear.
				if(te.getTargetChatType() == 1)
				{
					int placeholderResId = isLatestChattingRadioChecked ? R.drawable.default_avatar_for_contact_40dp_21pxround : R.drawable.default_avatar_yuan_50_3x ;
					linearViewHolder.viewAvatar.setImageResource(placeholderResId);
					final String toUserId = te.getTargetId();
					if(toUserId != null){
						ImageCacheLoader.loadAvatarImgWithGlide(getContext(), toUserId, te.getUserAvatarFileName(), linearViewHolder.viewAvatar, isLatestChattingRadioChecked ? 7 : 25,placeholderResId, true, false);
					}

				}
				else if(te.getTargetChatType() == 0)
				{
					int placeholderResId = isLatestChattingRadioChecked ? R.drawable.default_avatar_for_contact_40dp_21pxround : R.drawable.default_avatar_yuan_50_3x ;
					linearViewHolder.viewAvatar.setImageResource(placeholderResId);
					final String toUserId = te.getTargetId();
					if(toUserId != null){
						// For a user who is not a friend, fileName stays null, which selects the
						// default icon below and keeps the entity's own name.
						UserEntity user = imc().getFriendsListProvider().getFriendInfoByUid2(toUserId);
						String fileName = null;
						if (user != null) {
							fileName = user.getUserAvatarFileName();
							// 非群成员界面时显示好友的昵称
							if(!TargetChooseActivity.this.groupMemberRadio.isChecked()) {
								linearViewHolder.viewName.setText(user.getNickNameWithRemark());//优先显示备注名
							}
						}
						// Default-icon mode is used whenever the friend record has no avatar file
						// name.
						boolean isDefaultIcon = CommonUtils.isStringEmpty(fileName, true);
						ImageCacheLoader.loadAvatarImgWithGlide(getContext(), toUserId, fileName, linearViewHolder.viewAvatar, isLatestChattingRadioChecked ? 7 : 25,placeholderResId, isDefaultIcon, false);
					}
				}
				else if(te.getTargetChatType() == 2)
				{
					linearViewHolder.viewAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
					if(te.getTargetId() != null){
						ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), te.getTargetId(), linearViewHolder.viewAvatar, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
					}
				}
				// A new lambda is set on every bind so the shared listener receives this row's
				// entity and not one from a recycled row.
				linearViewHolder.viewAvatar.setOnClickListener( views->{
					// head icon
					headIconOnClickListener.setContentData(te);
					headIconOnClickListener.onClick(views);
					}
				);
			}
			else{
				// The "@all" row gets a fixed icon and a non-clickable avatar. The listener is
				// removed because the holder may be recycled from a row that had one.
				linearViewHolder.viewId.setTextColor(TargetChooseActivity.this.getResources().getColor(R.color.common_list_light_red_for_text));
				linearViewHolder.viewAvatar.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
				linearViewHolder.viewAvatar.setOnClickListener(null);
				linearViewHolder.viewAvatar.setClickable(false);
			}

			// 点击正文切换选中状态
			linearViewHolder.layoutOfGotochat.setOnClickListener( view ->
			{
				// 记得先设置，因为在onClick()回调里要使用到
				contentOnClickListener.setContentData(te);
				// The row's content area, not the checkbox alone, toggles selection through the
				// shared content listener.
				contentOnClickListener.onClick(view);
			});
		}

		@Override
		protected void dataSetChanged()
		{
			// An empty list, whether from the source or from the search, shows the placeholder
			// layout in place of the RecyclerView.
			if(getItemCount() > 0)
			{
				TargetChooseActivity.this.addGroupLL.setVisibility(View.GONE);
				TargetChooseActivity.this.groupListView.setVisibility(View.VISIBLE);
			}
			else
			{
				TargetChooseActivity.this.addGroupLL.setVisibility(View.VISIBLE);
				TargetChooseActivity.this.groupListView.setVisibility(View.GONE);
			}

			// OK button state follows the selected rows now displayed.
			setOkButtonForSelected(getSelectedCount());
		}
		
		/** 列表项的ViewHolder */
		class LinearViewHolder extends RecyclerView.ViewHolder{
			/**
			 * Views of one row, looked up once per holder and reused on every bind.
			 */
			private ViewGroup layoutOfGotochat = null;
			private TextView viewName = null;
			private TextView viewId = null;
			private CheckBox cbSelect = null;
			private ImageView viewAvatar = null;

			public LinearViewHolder(View rowView)
			{
				super(rowView);

				layoutOfGotochat = (ViewGroup) rowView.findViewById(R.id.target_choose_list_item_contentLL);
				viewName = (TextView) rowView.findViewById(R.id.target_choose_list_item_nameView);
				viewId = (TextView) rowView.findViewById(R.id.target_choose_list_item_idView);
				cbSelect = (CheckBox) rowView.findViewById(R.id.target_choose_list_item_selectCb);
				viewAvatar = (ImageView) rowView.findViewById(R.id.target_choose_list_item_imageView);
			}
		}
		
		/**
		 * This clears every loaded entry, including those hidden by the search text.
		 */
		private void deSelectedAll(){
			// Walks the full unfiltered list, so a single-mode tap cannot leave a second, hidden
			// entry selected.
			for (Iterator<TargetEntity> it = TargetChooseActivity.this.staticListData.iterator(); it.hasNext(); ){
				TargetEntity ge = (TargetEntity) it.next();
				ge.setSelected(false);
			}
		}
		
		private class ContentOnClickListener implements View.OnClickListener
		{
			private TargetEntity contentData = null;

			public void setContentData(TargetEntity contentData)
			{
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v)
			{
				if(this.contentData != null)
				{
					if(!TargetChooseActivity.this.singleSelection){// 多选
						// Multi mode flips the flag. In single mode, tapping the selected row
						// keeps it selected, so a selection can only be moved, never cleared.
						this.contentData.setSelected(!this.contentData.isSelected());
					}else{// 单选
						// 先其它的全部置为非选中状态
						deSelectedAll();
						this.contentData.setSelected(true);
					}
					
					// 通知列表刷新它的显示
					notifyDataSetChanged();
				}
			}
		}

		/*点击头像，跳转群组信息或者用户信息界面*/
		private class HeadIconOnClickListener implements View.OnClickListener {
			private TargetEntity contentData = null;

			public void setContentData(TargetEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View rowView) {
				// Type 2 opens group info; every other type with an id, including 3 and -1, opens
				// user info. "@all" rows never get here because their avatar listener is removed.
				if (this.contentData != null && this.contentData.getTargetId() != null) {
					if (this.contentData.getTargetChatType() == 2) {// 群聊
							// 进入群组详情
							QueryGroupInfo.gotoWatchGroupInfo(TargetChooseActivity.this.self(), this.contentData.getTargetId(), null);
					} else {
						// 进入用户详情
						QueryFriendInfo.gotoWatchUserInfo(TargetChooseActivity.this.self(), this.contentData.getTargetId(), null);
					}
				}
			}
		}
	}
	
	
	/**
	 * 从一个通用的“最近聊天”数据类，构造为统一的转发目标对象.
	 */
	private TargetEntity constructFromLatestChatting(AlarmDto dbDto) {
		if (dbDto == null)
			return null;
		
		int chatType = -1;
		// Alarm type 4 maps to chat type 0, 5 to 3, 8 to 1 and 9 to 2. Any other alarm type leaves
		// -1, which matches no avatar branch in the adapter.
		if (dbDto.getAlarmType() == 4)
			chatType = 0;
		else if (dbDto.getAlarmType() == 5)
			chatType = 3;
		else if (dbDto.getAlarmType() == 8) 
			chatType = 1;
		else if (dbDto.getAlarmType() == 9)
			chatType = 2;// 群聊
		
		TargetEntity ret = new TargetEntity();
		ret.setTargetChatType(chatType);
		// The alarm's data id serves as the target id, and its first extra string becomes the
		// avatar file name read by the type 1 avatar branch.
		ret.setTargetId(dbDto.getDataId());
		ret.setTargetName(dbDto.getTitle());
		ret.setTargetOtherInfo(dbDto.getAlarmContent());
		ret.setUserAvatarFileName(dbDto.getExtraString1());
		ret.setSelected(false);
		
		return ret;
	}

	/**
	 * 从一个通用的“好友”数据结构来创建目标转发对象.
	 */
	private TargetEntity constructFromRosterElement(
			final UserEntity res) {
		// Friends are always chat type 0; the detail line is "ID：" followed by the user's mail
		// value.
		if (res == null)
			return null;

		TargetEntity ret = new TargetEntity();
		ret.setTargetChatType(0);
		ret.setTargetId(res.getUser_uid());
		ret.setTargetName(res.getNickname());
		ret.setTargetOtherInfo("ID：" + res.getUser_mail());
		ret.setUserAvatarFileName(res.getUserAvatarFileName());
		ret.setSelected(false);
		
		return ret;
	}
	
	/**
	 * 从一个通用的“群组”数据结构来创建目标转发对象.
	 */
	private TargetEntity constructFromGroupEntity(GroupEntity gir) {
		// No avatar file name is set; the adapter loads the group image from the group id alone.
		if (gir == null)
			return null;

		TargetEntity ret = new TargetEntity();
		ret.setTargetChatType(2);
		ret.setTargetId(gir.getG_id());
		ret.setTargetName(gir.getG_name());
		ret.setTargetOtherInfo(i18n(R.string.target_choose_activity_group_create_time, gir.getCreate_time()));
		ret.setSelected(false);
		
		return ret;
	}


	/**
	 * 将GroupMemberEntity数据结构体适配为通用的TargetEntity数据结构体.
	 *
	 * @param gmir 某个群成员信息
	 * @return 返回适配过的TargetEntity对象
	 */
	private TargetEntity constructFromGroupMember(GroupMemberEntity gmir) {
		if (gmir == null)
			return null;

		// 已在好友列表中的成员类型为0，否则为1
		int chatType = imc().getFriendsListProvider().isUserInRoster2(gmir.getUser_uid())?0:1;

		TargetEntity ret = new TargetEntity();
		ret.setTargetChatType(chatType);
		ret.setTargetId(gmir.getUser_uid());
		// Display name is chosen by GroupsProvider from the member's nickname and in-group
		// nickname.
		ret.setTargetName(GroupsProvider.getNickNameInGroup(gmir.getNickname(), gmir.getNickname_ingroup()));
		ret.setTargetOtherInfo("ID："+gmir.getUser_uid());
		ret.setUserAvatarFileName(gmir.getUserAvatarFileName());
		ret.setSelected(false);

		return ret;
	}

	private TargetEntity constructAtAll(){
		TargetEntity ret = new TargetEntity();
		ret.setTargetChatType(991);
		ret.setTargetId("0");
		ret.setTargetName($$(R.string.target_choose_activity_at_all));
		ret.setTargetOtherInfo($$(R.string.target_choose_activity_group_owner_permision));
		ret.setSelected(false);
		return ret;
	}
}
