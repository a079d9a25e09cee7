/*
 * A list of titled links, each with a password that has a fixed default.
 */
package com.renvovan.lan.network.network.response

class GetPageListResponse : ArrayList<GetPageListResponse.Bean>() {
    /**
     * This is a plain class, so two beans compare by identity, not by their fields.
     */
    class Bean constructor(
        var title: String? = null,
        var url: String? = null,
        var password: String = "888888"
    )
}
