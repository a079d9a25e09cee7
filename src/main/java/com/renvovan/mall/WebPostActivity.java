/*
 * Shows a web page reached by an HTTP POST, with a progress bar, and closes with a result once the
 * page reports completion. onCreate reads the target address and body from the launching intent,
 * finds the views, configures the WebView and then posts the body. The Android back key and the
 * page's script bridge both step back through history, unless the current address contains
 * st=completed, in which case the activity ends with result -1.
 */
package com.renvovan.mall;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsatec.android.widget.BaseActivity;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

public class WebPostActivity extends BaseActivity {
	
	private ProgressBar progressView;
	private LinearLayout progressLL;
	private WebView webView;
	private Handler mHandler = new android.os.Handler();
	private String url;
	private byte[] data;
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_payment_web_view);
		initDataFromIntent();
		initView();
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(true); 
    	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    // Every link is loaded inside this WebView rather than handed to another app.
	    webView.setWebViewClient(new mWebViewClient());
	    // Exposes clickOnAndroid to page scripts under the name mBack.
	    webView.addJavascriptInterface(new BackJavaScriptInterface(),"mBack");
	    
	    webView.setWebChromeClient(new WebChromeClient() { 
	         public void onProgressChanged(WebView view, int progress) { 
	             progressView.setProgress(progress);
	             System.out.println("=========="+progress);
	            // Hides the progress row once loading passes 80 percent rather than waiting for
	            // 100.
	            if(progress>80){
	            	progressLL.setVisibility(View.GONE);
	            }
	             super.onProgressChanged(view, progress); 
	         }
	    });
	    System.out.println(url);
	    System.out.println(data);
	    // Must come after initDataFromIntent, which sets url and data.
	    webView.postUrl(url, data);
	}
	
	private void initDataFromIntent(){
		ArrayList<String> params = IntentFactory.parseWebPostActivityIntent(getIntent());
		url = params.get(0);
		// Index 0 of the parsed list is the address and index 1 the body. The body's bytes in the
		// default charset are sent Base64-encoded with the DEFAULT flag, which adds line breaks.
		data = Base64.encode(params.get(1).getBytes(), Base64.DEFAULT);
	}
	
	private void initView(){
		webView = (WebView)this.findViewById(R.id.view_web_webview);
		progressView = (ProgressBar)this.findViewById(R.id.web_view_progressBar);
		progressLL = (LinearLayout)this.findViewById(R.id.web_view_progressBarLL);
	}
	

	final class BackJavaScriptInterface{ 
		  
		BackJavaScriptInterface(){}; 
		    
		@JavascriptInterface
		public void clickOnAndroid() { 
			// Bridge calls arrive on a WebView background thread, so the work is posted to the
			// handler created with the activity, which runs it on the main thread.
			mHandler.post(new Runnable() { 
				@Override
				public void run() { 
					// Nothing happens when there is no history to go back to.
					if(webView.canGoBack()){
	       		 	   if(webView.getUrl().toLowerCase().contains("st=completed")){     			 
	           			// -1 equals Activity.RESULT_OK, telling the caller the page reached its
	           			// completed state.
	           			setResult(-1);
	           			finish();
	       		 	   }else{
	       		 		   webView.goBack();
	       		 	   }
					}
				} 
			});
		} 
	} 
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   // Follows the same rule as the script bridge; the event is consumed, so the activity stays
	   // open while history remains.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	   	   if(webView.getUrl().toLowerCase().contains("st=completed")){       			
       			setResult(-1);
       			finish();
	   	   }else{
	   		   webView.goBack();	   		   
	   	   }
	       return true;  
	   }  
	   // With no history left, the default back handling applies.
	   return super.onKeyDown(keyCode, event);  
	}  
	
	private class mWebViewClient extends WebViewClient {  
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view,String url) {  
			// Returning true after loading the address here keeps navigation in this view.
			view.loadUrl(url);  
	         return true;  
			} 
	} 
}
