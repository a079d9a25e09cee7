/*
 * Search screen for the messages inside one conversation. It reads the conversation's summary DTO
 * from the Intent and builds a MsgDetailContent scoped to that chat.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.MsgDetailContent;
import com.renvovan.rbchat.logic.search.content.SearchableContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

/**
 * 单条逻辑分支类别（聊天记录详情）的搜索Activity。
 *
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity
{
    private MsgSummaryContentDTO msgSummaryContentDTO = null;

    @Override
    protected void initDataFromIntent()
    {
        super.initDataFromIntent();

        // The "msgSummarySS" extra is written by MsgSummaryContent.createSearhMsgDetailIntent. If
        // it is absent, the field stays null and is still handed to MsgDetailContent.
        msgSummaryContentDTO = (MsgSummaryContentDTO) getIntent().getSerializableExtra("msgSummarySS");
    }

    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> dataList)
    {
        dataList.addAll(Arrays.asList(new SearchableContent[]{
                new MsgDetailContent(msgSummaryContentDTO)
        }));
    }
}
