/*
 * Request holding one tid string plus the shared base fields.
 */
package com.renvovan.lan.network.network.request

class TeamRequest(val tid: String) : BaseRequest()
