/*
 * Holds seven mutable Int flags, each starting at 0; Serializable allows Java serialization of
 * instances.
 */
package com.renvovan.lan.network.network.bean

import java.io.Serializable

class TeamExtension: Serializable {
    var is_silence = 0
    var is_show_nickname = 0//是否显示群昵称
    var is_hide_all :Int = 0
    var isNeedAudit :Int = 0
    var is_hide_normal :Int = 0
    var no_add_friend = 0
    var no_exit = 0
}
