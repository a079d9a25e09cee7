/*
 * Sends one request to the server off the main thread and turns its JSON reply into a
 * PacketInfoResponse. doInBackground builds a DataFromClient from the routing ids in postId and
 * the JSON body in params[0]. onPostExecuteImpl then decodes the result and passes it to action, a
 * toast, or failed.
 */
package com.renvovan.lan.activity.wallet

import android.content.Context
import android.util.Log

import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.ErrorCode
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.lan.network.network.response.PacketInfoResponse
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl

/**
 * 红包详情查询异步任务。
 *
 * @param context 上下文对象
 * @param postId 业务号
 * @param action 请求成功后对返回结果的处理逻辑
 * @param failed 请求失败后对返回结果的处理逻辑
 */
class PacketInfoQueryTask(context: Context?, val postId: String, val action: (PacketInfoResponse) -> Unit, val failed: (Int) -> Unit) : DataLoadingAsyncTask<String, Int, DataFromServer>(
    context) {
    /**
     * postId must hold at least three '-'-separated integers: "1019-29-39" becomes processor 1019,
     * job dispatch 29 and action 39. Fewer parts or non-numeric parts throw here. params[0] is
     * sent unchanged as the new data.
     */
    override fun doInBackground(vararg params: String?): DataFromServer {
        val s = postId.split("-")
        val dataFromClient = DataFromClient.n().setProcessorId(s[0].toInt()).setJobDispatchId(s[1].toInt()).setActionId(s[2].toInt()).setNewData(params[0])
        return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dataFromClient)
    }

    override fun onPostExecuteImpl(result: Any) {
        // The anonymous TypeToken keeps the generic argument, so Gson builds a
        // BaseResponse<PacketInfoResponse> rather than a raw map.
        val typeToken = object : TypeToken<BaseResponse<PacketInfoResponse>>() {}
        val response = Gson().fromJson<BaseResponse<PacketInfoResponse>>(result.toString(), typeToken.type)
        // Code 0 means success. For any other code the message is logged. A code that ErrorCode
        // knows is shown as a toast and failed is not called, so only codes without a description
        // reach failed.
        if (response.code == 0) {
            action(response.data)
        } else {
            Log.e("HttpServiceJASONImpl", response.msg)
            val errorDesc: String? = ErrorCode.getErrorDesc(response.code)
            if (errorDesc != null) {
                ToastMessage.show(errorDesc)
            } else {
                failed(response.code)
            }
        }
    }

    override fun onPostExecuteFailImpl(result: Any) {
    }
}
