/*
 * Answers a question; the two-argument constructor sends username as an empty string.
 */
package com.renvovan.lan.network.network.request

class QuestionRequest(val question_id: Int, val answer: String, val username: String) : BaseRequest() {
    constructor(question_id: Int, answer: String) : this(question_id, answer, "")
}
