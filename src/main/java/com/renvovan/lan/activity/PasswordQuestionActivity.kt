/*
 * Lets the user pick a security question from a list fetched from the server and submit an answer
 * to it. initView starts the list request right away and stores the response in list. The picker
 * shows whatever list holds when it is opened and records the picked entry's id in choice. The
 * confirm button requires both a picked question and an answer, then posts choice with the answer
 * and closes the screen on success.
 */
package com.renvovan.lan.activity

import android.widget.Button
import android.widget.EditText
import com.github.gzuliyujiang.wheelpicker.OptionPicker
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.BaseRequest
import com.renvovan.lan.network.network.request.QuestionRequest
import com.renvovan.lan.network.network.response.QuestionListResponse
import com.renvovan.rbchat.R

class PasswordQuestionActivity : BaseActivity() {

    override fun getActivityName(): String {
      return getString(R.string.PasswordQuestionActivity)
    }
    var list = listOf<QuestionListResponse.QuestionListResponseItem>()
    override fun initView() {
        setContentView(R.layout.activity_password_question)

        findViewById<Button>(R.id.titleRight).text = getString(R.string.general_ok)
        findViewById<Button>(R.id.titleRight).setOnClickListener{
            // The question button only gets text once a pick is made, so this check blocks
            // submission before any question is chosen.
            if(findViewById<Button>(R.id.tvQuestion).text.isNullOrEmpty()){
                ToastMessage.show(getString(R.string.tvQuestionHint))
                return@setOnClickListener
            }
            if(findViewById<EditText>(R.id.etQuestion).text.isNullOrEmpty()){
                ToastMessage.show(getString(R.string.etQuestion))
                return@setOnClickListener
            }
            doPost(
                HttpClient.api.setQuestion(QuestionRequest(choice, findViewById<EditText>(R.id.etQuestion).text.toString()))
            ){
                ToastMessage.show(getString(R.string.setting_success))
                finish()
            }
        }
        // Until this response arrives, list stays empty and the picker has nothing to show.
        doPost(
            HttpClient.api.getQuestionList(BaseRequest())
        ) {
            list = it
        }
        findViewById<Button>(R.id.tvQuestion).setOnClickListener{
            OptionPicker(activity).apply {
                setTitle("")
                setData(list)
                setOnOptionPickedListener{index,item->
                    findViewById<Button>(R.id.tvQuestion).text = item.toString()
                    // The index from the picker is looked up in the same list that was passed to
                    // setData, so the id matches the shown item.
                    choice = list.get(index).id
                }
                show()
            }
        }
    }

    /**
     * Stays 0 until a pick sets it. The empty-text check on confirm stops it from being sent
     * before then.
     */
    var choice = 0

}
