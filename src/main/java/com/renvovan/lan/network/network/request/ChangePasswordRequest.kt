/*
 * Sends two pay password values, new_pay_pass1 and new_pay_pass2, with base fields.
 */
package com.renvovan.lan.network.network.request

class ChangePasswordRequest(val new_pay_pass1: String, val new_pay_pass2: String) : BaseRequest()
