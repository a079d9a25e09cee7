/*
 * A list of account records: the class is itself an ArrayList, so callers iterate it like any
 * list.
 */
package com.renvovan.lan.network.network.response

class GetAccountResponse : ArrayList<GetAccountResponse.GetAccountResponseItem>(){
    /**
     * Only id and status are required and non-null; every other field defaults to null, and being
     * a data class it compares by value.
     */
    data class GetAccountResponseItem  constructor(
        var addtime: String? = null,
        var alipay_account: String? = null,
        var alipay_username: String? = null,
        var id: Int,
        var is_del: Int? = null,
        var status: Int,
        var user_id: Int? = null,
        var owner: String? = null,
        var bank_name: String? = null,
        var bank_icon: String? = null,
        var card_no: String? = null,
        var sub_bank: String? = null
    )
}
