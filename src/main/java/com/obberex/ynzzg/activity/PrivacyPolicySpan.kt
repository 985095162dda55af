/*
 * Turns a stretch of text into a tap target that opens the privacy policy page through
 * HomeActivity.openH5.
 */
package com.obberex.ynzzg.activity

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.obberex.ynzzg.R
import com.obberex.ynzzg.http.HttpConstants

class PrivacyPolicySpan(private val homeActivity: HomeActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        homeActivity.openH5("隐私政策", HttpConstants.PRIVACY,false)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Replaces the link colour that super sets with the app's green, and drops the underline.
        ds.color = homeActivity.resources.getColor(R.color.green)
        ds.isUnderlineText = false
    }

}
