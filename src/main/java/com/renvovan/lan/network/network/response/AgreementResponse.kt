/*
 * Holds an agreement text together with its id; both stay null until they are assigned.
 */
package com.renvovan.lan.network.network.response

class AgreementResponse {
    var id: Int? = null
    var agreement: String? = null
}
