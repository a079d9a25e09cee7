/*
 * Paged bill request whose type takes one of the companion constants; limit is always sent as 10.
 */
package com.renvovan.lan.network.network.request

class BillRequest(val type: Int, val page: Int) : BaseRequest() {
    companion object {
        public const val All = 0

        public const val Charge = 1

        public const val Send = 2

        public const val Get = 3

        public const val Withdraw = 4
    }

    val limit = 10
}
