/*
 * Request naming owner_uid, user_uid and g_id, all as strings.
 */
package com.renvovan.lan.network.network.request

class TeamMangerRequest(val owner_uid: String, val user_uid: String, val g_id: String) : BaseRequest()
