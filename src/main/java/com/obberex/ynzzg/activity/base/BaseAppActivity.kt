package com.obberex.ynzzg.activity.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.HomeActivity
import com.obberex.ynzzg.activity.common.WebViewActivity
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.toast
import com.obberex.ynzzg.utils.GlideEngine
import com.hmc.base.BaseActivity
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import java.io.File

/**
 * 本应用页面的基类
 */
abstract class BaseAppActivity : BaseActivity() {
    private val RC_PICK_ONE_PHOTO = 0x301

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.navi_right)?.setOnClickListener { onNaviRightClick(it) }
    }

    fun goMain() {
        startActivity(Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun handleHttpResp(httpResult: HttpResult<*>?) {
        closeDialog()
        toasty(httpResult?.msg ?: "请求失败")
    }

    fun handleHttpError(t: Throwable?) {
        closeDialog()
        toasty("网络连接失败，请稍后重试")
    }

    fun openH5(title: String, url: String, hideNaviBar: Boolean) {
        WebViewActivity.openUrl(this, title, url, hideNaviBar)
    }

    fun pickOnePhoto() {
        EasyPhotos.createAlbum(this, true, false, GlideEngine.getInstance())
            .setFileProviderAuthority("${packageName}.provider")
            .start(RC_PICK_ONE_PHOTO)
    }

    open fun pickOnePhotoCallback(file: File) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_PICK_ONE_PHOTO && resultCode == RESULT_OK) {
            data?.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")?.firstOrNull()?.let {
                pickOnePhotoCallback(File(it.path))
            }
        }
    }

    fun toasty(message: String) {
        toast(message)
    }

    fun forward(intent: Intent) {
        startActivity(intent)
    }

    fun forward(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    fun forward(clazz: Class<*>) {
        forward(Intent(this, clazz))
    }

    fun forward(clazz: Class<*>, requestCode: Int) {
        forward(Intent(this, clazz), requestCode)
    }

    fun forwardAndFinish(intent: Intent) {
        startActivity(intent)
        finish()
    }

    fun callPhone(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    fun getIntentBoolean(key: String): Boolean {
        return intent.getBooleanExtra(key, false)
    }

    open fun goBack() {
        finish()
    }

    override fun onBackPressed() {
        goBack()
    }

    fun addTextViewByIdAndStr(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }

    open fun onNaviRightClick(v: View) {}
}
