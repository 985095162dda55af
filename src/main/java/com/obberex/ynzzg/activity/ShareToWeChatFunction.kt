/*
 * Sends a bitmap to a WeChat chat as an image message, using the shared API object from
 * FarmingCloudApp. Being a (Bitmap) -> Unit, it can be passed wherever such a callback is
 * expected.
 */
package com.obberex.ynzzg.activity

import android.graphics.Bitmap
import com.obberex.ynzzg.FarmingCloudApp
import com.obberex.ynzzg.utils.Utils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage

/**
 * @Description: 分享到微信
 */

internal class ShareToWeChatFunction(private val homeActivity: HomeActivity) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        val wxAPI = FarmingCloudApp.getWXAPI()
        val wxImageObject = WXImageObject(bitmap)
        val wxMediaMessage = WXMediaMessage()
        wxMediaMessage.mediaObject = wxImageObject
        // The message carries a separate 150x150 thumbnail alongside the full image.
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        wxMediaMessage.thumbData = Utils.bmpToByteArray(thumbBmp, true)
        val req = SendMessageToWX.Req()
        req.transaction = homeActivity.buildTransaction("img")
        req.message = wxMediaMessage
        req.scene = SendMessageToWX.Req.WXSceneSession
        wxAPI.sendReq(req)
        // The bitmap is recycled right after sending, so callers must not draw or reuse it after
        // invoking this function.
        bitmap.recycle()
    }

}
