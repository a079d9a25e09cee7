/*
 * Combines a ViewPager with a container for page indicators, both found by id in a caller-chosen
 * layout. putDatas replaces the pages and indicators, adds each indicator that is a View to the
 * container, refreshes the pager and selects the first page. A page-change listener then marks the
 * indicator at the new page's position as selected and all others as not selected. This relies on
 * indicators and pages being in the same order.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 可左右翻页的一组界面，底部有表示当前页的指示器.
 */
public class SimpleViewPager extends FrameLayout
{
	/**
	 * 一页的指示器.
	 */
	public interface PaggerIndicator
	{
		/** 所对应的页是否为当前页 */
		void setIndicatorSelected(boolean isSelected);
	}

	/**
	 * 以图片显示的指示器.
	 */
	public abstract static class DefaultPaggerIndicatorImageView extends ImageView implements PaggerIndicator
	{
		public DefaultPaggerIndicatorImageView(Activity activity)
		{
			super(activity);
		}
	}

	private final ViewGroup layoutBottom;
	private final ViewPager viewPager;
	/**
	 * Holds the very View objects passed to putDatas; the adapter adds them to and removes them
	 * from the pager directly, so a page view must not already have another parent.
	 */
	private final ArrayList<View> pages = new ArrayList<View>();
	private final ArrayList<PaggerIndicator> indicators = new ArrayList<PaggerIndicator>();

	/**
	 * @param layoutResId 布局（含ViewPager和放指示器的容器）
	 * @param bottomLayoutId 布局中放指示器的容器的id
	 * @param viewPagerId 布局中ViewPager的id
	 */
	public SimpleViewPager(Activity activity, int layoutResId, int bottomLayoutId, int viewPagerId)
	{
		super(activity);
		LayoutInflater.from(activity).inflate(layoutResId, this, true);
		layoutBottom = findViewById(bottomLayoutId);
		viewPager = findViewById(viewPagerId);
		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// instantiateItem returns the page view itself as the key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View v = pages.get(position);
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View)object);
			}

			@Override
			public int getItemPosition(Object object)
			{
				// POSITION_NONE makes the pager drop and rebuild its pages after
				// notifyDataSetChanged, so a replaced list is shown instead of stale views.
				return POSITION_NONE;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/**
	 * 放入各页及其指示器（替换原有的）.
	 */
	public void putDatas(ArrayList<View> pageViews, ArrayList<PaggerIndicator> pageIndicators)
	{
		pages.clear();
		pages.addAll(pageViews);
		indicators.clear();
		indicators.addAll(pageIndicators);
		// Old indicator views are removed before the new ones are added, so they don't pile up
		// across calls.
		layoutBottom.removeAllViews();
		for(PaggerIndicator pi : indicators)
		{
			// Indicators that aren't Views still get selection callbacks but are not put on
			// screen.
			if(pi instanceof View)
				layoutBottom.addView((View)pi);
		}
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		// Called explicitly because setCurrentItem(0) may not fire onPageSelected when page 0 is
		// already current.
		selectIndicator(0);
	}

	private void selectIndicator(int position)
	{
		// Selects the indicator at position and deselects the rest; a position past the end of the
		// list leaves none selected.
		for(int i = 0; i < indicators.size(); i++)
			indicators.get(i).setIndicatorSelected(i == position);
	}
}
