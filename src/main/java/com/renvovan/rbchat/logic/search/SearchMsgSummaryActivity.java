/*
 * Search screen limited to chat-record summaries; it is opened from the summary category's "more"
 * action.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 单条逻辑分支类别（聊天记录）的搜索Activity。
 *
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity
{
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> dataList)
    {
        dataList.addAll(Arrays.asList(new SearchableContent[]{
                new MsgSummaryContent()
        }));
    }
}
