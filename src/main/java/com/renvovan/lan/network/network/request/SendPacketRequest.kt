/*
 * Request for sending money; the three-argument form keeps amount 1, typeu 3, reb_packet_type and
 * chat_type 0.
 */
package com.renvovan.lan.network.network.request

import com.renvovan.rbchat.MyApplication

class SendPacketRequest(val money: Double, val to: String, val notes: String = "恭喜发财") : BaseRequest() {
    /**
     * The primary constructor and property initializers run first, so these assignments overwrite
     * the defaults rather than being reset.
     */
    constructor(money: Double, to: String, notes: String, packet_total: Int, packet_type: Int) : this(money, to, notes) {
        amount = packet_total
        reb_packet_type = packet_type
        chat_type = 2
        typeu = 44;
    }

    val status: Int = 0
    val from: String? = MyApplication.user.user_uid
    val msg_type: Int = 3

    var amount: Int = 1
    var typeu: Int = 3
    var reb_packet_type: Int = 0
    var chat_type: Int = 0
}
