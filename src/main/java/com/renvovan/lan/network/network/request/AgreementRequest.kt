/*
 * Request body holding pro_name plus the shared fields inherited from BaseRequest.
 */
package com.renvovan.lan.network.network.request

class AgreementRequest(val pro_name: String) : BaseRequest()
