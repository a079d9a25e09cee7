/*
 * Carries the tid returned for a created team, which is null when absent.
 */
package com.renvovan.lan.network.network.response

class CreateTeamResponse(var tid: String? = null)
