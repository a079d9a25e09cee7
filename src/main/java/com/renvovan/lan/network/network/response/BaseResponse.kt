package com.renvovan.lan.network.network.response

/**
 * The lan API's answer: code 0 means done, any other code says why not (msg tells it); data is
 * the call's result.
 */
class BaseResponse<T>(val code: Int, val msg: String?, val data: T)
