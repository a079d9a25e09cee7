/*
 * Request carrying a base64 string field plus BaseRequest's shared fields.
 */
package com.renvovan.lan.network.network.request

class UploadRequest(val base64: String) : BaseRequest()
