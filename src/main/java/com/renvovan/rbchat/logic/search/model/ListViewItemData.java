/*
 * Carries one row of the search result list: a layout type, whether the row opens a category with
 * a header label, and an untyped content object. The row's viewType decides which holder binds
 * contentData, so the two must agree.
 */
package com.renvovan.rbchat.logic.search.model;

/**
 * 本类用于封装查看结果ListView中的每一行数据内容。
 * 
 *
 */
public class ListViewItemData
{
	/** ListView的item布局类型 */
	private int viewType;
	/** ListView的item布局类型对应的ViewHolder类型 */
	private int parentViewType = 0;
	
	/**
	 * ListView的item布局是否显示对应类型条目的分类题头标签。
	 * 比如：显示联系人结果列表时，应该显示一个"联系人"题头标签。
	 */
	private boolean showCategory;
	
	/**
	 * 显示在ListView的item布局中的内容对象。
	 * 注意：本对象的格式会因不同的搜索结果而不同。
	 */
	private Object contentData;
	
	/**
	 * 构造方法。
	 * @param viewType ListView的item布局类型
	 * @param showCategory 是否显示分类首标签
	 * @param contentData 显示的内容对象
	 */
	public ListViewItemData(int viewType, boolean showCategory, Object contentData)
	{
		this.viewType = viewType;
		this.showCategory = showCategory;
		// No type check is made here, so the caller must store the type that the holder for
		// viewType expects, such as UserEntity for FriendViewHolder or GroupContentDTO for
		// GroupViewHolder.
		this.contentData = contentData;
	}
	
	public int getViewType()
	{
		return viewType;
	}

	public void setViewType(int viewType)
	{
		this.viewType = viewType;
	}

	/**
	 * The constructor does not set this, so it stays 0 until setParentViewType is called.
	 */
	public int getParentViewType()
	{
		return parentViewType;
	}

	public void setParentViewType(int parentViewType)
	{
		this.parentViewType = parentViewType;
	}

	public boolean isShowCategory()
	{
		return showCategory;
	}

	public void setShowCategory(boolean showCategory)
	{
		this.showCategory = showCategory;
	}

	public Object getContentData()
	{
		return contentData;
	}

	public void setContentData(Object contentData)
	{
		this.contentData = contentData;
	}
}
