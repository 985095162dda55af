package com.obberex.ynzzg.activity.common

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.getFileUri
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.yanzhenjie.permission.AndPermission
import java.io.File

/**
 * 扫码: 用相机拍下二维码, 识别后把内容放在 "resultContent" 中返回
 */
class ScanActivity : BaseAppActivity() {
    private val RC_CAMERA = 1
    private val photo by lazy { File(cacheDir, "scan.jpg") }

    override fun getLayoutResId(): Int {
        return R.layout.activity_scan
    }

    override fun initNaviHeadView() {
        AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.CAMERA)
            .onGranted {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photo))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                forward(intent, RC_CAMERA)
            }
            .onDenied {
                toasty("扫码需要相机权限")
                finish()
            }
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RC_CAMERA) {
            return
        }
        if (resultCode == RESULT_OK) {
            val content = decode(BitmapFactory.decodeFile(photo.path))
            if (content == null) {
                toasty("未识别到二维码")
            } else {
                setResult(RESULT_OK, Intent().putExtra("resultContent", content))
            }
        }
        finish()
    }

    private fun decode(bitmap: Bitmap?): String? {
        if (bitmap == null) {
            return null
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
    }
}
