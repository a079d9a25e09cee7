/*
 * Holds a prompt's title, body text, button labels, type, link and image. The right button
 * defaults to a localized OK, and the secondary constructors preset the left button.
 */
package com.renvovan.lan.network.network.bean

import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R

class ADBean(
        val title: String? = null,
        val content: String? = null,
        var left: String? = null,
        val right: String? = MyApplication.getLocalString(R.string.general_ok),
        val type: Int = 0,
        val url: String? = null,
        val image: String? = null
) {

    /**
     * Two-argument calls resolve here rather than to the primary, so they get a localized Cancel
     * as the left button instead of null.
     */
    constructor(title: String?, content: String?) : this(title, content, MyApplication.getLocalString(R.string.general_cancel), MyApplication.getLocalString(R.string.general_ok))

    /**
     * A three-argument positional call lands here, so its third value becomes right and left stays
     * null.
     */
    constructor(title: String?, content: String?, right: String?) : this(title, content, null, right)

    constructor(title: String?, content: String?, left: String?, right: String?) : this(title, content, left, right, 0, null, null)

}
