/*
 * Minimal request carrying one integer id with the shared base fields.
 */
package com.renvovan.lan.network.network.request

class IDRequest(val id: Int) : BaseRequest()
