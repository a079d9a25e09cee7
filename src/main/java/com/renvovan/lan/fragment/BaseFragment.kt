/*
 * Base fragment that inflates the layout id given to its constructor, calls the subclass's
 * initView once the view exists, and wraps BaseViewModel.doPost with an optional blocking progress
 * dialog. The loading field holds at most one dialog, because showLoading cancels any earlier one.
 * Both result paths of doPost call hideLoading before handing over to the caller's callback.
 */
package com.renvovan.lan.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvovan.lan.BaseViewModel
import com.renvovan.lan.network.network.response.BaseResponse
import io.reactivex.Observable

abstract class BaseFragment(private val fragmentZone: Int) : Fragment() {
    var loading: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(fragmentZone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has returned the view, so initView can use requireView.
        initView()
    }

    abstract fun initView()
    fun <T> doPost(
        data: Observable<BaseResponse<T>>,
        showLoading: Boolean = false,
        failed: (Int) -> Unit = {},
        f: (T) -> Unit
    ) {
        if (showLoading)
            showLoading()
        // true once the host activity is gone or finishing
        BaseViewModel.doPost(data, {
            (activity == null || activity?.isFinishing == true)
        }, {
            // Loading is hidden even when showLoading was false, and cancelling a null field does
            // nothing.
            hideLoading()
            failed(it)
        }) {
            hideLoading()
            f(it)
        }
    }

    fun showLoading(content: String = "") {
        // Cancelling first keeps an earlier dialog from staying on screen once its reference is
        // overwritten.
        loading?.cancel()
        loading = ProgressDialog.show(context, "", content, true, false)
    }

    fun hideLoading() {
        loading?.cancel()
        loading = null
    }
}
