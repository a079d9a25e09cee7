/*
 * Registration body: username, password, name, code and avatar, all non-null strings.
 */
package com.renvovan.lan.network.network.request

class RegisterRequest(val username: String, val password: String, val name: String, val code: String, val avatar: String) : BaseRequest()
