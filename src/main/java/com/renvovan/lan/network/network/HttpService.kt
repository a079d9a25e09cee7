/*
 * Declares the server API as a Retrofit interface, and Retrofit builds the implementation at
 * runtime. Each method is an HTTP POST to a path relative to the configured base URL, sends its
 * argument as the request body and returns an RxJava Observable of BaseResponse around the typed
 * payload. No request goes out until that Observable is subscribed. Methods typed
 * BaseResponse<Any> leave the payload untyped. Two paths are each shared by two methods, which
 * differ only in the body type they serialize.
 */
package com.renvovan.lan.network.network

import com.alibaba.fastjson.JSONObject
import com.renvovan.lan.network.network.bean.ServiceSetting
import com.renvovan.lan.network.network.bean.User
import com.renvovan.lan.network.network.request.AddAccountRequest
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.lan.network.network.request.BillRequest
import com.renvovan.lan.network.network.request.CollectRemoveRequest
import com.renvovan.lan.network.network.request.CollectRequest
import com.renvovan.lan.network.network.request.ComplaintRequest
import com.renvovan.lan.network.network.request.DeleteAccountRequest
import com.renvovan.lan.network.network.request.GetAccountRequest
import com.renvovan.lan.network.network.request.GetAgreementRequest
import com.renvovan.lan.network.network.request.PasswordRequest
import com.renvovan.lan.network.network.request.Problems
import com.renvovan.lan.network.network.request.QuestionRequest
import com.renvovan.lan.network.network.request.RechargeRequest
import com.renvovan.lan.network.network.request.ResetPasswordRequest
import com.renvovan.lan.network.network.request.SavePasswordRequest
import com.renvovan.lan.network.network.request.SavePayPasswordRequest
import com.renvovan.lan.network.network.request.SendSmsRequest
import com.renvovan.lan.network.network.request.TeamMangerRequest
import com.renvovan.lan.network.network.request.UserRequest
import com.renvovan.lan.network.network.request.WithdrawRequest
import com.renvovan.lan.network.network.response.BaseResponse
import com.renvovan.lan.network.network.response.BillResponse
import com.renvovan.lan.network.network.response.CollectResponse
import com.renvovan.lan.network.network.response.ExploreResponse
import com.renvovan.lan.network.network.response.GetAccountResponse
import com.renvovan.lan.network.network.response.GetPageListResponse
import com.renvovan.lan.network.network.response.QuestionListResponse
import com.renvovan.lan.network.network.response.ShieldResponse
import com.renvovan.lan.network.network.response.SignResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface HttpService {

    @POST("index/addDebug")
    fun report(@Body params: Problems): Observable<BaseResponse<Any>>

    @POST("index/system_setting")
    fun systemSetting(@Body params: BaseRequest): Observable<BaseResponse<ServiceSetting>>

    @POST("index/getAgreement")
    fun getAgreement(@Body params: GetAgreementRequest): Observable<BaseResponse<Any>>

    @POST("sms/sendSmsMsg")
    fun sendSmsMsg(@Body params: SendSmsRequest): Observable<BaseResponse<Any>>

    @POST("signIn/getSignDetail")
    fun getSignDetail(@Body params: BaseRequest): Observable<BaseResponse<SignResponse>>

    @POST("signIn/sign")
    fun sign(@Body params: BaseRequest): Observable<BaseResponse<Any>>

    @POST("question/getQuestionList")
    fun getQuestionList(@Body params: BaseRequest): Observable<BaseResponse<QuestionListResponse>>

    /**
     * Unlike getQuestionList, this returns a single item whose type is nullable, so callers must
     * handle a response that carries no item.
     */
    @POST("question/getMyPro")
    fun getQuestion(@Body params: UserRequest): Observable<BaseResponse<QuestionListResponse.QuestionListResponseItem?>>

    /**
     * setQuestion and checkQuestion send the same QuestionRequest type, so only the path tells the
     * two calls apart.
     */
    @POST("question/setPro")
    fun setQuestion(@Body params: QuestionRequest): Observable<BaseResponse<Any>>

    @POST("question/checkPro")
    fun checkQuestion(@Body params: QuestionRequest): Observable<BaseResponse<Any>>

    @POST("index/getpageList")
    fun getPageList(@Body params: BaseRequest): Observable<BaseResponse<GetPageListResponse>>

    @POST("pages/getExploreList")
    fun getExploreList(@Body params: BaseRequest): Observable<BaseResponse<ExploreResponse>>

    /**
     * passwordReset and saveUserPassword both post to index/updatePassword, so the server can
     * separate them only by the fields each request type serializes.
     */
    @POST("index/updatePassword")
    fun passwordReset(@Body params: ResetPasswordRequest): Observable<BaseResponse<Any>>

    @POST("index/updatePassword")
    fun saveUserPassword(@Body params: SavePasswordRequest): Observable<BaseResponse<Any>>

    /**
     * The payload type is nullable, so the compiler makes callers handle a response without a
     * User.
     */
    @POST("index/getUserInfo")
    fun getUserInfo(@Body params: BaseRequest): Observable<BaseResponse<User?>>

    @POST("user/setPayPwd")
    fun setPayPassword(@Body params: SavePayPasswordRequest): Observable<BaseResponse<Any>>

    @POST("user/setPayPwd")
    fun verifyPayPassword(@Body params: PasswordRequest): Observable<BaseResponse<Any>>

    @POST("user/getAmountLogList")
    fun getAmountLogList(@Body params: BillRequest): Observable<BaseResponse<BillResponse>>

    /**
     * Takes a raw fastjson JSONObject instead of a request class, so the caller writes the field
     * names by hand and nothing checks them at compile time. The Retrofit converter must also be
     * able to serialize a JSONObject.
     */
    @POST("group/setGroupSetting")
    fun setGroupSetting(@Body params: JSONObject): Observable<BaseResponse<Any>>

    @POST("sensitive/getSensitiveInfo")
    fun getShield(@Body params: BaseRequest): Observable<BaseResponse<ShieldResponse>>

    /**
     * The four group-management calls from here on share TeamMangerRequest and come in set/del
     * pairs, and each pair differs only by path.
     */
    @POST("group/setAdministrator")
    fun setAdministrator(@Body params:TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/delAdministrator")
    fun delAdministrator(@Body params: TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/setEstoppel")
    fun setEstoppel(@Body params: TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/delEstoppel")
    fun delEstoppel(@Body params: TeamMangerRequest): Observable<BaseResponse<Any>>

    /**
     * Bank and Alipay accounts are added through separate paths with the same AddAccountRequest
     * body. Deletion likewise pairs two paths over DeleteAccountRequest.
     */
    @POST("index/addBankAccount")
    fun addAccount(@Body params: AddAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/addAliPay")
    fun addAliPay(@Body params: AddAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/getAccount")
    fun getAccount(@Body params: GetAccountRequest): Observable<BaseResponse<GetAccountResponse>>

    @POST("index/delBankAccount")
    fun delBankAccount(@Body params: DeleteAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/delAliPay")
    fun delAliPay(@Body params: DeleteAccountRequest): Observable<BaseResponse<Any>>

    /**
     * Recharge and withdrawal return a String payload rather than a structured object.
     */
    @POST("index/rechargeSubmitByApp")
    fun addRechargeByApp(@Body params: RechargeRequest): Observable<BaseResponse<String>>

    @POST("index/withdrawalSubmitByApp")
    fun withdrawalSubmitByApp(@Body params: WithdrawRequest): Observable<BaseResponse<String>>

    /**
     * Reuses UserRequest, the same body type as getQuestion.
     */
    @POST("service/getMyCollect")
    fun getMyCollect(@Body params: UserRequest): Observable<BaseResponse<CollectResponse>>

    @POST("service/delMyCollect")
    fun delMyCollect(@Body params: CollectRemoveRequest): Observable<BaseResponse<Any>>

    @POST("service/collectByMember")
    fun collectByMember(@Body params: CollectRequest): Observable<BaseResponse<Any>>

    @POST("question/complaint")
    fun complaint(@Body params: ComplaintRequest): Observable<BaseResponse<Any>>

}
