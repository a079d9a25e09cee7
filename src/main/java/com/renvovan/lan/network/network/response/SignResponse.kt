/*
 * Holds sign data in mutable nullable fields that all default to null, so any of them may be
 * absent.
 */
package com.renvovan.lan.network.network.response

data class SignResponse(var days: Int? = null,
                        var sign_state: Int? = null,
                        var sign_detail: String? = null,
                        var month_list: ArrayList<Month>? = null) {

    /**
     * Each field of a month_list entry is also nullable and defaults to null.
     */
    data class Month(var date: String? = null,
                     var end: Int? = null,
                     var is_sign: Int? = null,
                     var start: Int? = null)
}
