/*
 * Shows one list of group members or friends and lets the user pick from it in four modes:
 * creating a group, viewing or managing members, inviting friends, and transferring group
 * ownership. initDataFromIntent reads the mode and group id, and initViews uses them to set the
 * title, the OK button and checkbox versus single-choice behaviour. queryData loads the rows: the
 * local friend roster for group creation, or the server member list for the other modes.
 * refreshToView turns that result into the full list staticListData, reapplies the current search
 * into staticListData2 and hands it to the adapter. Selection flags live on the entity objects, so
 * they survive filtering. The OK button then starts an async task that submits the selection,
 * updates the cached group and closes the screen on success.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.lan.network.network.ErrorCode;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群成员选择或查看界面实现类。
 *
 */
public class GroupMemberActivity extends DataLoadableActivity {
    /**
     * Log tag used for every log line in this activity and its inner tasks.
     */
    private static final String TAG = GroupMemberActivity.class.getSimpleName();

    /** 本界面使用场景：创建群 */
    public static final int USED_FOR_CREATE_GROUP = 0;
    /** 本界面使用场景：查看或管理群成员 */
    public static final int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;
    /** 本界面使用场景：邀请新的群成员 */
    public static final int USED_FOR_INVITE_MEMBERS = 2;
    /** 本界面使用场景：群主转让 */
    public static final int USED_FOR_TRANSFER = 3;

    /** 传参：关键词 */
    public static final String INTENT_KEY_KEYWORD = "keyword";
    /** 传参：是否展示全部结果 */
    public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";
    /** 传参：是否自动呼出键盘 */
    public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

    /**
     * Empty-state layout; the adapter's notifyDataSetChanged shows it when the list has no rows
     * and hides the ListView.
     */
    private ViewGroup addGroupLL = null;
    /**
     * Submit button; its label carries the selected count (for example "OK(2)") and it is hidden
     * whenever the screen is view-only or the list is empty.
     */
    private TextView btnOK = null;
    private ListView groupListView;
    /**
     * Adapter whose row data starts as staticListData and is replaced by the filtered list on each
     * search.
     */
    private GroupMemberListAdapter groupListAdapter;

    /**
     * Every loaded row, unfiltered. Selection counts, submitted selections and deSelectedAll all
     * read this list, so rows hidden by a search still count.
     */
    private ArrayList<GroupMemberEntity> staticListData = null;// 静态数据（用当查询指定项目名称时用，否则查query状态时可能会出现数据错顺）
    /**
     * Holds one of the USED_FOR_* values once the intent is parsed; -1 before that. Almost every
     * method branches on it.
     */
    private int usedForForInit = -1;
    private String gidForInit = null;
    /**
     * Set to false after a successful transfer, so the self-deletion guard and the "Delete" label
     * stop applying.
     */
    private boolean isGroupOwnerForInit = false;// 当前用户是否是群主
    /**
     * In create mode, the friend with this uid starts selected and locked (not editable).
     */
    private String defaultSelectedUidForInit = null;
    /**
     * Only initViews changes this; the create, invite, transfer and owner-manage modes keep it
     * true, and only a non-owner viewer gets false.
     */
    private boolean showCheckBox = true;// true表示本界面要展示checkbox，用于选择群成员的场景；否则本界面仅用于“查看群成员信息”显示
    /**
     * Only the transfer mode turns this on. Row clicks then clear every selection before selecting
     * the tapped row.
     */
    private boolean singleSelection = false;// 是否单选模式
    /**
     * Rows matching the current keyword; cleared and refilled by every doSearch call.
     */
    private ArrayList<GroupMemberEntity> staticListData2 = new ArrayList<>();// 搜索结果数据
    /**
     * Last search text. refreshToView reapplies it, so a reload keeps the user's filter.
     */
    private String keyword = ""; // 用户输入的关键字

    private SearchInputView searchInputView = null;

    // 添加搜索框
    private void setupSearchView() {
        // Every change of the search text reruns doSearch with the new text.
        searchInputView.setOnQueryTextListener(this::doSearch);
        // 聚焦搜索框
        focusSearchView(autoFocusFromIntent);
        // The cancel control just empties the search text.
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(v -> searchInputView.setKeyword(""));
    }

    /**
     * Rebuilds staticListData2 from staticListData by case-sensitive substring match. The in-group
     * nickname is tested when present; otherwise the plain nickname is tested. Example: a row with
     * in-group name "Tom" and nickname "Alice" is not matched by "Al", because only "Tom" is
     * checked. An empty keyword copies every row. staticListData must be non-null here; initViews
     * guarantees that before any search can run.
     */
    public void doSearch(String keyword) {
        staticListData2.clear();
        this.keyword = keyword;
        // Zero-length text means no filtering, so the else branch shows all rows.
        if (keyword.length() > 0) {
            for (GroupMemberEntity entity : staticListData) {
                if (entity.getNickname_ingroup() != null) {
                    if (entity.getNickname_ingroup().contains(keyword)) {
                        staticListData2.add(entity);
                    }
                } else {
                    if (entity.getNickname().contains(keyword)) {
                        staticListData2.add(entity);
                    }
                }
            }
        } else {
            staticListData2.addAll(staticListData);
        }
        // The adapter now shows only the filtered rows; selection state stays on the shared entity
        // objects.
        groupListAdapter.setListData(staticListData2);
    }

    /**
     * Only the false case acts, hiding the keyboard and dropping focus from the search field; true
     * leaves focus as it is.
     */
    private void focusSearchView(boolean focus) {
        // 关掉输入法
        if (!focus) {
            WidgetUtils.hideInputMethod(this, getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }

    /** 传进本Activity里的关键词 */
    protected String keywordFromIntent = null;
    /** 是否展示全部结果 */
    protected boolean showAllResultFromIntent = false;
    /**
     * Defaults to true when the intent carries no extra, so only an explicit false hides the
     * keyboard.
     */
    protected boolean autoFocusFromIntent = true;

    /**
     * Reads the search extras and the positional mode parameters; initViews, queryData and
     * refreshToView all branch on the values stored here.
     */
    @Override
    protected void initDataFromIntent() {
        keywordFromIntent = this.getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        showAllResultFromIntent = this.getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
        autoFocusFromIntent = this.getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);


        // 传入了“在此使用场景”标识（本界面使用于“从群聊界面 = 查看群成员” 还是 “从联系人界面 = 创建新群”）
        //
        // [0]即：int usedFor标识位
        // [1]即：String gidForInit 群id
        // [2]即：Boolean isGroupOwnerForInit 是否是群主
        // [3]即：String defaultSelectedUidForInit 强制选定用户的uid
        ArrayList<Object> intentPramaters = IntentFactory.parseGroupMemberActivityIntent(this.getIntent());

        // The positions must match what IntentFactory packed. A null at index 0 or 2 would throw
        // NullPointerException when unboxed into the int and boolean fields.
        usedForForInit = (Integer) intentPramaters.get(0);
        gidForInit = (String) intentPramaters.get(1);
        isGroupOwnerForInit = (Boolean) intentPramaters.get(2);
        defaultSelectedUidForInit = (String) intentPramaters.get(3);

        Log.w(TAG, "【群成员查看】Intent传进来的参数：usedForForInit=" + usedForForInit + ", gidForInit="
                + gidForInit + ", isGroupOwnerForInit=" + isGroupOwnerForInit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows when the screen comes back, for example after the user-info screen. This
        // also reruns the adapter override, which recomputes the empty state and the OK label.
        groupListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
        setContentView(R.layout.groupchat_groupmember_list);

        // 返回按钮
        findViewById(com.white.sugar.im.R.id.title_back).setOnClickListener(v -> finish());

        // The search view must be assigned before setupSearchView, which registers listeners on
        // it.
        searchInputView = (SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view);
        setupSearchView();

        this.btnOK = ((TextView) findViewById(com.white.sugar.im.R.id.btnOk));

        this.addGroupLL = ((ViewGroup) findViewById(R.id.groupchat_groupmember_list_view_addGroupLL));

        // 标题栏右侧的全选/取消按钮
        Button titleRight = findViewById(com.white.sugar.im.R.id.titleRight);
        // Select-all toggle decided by the current label. When it reads SelectAll, every editable
        // row except the current user is selected and the label becomes cancel; otherwise those
        // rows are cleared and the label goes back to SelectAll. It walks the adapter's current
        // list, so after a search only visible rows change.
        titleRight.setOnClickListener(v -> {
            boolean selectAll = titleRight.getText().equals(getString(R.string.SelectAll));
            for (GroupMemberEntity gme : groupListAdapter.getListData()) {
                // 当前用户自己不会被选中
                if (!gme.getUser_uid().equals(MyApplication.user.getUser_uid()) && gme.isEditable())
                    gme.setSelected(selectAll);
            }
            groupListAdapter.notifyDataSetChanged();
            String text = selectAll ? getString(R.string.general_cancel) : getString(R.string.SelectAll);
            titleRight.setText(text);
        });

        this.groupListView = ((ListView) findViewById(R.id.groupchat_groupmember_list_listView));

        // Makes sure the adapter created next has a non-null list, since its createListData
        // returns this field.
        if (staticListData == null) {
            staticListData = new ArrayList<>();
        }

        // Created after staticListData exists; later loads replace its data through setListData.
        this.groupListAdapter = new GroupMemberListAdapter(this);
        this.groupListView.setAdapter(groupListAdapter);

        // 设置按钮样式：本界面使用于“从群聊界面 = 查看群成员” 还是 “从联系人界面 = 创建新群”
        if (usedForForInit == USED_FOR_CREATE_GROUP) {
            ((TextView) findViewById(com.white.sugar.im.R.id.titleText)).setText(R.string.main_alarms_more_menuitem_create_group);
            // Create mode: OK visible, select-all enabled, checkboxes shown.
            this.btnOK.setVisibility(View.VISIBLE);
            setTextButtonEnableForTitle(this, titleRight, true);
            titleRight.setText(R.string.SelectAll);
            this.showCheckBox = true;
        } else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
            if (!isGroupOwnerForInit) {
                ((TextView) findViewById(com.white.sugar.im.R.id.titleText)).setText(R.string.group_info_members);
                // A non-owner viewing members gets a read-only list, with no OK button and no
                // checkboxes; rows may instead open the member's profile.
                this.btnOK.setVisibility(View.GONE);
                this.showCheckBox = false;
            } else {
                ((TextView) findViewById(com.white.sugar.im.R.id.titleText)).setText(R.string.group_info_manage);
                // The owner managing members gets checkboxes, select-all and an OK button labelled
                // "Delete" so they can remove members.
                this.btnOK.setVisibility(View.VISIBLE);
                this.showCheckBox = true;
                setTextButtonEnableForTitle(this, titleRight, true);
                titleRight.setText(R.string.SelectAll);
            }
        } else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
            // Invite mode keeps checkboxes and enables select-all. The transfer mode after this
            // branch gets no select-all and switches to single selection.
            setTextButtonEnableForTitle(this, titleRight, true);
            titleRight.setText(R.string.SelectAll);
            ((TextView) findViewById(com.white.sugar.im.R.id.titleText)).setText(R.string.btnInvite);
        } else if (usedForForInit == USED_FOR_TRANSFER) {
            ((TextView) findViewById(com.white.sugar.im.R.id.titleText)).setText(R.string.choiceOwner);
            // 设置为单选模式
            this.singleSelection = true;
        }
    }

    /**
     * Wires the OK button, which picks its action from the mode fixed at intent parsing.
     */
    @Override
    protected void initListeners() {
        //　确定按钮的事件监听器
        this.btnOK.setOnClickListener(v -> {
            // =0用于：群创建场景
            if (usedForForInit == USED_FOR_CREATE_GROUP) {
                // Group creation needs at least one selected friend; otherwise a warning toast is
                // shown and nothing is submitted.
                if (getSelectedItems().size() > 0) {
                    SubmitCreateGroupAsyncTask actionTask = new SubmitCreateGroupAsyncTask();
                    actionTask.execute();
                } else {
                    WidgetUtils.showToast(this, getString(R.string.select_friends), WidgetUtils.ToastType.WARN);
                }
            }
            // =1用于：群成员管理（群主管理时，选取要删除的群员）场景
            else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
                if (this.isGroupOwnerForInit) {
                    // Only the owner can delete. The selected rows go as [gid, uid, nickname]
                    // lists, and nothing is sent when none are selected.
                    ArrayList<ArrayList> members = getSelectedItemsSimple();
                    if (members != null && members.size() > 0) {
                        OperationsAsyncTask actionTask = new OperationsAsyncTask();
                        // =1为了用作“删除群员”操作的参数
                        actionTask.execute(1, members);
                    }
                }
            }
            // =2用于：新人加入群聊场景
            else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
                // Action code 2 plus the selected [gid, uid, nickname] lists are handed to the
                // background task.
                OperationsAsyncTask actionTask = new OperationsAsyncTask();
                // =2为了用作“邀请新人加入群”操作的参数
                actionTask.execute(2, getSelectedItemsSimple());
            }
            // =3用于：群主转让场景
            else if (usedForForInit == USED_FOR_TRANSFER) {
                // Only the action code is passed; the background task finds the target itself
                // through getSingleSelectedUser.
                OperationsAsyncTask actionTask = new OperationsAsyncTask();
                // =3为了用作“转让群主”操作的参数
                actionTask.execute(3);
            }
        });
    }

    /**
     * 返回被选定的联系人的GroupMemberEntity。
     *
     * @return
     */
    private GroupMemberEntity getSingleSelectedUser() {
        // Returns the first selected row in the adapter's current list, or null. In transfer mode
        // deSelectedAll keeps at most one row selected. A selected row hidden by the current
        // search is not found here.
        for (GroupMemberEntity g : groupListAdapter.getListData()) {
            // 已选
            if (g.isSelected())
                return g;
        }
        return null;
    }

    /**
     * Builds one three-element list per selected row in the order gid, uid, nickname, the form the
     * delete and invite requests take. Example: two selected members give two lists of three. It
     * reads the full list, so rows hidden by a search are included.
     */
    private ArrayList<ArrayList> getSelectedItemsSimple() {
        ArrayList<ArrayList> ret = new ArrayList<>();
        for (GroupMemberEntity g : staticListData) {
            // 已选
            if (g.isSelected()) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(g.getG_id());
                arrayList.add(g.getUser_uid());
                arrayList.add(g.getNickname());
                ret.add(arrayList);
            }
        }
        return ret;
    }

    // 被选定的联系人
    private ArrayList<GroupMemberEntity> getSelectedItems() {
        // Selected entities from the full list; used for the create request, the success messages
        // and the member-count delta.
        ArrayList<GroupMemberEntity> ret = new ArrayList<>();
        for (GroupMemberEntity g : staticListData) {
            // 已选
            if (g.isSelected()) {
                ret.add(g);
            }
        }
        return ret;
    }

    // 已选择的联系人个数
    public int getSelectedCount() {
        // Counts selections across the full list, so the OK label counts rows hidden by a search
        // too.
        int ret = 0;
        for (GroupMemberEntity g : staticListData) {
            // 已选
            if (g.isSelected()) {
                ++ret;
            }
        }
        return ret;
    }

    // 根据当前群聊信息界面的使用场景，初始化“确定”按钮的显示
    private void _resetOkButton() {
        // "删除"文字显示
        if (this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && this.isGroupOwnerForInit) {
            // "Delete" applies only when the owner is managing members; every other mode uses
            // "OK".
            this.btnOK.setText(getString(R.string.delete));
        }
        // "OK"文字显示
        else {
            this.btnOK.setText(getString(R.string.OK));
        }
    }

    /**
     * 设置“OK”按钮的显示：如果传入的count == 0，则显示"OK"或者"删除"按钮文字，
     * 否则显示"OK(x)" 或者 "删除(x)"按钮文字。
     *
     * @param count 已选择的列表项个数
     */
    private void setOkButtonForSelected(int count) {
        // With count 3, the owner-manage label becomes "Delete(3)" and other checkbox modes show
        // "OK(3)". Transfer keeps plain "OK" because only one row can be chosen. A count of 0
        // falls back to the bare label.
        if (count > 0) {
            // "删除"文字显示时
            if (this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && this.isGroupOwnerForInit) {
                btnOK.setText(getString(R.string.delete) + "(" + count + ")");
            } else if (this.usedForForInit == USED_FOR_TRANSFER) {
                // "OK"文字显示
                btnOK.setText(getString(R.string.OK));
            } else {
                // "OK"文字显示
                btnOK.setText(getString(R.string.OK) + "(" + count + ")");
            }
        } else {
            this._resetOkButton();
        }
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Create mode builds the rows locally and marks the result successful. The other three
        // modes make the same member-list request for gidForInit. Any other mode value returns a
        // fresh, untouched DataFromServer.
        DataFromServer dfs = new DataFromServer();

        if (usedForForInit == USED_FOR_CREATE_GROUP) {
            dfs.setSuccess(true);

            ArrayList<GroupMemberEntity> staticDataForCreate = new ArrayList<GroupMemberEntity>();
            // Source of rows for a new group is the local friend roster.
            ArrayListObservable<UserEntity> ll = imc().getFriendsListProvider().getRosterData(this, false);
            // A null or empty roster leaves an empty list that is still reported as successful.
            if (ll != null && ll.getDataList().size() > 0) {
                for (UserEntity ue : ll.getDataList()) {
                    // Null roster entries give null and are skipped.
                    GroupMemberEntity gme = constructFromRosterElement(ue);
                    if (gme != null) {
                        // 群创建场景要默认选中被指定要选中的联系人
                        if (defaultSelectedUidForInit != null) {
                            // The preselected friend is locked, so neither row clicks nor
                            // select-all can clear it.
                            if (defaultSelectedUidForInit.equals(gme.getUser_uid())) {
                                // 选中该联系人
                                gme.setSelected(true);
                                // 强制让该联系人不可被用户改变选择状态
                                gme.setEditable(false);
                            }
                        }

                        staticDataForCreate.add(gme);
                    }
                }
            }

            dfs.setReturnValue(staticDataForCreate);
        }
        // <群成员管理>：进行从服务器查询的任务
        else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
            // The raw member list is returned and parsed in refreshToView.
            dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }
        // <群成员邀请>：进行从服务器查询的任务
        else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
            // Invite mode loads the current members only to exclude them from the friend list
            // later.
            dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }
        // <群主转让>：进行从服务器查询的任务
        else if (usedForForInit == USED_FOR_TRANSFER) {
            // Transfer mode loads members; refreshToView then removes the local user.
            dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }

        return dfs;
    }

    /**
     * Receives the loaded value: the built list in create mode, or the response text for server
     * modes. It replaces staticListData, reapplies the search and refreshes the OK button.
     */
    @Override
    protected void refreshToView(Object o) {
        // 显示群成员数据
        if (usedForForInit == USED_FOR_CREATE_GROUP) {
            // Create mode already built its entities in queryData.
            staticListData = (ArrayList<GroupMemberEntity>) o;
        }
        // 显示群成员数据
        else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
            // A null response keeps the previous list.
            if (o != null)
                staticListData = HttpRestHelper.parseGetGroupMembersListFromServer((String) o);
        }
        // 显示可邀请的好友（排除已在群内的）
        else if (usedForForInit == USED_FOR_INVITE_MEMBERS) {
            // Keeps friends who are not yet members. For each friend the inner loop stops on a uid
            // match; a friend is added only when the last member is reached without a match.
            // Example: members [A, B], friend C fails at i=0 and at i=1 (the last index), so C is
            // added. Friend A matches at i=0 and is skipped. With an empty member list the inner
            // loop never runs and no friend is added.
            ArrayList<GroupMemberEntity> list = new ArrayList<GroupMemberEntity>();

            if (o != null) {
                ArrayList<GroupMemberEntity> groupMembers = HttpRestHelper.parseGetGroupMembersListFromServer((String) o);
                ArrayList<UserEntity> friends = ((MyApplication) MyApplication.getInstance(this)).getIMClientManager().getFriendsListProvider().getRosterData(this, false).getDataList();

                for (UserEntity friend : friends) {
                    exitFor:
                    for (int i = 0; i < groupMembers.size(); i++) {
                        GroupMemberEntity member = groupMembers.get(i);

                        boolean matched = friend.getUser_uid().equals(member.getUser_uid());
                        if (matched) {
                            Log.i(TAG, "[i=" + i + "]A正在匹配friend.getUser_uid()=" + friend.getUser_uid() + "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + matched);
                            break exitFor;
                        } else {
                            Log.i(TAG, "[i=" + i + "]B正在匹配friend.getUser_uid()=" + friend.getUser_uid() + "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + matched);

                            if (i == groupMembers.size() - 1) {
                                GroupMemberEntity gme = constructFromRosterElement(friend);
                                if (gme != null)
                                    list.add(gme);
                            }
                        }
                    }
                }
            }

            // With a null response this is an empty list, so the empty-state layout shows.
            staticListData = list;
        } else if (usedForForInit == USED_FOR_TRANSFER) {
            // Removes the local user, because ownership cannot go to oneself. When the local user
            // is unknown or the parsed list is empty, staticListData keeps its previous value.
            UserEntity localUser = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
            if (localUser != null) {
                ArrayList<GroupMemberEntity> list = HttpRestHelper.parseGetGroupMembersListFromServer((String) o);
                if (list.size() > 0) {
                    // The index is found first and removed after the loop, so the list is not
                    // changed while it is being scanned.
                    int localUserInListIndex = -1;
                    for (int i = 0; i < list.size(); i++) {
                        if (localUser.getUser_uid().equals(list.get(i).getUser_uid())) {
                            localUserInListIndex = i;
                            break;
                        }
                    }

                    // 如果本地用户在列表中被找到，则要将其移除列表（因为是转让场景，不能转让给自己）
                    if (localUserInListIndex != -1) {
                        list.remove(localUserInListIndex);
                    }

                    staticListData = list;
                }
            }
        }

        // The full list is set first, then doSearch immediately narrows it to the saved keyword.
        this.groupListAdapter.setListData(staticListData);

        // 这里用来初始化搜索关键字
        doSearch(keyword);
        // OK is hidden whenever nothing is listed or the screen is view-only; the adapter's
        // notifyDataSetChanged also disables it for an empty list.
        this.btnOK.setVisibility(staticListData.isEmpty() || !showCheckBox ? View.GONE : View.VISIBLE);
        // Runs the adapter override, which toggles the empty layout, enables or disables OK and
        // updates its count label.
        this.groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies a roster user into an unselected member row tied to gidForInit; a null user gives
     * null.
     */
    private GroupMemberEntity constructFromRosterElement(UserEntity ue) {
        if (ue != null) {
            GroupMemberEntity gme = new GroupMemberEntity();
            gme.setG_id(gidForInit);
            gme.setUser_uid(ue.getUser_uid());
            gme.setNickname(ue.getNickname());
            gme.setSelected(false);
            gme.setUsermail(ue.getUser_mail());
            gme.setUserAvatarFileName(ue.getUserAvatarFileName());
            return gme;
        }

        return null;
    }

    /**
     * Shows a title text button with a 15dp right margin, 32dp height and 60dp width; a null
     * button is ignored.
     */
    public static void setTextButtonStyleForTitle(Context context, Button textButton) {
        if (textButton == null)
            return;

        textButton.setVisibility(View.VISIBLE);
        WidgetUtils.setMargins(textButton, 0, 0, WidgetUtils.dip2px(context, 15), 0);
        WidgetUtils.setHeight(textButton, WidgetUtils.dip2px(context, 32));
        WidgetUtils.setWidth(textButton, WidgetUtils.dip2px(context, 60));
    }

    /**
     * 设置文字按钮在标题上是否可用。
     *
     * @param context
     * @param textButton
     * @param enable 是否可用
     */
    public static void setTextButtonEnableForTitle(Context context, Button textButton, boolean enable) {
        // A null button is ignored. Otherwise the background, text colour and enabled flag change
        // together.
        if (textButton == null)
            return;

        if (enable) {
            // 设置回可用状态时，把背景和字体色设置回来
            textButton.setBackgroundResource(R.drawable.common_btn_red_2018);
            textButton.setTextColor(context.getResources().getColor(R.color.white));
            textButton.setEnabled(true);
        } else {
            // 设置为不可用状态（禁用状态）时的背景和字体色
            textButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
            textButton.setTextColor(context.getResources().getColor(R.color.white_50transparent));
            textButton.setEnabled(false);
        }
    }

    /**
     * 当群成员被增加或减少后，本方法用于在群成员界面要关闭时调用一次，以便及时更新当前的群信息缓存。
     *
     * @param caller
     * @param gid 要刷新的目标群id
     * @param deltaCount 增加或删减的群成员数
     */
    public static void updateCurrentGroupMemberGroupAfterSubmit(Activity caller, String gid, int deltaCount) {
        // 得到当前群聊信息界面的群基本信息
        GroupEntity currentGe = ((MyApplication) MyApplication.getInstance2()).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        // Adjusts the cached group's member count by deltaCount, keeping it at least 1. Example:
        // "5" with -2 gives "3"; "2" with -4 gives -2, clamped to "1". The stored count is read
        // with 1 passed as the fallback. The cached entity is changed in place, and the new count
        // goes back to the caller as the activity result. If the group is not cached, nothing
        // changes and no result is set.
        if (currentGe != null) {
            // 对群人数进行增/删
            int newMCount = CommonUtils.getIntValue(currentGe.getG_member_count(), 1) + deltaCount;
            newMCount = (newMCount < 1 ? 1 : newMCount);
            String newMCountString = newMCount + "";

            currentGe.setG_member_count(newMCountString);

            // The caller reads the new count from this extra; it has to be set before the activity
            // finishes.
            Intent outIntent = new Intent();
            outIntent.putExtra("__currentGroupMemberCount__", newMCountString);
            caller.setResult(Activity.RESULT_OK, outIntent);
        }
    }

    /** Item UI */
    private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity> {
        /**
         * Every row uses the same item layout.
         */
        public GroupMemberListAdapter(Activity context) {
            super(context, R.layout.groupchat_groupmember_list_item);
        }

        @Override
        protected ArrayList<GroupMemberEntity> createListData() {
            // Initial data is whatever staticListData is when the adapter is built.
            return staticListData;
        }

        /**
         * One instance per inflated row, kept in the row's tag; getView rebinds its entity each
         * time the row is reused.
         */
        private class ContentOnClickListener implements View.OnClickListener {
            private GroupMemberEntity contentData = null;

            public void setContentData(GroupMemberEntity data) {
                this.contentData = data;
            }

            @Override
            public void onClick(View v) {
                // Locked rows and the owner's own row (in manage mode) ignore taps. Multi-select
                // toggles the row. Single-select clears every loaded row and then selects this
                // one. notifyDataSetChanged then redraws the checkboxes and the count on the OK
                // label.
                if (contentData != null) {
                    if (contentData.isEditable()) {
                        // 群主管理群成员时不能选中（删除）自己
                        if (!isGroupOwnerCanNotDeleteHimself(contentData)) {
                            // 多选模式时
                            if (!singleSelection) {
                                contentData.setSelected(!contentData.isSelected());
                            }
                            // 单选模式时
                            else {
                                // 单选模式时，要先置空之前已经选中的条目，防止再单选模式下有2个选中的item
                                deSelectedAll();
                                contentData.setSelected(true);
                            }
                            // 同时要刷新按钮文字（更新"OK(x)"的显示）
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Opens the tapped member's profile; used only on read-only lists.
         */
        private class HeadIconOnClickListener implements View.OnClickListener {
            private GroupMemberEntity contentData = null;

            public void setContentData(GroupMemberEntity data) {
                this.contentData = data;
            }

            @Override
            public void onClick(View v) {
                // 进入用户信息查看界面
                if (contentData != null) {
                    // Rows without a uid do nothing on tap.
                    if (contentData.getUser_uid() != null) {
                        QueryFriendInfo.gotoWatchUserInfo(self(), contentData.getUser_uid(), null);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are created only for freshly inflated rows and kept in the row's tag.
            // Reused rows only rebind the entity, so the listener type chosen at inflation has to
            // match the current showCheckBox.
            boolean isNew = (convertView == null);

            GroupMemberEntity data = listData.get(position);

            View line = convertView;
            if (isNew) {
                line = layoutInflater.inflate(itemResId, null);
            }

            // 获得各视图组件对象的引用
            ViewGroup contentLL = (ViewGroup) line.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
            TextView nameView = (TextView) line.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            TextView idView = (TextView) line.findViewById(R.id.groupchat_groupmember_list_item_idView);
            CheckBox selectCb = (CheckBox) line.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
            ImageView faceImgView = (ImageView) line.findViewById(R.id.groupchat_groupmember_list_item_imageView);
            TextView ownerFlagView = (TextView) line.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
            TextView tvManager = (TextView) line.findViewById(R.id.tvManager);
            TextView myselfFlagView = (TextView) line.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

            // 显示/隐藏checkbox
            {
                // The owner's own row has no checkbox in manage mode; read-only lists hide all
                // checkboxes.
                if (showCheckBox) {
                    // 群主不能删除自己
                    if (isGroupOwnerCanNotDeleteHimself(data))
                        selectCb.setVisibility(View.GONE);
                    else
                        selectCb.setVisibility(View.VISIBLE);
                } else {
                    selectCb.setVisibility(View.GONE);
                }
            }

            // Cached group info, looked up for every row; it may be null when the group is not
            // cached, and the badge and click logic below allow for that.
            GroupEntity ge = ((MyApplication) MyApplication.getInstance(context)).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);

            // 设置群主标识显示/隐藏
            {
                //群主图标
                if (ge != null && data.getUser_uid().equals(ge.getG_owner_user_uid())) {
                    ownerFlagView.setVisibility(View.VISIBLE);
                } else {
                    ownerFlagView.setVisibility(View.GONE);
                }

                //群管理图标
                if (tvManager != null) {
                    // The manager badge shows only when is_manager equals 1.
                    tvManager.setVisibility(data.getIs_manager() == 1 ? View.VISIBLE : View.GONE);
                }

                //本人图标
                myselfFlagView.setVisibility(isMyself(data) ? View.VISIBLE : View.GONE);
            }

            // 明细项点击事件监听器
            if (isNew) {
                // 是checkbox选择列表（本界面用于选择群成员时）
                if (showCheckBox) {
                    // 监听每明细项的点击事件，以便控制“完成”按钮的显示
                    ContentOnClickListener coc = new ContentOnClickListener();
                    // The tag keeps the listener so later binds of this reused row can give it the
                    // new entity.
                    contentLL.setOnClickListener(coc);
                    contentLL.setTag(coc);
                }
                // 是普通联系人列表（本界面用于查看群成员列表时使用）
                else {
                    // Profile taps are attached only when the group is cached and its
                    // no_add_friend setting is 0.
                    if (ge != null && ge.getG_menus().getNo_add_friend() == 0) {
                        // 创建监听器对象
                        HeadIconOnClickListener hioc = new HeadIconOnClickListener();
                        // 绑定到事件源上
                        contentLL.setOnClickListener(hioc);
                        // 加入对象引用
                        contentLL.setTag(hioc);
                    }
                }
            }

            // The group helper picks the display name from the plain and in-group nicknames.
            nameView.setText(GroupsProvider.getNickNameInGroup(data.getNickname(), data.getNickname_ingroup()));
            String userMail = data.getUser_mail();
            // A row without a mail hides the id line.
            if (userMail != null)
                idView.setText(GroupMemberActivity.this.i18n(R.string.qrcode_generate_activity_user_id, userMail));
            else
                idView.setVisibility(View.GONE);

            // The checkbox only mirrors the entity; taps go through ContentOnClickListener, not
            // the checkbox state.
            selectCb.setChecked(data.isSelected());

            // Cancels any Glide load still aimed at this recycled view and shows the default
            // avatar, so a late image from a previous row cannot appear here.
            Glide.with((Context) context).clear(faceImgView);
            faceImgView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // A custom avatar is requested only when the row has a non-empty avatar file name.
            if (!CommonUtils.isStringEmpty(data.getUserAvatarFileName(), true)) {
                ImageCacheLoader.loadAvatarImgWithGlide(context, data.getUser_uid(), data.getUserAvatarFileName(), faceImgView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            }

            if (showCheckBox) {
                // 设置监听器的数据为当前明细对象数据
                ((ContentOnClickListener) contentLL.getTag()).setContentData(data);
            } else {
                // Same condition as at creation; a row made while the group was not cached holds
                // no listener.
                if (ge != null && ge.getG_menus().getNo_add_friend() == 0 && contentLL.getTag() != null) {
                    ((HeadIconOnClickListener) contentLL.getTag()).setContentData(data);
                }
            }

            return line;
        }

        /**
         * 群主在管理群成员时不能删除自己的判断。
         *
         * @param data
         * @return
         */
        private boolean isGroupOwnerCanNotDeleteHimself(GroupMemberEntity data) {
            // True only when the owner is managing members and the row is the local user.
            return (usedForForInit == GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS
                    && isGroupOwnerForInit
                    && isMyself(data));
        }

        private boolean isMyself(GroupMemberEntity data) {
            // Compares uids with the local user; false when either the local user or the row is
            // null.
            UserEntity localUser = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getLocalUserInfo();

            return (localUser != null
                    && data != null
                    && data.getUser_uid().equals(localUser.getUser_uid()));
        }

        /**
         * 数据填充完后处理OK键的状态。
         */
        @Override
        public void notifyDataSetChanged() {
            // After the base refresh, an empty list (count 0) shows the empty layout, hides the
            // ListView and disables OK. Any rows reverse that. The label is then recomputed from
            // the full-list selection count.
            super.notifyDataSetChanged();

            int count = getListData().size();
            if (count > 0) {
                // 隐藏无数据时的提示布局
                addGroupLL.setVisibility(View.GONE);
                // 显示listview
                groupListView.setVisibility(View.VISIBLE);

                btnOK.setEnabled(true);

            } else {
                // 显示无数据时的提示布局
                addGroupLL.setVisibility(View.VISIBLE);
                // 隐藏listview
                groupListView.setVisibility(View.GONE);

                btnOK.setEnabled(false);
            }
            // 数据填充完后处理OK键的状态
            setOkButtonForSelected(getSelectedCount());
        }

        /**
         * 为实现“单选” 而提供的方法：提供给“转让群主”场景。
         */
        private void deSelectedAll() {
            // Clears every loaded row, those hidden by the search text too, before a new single
            // selection, so at most one row stays selected.
            Iterator<GroupMemberEntity> iterator = staticListData.iterator();
            while (iterator.hasNext()) {
                GroupMemberEntity group = iterator.next();
                group.setSelected(false);
            }
        }
    }

    /**
     * Runs one of three submissions chosen by the code in params[0]: 1 deletes members, 2 invites
     * friends, 3 transfers ownership. For 1 and 2, params[1] holds the [gid, uid, nickname] lists.
     * On completion, a result of "1" counts as success.
     */
    protected class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
        private int sysActionConst = 0;// 标识参数：0表示无操作，1表示群聊删除操作，2表示邀请功能操作,3表示“群主转让”功能操作
        private Object[] params = null;
        private UserEntity localUser = null;

        public OperationsAsyncTask() {
            super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));
            // The local user is read once, when the task is constructed.
            this.localUser = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getLocalUserInfo();
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            this.params = params;
            // Any code other than 1, 2 or 3 falls through to the failed result below.
            sysActionConst = (Integer) params[0];
            // =1表示群聊删除操作
            if (sysActionConst == 1) {
                // Without a local user the request is skipped and the failed result is returned.
                if (localUser != null)
                    return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(context, gidForInit), gidForInit, (ArrayList<ArrayList>) params[1]);
            }
            // =2表示邀请功能操作
            else if (sysActionConst == 2) {
                if (localUser != null)
                    return HttpRestHelper.submitInviteToGroupToServer("0"
                            , localUser.getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(context, gidForInit), gidForInit, (ArrayList<ArrayList>) params[1]);
            }
            // =3表示“群主转让”功能操作
            else if (sysActionConst == 3) {
                // The target comes from the selected row and the cached group; both must exist
                // before the transfer request is sent.
                GroupMemberEntity gme = getSingleSelectedUser();
                GroupEntity ge = ((MyApplication) MyApplication.getInstance(context)).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);

                Log.i(TAG, "【转让群主-DEBUG-A】gme=" + gme + ", ge=" + ge + ", GroupsProvider.sie=" + ((MyApplication) MyApplication.getInstance(context)).getIMClientManager().getGroupsProvider().size());

                if (gme != null && ge != null) {
                    Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");

                    return HttpRestHelper.submitTransferGroupToServer(localUser.getUser_uid(), gme.getUser_uid(), GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()), gidForInit);
                }
            }

            // Result used when no request was sent.
            DataFromServer dfs = new DataFromServer();
            dfs.setSuccess(false);
            return dfs;
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // The result is read as a status string; "1" means success.
            String result2 = (String) result;

            String tip = "";
            // 结果"1"表示操作成功
            boolean updateSucess = "1".equals(result2);
            if (updateSucess) {
                tip = GroupMemberActivity.this.$$(R.string.user_info_update_success);
            } else {
                tip = GroupMemberActivity.this.$$(R.string.general_faild);
            }

            Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess=" + updateSucess + "， result=" + result);

            if (updateSucess) {
                // =1表示群聊删除操作
                if (sysActionConst == 1) {
                    // The deleted rows are still selected in the full list, so their number drives
                    // the count delta. Example: deleting 2 from "6" leaves "4".
                    ArrayList<GroupMemberEntity> toDeletes = getSelectedItems();

                    // 成功后，要对当前群聊信息界面的群基本信息里的群人数进行减少操作
                    GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, gidForInit, -toDeletes.size());

                    // With the group cached, a local system message records the removal and the
                    // group image timestamp is refreshed.
                    GroupEntity ge = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
                    if (ge != null) {
                        // 发送一条系统消息到聊天记录表里（表示本地已经操作成功群成员删除），方便聊天记录的显示
                        GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(GroupMemberActivity.this, toDeletes, gidForInit, ge.getG_name());
                        // 刷新群头像
                        ((MyApplication) MyApplication.getInstance(context)).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
                    }
                }
                // =3表示群主转让逻辑
                else if (sysActionConst == 3) {
                    // Success: the cached group gets the new owner and their display name, the
                    // local flag drops owner status, a system message is added and the updated
                    // group goes back to the caller. The shared toast and finish after this branch
                    // still run.
                    GroupMemberEntity gme = getSingleSelectedUser();
                    Log.e(TAG, "【转让群主-DEBUG-D】transferTo=" + gme);

                    if (gme != null) {
                        GroupEntity ge = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
                        Log.e(TAG, "【转让群主-DEBUG-E】ge=" + ge);

                        if (ge != null) {
                            // 更新缓存中的群主信息
                            ge.setG_owner_user_uid(gme.getUser_uid());
                            ge.setG_owner_name(GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()));

                            // From now on, owner-only checks treat the user as a plain member.
                            isGroupOwnerForInit = false;

                            // 发送一条系统消息到聊天记录表里（表示本地已经操作成功群主转让），方便聊天记录的显示
                            GChatDataHelper.addSystenInfo_transferSucessForLocalUser(GroupMemberActivity.this, ge.getG_owner_name(), gidForInit, ge.getG_name());

                            // 把更新后的群信息回传给调用方界面
                            Intent it = new Intent();
                            it.putExtra("__updatedGroupInfo__", ge);
                            GroupMemberActivity.this.setResult(Activity.RESULT_OK, it);// 要在finish()之前执行，不然调用方不能得到
                            // 结束本界面
                            activityFinish();

                            Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
                        }
                    }
                }
                // =2表示邀请好友操作
                else if (sysActionConst == 2) {
                    // Invite success replaces the generic tip, and the member count grows by the
                    // number of invited rows.
                    tip = GroupMemberActivity.this.getString(R.string.invite_success);

                    // 成功后，要对当前群聊信息界面的群基本信息里的群人数进行增加操作
                    ArrayList<GroupMemberEntity> toDeletes = getSelectedItems();
                    GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, gidForInit, toDeletes.size());

                    // With the group cached, a local system message lists the invited members and
                    // the group image timestamp is refreshed.
                    GroupEntity ge = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
                    if (ge != null) {
                        // 发送一条系统消息到聊天记录表里（表示本地已经操作成功邀请成员），方便聊天记录的显示
                        GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, toDeletes, gidForInit, ge.getG_name());
                        // 刷新群头像
                        ((MyApplication) MyApplication.getInstance(context)).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
                    }
                }

                // (这部分代码一定要最后运行，因为运行了本行代码就意味着本界面将要关闭，
                // 所以运行本行代码前，一定要保证其他代码已经运行过)
                WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.OK);
                // 结束本界面
                activityFinish();
            } else {
                // 群主转让失败时的错误信息的提示
                if (sysActionConst == 3) {
                    // 错误码2：当前用户已不是群主
                    if ("2".equals(result2)) {
                        tip = "您已不是群主，本次转让失败！";
                    }
                    // 错误码3：被指定要转让群主的用户不在本群内
                    else if ("3".equals(result2)) {
                        // For status "3" the tip names the chosen member. If no row is found, the
                        // generic failure text stays.
                        GroupMemberEntity gme = getSingleSelectedUser();
                        if (gme != null) {
                            tip = GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()) + "不在群内，本次转让失败！";
                        }
                    }
                }

                // Any failure keeps the screen open and shows either the generic or the specific
                // message.
                WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.WARN);
            }
        }

        /**
         * Closes the activity.
         */
        private void activityFinish() {
            // finish()掉该Activity
            GroupMemberActivity.this.finish();
        }
    }

    /**
     * 提交创建新群。
     *
     */
    private class SubmitCreateGroupAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
        /**
         * Submits a new group made of the selected friends plus the local user, then opens its
         * chat.
         */
        private UserEntity localUser = null;

        public SubmitCreateGroupAsyncTask() {
            super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));
            this.localUser = ((MyApplication) MyApplication.getInstance(GroupMemberActivity.this)).getIMClientManager().getLocalUserInfo();
        }

        @Override
        protected DataFromServer doInBackground(String... params) {
            // Sends the local uid, the local user's in-group nickname and the member list with the
            // local user appended.
            return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid(), GroupsProvider.getMyNickNameInGroupEx(context, gidForInit), constructMembersForCreateGroup(true));
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // A null result leaves the screen open and shows nothing.
            if (result != null) {
                String result2 = (String) result;
                GroupEntity newGroup = HttpRestHelper.parseCreateGroupFromServer(result2);
                // When no group can be parsed, the result text is treated as a numeric error code
                // for the dialog, and closing the dialog ends the screen.
                if (newGroup == null) {
                    new AlertDialog.Builder(GroupMemberActivity.this).setTitle(R.string.general_error).setMessage(ErrorCode.Companion.getErrorDesc(Integer.parseInt(result2))).setPositiveButton(R.string.general_ok, (dialog, which) -> GroupMemberActivity.this.finish()).show();
                    return;
                }
                // Success: toast, a system message listing the invited friends (without the local
                // user), and then the new group's chat opens.
                WidgetUtils.showToast(GroupMemberActivity.this, getString(R.string.main_alarms_more_menuitem_create_group), WidgetUtils.ToastType.OK);
                // 发送一条系统消息到聊天记录表里
                GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, constructMembersForCreateGroup(false), newGroup.getG_id(), newGroup.getG_name());
                // 结束本界面并打开对应的群聊天界面
                startActivity(IntentFactory.createGroupChatIntent(GroupMemberActivity.this, newGroup.getG_id(), newGroup.getG_name()));
                // The result is set before finish so the caller receives it.
                setResult(Activity.RESULT_OK);
                // end
                GroupMemberActivity.this.finish();
            }
        }

        /**
         * 构造邀请入群的好友的数据。
         *
         * @param bindAdmin 是否要将本地用户(即群主)绑定到返回的列表中
         * @return
         */
        private ArrayList<GroupMemberEntity> constructMembersForCreateGroup(boolean bindAdmin) {
            // Starts from the selected rows. With bindAdmin, a non-null local user and at least
            // one selection, an entry for the local user is appended last. Example: 3 selected
            // gives 4 entries with bindAdmin and 3 without; the 3-entry form is used for the
            // system message.
            ArrayList<GroupMemberEntity> toCreates = getSelectedItems();

            if (bindAdmin && localUser != null && toCreates.size() > 0) {
                GroupMemberEntity gme = new GroupMemberEntity();
                gme.setNickname(GroupsProvider.getMyNickNameInGroupEx(context, gidForInit));
                gme.setUser_uid(localUser.getUser_uid());
                gme.setUserAvatarFileName(localUser.getUserAvatarFileName());

                toCreates.add(gme);
            }

            return toCreates;
        }
    }
}
