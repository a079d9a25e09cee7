/*
 * Extends TemporaryRequest, so no token is sent; enter_psw_again repeats enter_psw.
 */
package com.renvovan.lan.network.network.request

class ResetPasswordRequest(val enter_psw: String, val username: String) : TemporaryRequest() {
    val enter_psw_again = enter_psw
}
