/*
 * Builds the paged "more functions" panel of a chat screen. Subclasses supply the item list and
 * react to clicks. This class splits the items into grids of 8, builds one dot indicator per page,
 * and hands both to the SimpleViewPager superclass through putDatas. The constructor fills the
 * pager once through refreshUI and then adds itself to the given FrameLayout. show, hide,
 * isShowing and auto all work on that container's visibility, not on this view's. Actions built
 * with createChatFunctionsAction send a click back to the subclass's fireChatFunctionsAction with
 * that item's functionId.
 */
package com.renvovan.rbchat.logic.chat_root.impl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultItemAction;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

/**
 * “更多”功能界面的包装类。
 *
 */
public abstract class AbstractMoreUIWrapper extends SimpleViewPager
{
	/** “更多”功能对应的容器Activity */
	protected Activity parentActivity;

	/** layoutBottom的容器，用于整体显示或隐藏该组件 */
	protected FrameLayout layoutbottomContentOfParent;
	
	public AbstractMoreUIWrapper(Activity parentActivity, FrameLayout layoutbottomContentOfParent)
	{
		super(parentActivity, R.layout.chatting_plus_functions_viewpager, R.id.chatting_plus_functions_viewpager_layoutBottom, R.id.chatting_plus_functions_viewpager_viewPager);
		// Both fields are set before refreshUI, because refreshUI passes parentActivity to the
		// view and indicator builders.
		this.parentActivity = parentActivity;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;
		this.refreshUI();
		// The pager fills the whole container, so showing or hiding the container shows or hides
		// the panel.
		this.layoutbottomContentOfParent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}
	
	
	/**
	 * 刷新UI（数据相关的）.
	 * 
	 * @see #getViews(Activity, ArrayList, int)
	 * @see #getPagerIndicators(Activity, int, int)
	 */
	public void refreshUI()
	{
		ArrayList<DefaultElementDTO> data = createChatFunctionsData();
		// Both calls use the same per-page count of 8, so pages and indicators stay in step. With
		// the 4 columns set in createGridViewObj, a full page is two rows of 4.
		this.putDatas(this.getViews(parentActivity, data, 8), getPagerIndicators(parentActivity, data.size(), 8));
	}
	
	
	/**
	 * 创建聊天功能数据的方法。
	 * <p>
	 * 注意：为了让ViewPager自动根据数据条目创建页统计页码指示器，此方法返回的参数的大小必将会被直接用来运算。
	 * <p>
	 * 这就是说，假定此方法刚好有22条数据，那么ViewPager将自动创建3个页和点状指示器，即便首页和第2页的条目少于可设置的最大值。
	 * 
	 * @return 聊天功能列表
	 */
	protected abstract ArrayList<DefaultElementDTO> createChatFunctionsData();
	
	/**
	 * 功能Action触发方法。
	 * 
	 * @param functionId 聊天功能ID
	 * @see AbstractMoreUIWrapper#createChatFunctionsData()
	 */
	protected abstract void fireChatFunctionsAction(int functionId);
	
	/**
	 * 构建ViewPager每页要填充的界面。
	 * 
	 * @param activity 容器activity
	 * @param data 全部功能条目数据，将按每页条数分配到各页
	 * @param countPerPage 每页包含的数据最多条数
	 * @return 每页对应的界面组件列表
	 */
	protected ArrayList<View> getViews(Activity activity, ArrayList<DefaultElementDTO> data, int countPerPage)
	{
		ArrayList<View> views = new ArrayList<View>();

		// 当前要生成的gridview对象的数据
		ArrayList<DefaultElementDTO> curGViewData = null;
		// For 22 items and 8 per page, a new list starts at i = 0, 8 and 16, and the previous list
		// becomes a grid each time. At i = 21 the last list of 6 is added, giving pages of 8, 8
		// and 6. Empty data gives an empty list.
		for(int i = 0; i < data.size(); i ++)
		{
			// 如果是每页的第一个元素，则先创建一个新的gridview对象
			if(i % countPerPage == 0)
			{
				// 如果当前gridview对象数据已收集完成，则马上把它加到views列表中
				if(curGViewData != null)
					views.add(this.createGridViewObj(activity, curGViewData));
				// 创建一个全新的数据容器，以接收下1页gridview对象将要填充的数据（否则数据会被覆盖）
				curGViewData = new ArrayList<DefaultElementDTO>();
			}

			// 把当前元素加到当前gridview对象的数据容器中
			curGViewData.add(data.get(i));
			
			// 如果当前元素刚好是数据的最后一个元素，那么说明gridview对象已收集完成，则把它加到views列表中
			if(i ==  data.size()-1)
				views.add(this.createGridViewObj(activity, curGViewData));
		}
		
		return  views;
	}
	
	/**
	 * 构建分页指示器。
	 * <p>
	 * 为每页的添加合适的分页条目。
	 * 
	 * @param activity 上下文对象
	 * @param itemCount 数据总个数（一般就等于数据列表的size）
	 * @param countPerPage 每页包含的数据最多条数
	 * @return 分页控制器对象的数组
	 */
	protected ArrayList<PaggerIndicator> getPagerIndicators(Activity activity, int itemCount, int countPerPage)
	{
		ArrayList<PaggerIndicator>  pagerIndicators = new ArrayList<PaggerIndicator>();
		// The page count comes from CommonUtils.getLikePageNum, not from the views list, so it has
		// to agree with how getViews splits the same item count.
		int pageCount = CommonUtils.getLikePageNum(itemCount, countPerPage);
		for(int i = 0; i< pageCount; i ++)
		{
			// The pager switches each dot between the selected and unselected icon through
			// setIndicatorSelected.
			DefaultPaggerIndicatorImageView pageIndicator = new DefaultPaggerIndicatorImageView(activity) {

				@Override
				public void setIndicatorSelected(boolean isSelected) {
					if(isSelected)
					{
						this.setImageResource(R.drawable.chatting_morefunc_pager_indicator_selected_icon);
					}
					else
						this.setImageResource(R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};

			// Sets 5 dp on the left and right and 0 dp at top and bottom, converted to pixels for
			// the device.
			pageIndicator.setPadding(
					WidgetUtils.dip2px(activity, 5), 
					WidgetUtils.dip2px(activity, 0), 
					WidgetUtils.dip2px(activity, 5), 
					WidgetUtils.dip2px(activity, 0));
			pagerIndicators.add(pageIndicator);
		}
		
		return pagerIndicators;
	}
	
	/**
	 * 构建每页用的GridView对象。
	 * 
	 * @param activity activity对象
	 * @param data 此每页要展示的图标、名称及每项的点击处理方法等组织而成的数据
	 * @return 返回此GridView对象
	 */
	protected SimpleGridView createGridViewObj(Activity activity, ArrayList<DefaultElementDTO> data)
	{
		SimpleGridView  sgv = new SimpleGridView(activity
				, R.layout.chatting_plus_functions_gridview
				, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item
				, R.id.chatting_plus_functions_gridview_item_nameView
				, R.id.chatting_plus_functions_gridview_item_imageView
				, data);
		
		// A transparent selector removes the default highlight on pressed items.
		sgv.getGridview().setSelector(new ColorDrawable(Color.TRANSPARENT));

		// 一定要设置此列数，否则它会按系统默认的显示方式来排列整个每页项目的显示
		sgv.getGridview().setNumColumns(4);
		
		return sgv;
	}
	
	/**
	 * 创建聊天功能条目Action对象的方法。
	 * 
	 * @param activity 上下文activity对象
	 * @param functionId 聊天功能ID
	 * @return 点击时触发{@link #fireChatFunctionsAction(int)}的Action对象
	 */
	protected DefaultItemAction createChatFunctionsAction(final Activity activity, final int functionId)
	{
		DefaultItemAction action = null;
		
		// The anonymous class captures functionId, so each item's click calls
		// fireChatFunctionsAction with the id it was created with.
		action = new DefaultItemAction(functionId){
			@Override
			public void actionPerformed(Object obj)
			{
				fireChatFunctionsAction(functionId);
			}
		};
		
		return action;
	}

	
	/**
	 * Uses the container's current visibility: VISIBLE becomes GONE, and anything else, including
	 * INVISIBLE, becomes VISIBLE.
	 */
	public void auto()
	{
		if(this.isShowing())
			this.hide();
		else
			this.show();
	}
	
	public void show()
	{
		this.layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}
	public void hide()
	{
		// GONE rather than INVISIBLE, so the container also gives up its layout space.
		this.layoutbottomContentOfParent.setVisibility(View.GONE);
	}
	public boolean isShowing()
	{
		return this.layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
