/*
 * Passes each intent it is started or re-delivered with to the app-wide WeChat API, which calls
 * back into onResp. Only pay responses are posted on the default EventBus, and the activity
 * finishes after any response.
 */
package com.obberex.ynzzg.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.hmc.bean.MessageEvent
import com.obberex.ynzzg.FarmingCloudApp
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

/**
 * 微信支付结果: 微信打开本页交回支付结果, 以 MessageEvent(113) 转给 H5 页面
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FarmingCloudApp.getWXAPI().handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent)
        FarmingCloudApp.getWXAPI().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A null resp fails the type check, so resp is non-null here; the error code is sent
            // as text.
            EventBus.getDefault().post(MessageEvent(113, resp.errCode.toString()))
        }
        finish()
    }
}
