/*
 * Pairs a login token with its User; both are required and read-only.
 */
package com.renvovan.lan.network.network.response

import com.renvovan.lan.network.network.bean.User

class LoginResponse constructor(val token: String, val user: User)
