/*
 * Handles the server's reply to a WeChat Pay order request. It closes HomeActivity's progress
 * dialog, then either launches WeChat payment from the returned signed fields or passes the failed
 * result or error to HomeActivity's shared handlers.
 */
package com.obberex.ynzzg.activity

import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.WXPayBean
import com.obberex.ynzzg.http.ApiSubscriberCallBack
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayCallback(private val homeActivity: HomeActivity) :
    ApiSubscriberCallBack<HttpResult<WXPayBean>>() {
    override fun onOk(httpResult: HttpResult<WXPayBean>?) {
        homeActivity.closeDialog()
        if (httpResult != null && httpResult.isSuccess) {
            // The WeChat API object is created and registered with the appid from the response,
            // not a fixed one, before the request is sent.
            val api: IWXAPI = WXAPIFactory.createWXAPI(
                homeActivity,
                httpResult.data?.appid, false
            )
            api.registerApp(httpResult.data?.appid)
            val req = PayReq()
            req.appId = httpResult.data?.appid
            req.partnerId = httpResult.data?.partnerid
            req.prepayId = httpResult.data?.prepayid
            // Fixed package value that WeChat Pay expects for app payments; the other fields are
            // copied unchanged from the server's signed data.
            req.packageValue = "Sign=WXPay"
            req.nonceStr = httpResult.data?.noncestr
            req.timeStamp = httpResult.data?.timestamp
            req.sign = httpResult.data?.sign
            api.sendReq(req)
        } else {
            homeActivity.handleHttpResp(
                httpResult
            )
        }
    }

    override fun onFail(t: Throwable?) {
        homeActivity.handleHttpError(
            t
        )
    }
}
