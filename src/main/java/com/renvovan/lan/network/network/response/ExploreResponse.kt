/*
 * Holds a list of explore entries, each with an icon, a link and a title.
 */
package com.renvovan.lan.network.network.response

class ExploreResponse : ArrayList<ExploreResponse.Bean>() {

    class Bean {

        var icon:String? = null
        var link:String? = null
        var title:String? = null
        /**
         * This field is non-null and keeps its default unless it is overwritten.
         */
        var password:String = "888888"
    }
}
