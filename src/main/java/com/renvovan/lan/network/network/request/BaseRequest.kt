/*
 * Common request fields; token and channel are read from MyApplication each time a request object
 * is constructed.
 */
package com.renvovan.lan.network.network.request

import com.renvovan.rbchat.MyApplication

import java.util.Locale

open class BaseRequest {
    val osType = 0
    val version = 663
    val token = MyApplication.token
    val channel = MyApplication.channel
    val device_type = "android"
    val language_code = Locale.getDefault().language
}
