/*
 * Final registration step. It collects a phone number, an area code and an SMS verification code,
 * adds them to the UserRegisterDTO received through getIntent, and submits the whole registration.
 * The verify button asks the server to send the code. The OK button copies the three fields into
 * userRegister and runs a background task whose string result is parsed as JSON. A new_uid of "0"
 * shows an error dialog. Any other non-empty new_uid opens the success screen, sets a login intent
 * as this activity's result and finishes. An empty new_uid shows the description looked up for the
 * returned "code".
 */
package com.renvovan.lan.activity

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.alibaba.fastjson.JSONObject
import com.selsatec.android.widget.DataLoadingAsyncTask2
import com.selsatec.android.widget.alert.AlertDialog
import com.selsatec.epc.common.util.CommonUtils
import com.selsatec.framework.dto.DataFromServer
import com.renvovan.lan.LanUtil
import com.renvovan.lan.ToastMessage
import com.renvovan.lan.network.network.ErrorCode
import com.renvovan.lan.network.network.HttpClient
import com.renvovan.lan.network.network.request.SendSmsRequest
import com.renvovan.lan.view.VerifyCodeButton
import com.renvovan.rbchat.R
import com.renvovan.rbchat.http.logic.dto.UserRegisterDTO
import com.renvovan.rbchat.network.http.HttpRestHelper
import com.renvovan.rbchat.utils.IntentFactory

class PhoneActivity : BaseActivity() {

    companion object {
        fun getIntent(context: Context, userRegister: UserRegisterDTO): Intent {
            return Intent(context, PhoneActivity::class.java).apply {
                putExtra("userRegister", userRegister)
            }
        }
    }

    override fun getActivityName(): String {
     return getString(R.string.PhoneActivity)
    }
    /**
     * Cast on first access, so the launching intent must carry the DTO under "userRegister", as
     * getIntent puts it.
     */
    internal val userRegister by lazy{intent.getSerializableExtra("userRegister") as UserRegisterDTO}

    override fun initView() {
        setContentView(R.layout.activity_phone)
        // Hint built from a template. It is also reused as the toast text when the code field is
        // empty.
        findViewById<EditText>(R.id.etCode).hint = getString(R.string.pleaseInput,getString(R.string.verify_code))
        findViewById<VerifyCodeButton>(R.id.btnVerify).setOnClickListener{
            // The SMS request is refused when the phone fails LanUtil.checkPhone or the area code
            // is empty.
            if(!LanUtil.checkPhone(findViewById<EditText>(R.id.etPhone).text.toString())||
                LanUtil.isNullOrEmpty(findViewById<EditText>(R.id.etArea).text.toString())){
                ToastMessage.show(getString(R.string.error_phone))
                return@setOnClickListener
            }
            // Focus moves to the code field before the request is sent, ready for the code to be
            // typed.
            findViewById<EditText>(R.id.etCode).requestFocus()
            doPost(
                HttpClient.api.sendSmsMsg(SendSmsRequest(findViewById<EditText>(R.id.etPhone).text.toString(),
                    findViewById<EditText>(R.id.etArea).text.toString()))
            ){
                ToastMessage.show(getString(R.string.send_sms))
            }
        }
        findViewById<Button>(R.id.btnOk).setOnClickListener{
            if(findViewById<EditText>(R.id.etCode).text.isNullOrEmpty()){
                ToastMessage.show(findViewById<EditText>(R.id.etCode).hint.toString())
                return@setOnClickListener
            }
            // The values are written into the same lazily held DTO, so a repeated tap overwrites
            // the earlier values before resubmitting.
            userRegister.phone = findViewById<EditText>(R.id.etPhone).text.toString()
            userRegister.nation_code = findViewById<EditText>(R.id.etArea).text.toString()
            userRegister.verify_code = findViewById<EditText>(R.id.etCode).text.toString()
            // doInBackground performs the blocking submit off the main thread, and
            // onPostExecuteImpl receives its result on the UI side.
            object : DataLoadingAsyncTask2<String, Int, DataFromServer>(this@PhoneActivity,true) {
                override fun doInBackground(vararg params: String): DataFromServer {
                    return HttpRestHelper.submitRegisterToServer(userRegister)
                    //execute返回的值，进入onPostExecute方法中，对结果进行判断处理。
                }

                override fun onPostExecuteImpl(result: Any?) {
                    // The result is treated as a JSON string. If parsing gives null, nothing
                    // further is shown.
                    val pjo: JSONObject? = JSONObject.parseObject(result as String?)
                    if (null != pjo) {
                        val new_uid = pjo.getString("new_uid")
                        if (!CommonUtils.isStringEmpty(new_uid)) {

                            // The dialog shown for "0" uses the mail-already-exists message, and
                            // the screen stays open so the user can retry.
                            if (new_uid == "0") {
                                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                                builder.setTitle(R.string.general_error).setMessage(R.string.register_form_error_mail_exist)
                                    .setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show()
                            } else {
                                //给出注册成功的提示跳转直接来登录（注册得成功过，一定有用户ID了）
                                startActivity(
                                    IntentFactory.createRegisterSuccessIntent(this@PhoneActivity, userRegister)
                                );
                                // Hands the new account back (through the sign-up form) to the
                                // login form, as the success screen does on the plain path.
                                setResult(RESULT_OK, IntentFactory.createLoginIntent(this@PhoneActivity, userRegister.user_mail, userRegister.user_psw));
                                // setResult was called just before, so the caller receives the
                                // login intent when this activity finishes.
                                finish()
                                // Leaves onPostExecuteImpl at once after finishing.
                                return
                            }
                        } else {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                            // The error code comes as a string and is converted to Int to look up
                            // its ErrorCode description.
                            val code: String = pjo.getString("code")
                            builder.setTitle(R.string.general_error).setMessage(ErrorCode.getErrorDesc(code.toInt()))
                                .setPositiveButton(R.string.general_ok, null)
                                .setNegativeButton(R.string.general_cancel, null).show()
                        }
                    }
                }
            }.execute()
        }
    }
}
