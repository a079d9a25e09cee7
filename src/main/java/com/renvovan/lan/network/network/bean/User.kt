/*
 * Holds one user's profile, account, login and setting values, plus a nested SMS setting and page
 * info. Every property has a default, so a User can be built with any subset of fields; all but
 * is_vip and is_frequency (which default to 0) may stay null.
 */
package com.renvovan.lan.network.network.bean

/**
 * Generated equals and hashCode cover pageinfo, but PageInfo is not a data class, so it is
 * compared by reference. Because every property is a var, a User's hash changes if it is mutated
 * while held in a hash-based collection.
 */
data class User(
    var accid: String? = null,
    var avatar: String? = null,
    var balance: String? = null,
    var birthday: Int? = null,
    var coin: Int? = null,
    var create_time: String? = null,
    var user_uid: String? = null,
    var im_token: String? = null,
    var last_login_ip: String? = null,
    var last_login_time: Int? = null,
    var mobile: String? = null,
    var more: String? = null,
    var score: Int? = null,
    var sex: Int? = null,
    var signature: String? = null,
    var user_activation_key: String? = null,
    var user_email: String? = null,
    var user_login: String? = null,
    var username: String? = null,
    var user_pass: String? = null,
    var logout_time: String? = null,
    var nickname: String? = null,
    var user_status: Int? = null,
    var user_type: Int? = null,

    // 动态字段 start
    var is_vip: Int = 0,
    var is_pay: Int?  =null,
    var is_frequency: Int = 0,
    var sms_setting: Setting? = null,
    var user_url: String? = null,
    var sign_price: String? = null,
    // 动态字段 end
    var pageinfo: PageInfo? = null
) {
    /**
     * Being a data class, Setting is compared by value inside User's equality, unlike PageInfo.
     */
    data class Setting(
        var sms: Int? = null,//是否显示短信批量
        var sms_total: Int? = null,//短信每日群发上限
        var group_sms: Int? = null,//是否显示群发短信
        var group_sms_total: Int? = null,//群发群短信上限
        var page_title: String? = null
    )

    /**
     * 页面信息
     * @property title 标题
     * @property active_icon 选中图标
     * @property icon 未选中图标
     */
    class PageInfo(
        val title: String? = null,
        val active_icon: String? = null,
        val icon: String? = null
    )
}
