/*
 * Searches the messages of one conversation, identified by the summary DTO given to the
 * constructor. Each hit is rendered with MsgDetailViewHolder, and a tap opens that conversation at
 * the matched message. There is no "more" action because this list already shows everything.
 */
package com.renvovan.rbchat.logic.search.content;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.MsgDetailViewHolder;
import com.renvovan.rbchat.sqlite.ChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索内容属性对象类（聊天记录的详情）。
 *
 */
public class MsgDetailContent extends SearchableContent<MsgDetailContentDTO, MsgDetailViewHolder>
{
    private final static String TAG = "MsgDetailContent";

	public static final String CATLOG = "聊天记录";

    /**
     * Supplies the chat type and data id that scope the query and is reused when a result is
     * tapped.
     */
    private MsgSummaryContentDTO msgSummaryContentDTO = null;

    public MsgDetailContent(MsgSummaryContentDTO msgSummaryContentDTO)
    {
        this.msgSummaryContentDTO = msgSummaryContentDTO;
    }

    @Override
	public String getCategory()
	{
		return CATLOG;
	}

	@Override
	public int getViewType()
	{
        return R.layout.search_result_item_message_detail;
	}

    @Override
    public MsgDetailViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
        View contentView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_message_detail, parent, false);
        return new MsgDetailViewHolder(fragment, contentView);
    }

	@Override
    public void onBind(Fragment fragment, MsgDetailViewHolder viewHolder, MsgDetailContentDTO data, boolean showingAllResult)
    {
        viewHolder.onBind(currentKeyword, data, showingAllResult);
    }

	@Override
	public void doClickImpl(Fragment fragment, MsgDetailViewHolder viewHolder, View v, MsgDetailContentDTO data)
	{
        // Uses the summary's chat type and id to pick the chat screen and the row's fp to locate
        // the message.
        MsgSummaryContent.toChattingPage(fragment.getActivity(), msgSummaryContentDTO, data.getFp());
	}

	/**
	 * Deliberately empty; the detail list has nothing to expand.
	 */
	@Override
	public void doClickMoreImpl(Fragment fragment, View v)
	{
	}

	@Override
	public List<MsgDetailContentDTO> doSearchImpl(String keyword, boolean showingAllResult)
	{
		List<MsgDetailContentDTO> data = new ArrayList<>();
		ChatHistoryTable tb = null;
		try
		{
			tb = ChatHistoryTable.getInstance(MyApplication.getInstance2());
			// The table is opened for this query only and closed in finally.
			tb.open();

            // Any exception, including one from the table call, is logged and the empty list is
            // returned.
            data = tb.searchMessagesDetail(msgSummaryContentDTO.getChatType(), msgSummaryContentDTO.getDataId(), keyword);
		}
		catch (Exception e)	{
			Log.w(TAG, e);
		}
		finally	{
			// A failure to close is ignored, so the result already read is still returned.
			if (tb != null) {
				try {
					tb.close();
				} catch (Exception e) {
					//empty-catch
				}
			}
		}
		return data;
	}
}
