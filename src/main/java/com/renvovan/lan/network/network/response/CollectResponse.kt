/*
 * Represents a list of collected messages, each holding a collect id, a fingerprint, the content
 * and a message type.
 */
package com.renvovan.lan.network.network.response

class CollectResponse : ArrayList<CollectResponse.Item>() {
    data class Item(var collect_id: Int = 0, var fingerprint: String? = null, var msg_content: String? = null,
                    var msg_type: Int = 0) {
        /**
         * Builds an item that has no id yet by setting collect_id to 0.
         */
        constructor(fingerprint: String?, msg_content: String?, msg_type: Int) : this(0, fingerprint, msg_content, msg_type)
    }
}
