/*
 * Shows the signed-in user's payment collection QR code and lets them save it to the gallery.
 * initNaviHeadView wires the save and description buttons and immediately calls loadData, which
 * fetches the code info, shows the user name and draws a QR code with the app icon in its centre.
 * Both the save button and the navigation bar's right button go through checkStoragePermission,
 * which runs saveQrCode only once write-storage access is held. saveQrCode snapshots the cl_pay
 * layout as it currently appears, so the saved image contains whatever loadData has rendered by
 * then.
 */
package com.obberex.ynzzg.activity.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.PayCodeBean
import com.obberex.ynzzg.http.RxHttpUtils
import com.obberex.ynzzg.utils.StatusBarUtil
import com.obberex.ynzzg.utils.Utils
import com.obberex.ynzzg.utils.clickWithTrigger
import com.bumptech.glide.Glide
import com.hmc.utils.ImageUtil
import com.hmc.widgets.dialog.BaseSuperDialog
import com.hmc.widgets.dialog.SuperDialog
import com.hmc.widgets.dialog.ViewConvertListener
import com.hmc.widgets.dialog.ViewHolder
import com.huantansheng.easyphotos.utils.bitmap.SaveBitmapCallBack
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_collection_code.*
import java.io.File
import java.io.IOException

// 收款码
class CollectionCodeActivity : BaseAppActivity() {

    override fun initNaviHeadView() {
        StatusBarUtil.setStatusBarColorAndStatusBarMode(mActivity, Color.parseColor("#FFF5F5F5"), false)
        code_save.clickWithTrigger {
            checkStoragePermission()
        }
        code_desc.clickWithTrigger {
            showPayCodeDescDialog()
        }
        // Loading starts as soon as the header is set up, so the QR image is blank until the
        // response arrives.
        loadData()
    }


    private fun loadData() {
        // The progress dialog opened here is closed at the start of onResponse.
        showDialog()
        // The request carries no parameters.
        val map = HashMap<String, Any>()
        RxHttpUtils.get("http://api.farm-service.example:28107", "/bothPay/getQrCodeInfo", map, object : RxHttpUtils.Callback {
            override fun onResponse(httpResult: HttpResult<*>) {
                closeDialog()
                if (httpResult.isSuccess) {
                    // HttpResult's data is untyped, so it is written back to JSON text and parsed
                    // again to obtain a typed PayCodeBean.
                    val data = JSONObject.parseObject(JSONObject.toJSONString(httpResult.data), PayCodeBean::class.java)
                    tv_user_name.text = data.name
                    // The QR code is generated as a 208dp by 208dp square converted to pixels,
                    // with the launcher icon as the centre logo, and Glide then loads that bitmap
                    // into iv_qr_code.
                    Glide.with(mActivity).load(
                        Utils.createQRCodeAddLogo(data.bothPayUrl,
                            Utils.dp2px(mActivity, 208f),
                            Utils.dp2px(mActivity, 208f),
                            ImageUtil.drawable2Bitmap(resources.getDrawable(R.mipmap.ic_launcher)))).into(iv_qr_code)
                } else {
                    // A non-success result is passed to the base class handler and the screen
                    // keeps its previous content.
                    handleHttpResp(httpResult)
                }
            }

            override fun onError(t: Throwable) {
                handleHttpError(t)
            }
        })
    }

    /**
     * The navigation bar's right button follows the same save path as code_save.
     */
    override fun onNaviRightClick(v: View) {
        super.onNaviRightClick(v)
        checkStoragePermission()
    }

    private fun checkStoragePermission() {
        // If the permission is already held, the else branch saves at once; otherwise a runtime
        // request is made and saving happens only in onGranted.
        if (!AndPermission.hasPermissions(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AndPermission.with(this)
                .runtime()
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .onGranted { permissions ->
                    if (permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        //用户已经同意该权限
                        saveQrCode()
                    }
                }
                .onDenied { permissions: List<String?> ->   //只要有权限用户拒绝就会调用当前方法
                    if (AndPermission.hasAlwaysDeniedPermission(
                            mActivity, permissions)
                    ) {
                        // The toast appears only when the denial is permanent; after an ordinary
                        // denial nothing is shown, and the next tap asks again.
                        toasty("保存图片需开启文件存储权限,请在设置中开启")
                    }
                }
                .start()
        } else {
            saveQrCode()
        }
    }


    //保存二维码
    private fun saveQrCode() {
        // The whole cl_pay container is captured, so the saved image includes the user name as
        // well as the QR code.
        cl_pay.setDrawingCacheEnabled(true)
        cl_pay.setDrawingCacheBackgroundColor(Color.TRANSPARENT)
        val bitmap = ImageUtil.view2Bitmap(cl_pay)
        // The capture is copied onto a new ARGB_8888 bitmap of the same size over a transparent
        // fill, so the saved file keeps an alpha channel.
        val newBitmap = Bitmap.createBitmap(
            bitmap.getWidth(),
            bitmap.getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(bitmap, 0f, 0f, Paint())
        // The file goes into the public DCIM directory under the given name, and each outcome is
        // reported to the user by a toast.
        Utils.saveBitmapToDir(mActivity,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath,
            "云农资收款码",
            newBitmap,
            true,
            object : SaveBitmapCallBack {
                override fun onSuccess(file: File) {
                    toasty("保存成功，请至相册查看")
                }

                override fun onCreateDirFailed() {
                    toasty("保存失败")
                }

                override fun onIOFailed(e: IOException) {
                    toasty("保存失败")
                }
            })
    }

    //显示收款码说明dialog
    fun showPayCodeDescDialog() {
        // The dialog dims the background to 30%, and it closes either from its confirm button or
        // from a tap outside it.
        SuperDialog.init()
            .setLayoutId(R.layout.dialog_pay_code_desc)
            .setConvertListener(object : ViewConvertListener {
                override fun convertView(holder: ViewHolder, dialog: BaseSuperDialog) {
                    holder.getView<TextView>(R.id.tv_confirm).clickWithTrigger {
                        dialog.dismiss()
                    }
                }
            })
            .setDimAmount(0.3f)
            .setOutCancel(true)//点击外部是否取消
            .show(mActivity.supportFragmentManager)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_collection_code
    }

}
