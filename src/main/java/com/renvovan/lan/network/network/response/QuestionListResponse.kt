/*
 * Models a question list as an ArrayList of items, each giving its text to a wheel-view picker.
 */
package com.renvovan.lan.network.network.response

import androidx.annotation.Keep
import com.github.gzuliyujiang.wheelview.contract.TextProvider

class QuestionListResponse: ArrayList<QuestionListResponse.QuestionListResponseItem>() {
    @Keep
    data class QuestionListResponseItem(
        var id: Int = 0,
        var question: String? = null
    ) : TextProvider{
        override fun toString(): String {
            return question ?: ""
        }

        /**
         * A null question falls back to an empty string, giving a blank row rather than "null".
         */
        override fun provideText(): String {
            return question ?: ""
        }
    }
}
