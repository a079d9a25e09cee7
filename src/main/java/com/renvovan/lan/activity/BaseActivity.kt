/*
 * Gives each lan screen shared setup and request handling. onCreate calls the subclass's initView
 * first, which must set the layout, and only then looks up titleText and title_back, so a layout
 * without them is skipped by the null-safe lookups. doPost hands a response stream to
 * BaseViewModel.doPost along with a check of isFinishing. It can show a non-cancelable progress
 * dialog, which both the failure and the success path close before the caller's callback runs.
 * showLoading and hideLoading share a single dialog reference.
 */
package com.renvovan.lan.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvovan.lan.BaseViewModel
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.rbchat.R
import io.reactivex.Observable

/**
 * Base of the lan screens: each one sets its layout in initView; the title bar (titleText,
 * title_back) shows getActivityName and closes the screen.
 */
abstract class BaseActivity : AppCompatActivity() {
    private var loading: ProgressDialog? = null

    /**
     * The JvmName renames the property getters so they do not clash on the JVM with the getContext
     * and getActivity functions below, which give Java callers the same values.
     */
    val context: Context
        @JvmName("contextProperty") get() = this

    val activity: Activity
        @JvmName("activityProperty") get() = this

    fun getContext(): Context = context

    fun getActivity(): Activity = activity

    abstract fun getActivityName(): String?

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        findViewById<TextView?>(R.id.titleText)?.text = getActivityName()
        findViewById<View?>(R.id.title_back)?.setOnClickListener { finish() }
    }

    fun <T> doPost(
        data: Observable<BaseResponse<T>>,
        showLoading: Boolean = false,
        failed: ((Int) -> Unit)? = null,
        success: (T) -> Unit
    ) {
        if (showLoading)
            showLoading()
        BaseViewModel.doPost(data, { isFinishing }, {
            hideLoading()
            failed?.invoke(it)
        }) {
            hideLoading()
            success(it)
        }
    }

    private fun showLoading(content: String = "") {
        // Cancels a dialog still showing from an earlier request before the reference is replaced,
        // so none is left unreachable on screen.
        loading?.cancel()
        loading = ProgressDialog.show(this, "", content, true, false)
    }

    private fun hideLoading() {
        loading?.cancel()
        loading = null
    }

    /** Calls after with the field each time its text has changed. */
    fun addTextChangedListener(editText: EditText, after: (EditText) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                after(editText)
            }
        })
    }
}
