/*
 * Request body for adding a payout account; each constructor fixes status and fills its own
 * fields, leaving the rest null.
 */
package com.renvovan.lan.network.network.request

class AddAccountRequest : BaseRequest {
    val status: Int
    var alipay_account: String? = null
    var alipay_username: String? = null

    var owner: String? = null
    var bank_name: String? = null
    var card_no: String? = null
    var sub_bank: String? = null
    var remark: String? = null

    constructor(status: Int) {
        this.status = status
    }

    /**
     * Delegates with status 1, so only the alipay fields are set.
     */
    constructor(alipay_account: String, alipay_username: String) : this(1) {
        this.alipay_account = alipay_account
        this.alipay_username = alipay_username
    }

    /**
     * Delegates with status 2; sub_bank and remark default to empty strings, not null.
     */
    constructor(owner: String, bank_name: String, card_no: String, sub_bank: String = "", remark: String = "") : this(2) {
        this.owner = owner
        this.bank_name = bank_name
        this.card_no = card_no
        this.sub_bank = sub_bank
        this.remark = remark
    }

}
