/*
 * Request carrying a message's type, content and nullable fingerprint; chat_type is fixed at 1.
 */
package com.renvovan.lan.network.network.request

class CollectRequest(val user_uid: String, val fingerprint: String?, val msg_type: Int, val msg_content: String) : BaseRequest() {
    val chat_type = 1
}
