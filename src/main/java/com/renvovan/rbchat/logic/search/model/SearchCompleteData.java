/*
 * Bundles the searcher that ran a query with the display-ready rows it produced. A receiver of a
 * finished search can then tell which content source the results belong to.
 */
package com.renvovan.rbchat.logic.search.model;

import com.renvovan.rbchat.logic.search.content.SearchableContent;

import java.util.List;

/**
 * 本类用于封装搜索完成后的搜索结果。
 *
 */
public class SearchCompleteData
{
	private SearchableContent searchableContent;
	private List<Object> searchedResults;
	
	/**
	 * 构造方法。
	 * 
	 * @param searchableContent 内容搜索器
	 * @param searchedResults 本次搜索所匹配上的结果数据（是可以直接显示在列表的数据，即就绪数据）
	 */
	public SearchCompleteData(SearchableContent searchableContent, List<Object> searchedResults)
	{
		this.searchableContent = searchableContent;
		this.searchedResults = searchedResults;
	}
	
	public SearchableContent getSearchableContent()
	{
		return searchableContent;
	}
	public void setSearchableContent(SearchableContent searchableContent)
	{
		this.searchableContent = searchableContent;
	}
	public List<Object> getSearchedResults()
	{
		return searchedResults;
	}
	public void setSearchedResults(List<Object> searchedResults)
	{
		this.searchedResults = searchedResults;
	}
	
	public int getSearchedResultsSize()
	{
		// A null result list counts as zero results instead of throwing.
		return (searchedResults != null) ? searchedResults.size() : 0;
	}
}
