/*
 * Request with only a status code on top of BaseRequest fields.
 */
package com.renvovan.lan.network.network.request

class GetAccountRequest(val status: Int) : BaseRequest()
