/*
 * Request with price as a string, plus integer account_id and account_type.
 */
package com.renvovan.lan.network.network.request

class WithdrawRequest(val price: String, val account_id: Int, val account_type: Int) : BaseRequest()
