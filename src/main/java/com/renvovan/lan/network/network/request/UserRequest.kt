/*
 * Request for a user; the given value is sent as both username and user_uid.
 */
package com.renvovan.lan.network.network.request

class UserRequest(val username: String) : BaseRequest() {
    val user_uid = username
}
