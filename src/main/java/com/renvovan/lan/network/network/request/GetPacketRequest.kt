/*
 * Request by reb_packet_id, which may be null, with msg_type fixed at 10.
 */
package com.renvovan.lan.network.network.request

class GetPacketRequest(val reb_packet_id: String?) : BaseRequest() {
    val msg_type = 10
}
