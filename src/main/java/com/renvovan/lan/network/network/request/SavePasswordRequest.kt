/*
 * Sends one password three times: as password, enter_psw and enter_psw_again.
 */
package com.renvovan.lan.network.network.request

class SavePasswordRequest(val password: String) : BaseRequest() {
    val enter_psw = password
    val enter_psw_again = password
}
