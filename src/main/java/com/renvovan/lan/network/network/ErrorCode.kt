/*
 * Maps numeric server error codes to user-facing text: getErrorDesc looks each known code up in
 * the string resources through MyApplication.getLocalString, and returns null for any other code,
 * so callers need their own fallback message.
 */
package com.renvovan.lan.network.network

import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R

class ErrorCode {

    companion object {
        /**
         * Thirteen codes are recognised (10001 to 10008, 10010, 10023, 10024, 10026 and 10054); an
         * unlisted code such as 10009 falls to else and yields null. The text is fetched on each
         * call, not cached.
         */
        fun getErrorDesc(code: Int): String? {
            return when (code) {
                10010 -> MyApplication.getLocalString(R.string.e_10010)
                10026 -> MyApplication.getLocalString(R.string.e10026)
                10054 -> MyApplication.getLocalString(R.string.error_10054)
                10023 -> MyApplication.getLocalString(R.string.e10023)
                10024 -> MyApplication.getLocalString(R.string.e10024)
                10001 -> MyApplication.getLocalString(R.string.e_10001)
                10002 -> MyApplication.getLocalString(R.string.e_10002)
                10003 -> MyApplication.getLocalString(R.string.e_10003)
                10004 -> MyApplication.getLocalString(R.string.e_10004)
                10005 -> MyApplication.getLocalString(R.string.e_10005)
                10006 -> MyApplication.getLocalString(R.string.e_10006)
                10007 -> MyApplication.getLocalString(R.string.e_10007)
                10008 -> MyApplication.getLocalString(R.string.e_10008)
                else -> null
            }
        }
    }

}
