/*
 * Search screen covering every category: it registers friends, groups and chat-record summaries.
 * This order sets the category order in the hint and the order of the list given to the fragment.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.FriendsContent;
import com.renvovan.rbchat.logic.search.content.GroupsContent;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 全部逻辑分支类别的搜索Activity。
 *
 */
public class SearchMainActivity extends AbstractSearchActivity
{
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> dataList)
    {
        dataList.addAll(Arrays.asList(new SearchableContent[]{
                new FriendsContent(),
                new GroupsContent(),
                new MsgSummaryContent()
        }));
    }
}
