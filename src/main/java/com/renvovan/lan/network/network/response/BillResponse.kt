/*
 * Models a list of bill entries in which each entry turns its numeric type and status codes into
 * an icon, a localized label and a hint message. The three derived values are lazy, so each is
 * computed once, on first read, from the type or status held at that moment. Later changes to type
 * or status do not update a value that has already been read.
 */
package com.renvovan.lan.network.network.response

import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import java.io.Serializable

class BillResponse : ArrayList<BillResponse.BillResponseItem>() {
    data class BillResponseItem(
        /**
         * 转账时间
         */
        var transfer_time: Long?=null,
        /**
         * 充值账户
         */
        var src_uid: String?=null,
        /**
         * 收款账户
         */
        var dest_uid: String?=null,
        var flow_id: Int?=null,
        /**
         * 1：充值
         * 2：发包
         * 3：收包
         * 4：退回
         * 5：签到
         */
        var type: Int?=null,
        /**
         * 转账金额
         */
        var transfer_amount: String?=null,
        var no: Any?=null,
        /**
         * 转账备注
         */
        var remarks: String?=null,
        /**
         * 转账状态 0 待转账 1 转账完成 2 转账失败 -1 已撤回
         */
        var status: Int?=null,
        var title: Any?=null

    ) :Serializable{

        /**
         * 转账图标
         */
        val icon: Int  by lazy{
            // Types 1 and 4 share the wallet icon, and 2 and 3 share the packet icon; null or any
            // other code, such as 6, falls through to the last icon.
            if (type == 1 || type == 4) {
                R.drawable.itcon_wallet
            }else if(type==2 || type==3){
                R.drawable.btn_packet
            }else if(type==5){
                R.drawable.icon_sign
            }
            else {
                R.drawable.tixiansel
            }
        }

        /**
         * 转账类型文字
         */
        val content: String by lazy{
            // A null or unknown type gives the generic bill label; for example, type 4 reads the
            // withdraw string.
            when (type) {
                 1-> MyApplication.getLocalString(R.string.btnCharge)
                 2-> MyApplication.getLocalString(R.string.send_packet)
                 3-> MyApplication.getLocalString(R.string.get_packet)
                 4-> MyApplication.getLocalString(R.string.withdraw)
                 5-> MyApplication.getLocalString(R.string.sign)
                else -> MyApplication.getLocalString(R.string.bill)
            }
        }

        /**
         * 提示信息
         */
        val message: String by lazy{
            // Both -1 and 0 show the pending hint and 2 shows the failure text, while 1, null or
            // any other status gives an empty message.
            if (status == -1 || status== 0) {
                MyApplication.getLocalString(R.string.chat_sendpic_send_status_sencondary_hint_pending)
            }else if(status== 2){
                MyApplication.getLocalString(R.string.general_faild)
            }else{
                 ""
            }
        }
    }
}
