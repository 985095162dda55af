/*
 * Sets up the about screen: it shows a version label, makes the two bracketed titles in the
 * agreement line into green, non-underlined tappable links, and makes a contact row open the phone
 * dialer. Each link calls openH5 with its own title and HttpConstants address. All of this setup
 * runs once in onCreate, after super.onCreate.
 */
package com.obberex.ynzzg.activity.user

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.http.HttpConstants
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseAppActivity() {
    // Both link words must appear exactly as written inside tip, because their character offsets
    // are found with indexOf.
    val tip = "《用户协议》|《隐私政策》"
    val linkWord1 = "《用户协议》"
    val linkWord2 = "《隐私政策》"

    override fun initNaviHeadView() {
        addTextViewByIdAndStr(R.id.navi_title_txt, "关于我们")
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_about
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val spanableInfo = SpannableStringBuilder(tip)
        // For this tip, p1 = 0 and the first span covers 0..6 (six characters). The "|" sits at
        // index 6, so p2 = 7 and the second span covers 7..13.
        val p1 = tip.indexOf(linkWord1)
        val p2 = tip.indexOf(linkWord2)

        tv_version.text = "V1.1.1"

        spanableInfo.setSpan(object : ClickableSpan() {
            // Replaces the default link styling with the green colour and removes the underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.green)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                openH5("用户协议", HttpConstants.USER_AGREEMENT, true)
            }

        }, p1, p1  + linkWord1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanableInfo.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.green)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                openH5("隐私政策", HttpConstants.PRIVACY, true)
            }

        }, p2, p2 + linkWord2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_agreement.text = spanableInfo
        // Without LinkMovementMethod the text view does not pass taps to the spans, so onClick
        // would never fire.
        tv_agreement.movementMethod = LinkMovementMethod.getInstance()


        // Opens the dialer with the customer service number
        click_customer_service_contact.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"))
            // Starts the dialer as a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            mActivity.startActivity(intent)
        }
    }

}
