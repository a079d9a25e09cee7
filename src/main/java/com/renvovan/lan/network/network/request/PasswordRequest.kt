/*
 * Sends the password twice, as password and pay_psw, with state fixed at 4.
 */
package com.renvovan.lan.network.network.request

class PasswordRequest(val password: String) : BaseRequest() {
    val pay_psw = password

    val state = 4
}
