/*
 * Handles login by phone number and SMS code, gated on acceptance of the user agreement and
 * privacy policy. When the navigation head is set up, a stored preference decides whether the SDK
 * starts at once or a non-cancelable agreement dialog appears first. Confirming that dialog ticks
 * the page checkbox, starts the SDK and stores the flag. onCreate wires the clickable agreement
 * links and the login and code-fetch buttons, and the login button checks its inputs before
 * tryLoginInBg posts them. A successful response is parsed into LoginUserInfo, handed to
 * LoginUserMgr and announced on EventBus, and the screen then goes to main or backs out depending
 * on the goMain extra.
 */
package com.obberex.ynzzg.activity.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.obberex.ynzzg.FarmingCloudApp
import com.obberex.ynzzg.R
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.user.LoginUserInfo
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.HttpConstants
import com.obberex.ynzzg.http.RxHttpUtils
import com.obberex.ynzzg.utils.clickWithTrigger
import com.obberex.ynzzg.utils.PreferenceUtils
import com.hmc.bean.MessageEvent
import com.hmc.utils.StringUtils
import com.hmc.utils.ViewFindUtils
import com.hmc.widgets.dialog.BaseSuperDialog
import com.hmc.widgets.dialog.SuperDialog
import com.hmc.widgets.dialog.ViewConvertListener
import com.hmc.widgets.dialog.ViewHolder
import org.greenrobot.eventbus.EventBus

/**
 * Supplies the fetch-code button, countdown view and phone number through the hooks that
 * BaseMobileVerifyActivity declares.
 */
class LoginActivity : BaseMobileVerifyActivity() {

    /**
     * The label next to the checkbox; linkWord1 and linkWord2 must appear in it exactly, because
     * their positions become the span ranges in onCreate.
     */
    val tip = "已阅读并同意《用户协议》及《隐私政策》"
    val linkWord1 = "《用户协议》"
    val linkWord2 = "《隐私政策》"

    override fun initNaviHeadView() {
        // The default is false, so the dialog shows until a confirm press writes the flag; no
        // other shown code sets it.
        val agreementIsAccept = PreferenceUtils.getPrefBoolean(mActivity, "agreementIsAccept",false)

        if (agreementIsAccept){
            FarmingCloudApp.getInstance().initSDK()
        }else{
            showAgreementsDialog()
        }


    }

    /**
     * 隐私协议对话框
     */
    private fun showAgreementsDialog() {

        SuperDialog.init()
            .setLayoutId(R.layout.dialog_agreement_tips)
            .setConvertListener(object : ViewConvertListener {
                override fun convertView(holder: ViewHolder, dialog: BaseSuperDialog) {

                    // trimIndent strips the common leading whitespace, and the indexes below are
                    // taken on this trimmed text, which is the same text the builder holds.
                    val tips = mActivity.resources.getString(R.string.agreement_tips).trimIndent()

                    // These shadow the class fields of the same names and values inside this
                    // listener.
                    val linkWord1 = "《用户协议》"
                    val linkWord2 = "《隐私政策》"

                    val builder: SpannableStringBuilder = SpannableStringBuilder(tips)
                    val span1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            openH5("用户协议", HttpConstants.USER_AGREEMENT, false)
                        }
                        // Calling super first keeps the default link styling, then the colour is
                        // changed to green and the underline is removed.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = resources.getColor(R.color.green)
                            ds.isUnderlineText = false
                        }
                    }

                    val span2: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            openH5("隐私政策", HttpConstants.PRIVACY, false)
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = resources.getColor(R.color.green)
                            ds.isUnderlineText = false
                        }
                    }

                    // The agreement_tips string must contain both link words, since a missing one
                    // gives indexOf -1 and a negative span start.
                    val indexOf1 = tips.indexOf(linkWord1)
                    builder.setSpan(
                        span1,
                        indexOf1,
                        indexOf1 + linkWord1.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    val indexOf2 = tips.indexOf(linkWord2)
                    builder.setSpan(
                        span2,
                        indexOf2,
                        indexOf2 + linkWord2.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    holder.getView<TextView>(R.id.tv_content).text = builder
                    holder.getView<TextView>(R.id.tv_content).gravity = Gravity.START
                    // Without LinkMovementMethod, taps on the text would never reach the spans'
                    // onClick.
                    holder.getView<TextView>(R.id.tv_content).movementMethod = LinkMovementMethod.getInstance()

                    // Refusing only finishes the activity, so the flag stays false and the dialog
                    // returns on the next visit.
                    holder.setOnClickListener(R.id.tv_refuse
                    ) {
                        mActivity.finish()
                    }

                    holder.setOnClickListener(R.id.tv_confirm
                    ) {
                        // Ticking the login screen's checkbox here lets the agreement check in the
                        // login button pass without a second tap.
                        findViewById<CheckBox>(R.id.checkbox).isChecked = true
                        dialog.dismiss()
                        FarmingCloudApp.getInstance().initSDK()
                        PreferenceUtils.setPrefBoolean(mActivity,"agreementIsAccept",true)
                    }

                    // Only the ACTION_DOWN of back is routed, so one press counts once. Other keys
                    // return false and keep their default handling.
                    dialog.dialog!!.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                            exitBy2Click(
                              keyCode
                            )
                        } else false
                    }
                }
            })
            .setDimAmount(0.3f)
            .setOutCancel(false)
            .show(mActivity.supportFragmentManager)
    }

    // A second back press within 2 seconds leaves the app to the home screen
    private fun exitBy2Click(keyCode: Int): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With mExitTime at 10000, a press at 11500 gives a gap of 1500, which is not over
            // 2000, so the app exits. A press at 12500 gives 2500, so it toasts and restarts the
            // window.
            if (System.currentTimeMillis() - mExitTime > 2000L) {
                toasty(getString(R.string.exist_confirm))
                mExitTime = System.currentTimeMillis()
            } else {
                // A second press closes every activity the task manager tracks and then brings up
                // the home screen.
                mTaskManager.closeAllActivity()
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            // Any back key is reported as handled, whichever branch ran.
            return true
        }
        return false
    }


    /**
     * Read from the launching intent, it picks the destination after a successful login.
     */
    private var goMain = false
    /**
     * Starting at 0 means the first back press always toasts, since the current time minus 0 is
     * far above 2000.
     */
    private var mExitTime = 0L

    override fun getFetchCodeBtn(): TextView {
        return ViewFindUtils.find(this, R.id.login_verify_code_fetch_btn)
    }

    override fun getCountDownView(): TextView {
        return ViewFindUtils.find(this, R.id.login_verify_code_resend_btn)
    }

    override fun  getPhone(): String {
        return findViewById<EditText>(R.id.et_login_mobile).text.toString()
    }

    /**
     * Re-read from the field on every access, so it always reflects the current input.
     */
    private val verifyCode: String
        get() = findViewById<EditText>(R.id.et_login_verify_code).text.toString()

    override fun smsValidCodeSendSuccess() {
        super.smsValidCodeSendSuccess()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the buttons are wired, so the value is ready when a login response arrives.
        goMain = intent.getBooleanExtra("goMain", false)
        changeStatus()

        // changeStatus runs after every edit of the phone field.
        findViewById<EditText>(R.id.et_login_mobile).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                changeStatus()
            }
        })

        val builder: SpannableStringBuilder = SpannableStringBuilder(tip)
        val span1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Unlike the dialog's spans, these pass an empty title and true.
                openH5("", HttpConstants.USER_AGREEMENT, true)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.green)
                ds.isUnderlineText = false
            }
        }

        val span2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openH5("", HttpConstants.PRIVACY, true)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.green)
                ds.isUnderlineText = false
            }
        }

        val indexOf1 = tip.indexOf(linkWord1)
        builder.setSpan(
            span1,
            indexOf1,
            indexOf1 + linkWord1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val indexOf2 = tip.indexOf(linkWord2)
        builder.setSpan(
            span2,
            indexOf2,
            indexOf2 + linkWord2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(R.id.tv_tips).text = builder
        findViewById<TextView>(R.id.tv_tips).movementMethod = LinkMovementMethod.getInstance()

        findViewById<TextView>(R.id.btn_login).clickWithTrigger {
            // 登录
            if (StringUtils.isEmpty(getPhone())) {
                toasty("请输入手机号")
            } else if (getPhone().length != 11) {
                toasty("请输入正确的手机号")
            } else if (StringUtils.isEmpty(this.verifyCode)) {
                toasty("请输入验证码")
            } else if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                toasty("请确认已阅读并同意《用户协议》及《隐私政策》")
            } else {
               tryLoginInBg()
            }
        }

        // Requests an SMS code through the base class for the number in getPhone.
        findViewById<TextView>(R.id.login_verify_code_fetch_btn).clickWithTrigger {
            sendSmsValidCode()
        }

    }





    private fun tryLoginInBg() {
        // The progress dialog opens before the request, and onResponse closes it first so both
        // outcomes clear it.
        showDialog()
        val reqParams = HashMap<String, Any>()
        val username = getPhone()
        reqParams["username"] = username
        reqParams["msgCode"] = this.verifyCode
        RxHttpUtils.postBody(
            "http://login.server.example:28100",
            "/auth/app/login",
            reqParams,
            object : RxHttpUtils.Callback {
                override fun onResponse(httpResult: HttpResult<*>) {
                    closeDialog()
                    if (httpResult.isSuccess) {
                        runCatching {
                            // data is untyped in HttpResult<*>, so it is serialized back to a JSON
                            // string and parsed as LoginUserInfo.
                            val jsonObject = JSONObject.parseObject(
                                JSONObject.toJSONString(httpResult.data),
                                LoginUserInfo::class.java
                            )
                            // The token is stored before loginSuccess receives the parsed user.
                            LoginUserMgr.getInstance().token = jsonObject.token
                            LoginUserMgr.getInstance().loginSuccess(jsonObject)
                            EventBus.getDefault().post(MessageEvent(103, "刷新商城"))
                            toasty("登录成功")
                        }.onFailure {
                            Log.e("tryLoginInBg: ", it.toString())
                        }
                        // This sits outside runCatching, so navigation happens whether or not
                        // parsing succeeded.
                        if (goMain) {
                            goMain()
                        } else {
                            onBackPressed()
                        }
                    } else {
                        // A non-success result is passed to handleHttpResp, and the screen stays
                        // open.
                        handleHttpResp(httpResult)
                    }
                }

                override fun onError(e: Throwable) {
                    handleHttpError(e)
                }
            })
    }

    override fun onNaviRightClick(v: View) {
        super.onNaviRightClick(v)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun changeStatus() {}

}
