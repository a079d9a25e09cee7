/*
 * Extends ArrayList, so a ShieldResponse works directly as a list of Shield entries.
 */
package com.renvovan.lan.network.network.response

import androidx.annotation.Keep

class ShieldResponse : ArrayList<ShieldResponse.Shield>() {
    @Keep
    data class Shield(
        var id: Int = 0,
        var title: String? = null,
        var remarks: String? = null
    )
}
