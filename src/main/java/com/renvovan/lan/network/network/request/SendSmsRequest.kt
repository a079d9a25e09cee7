/*
 * Request carrying a mobile number and nation_code, both as strings.
 */
package com.renvovan.lan.network.network.request

class SendSmsRequest(val mobile: String, val nation_code: String) : BaseRequest()
