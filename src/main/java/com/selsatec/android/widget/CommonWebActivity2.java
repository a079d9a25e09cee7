/*
 * Hosts a WebView screen that shows either an HTML string or a URL from the launching Intent, with
 * a progress bar, a tap-to-reload error layout and a title-bar menu for reloading, copying the URL
 * or opening it elsewhere. The inner WebViewClient keeps every link inside this WebView, cancels
 * the load on any SSL error, and shows or hides the error layout as loads start and fail. The
 * forSafe flag from the Intent blocks copying and opening the URL outside the app. The back key
 * walks the WebView history before it closes the activity.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selsatec.android.ToolKits;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;

public class CommonWebActivity2 extends ActivityRoot
{
	private static final String TAG = CommonWebActivity2.class.getSimpleName();

	protected WebView webView;
	protected ProgressBar progressView;
	protected String urlFromIntent;
	private String titleFromIntent;
	private boolean forSafeFromIntent;
	private boolean loadHtmlFromIntent;
	private String htmlStringFromIntent;

	private View layoutForError;
	private Button btnMore;

	private MorenChoicePopWindow menuWindowForMore = null;

	@Override
	protected void init(Bundle savedInstanceState)
	{
		// Must come before initDatas, which dereferences webView; only initViews assigns webView.
		super.init(savedInstanceState);
		initDatas();
	}

	@Override
	protected void initDataFromIntent()
	{
		// Values are positional: 0 URL, 1 title, 2 forSafe, 3 load-HTML flag, 4 HTML string.
		// Entries 2 and 3 are unboxed, so they must be non-null Booleans.
		ArrayList<Object> values = IntentFactory.parseCommonWeb2Intent(this.getIntent());
		urlFromIntent = (String)values.get(0);
		titleFromIntent = (String)values.get(1);
		forSafeFromIntent = (boolean)values.get(2);
		loadHtmlFromIntent = (boolean)values.get(3);
		htmlStringFromIntent = (String)values.get(4);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		/* 自定义标题栏的资源ID */
		customeTitleBarResId = R.id.common_web_view_activity_titleBar;
		/* 界面正文部分布局 */
		setContentView(R.layout.common_web_view_activity);

		setTitle(this.titleFromIntent);

		// The title bar's right-hand button becomes the "more" button. Its text is cleared so only
		// the background drawable shows.
		btnMore = getCustomeTitleBar().getRightGeneralButton();
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setText("");
		btnMore.setBackgroundResource(R.drawable.common_title_btn_more);

		webView = findViewById(R.id.common_web_view2_webview);
		progressView = findViewById(R.id.common_web_view_activity_progressbar);

		layoutForError = findViewById(R.id.common_web_view_activity_errorLL);

		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// The custom client routes links, reports errors, handles SSL failures and toggles the
		// error layout.
		webView.setWebViewClient(new mWebViewClient());

		// 设置setWebChromeClient对象
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Progress 100 hides the bar. Any other value, such as 40, shows it filled to 40.
				if (newProgress == 100)
				{
					progressView.setVisibility(View.GONE);
				} else
				{
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(newProgress);
				}

				super.onProgressChanged(view, newProgress);
			}
		});
	}


	@Override
	protected void initListeners()
	{
		btnMore.setOnClickListener(v -> {
			showMoreMenu();
		});

		/**
		 * 
		 * 提示界面事件监听
		 */
		layoutForError.setOnClickListener(v -> {
			reloadPage();
		});
	}

	private void initDatas()
	{
		// The HTML string is used only when the flag is set and the string is non-null. A flag of
		// true with a null string falls back to loading urlFromIntent.
		if (loadHtmlFromIntent && this.htmlStringFromIntent != null)
		{
			//本地html页面加载
			webView.loadDataWithBaseURL(null, this.htmlStringFromIntent, "text/html", "UTF-8", null);
		} else
		{
			webView.loadUrl(urlFromIntent);
		}
	}


	private void showErrorHint(boolean showFlag)
	{
		if (showFlag)
		{
			// Only changes visibility when the layout is not already shown, so repeated error
			// callbacks for one load do nothing extra.
			if (layoutForError.getVisibility() != View.VISIBLE)
				layoutForError.setVisibility(View.VISIBLE);
		} else
		{
			layoutForError.setVisibility(View.GONE);
		}
	}

	private void reloadPage()
	{
		// Reload fires onPageStarted again, which hides the error layout until a new error shows
		// it.
		webView.reload();
	}

	/**
	 * 菜单弹出窗口（无图标文本样式）.
	 */
	private static class MorenChoicePopWindow extends ChoiceItemPopWindow
	{
		private Button btn_reload;
		private Button btn_copy;
		private Button btn_openwith;
		private Button btn_cancel;

		public MorenChoicePopWindow(Activity context,
				View.OnClickListener itemsOnClick)
		{
			super(context, itemsOnClick, R.layout.common_web_activity_more_choice_dialog,
					R.id.common_web_activity_more_choice_dialog_pop_layout);
			// Lets the popup take a soft keyboard and resize its window around it.
			this.setInputMethodMode(INPUT_METHOD_NEEDED);
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		@Override
		protected void initContentViewComponents(View contentView)
		{
			btn_reload = (Button) contentView.findViewById(R.id.common_web_activity_more_choice_dialog_btn_reload);
			btn_copy = (Button) contentView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy);
			btn_openwith = (Button) contentView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_openwith);
			btn_cancel = (Button) contentView.findViewById(R.id.common_web_activity_more_dialog_btn_cancel);
			// Cancel gets the base class's listener. The other three buttons share the activity's
			// handler, which switches on the view id.
			btn_cancel.setOnClickListener(createCancelClickListener());

			btn_reload.setOnClickListener(mItemsOnClick);
			btn_copy.setOnClickListener(mItemsOnClick);
			btn_openwith.setOnClickListener(mItemsOnClick);
		}
	}

	/**
	 * 显示（点选）菜单Items.
	 */
	private void showMoreMenu()
	{
		//首次使用时实例化菜单弹出窗口
		if (menuWindowForMore == null)
		{
			//为弹出窗口实现监听类
			View.OnClickListener itemsOnClick = new View.OnClickListener()
			{
				// Dismisses the menu first, then runs the chosen action. Any exception is logged
				// and shown as a generic error dialog.
				public void onClick(View v)
				{
					menuWindowForMore.dismiss();
					try
					{
						switch (v.getId())
						{
							case R.id.common_web_activity_more_choice_dialog_btn_reload:
								reloadPage();
								break;
							case R.id.common_web_activity_more_dialog_btn_pick_copy:
								// With forSafe set, copy shows a prompt instead, so the URL is
								// neither copied nor opened outside.
								if (forSafeFromIntent)
								{
									WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.common_web_activity_more_choice_safe_hint));
								} else
								{
									ToolKits.copyTextToClipborad(CommonWebActivity2.this, urlFromIntent);
									WidgetUtils.showToast(CommonWebActivity2.this, $$(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
								}
								break;
							case R.id.common_web_activity_more_dialog_btn_pick_openwith:
								if (forSafeFromIntent)
								{
									WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.common_web_activity_more_choice_safe_hint));
								} else
								{
									ToolKits.openWithSystemBrowsers(CommonWebActivity2.this, urlFromIntent);
								}
								break;
						}

					} catch (Exception e)
					{
						Log.w(TAG, e);
						WidgetUtils.showWithDialog(CommonWebActivity2.this, $$(R.string.general_prompt), $$(R.string.general_error));
					}
				}
			};

			// Created on the first tap and reused. The listener above only reads menuWindowForMore
			// when an item is clicked, and by then this assignment has run.
			menuWindowForMore = new MorenChoicePopWindow(CommonWebActivity2.this,itemsOnClick);
		}
		//显示窗口
		menuWindowForMore.showAtLocation(this.btnMore, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
	}

	@Override
	public void onBackPressed()
	{
		// Back goes one step through page history while there is one; only then does it close the
		// activity.
		if (webView.canGoBack())
		{
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	private class mWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads every clicked link in this same WebView and returns true, so nothing is handed
			// to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			// HTTP error statuses are only logged; the error layout is not shown for them.
			Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode=" + errorResponse.getStatusCode());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Both onReceivedError overloads show the error layout, this one only for the main
			// frame. Tapping that layout reloads the page.
			Log.e(TAG, "WEB【onReceivedError2】getErrorCode=" + error.getErrorCode());
			// A failed sub-resource, such as an image, is only logged. Only a main-frame failure
			// shows the error layout.
			if (request.isForMainFrame())
				showErrorHint(true);
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.e(TAG, "WEB【onReceivedError1】errorCode=" + errorCode + "， description=" + description);
			// This overload shows the error layout for any error, without a main-frame check.
			showErrorHint(true);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// 记录证书错误类型，然后终止加载
			int primaryError = error.getPrimaryError();
			// Error types not listed below pass with no log, but the load is still cancelled.
			switch (primaryError)
			{
				case SslError.SSL_EXPIRED:
					Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate has expired.");
					break;
				case SslError.SSL_IDMISMATCH:
					Log.w(TAG, "WEB【onReceivedSslError】The certificate Hostname mismatch.");
					break;
				case SslError.SSL_UNTRUSTED:
					Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate authority is not trusted.");
					break;
				case SslError.SSL_NOTYETVALID:
					Log.w(TAG, "WEB【onReceivedSslError】The certificate is not yet valid.");
					break;
			}
			// Cancelling stops the page load for every SSL error type.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			Log.e(TAG, "WEB【onPageStarted】" + url);
			// A new load clears any error layout left from the previous failure.
			showErrorHint(false);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.e(TAG, "WEB【onPageFinished】");
		}
	}
}
