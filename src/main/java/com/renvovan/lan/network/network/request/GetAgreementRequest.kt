/*
 * Request holding one string type plus the shared BaseRequest fields.
 */
package com.renvovan.lan.network.network.request

class GetAgreementRequest(val type: String) : BaseRequest()
