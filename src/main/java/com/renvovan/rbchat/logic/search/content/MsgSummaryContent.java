/*
 * Searches chat history for conversations whose messages contain the keyword, producing one
 * MsgSummaryContentDTO per conversation. A conversation with one hit opens straight into the chat.
 * One with several hits opens SearchMsgsDetailActivity to list them. The static helpers are shared
 * with MsgDetailContent.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchMsgSummaryActivity;
import com.renvovan.rbchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.MsgSummaryViewHolder;
import com.renvovan.rbchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索内容属性对象类（聊天记录）。
 *
 */
public class MsgSummaryContent extends SearchableContent<MsgSummaryContentDTO, MsgSummaryViewHolder>
{
    private final static String TAG = "MsgSummaryContent";

	/**
	 * The same category text as MsgDetailContent, so both screens show the same hint wording.
	 */
	public static final String CATLOG = "聊天记录";

	@Override
	public String getCategory()
	{
		return CATLOG;
	}

	@Override
	public int getViewType()
	{
        return R.layout.search_result_item_message_summary;
	}

    @Override
    public MsgSummaryViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View contentView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_summary, parent, false);
		return new MsgSummaryViewHolder(fragment, contentView);
	}

	@Override
    public void onBind(Fragment fragment, MsgSummaryViewHolder viewHolder, MsgSummaryContentDTO data, boolean showingAllResult)
    {
		viewHolder.onBind(currentKeyword, data, showingAllResult);
    }

	@Override
	public void doClickImpl(Fragment fragment, MsgSummaryViewHolder viewHolder, View v, MsgSummaryContentDTO data)
	{
		if(data != null)
			{
            // With exactly one match, the chat opens at that message; two or more open the
            // per-conversation detail search.
            if (data.getResultCount() == 1) {
                // 直接打开聊天界面
                toChattingPage(fragment.getActivity(), data, data.getFp());
            }
			else {
                // 打开“聊天记录”结果详情界面
                fragment.startActivity(createSearhMsgDetailIntent(fragment.getActivity(), currentKeyword, data));
            }
		}
	}

	/**
	 * Opens the summary-only screen with the current keyword, show-all true and autofocus false.
	 */
	@Override
	public void doClickMoreImpl(Fragment fragment, View v)
	{
        // 打开“聊天记录”的全部搜索结果界面
        Intent intent = new Intent(fragment.getActivity(), SearchMsgSummaryActivity.class);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_KEYWORD, currentKeyword);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchMsgSummaryActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
	}

    /**
     * Always asks for all results with no autofocus, and stores the DTO under "msgSummarySS",
     * which SearchMsgsDetailActivity reads back.
     */
    public static Intent createSearhMsgDetailIntent(Context context, String searchKeyword, MsgSummaryContentDTO msc)
    {
        Intent intent = new Intent(context, SearchMsgsDetailActivity.class);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_KEYWORD, searchKeyword);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchMsgsDetailActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        intent.putExtra("msgSummarySS", msc);
        return intent;
    }

    /**
     * Chat types 0 and 3 both open a single chat with dataId as the user id; any other value opens
     * a group chat. fp is forwarded in either case.
     */
    public static void toChattingPage(Context context, MsgSummaryContentDTO data, String fp)
    {
        if (data.getChatType() == 0) {
            String friendUID = data.getDataId();
            // For a user not in the roster, a guest nickname is looked up for the chat title; for
            // a friend, null is passed.
            boolean isStranger = !(MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUID));
            // 打开单聊聊天界面
            AlarmsFragment.gotoSingleChattingActivity(context, friendUID,
                    (isStranger ? MsgSummaryViewHolder.tryGetGustNickname(friendUID) : null),
                    fp, data.getChatType());
        }
        else if (data.getChatType() == 3)
        {
            String friendUID = data.getDataId();
            boolean isStranger = !MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUID) ;
            // 打开单聊聊天界面
            AlarmsFragment.gotoSingleChattingActivity(context, friendUID,
                    (isStranger ? MsgSummaryViewHolder.tryGetGustNickname(friendUID) : null),
                    fp, data.getChatType());
        }
        else
        {
            // 打开群聊聊天界面
            AlarmsFragment.gotoGroupChattingActivity(context,data.getDataId(), null, fp);
        }
    }

	@Override
	public List<MsgSummaryContentDTO> doSearchImpl(String keyword, boolean showingAllResult)
	{
		List<MsgSummaryContentDTO> data = new ArrayList<>();
		ChatHistoryTable tb = null;

		try
		{
			tb = ChatHistoryTable.getInstance(MyApplication.getInstance2());
			tb.open();
            // Passes 0 when all results are wanted and 4 otherwise.
            data = tb.searchMessagesSummery(keyword, showingAllResult ? 0 : 4);
		}
		catch (Exception e)
		{
            Log.w(TAG, e);
		}
		finally
		{
			if (tb != null)
			{
				try
				{
					// Close errors are swallowed so they cannot replace the result or the logged
					// search error.
					tb.close();
				}
				catch (Exception et)
				{
				}
			}
		}

		return data;
	}
}
