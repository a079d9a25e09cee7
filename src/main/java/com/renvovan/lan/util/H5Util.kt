package com.renvovan.lan.util

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

object H5Util {
    /**
     * Sets up a WebView for the app's web pages (JavaScript and DOM storage on, links opening in
     * the same view) and loads url when there is one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    fun initWebView(context: Context, webView: WebView, url: String?) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        if (url != null) {
            webView.loadUrl(url)
        }
    }
}
