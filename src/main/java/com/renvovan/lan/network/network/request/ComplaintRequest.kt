/*
 * Sends one complaint text along with the shared BaseRequest fields.
 */
package com.renvovan.lan.network.network.request

class ComplaintRequest(val complaint: String) : BaseRequest()
