/*
 * Holds a user uid and refresh_last_time, which defaults to 0.
 */
package com.renvovan.lan.network.network.response

import androidx.annotation.Keep

@Keep
class ReadMessageResponse(
    var user_uid: String? = null,
    var refresh_last_time: Int = 0
)
