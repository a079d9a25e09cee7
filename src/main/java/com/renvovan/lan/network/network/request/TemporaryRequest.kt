/*
 * Lighter base carrying version, device and language but no token or channel.
 */
package com.renvovan.lan.network.network.request

import java.util.Locale

open class TemporaryRequest {
    val version: Int = 663
    val device_type = "android"
    val language_code = Locale.getDefault().language
}
