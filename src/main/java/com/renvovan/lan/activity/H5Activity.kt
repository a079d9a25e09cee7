package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.renvovan.lan.util.H5Util
import com.renvovan.rbchat.R

/**
 * A web page with the lan title bar showing its title.
 */
class H5Activity : BaseActivity() {
    override fun getActivityName(): String = intent.getStringExtra("title") ?: ""

    override fun initView() {
        setContentView(R.layout.activity_h5)
        H5Util.initWebView(this, findViewById<WebView>(R.id.webView), intent.getStringExtra("url"))
    }

    companion object {
        /**
         * Starts the page rather than returning an Intent.
         */
        fun newIntent(context: Context, title: String, url: String) {
            val intent = Intent(context, H5Activity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
