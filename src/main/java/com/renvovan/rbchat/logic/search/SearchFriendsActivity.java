/*
 * Search screen limited to friends: it registers one FriendsContent, so the hint and the results
 * cover only roster users.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.FriendsContent;
import com.renvovan.rbchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 单条逻辑分支类别（好友）的搜索Activity。
 *
 */
public class SearchFriendsActivity extends AbstractSearchActivity
{
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> dataList)
    {
        dataList.addAll(Arrays.asList(new SearchableContent[]{
                new FriendsContent()
        }));
    }
}
