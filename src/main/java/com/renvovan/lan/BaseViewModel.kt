/*
 * Sends requests to the server and unwraps each BaseResponse, passing the payload on when the code
 * is zero and sending other codes to a failure callback, a toast, or both. The reactive doPost
 * overloads subscribe on the io scheduler and deliver results on the main thread. The instance
 * overload drops successful and coded results once onCleared has set isFinishing. queryData
 * instead runs a DataLoadingAsyncTask that posts JSON to a processor, job dispatch and action
 * triple. Gson then parses the reply into the reified payload type.
 */
package com.renvovan.lan

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel

import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.lan.network.network.ErrorCode
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BaseViewModel : ViewModel() {
    /**
     * This is set only by onCleared and read lazily through a lambda, so responses that arrive
     * after clearing are skipped.
     */
    var isFinishing = false

    override fun onCleared() {
        super.onCleared()
        isFinishing = true
    }

    fun <T> doPost(data: Observable<BaseResponse<T>>,
                   failed: ((code: Int) -> Unit) = {  },
                   action: (data: T) -> Unit) {
        doPost(data, { isFinishing }, failed, action)
    }

    companion object {
        /**
         * Failures with no ErrorCode description go to an empty callback, so they are dropped
         * quietly.
         */
        inline fun <reified T>queryData(context: Context, postId: String, json: String?, crossinline action: (data: T) -> Unit) {
            queryData(context, postId, json, action, {  })
        }

        inline fun <reified T>queryData(context: Context, postId: String, json: String?, crossinline action: (data: T) -> Unit, crossinline failed: (code: Int) -> Unit) {
            object : DataLoadingAsyncTask<String, Int, DataFromServer>(context) {
                override fun onPostExecuteFailImpl(result: Any?) {
                }

                override fun onPostExecuteImpl(result: Any) {
                    val nGson = Gson()
                    val nData = result.toString()
                    // An anonymous TypeToken keeps the reified T, so Gson can build the generic
                    // payload type instead of falling back to an erased one.
                    val nType = object : TypeToken<BaseResponse<T>>() {}.type

                    val data = nGson.fromJson<BaseResponse<T>>(nData, nType)
                    // For a nonzero code, a known description is shown as a toast and failed is
                    // not called; failed runs only when getErrorDesc returns null.
                    if (data.code == 0) {
                        action(data.data)
                    } else {
                        Log.e("HttpServiceJASONImpl", data.msg)
                        val err = ErrorCode.getErrorDesc(data.code)
                        if(err != null)
                            ToastMessage.show(err)
                        else
                            failed(data.code)
                    }
                }

                override fun doInBackground(vararg params: String?): DataFromServer {
                    // postId has the form "processorId-jobDispatchId-actionId"
                    val arr = postId.split("-")
                    val dfc = DataFromClient.n()
                        .setProcessorId(arr[0].toInt())
                        .setJobDispatchId(arr[1].toInt())
                        .setActionId(arr[2].toInt())
                        .setNewData(params[0])

                    return HttpServiceFactory4AJASONImpl.getInstance()
                        .getDefaultService()
                        .sendObjToServer(dfc)
                }
            }.execute(json)
        }

        fun <T> doPost(data: Observable<BaseResponse<T>>,
                       isFinishing: () -> Boolean,
                       failed: (code: Int) -> Unit,
                       action: (data: T) -> Unit) {
            data.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isFinishing()) {
                        if (it.code == 0) {
                            action(it.data)
                        } else {
                            // Here failed runs for every nonzero code, before any toast.
                            failed(it.code)
                            val err = ErrorCode.getErrorDesc(it.code)
                            if(err != null)
                                ToastMessage.show(err)
                        }
                    }
                }, {
                    // Stream errors reach failed as -1 even after the view model is cleared.
                    it.printStackTrace()
                    failed(-1)
                })
                .isDisposed
        }

        fun <T> doPost(data: Observable<BaseResponse<T>>,
                       action: (data: T) -> Unit) {
            // This overload never treats the caller as finishing and ignores every failure.
            doPost(data, {false}, {}, action)
        }
    }
}
