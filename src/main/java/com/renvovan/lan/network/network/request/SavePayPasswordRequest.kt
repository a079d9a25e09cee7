/*
 * Pay-password request whose constructor picks state: 1 sends only pay_psw, 2 adds pay_psw_new,
 * and the no-argument form leaves every field null.
 */
package com.renvovan.lan.network.network.request

class SavePayPasswordRequest : BaseRequest {
    constructor() {

    }

    var user_psw: String? = null
    var state: Int? = null
    var pay_psw: String? = null
    var pay_psw_new: String? = null

    constructor(pay_psw: String) : this() {
        state = 1
        this.pay_psw = pay_psw
    }

    constructor(pay_psw: String, pay_psw_new: String) : this() {
        state = 2
        this.pay_psw = pay_psw
        this.pay_psw_new = pay_psw_new
    }
}
