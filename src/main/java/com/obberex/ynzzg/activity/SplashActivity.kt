/*
 * Shows the splash screen for one second, then routes to the main screen when a user is logged in,
 * or to LoginActivity otherwise. The background image comes from a file cached on an earlier
 * launch, falling back to a bundled image. Each launch also fetches the system settings and, on
 * success, downloads the launch image in the background to replace that cache for the next start.
 * A main-looper Handler carries the delayed routing message, and onDestroy removes it so routing
 * never fires after the activity is destroyed.
 */
package com.obberex.ynzzg.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import com.alibaba.fastjson.JSONObject
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.activity.login.LoginActivity
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.SystemInfoBean
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.RxHttpUtils
import com.obberex.ynzzg.utils.ResourceUtils
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import java.io.File
import java.util.HashMap

/**
 * @Description: 开屏页
 */
class SplashActivity : BaseAppActivity() {
    /**
     * Message code for the delayed routing step; both the Handler and removeHandler key on it.
     */
    private val FLAG_SPLASH = 500
    private var mExitTime: Long = 0
    override fun getLayoutResId(): Int {
        return R.layout.activity_splash
    }

    override fun initNaviHeadView() {

    }

    override fun isSupportSwipeBack(): Boolean {
        return false
    }

    override fun needChangeStatusBar(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        // Same file name that downloadImg writes, so an image fetched on a previous launch is
        // shown here.
        val target = File(externalCacheDir, "splash_img.jpg")
        if(target.exists()){
            Glide.with(this).load(target).into(findViewById<ImageView>(R.id.iv_bg))
        }else{
            findViewById<ImageView>(R.id.iv_bg).setImageResource(R.mipmap.splash_bg)
        }
        // The download runs alongside the one-second timer, and routing does not wait for it.
        downloadImg()
        mHandler.sendEmptyMessageDelayed(FLAG_SPLASH, 1000)
    }

    private fun downloadImg(){
        val map = HashMap<String,Any>()
        map["type"] = 0
        mActivity.showDialog()
        RxHttpUtils.get(
            "http://server.example:28100","/sys/sysSetting/detail",
            map,
            object : RxHttpUtils.Callback {
                override fun onResponse(httpResult: HttpResult<*>) {
                    mActivity.closeDialog()
                    if(httpResult.isSuccess && httpResult.data != null){
                        val bean = JSONObject.parseObject(
                            JSONObject.toJSONString(httpResult.data),
                            SystemInfoBean::class.java
                        )
                        // Glide requires clearDiskCache and the blocking submit().get() to run off
                        // the main thread, hence the separate thread.
                        Thread{
                            try {
                                Glide.get(mActivity).clearDiskCache()
                                // Glide fetches the launch image into a file, which is then copied
                                // over the cached splash file. Any failure is only printed and
                                // does not affect routing.
                                ResourceUtils.copy(Glide.with(mActivity).asFile().load(bean.appLaunchUrl).submit().get(),
                                    File(externalCacheDir,"splash_img.jpg")
                                )
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                        }.start()
                    }else{
                        handleHttpResp(httpResult)
                    }
                }

                override fun onError(t: Throwable) {
                    handleHttpError(t)
                }
            }
        )
    }

    override fun onDestroy() {
        removeHandler()
        super.onDestroy()
    }

    private fun removeHandler() {
        if (mHandler.hasMessages(FLAG_SPLASH)) {
            mHandler.removeMessages(FLAG_SPLASH)
        }
    }

    var mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == FLAG_SPLASH) {
                // Login state is read only when the timer fires, one second after onCreate.
                if (LoginUserMgr.getInstance().isLogin) {
                    goMain()
                } else {
                    forwardAndFinish(
                        Intent(mActivity, LoginActivity::class.java).putExtra(
                            "goMain",
                            true
                        )
                    )
                }
            }
        }
    }
}
