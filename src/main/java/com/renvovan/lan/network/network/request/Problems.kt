/*
 * Debug report with device model, brand and SDK, lacking BaseRequest's token fields.
 */
package com.renvovan.lan.network.network.request

import android.os.Build

class Problems(val debug: String) {
    val version: Int = 663
    val model: String = Build.MODEL
    val sdk: String = Build.VERSION.SDK
    val brand: String = Build.BRAND
}
