/*
 * Request with a status; the same id is sent as both bank_id and alipay_id.
 */
package com.renvovan.lan.network.network.request

class DeleteAccountRequest(val status: Int, val id: String) : BaseRequest() {
    val bank_id = id

    val alipay_id = id
}
