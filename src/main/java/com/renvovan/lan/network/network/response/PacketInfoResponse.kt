/*
 * Holds one packet record as nullable fields that all default to null, plus an optional list of
 * nested Info entries.
 */
package com.renvovan.lan.network.network.response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class PacketInfoResponse(
    var nickname: String? = null,
    var addtime: String? = null,
    var id: Int? = null,
    var money: String? = null,
    var no: String? = null,
    var amount: Int? = null,
    var packet_type: Int? = null,
    var status: Int? = null,
    var notes: String? = null,
    var type: Int? = null,
    var src_uid: String? = null,
    var send_user_mail: String? = null,
    val getredpacketperson: List<Info>? = null,
) : Serializable {
    /**
     * Info is Serializable too, because serializing a PacketInfoResponse with a non-null list
     * writes each element, and a non-serializable element would throw NotSerializableException.
     */
    @Keep
    data class Info(
        var src_uid: String? = null,
        var src_nickname: String? = null,
        var balance: String? = null,
        var money: String? = null,
        var id: Int? = null,
        var score: Int? = null,
        var get_time: String? = null,
        var src_user_mail: String? = null
    ) : Serializable
}
