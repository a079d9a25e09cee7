/*
 * Searches the group list held by the IM client manager by group name and wraps each hit in a
 * GroupContentDTO for GroupViewHolder. A tap opens that group's chat. "More" relaunches the search
 * in SearchGroupsActivity with all results shown and no autofocus.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchGroupsActivity;
import com.renvovan.rbchat.logic.search.model.GroupContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索内容属性对象类（群名称）。
 *
 */
public class GroupsContent extends SearchableContent<GroupContentDTO, GroupViewHolder>
{
	public static final String CATLOG = "群组";

	@Override
	public String getCategory()
	{
		return CATLOG;
	}

	@Override
	public int getViewType()
	{
        // The layout id serves as the view type, keeping group rows separate from other
        // categories.
        return R.layout.search_result_item_group;
	}

    @Override
    public GroupViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{

		View contentView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_group, parent, false);
		return new GroupViewHolder(fragment, contentView);
	}

	@Override
    public void onBind(Fragment fragment, GroupViewHolder viewHolder, GroupContentDTO data, boolean showingAllResult)
    {
        viewHolder.onBind(currentKeyword, data, showingAllResult);
    }

	@Override
	public void doClickImpl(Fragment fragment, GroupViewHolder viewHolder, View v, GroupContentDTO data)
	{
        // 打开聊天界面
        GroupEntity groupInfo = data.getGroupInfo();
        // Passes both the group id and the full GroupEntity held by the DTO; no message
        // fingerprint is given, since the search matched the group itself.
        AlarmsFragment.gotoGroupChattingActivity(fragment.getActivity(), groupInfo.getG_id(), groupInfo, null);
	}

	/**
	 * Opens the groups-only screen carrying the current keyword, with show-all true and autofocus
	 * false.
	 */
	@Override
	public void doClickMoreImpl(Fragment fragment, View v)
	{
        // 打开“群组”结果详情界面
        Intent intent = new Intent(fragment.getActivity(), SearchGroupsActivity.class);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_KEYWORD, currentKeyword);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
	}

	@Override
	public List<GroupContentDTO> doSearchImpl(String keyword, boolean showingAllResult)
	{
		// A null keyword returns this empty list; showingAllResult is ignored and every matching
		// group is returned.
		List<GroupContentDTO> data = new ArrayList<>();

		// 群组相关数据结构的判空保护
        if(keyword == null)
            return data;

        ArrayListObservable<GroupEntity> groupsData = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false);
        if(groupsData != null && groupsData.getDataList() != null)
        {
            for(GroupEntity ge : groupsData.getDataList())
            {
                // 群组相关数据项的判空保护
                if(ge == null)
                    continue;

                // Lowercases both sides, so keyword "DEV" matches the group name "mobile dev
                // team"; null names and null entries are skipped.
                if(ge.getG_name() != null && ge.getG_name().toLowerCase().contains(keyword.toLowerCase()))
                    data.add(new GroupContentDTO(ge, 0));
            }
        }

		return data;
	}
}
