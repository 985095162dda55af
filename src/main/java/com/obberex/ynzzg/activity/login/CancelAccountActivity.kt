/*
 * Account cancellation screen built on BaseMobileVerifyActivity's SMS code flow. The phone field
 * is filled with the logged-in user's mobile and locked, and a text watcher keeps the fetch-code
 * button enabled only while the number has 11 characters. Submitting checks the phone and the
 * code, then posts them to the cancel endpoint; on success the local login is cleared and the app
 * returns to the main screen. The base class reads the views and the number through the
 * getFetchCodeBtn, getCountDownView and getPhone overrides.
 */
package com.obberex.ynzzg.activity.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.obberex.ynzzg.R
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.RxHttpUtils
import com.obberex.ynzzg.utils.clickWithTrigger
import com.hmc.utils.StringUtils
import com.hmc.utils.ViewFindUtils
import kotlinx.android.synthetic.main.activity_cancel_account.*

class CancelAccountActivity : BaseMobileVerifyActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_cancel_account

    override fun initNaviHeadView() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs while the field is still empty, so the fetch button starts disabled (length 0
        // is not 11).
        changeStatus()
        initListener()
    }

    internal fun initListener() {
        val phoneTextWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                changeStatus()
            }
        }
        // The watcher is attached before setText, so filling in the stored mobile fires
        // afterTextChanged and can enable the fetch button.
        et_login_mobile.addTextChangedListener(phoneTextWatcher)
        et_login_mobile.setText(LoginUserMgr.getInstance().mobile)
        // Because the field is disabled, only the logged-in user's number can be submitted.
        et_login_mobile.isEnabled = false
        btn_login.clickWithTrigger {
            // The checks run in order, and the first failure shows a toast and aborts; for
            // example, a 10-character number passes the empty check but stops at the length check.
            if (StringUtils.isEmpty(phone)) {
                toasty("请输入手机号")
                return@clickWithTrigger
            }
            if (phone.length != 11) {
                toasty("请输入正确的手机号")
                return@clickWithTrigger
            }
            if (StringUtils.isEmpty(verifyCode)) {
                toasty("请输入验证码")
                return@clickWithTrigger
            }
            tryCancelAccount()
        }
        // Sending the SMS code and the countdown are handled by the base class.
        login_verify_code_fetch_btn.clickWithTrigger {
            sendSmsValidCode()
        }
    }

    private fun changeStatus() {
        // fetchCodeBtn resolves to getFetchCodeBtn; for example, 11 characters enable it and 10
        // disable it.
        fetchCodeBtn.isEnabled = phone.length == 11
    }

    // This path calls tryCancelAccount directly, without the field checks that btn_login performs.
    override fun onNaviRightClick(v: View) {
        super.onNaviRightClick(v)
        tryCancelAccount()
    }

    override fun getFetchCodeBtn(): TextView {
        return ViewFindUtils.find(this, R.id.login_verify_code_fetch_btn)
    }

    override fun getCountDownView(): TextView {
        return ViewFindUtils.find(this, R.id.login_verify_code_resend_btn)
    }

    // The number is read live from the field, so the validation and the base class always see the
    // current text.
    override fun getPhone(): String {
        return et_login_mobile.text.toString()
    }

    private val verifyCode: String
        get() = et_login_verify_code.text.toString()

    private fun tryCancelAccount() {
        showDialog()
        val map = HashMap<String, Any>()
        // The request body holds exactly two entries, phone and code.
        map["phone"] = phone
        map["code"] = verifyCode

        RxHttpUtils.post("http://api.farm-service.example:28100", "/sys/user/cancel", map,
            object : RxHttpUtils.Callback {
                override fun onResponse(httpResult: HttpResult<*>) {
                    closeDialog()
                    if (httpResult.isSuccess) {
                        toasty("账号已注销")
                        // The local login state is cleared before goMain runs.
                        LoginUserMgr.getInstance().userLogout()
                        goMain()
                    } else {
                        handleHttpResp(httpResult)
                    }
                }

                override fun onError(t: Throwable) {
                    handleHttpError(t)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
