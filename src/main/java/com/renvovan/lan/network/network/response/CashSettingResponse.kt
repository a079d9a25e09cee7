/*
 * Carries the cash-out settings: an on/off flag, the maximum and minimum amounts, and remarks. The
 * amounts arrive as strings rather than numbers.
 */
package com.renvovan.lan.network.network.response

data class CashSettingResponse(
    /**
     * 是否开启提现业务 1 开启  0 关闭
     */
    var is_open: Int?=null,
    /**
     * 最大提现金额
     */
    var max_price: String?=null,
    /**
     * 最小提现金额
     */
    var min_price: String?=null,
    /**
     * 描述
     */
    var remarks: String?=null
)
