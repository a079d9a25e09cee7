/*
 * Request carrying a title and a mutable list of member strings.
 */
package com.renvovan.lan.network.network.request

class CreateTeamRequest(val title: String, val members: MutableList<String>) : BaseRequest()
