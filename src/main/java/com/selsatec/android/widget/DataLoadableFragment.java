/*
 * Builds a fragment view from a shell layout holding two ViewStubs: one filled with a loading
 * layout, one with the subclass's content layout. Both are inflated once, up front, and content
 * starts hidden. Subclasses then call showContent or showLoading to switch which one is visible.
 */
package com.selsatec.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.renvovan.rbchat.R;

/**
 * 带加载界面、{@link ViewStub}占位功能的Fragment模板类.
 * 
 * */
public abstract class DataLoadableFragment extends BaseFragment
{
	/**异步加载显示加载界面{@linkplain #showLoading()}**/
	protected View loadingView = null;
	/**异步加载显示正文内容界面{@linkplain #showContent()}**/
	protected View contentView = null;

	/**渲染用户界面（界面正文部分由子类通过实现{@link #contentLayout()}指定）**/
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup group)
	{
		View v = inflater.inflate(R.layout.common_fragment_loading_layout, group, false);
		//使用stub法，loading和content两部分的布局分别由loadingLayout()和contentLayout()指定
		ViewStub loadingViewStub = (ViewStub) v.findViewById(R.id.loadingViewStub);
		ViewStub contentViewStub = (ViewStub) v.findViewById(R.id.contentViewStub);
		
		//--为stub们填充layout
		loadingViewStub.setLayoutResource(loadingLayout());
		// The layout resource must be set before inflate. Inflating swaps the stub out of the
		// hierarchy and returns the new view.
		loadingView = loadingViewStub.inflate();
		
		contentViewStub.setLayoutResource(contentLayout());
		contentView = contentViewStub.inflate();
		
		//先显示“假载入”页面，加载完成之后再展示真实的页面
		contentView.setVisibility(View.GONE);
		// Returns the shell, with the loading view visible and the content view gone.
		return v;
	}

	/** 展示正式页面 */
	protected void showContent()
	{
		// Returns early when content is already showing, so repeated calls do nothing.
		if (contentView.getVisibility() == View.VISIBLE)
			return;
		
		loadingView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
	}

	/** 展示“假载入”页面 */
	protected void showLoading()
	{
		if (loadingView.getVisibility() == View.VISIBLE)
			return;
		
		loadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
	}

	/** 取得 “假载入”页面的layout id，本方法可以被子类按需覆盖 */
	protected int loadingLayout()
	{
		return R.layout.common_fragment_loading_progress;
	}

	/** 子类实现该方法来定制自己的布局 */
	abstract protected int contentLayout();
}
