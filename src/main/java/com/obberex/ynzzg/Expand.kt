/*
 * Shared Kotlin extension helpers for file URIs, toasts, form checks on TextViews, list swapping,
 * HTML cleanup, version comparison and dialog back-key forwarding, plus two asynchronous loaders.
 * The form checks toast a message and return true when the field fails. The loaders report only
 * through callbacks: getBitmapFromUrl fetches with Glide, and refreshUserInfo shows the activity's
 * progress dialog, requests user info with the stored login token and closes the dialog on either
 * outcome.
 */
package com.obberex.ynzzg

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSONObject
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.user.LoginUserInfo
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.RxHttpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.hmc.base.BaseActivity
import java.io.File
import java.util.HashMap

fun Context.getFileUri(file: File): Uri{
	return if (Build.VERSION.SDK_INT >= 24) {
		FileProvider.getUriForFile(this, "${this.packageName}.provider",file)
	} else {
		Uri.fromFile(file)
	}
}

fun Context.toast(message: String){
	Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun TextView.checkBlank(): Boolean{
	// True means invalid, but a blank field with a blank hint passes silently.
	if(text.toString().isBlank() && hint.toString().isNotBlank()){
		this.context.toast(hint.toString())
		return true
	}
	return false
}

fun TextView.checkPhone(): Boolean{
	val phone = text.toString()
	if(phone.isBlank()){
		this.context.toast(hint.toString())
		return true
	}
	// Accepts only 11 characters starting with 1, so "13800000000" passes and "23800000000" fails.
	if(phone.length != 11 || !phone.startsWith("1")) {
		this.context.toast("请输入正确格式的手机号")
		return true
	}
	return false
}

fun ArrayList<Any>.interchange(a: Int, b: Int){
	val temp: Any = this[a]
	this[a] = this[b]
	this[b] = temp
}

fun String.parseHtmlTag(): String{
	return this.replace("<img .*?/>".toRegex()){
		// 修改图片的宽高属性
		it.value.replace("width=\".*?\" ".toRegex(),"")
			.replace("height=\".*?\" ".toRegex(),"")
			.replace("<img".toRegex(),"<img width=\"100%\" ")
	}.replace("</a>", "") // 去除<a>标签
		.replace("<a.*?>".toRegex(), "")
}

fun String.dropHtmlTag(): String {
	return this.replace("<.*?/>".toRegex(),"")
		.replace("<.*?>".toRegex(),"")
}

fun String.compareVersionNumbers(serverVersionStr: String?): Int{
	var result = 0
	if(this.isBlank() || serverVersionStr == null || serverVersionStr.isBlank()) return result
	// Parts are split on any non-digit, and letters are first stripped from the server side, so
	// "1.2" against "V1.3" compares 1 with 1, then 2 with 3, and returns -1.
	val version1Array = this.split("\\D".toRegex())
	val version2Array = serverVersionStr.replace("[a-z]".toRegex(), "")
		.replace("[A-Z]".toRegex(), "")
		.split("\\D".toRegex())

	val maxIndex = version1Array.size.coerceAtMost(version2Array.size)

	// The first differing component decides the result
	for (i in 0 until maxIndex) {
		result = when {
			version1Array[i].toInt() < version2Array[i].toInt() -> -1
			version1Array[i].toInt() == version2Array[i].toInt() -> continue
			else -> 1
		}
		return result
	}
	// When every shared part matches, a longer server version is newer only if its next part is
	// positive, so "1.2" against "1.2.1" gives -1 and "1.2" against "1.2.0" gives 0.
	if (version2Array.size > maxIndex) {
		result = when {
			version2Array[maxIndex].toInt() > 0 -> -1
			else -> result
		}
	}

	return result
}

fun Dialog.addOnBackClickListener(mActivity: Activity){
	setOnKeyListener { _: DialogInterface, keyCode: Int, event:KeyEvent ->
		var flag = false
		// Only the down event is consumed, and the up event still reaches the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
			mActivity.onKeyDown(keyCode, event)
			flag = true
		}
		flag
	}
}

fun BaseActivity.getBitmapFromUrl(url: String, onResponse: (Bitmap) -> Unit){
	val options = RequestOptions().placeholder(0)
		.dontAnimate()
		.error(0)
	Glide.with(this).asBitmap().load(url).apply(options)
		.into(object : SimpleTarget<Bitmap>() {
			override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
				// Called only when loading succeeds, so a failed load never notifies the caller.
				onResponse(bitmap)
			}
		})
}

fun BaseActivity.refreshUserInfo(onResponse: (LoginUserInfo) -> Unit) {
	// 显示加载进度弹窗
	showDialog()
	val url = "/sys/user/info"
	val params = HashMap<String, Any>()
	params["token"] = LoginUserMgr.getInstance().token
	RxHttpUtils.get("http://api.app-server.example:28100", url, params, object : RxHttpUtils.Callback {
		override fun onError(t: Throwable) {
			closeDialog()
			Log.e("onError", t.toString())
		}

		override fun onResponse(httpResult: HttpResult<*>) {
			closeDialog()
			// The data is written to a JSON string and parsed back to map it onto LoginUserInfo.
			// Any failure is swallowed, and then the callback is never called.
			kotlin.runCatching {
				val userInfo = httpResult.data.runCatching {
					JSONObject.parseObject(JSONObject.toJSONString(this), LoginUserInfo::class.java)
				}.getOrThrow()
				onResponse(userInfo)
			}
		}
	})
}
