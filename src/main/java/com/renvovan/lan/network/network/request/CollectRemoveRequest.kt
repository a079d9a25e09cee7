/*
 * Request holding a user_uid and a numeric collect_id, plus BaseRequest fields.
 */
package com.renvovan.lan.network.network.request

class CollectRemoveRequest(val user_uid: String, val collect_id: Int) : BaseRequest()
