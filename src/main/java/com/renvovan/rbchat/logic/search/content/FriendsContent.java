/*
 * Searches the friend roster held by the IM client manager by nickname or remark name. Matches are
 * rendered with FriendViewHolder. A tap opens a single chat with that user. "More" relaunches the
 * search in SearchFriendsActivity with every result shown and the keyboard kept down.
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
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchFriendsActivity;
import com.renvovan.rbchat.logic.search.viewholder.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索内容属性对象类（好友）。
 *
 */
public class FriendsContent extends SearchableContent<UserEntity, FriendViewHolder>
{
	public static final String CATLOG = "好友";

	@Override
	public String getCategory()
	{
		return CATLOG;
	}

	@Override
	public int getViewType()
	{
        // The layout id doubles as the view type, so each category maps to its own item layout.
        return R.layout.search_result_item_friend;
	}

    @Override
    public FriendViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View contentView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_friend, parent, false);
		return new FriendViewHolder(fragment, contentView);
	}

	@Override
    public void onBind(Fragment fragment, FriendViewHolder viewHolder, UserEntity data, boolean showingAllResult)
    {
        // currentKeyword is the keyword of the last doSearch, so items are bound against the query
        // that produced them.
        viewHolder.onBind(currentKeyword, data, showingAllResult);
    }

	/**
	 * The final argument is 3 when the service setting's private chat switch is 1 and 0 otherwise;
	 * toChattingPage also treats these two values as single-chat types.
	 */
	@Override
	public void doClickImpl(Fragment fragment, FriendViewHolder viewHolder, View v, UserEntity data)
	{
        // 打开聊天界面
        AlarmsFragment.gotoSingleChattingActivity(fragment.getActivity(), data.getUser_uid(), data.getNickNameWithRemark(), null
                          , MyApplication.serviceSetting.getPrivate_chat_switch() == 1 ? 3 : 0);
	}

	/**
	 * Opens the friends-only screen with the same keyword, show-all set to true and autofocus set
	 * to false.
	 */
	@Override
	public void doClickMoreImpl(Fragment fragment, View v)
	{
        // 打开“好友”结果详情界面
        Intent intent = new Intent(fragment.getActivity(), SearchFriendsActivity.class);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_KEYWORD, currentKeyword);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
	}

	@Override
	public List<UserEntity> doSearchImpl(String keyword, boolean showingAllResult)
	{
		// A null keyword returns this empty list. showingAllResult is not read, so every match is
		// returned.
		List<UserEntity> data = new ArrayList<>();

        // 好友相关数据结构的判空保护
        if(keyword == null)
            return data;

        ArrayListObservable<UserEntity> roster = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false);
        if(roster != null && roster.getDataList() != null)
        {
            for(UserEntity ue : roster.getDataList())
            {
                // 好友相关数据项的判空保护
                if(ue == null)
                    continue;

                // Case-insensitive substring match; for example, keyword "LI" matches nickname
                // "Alice" because both sides are lowercased.
                boolean isNickNameEquqls = (ue.getNickname() != null && ue.getNickname().toLowerCase().contains(keyword.toLowerCase()));
                boolean isNickNameWithRemarkEquqls = (ue.getNickNameWithRemark() != null && ue.getNickNameWithRemark().toLowerCase().contains(keyword.toLowerCase()));

				// A user whose plain nickname and remark name both match is still added only once.
				if(isNickNameEquqls || isNickNameWithRemarkEquqls)
				{
					data.add(ue);
				}
            }
        }

		return data;
	}
}
