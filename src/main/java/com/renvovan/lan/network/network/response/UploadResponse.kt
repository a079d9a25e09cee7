/*
 * Wraps one mutable, nullable url string that stays null unless set.
 */
package com.renvovan.lan.network.network.response

class UploadResponse(var url: String? = null)
