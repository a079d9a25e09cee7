/*
 * Request naming a receiver by to_user_uid and carrying the pushContent text.
 */
package com.renvovan.lan.network.network.request

class PushRequest(val to_user_uid: String, val pushContent: String) : BaseRequest() {

}
