/*
 * Search screen limited to groups: it registers one GroupsContent, so results come only from
 * matching group names.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.GroupsContent;
import com.renvovan.rbchat.logic.search.content.SearchableContent;

import java.util.Arrays;
import java.util.List;

/**
 * 单条逻辑分支类别（群组）的搜索Activity。
 *
 */
public class SearchGroupsActivity extends AbstractSearchActivity
{
    @Override
    protected void setupSearchableContentsImpl(List<SearchableContent> dataList)
    {
        dataList.addAll(Arrays.asList(new SearchableContent[]{
                new GroupsContent()
        }));
    }
}
