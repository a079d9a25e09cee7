/*
 * Holds a flat set of mutable values with no behaviour of its own: a few nullable counts, several
 * nullable texts and many Int flags that callers read and write directly.
 */
package com.renvovan.lan.network.network.bean

/**
 * Every parameter has a default, so an instance can be built with no arguments. The four sms
 * counts start as null, so readers must handle absence, while each Int flag starts at 0 and
 * customer starts as an empty string rather than null. As a plain class, not a data class,
 * equality is by identity.
 */
class ServiceSetting(
    var sms: Int? = null,
    var sms_total: Int? = null,
    var group_sms: Int? = null,
    var group_sms_total: Int? = null,
    var invalid_state: Int = 0,
    var register_state: Int = 0,
    var dialog_state: Int = 0,
    var dialog_content: String? = null,
    var dialog_title: String? = null,
    var sensitive_version: String? = null,
    var page_title: String? = null,
    var page_state: Int = 0,
    var landfall_state: Int = 0,
    var auto_login_state: Int = 0,
    var about_state: Int = 0,
    var language_state: Int = 0,
    var big_file_state: Int = 0,
    var talk_state: Int = 0,
    var assistant_state: Int = 0,
    var explore_state: Int = 0,
    var qrcode_state: Int = 0,
    var my_qrcode: Int = 0,
    var read_state: Int = 0,
    var logout_state: Int = 0,
    var red_packet_state: Int = 0,
    var amount_bag_state: Int = 0,
    var del_friend_state: Int = 0,
    var is_group_async_state: Int = 0,
    var sign_state: Int = 0,
    var safe_state: Int = 0,
    var customer: String = "",
    var customer_link: String? = null,
    var find_page_title: String? = null,
    var need_update: Int = 0,
    var force_update: Int = 0,
    var is_sms_code: Int = 0,
    var android_version_url: String? = null,
    var withdrawMessage: String? = null,
    var recharge_tips_data: String? = null,
    var withdrawal_tips_data: String? = null,
    var translate_state: Int = 0,
    var yundun_state: Int = 0,
    var yundun_key: String? = null,
    var invitation_code: String? = null,
    var private_chat_switch: Int = 0//私信开关
)
