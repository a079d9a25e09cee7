/*
 * Request with a single price given as a Double, plus base fields.
 */
package com.renvovan.lan.network.network.request

class RechargeRequest(val price: Double) : BaseRequest()
