/*
 * A mutable holder for one red packet: its id, notes, sender mail, Float money, status, chat type,
 * amount, and source and destination users.
 */
package com.renvovan.rbchat.logic.chat_root.model

class RedPacket(
                    var reb_packet_id:String,
                    var notes:String,
                    var send_user_mail:String,
                    var money:Float,
                    var status:Int,
                    var chat_type:Int,
                    var amount:Int,
                    var src_user:String,
                    var dest_user:String
)
