/*
 * Hosts a web page in a WebView and links it to native features on the device. openUrl starts the
 * activity with title, url and hideNaviBar extras. initNaviHeadView reads those extras, then
 * initView builds the WebView, its two clients and the "android" JavaScript bridge before loading
 * the page. File-upload callbacks from the page are held in uploadMessage or mUploadMessage until
 * onActivityResult, the photo popup's dismissal or a permission denial answers them, with isInit
 * telling these paths apart. Results from scans, location fixes and EventBus events go back to the
 * page through loadUrl("javascript:...") calls.
 */
package com.obberex.ynzzg.activity.common

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.SpatialRelationUtil
import com.obberex.ynzzg.R
import com.obberex.ynzzg.activity.HomeActivity
import com.obberex.ynzzg.activity.base.BaseAppActivity
import com.obberex.ynzzg.activity.login.CancelAccountActivity
import com.obberex.ynzzg.activity.user.AboutActivity
import com.obberex.ynzzg.activity.user.UserProfileActivity
import com.obberex.ynzzg.bean.HttpResult
import com.obberex.ynzzg.bean.PrintBean
import com.obberex.ynzzg.bean.WXPayBean
import com.obberex.ynzzg.core.LoginUserMgr
import com.obberex.ynzzg.http.ApiSubscriberCallBack
import com.obberex.ynzzg.http.HttpConstants
import com.obberex.ynzzg.http.HttpUtil
import com.obberex.ynzzg.utils.GlideEngine
import com.obberex.ynzzg.utils.PrintUtils
import com.obberex.ynzzg.utils.StatusBarUtil
import com.obberex.ynzzg.utils.ToastUtil
import com.obberex.ynzzg.utils.clickWithTrigger
import com.google.gson.Gson
import com.hmc.bean.MessageEvent
import com.hmc.utils.ALog
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.io.File
import java.math.BigDecimal
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Extends BaseAppActivity, which supplies the layout and header hooks and helpers such as forward,
 * toasty, callPhone, showDialog and the handleHttp* methods used below.
 */
class WebViewActivity : BaseAppActivity() {

    /**
     * Request codes shared by startActivityForResult and onActivityResult, plus the location-mode
     * flags passed to initLocation.
     */
    companion object {
        /**
         * These four codes all fall into the same upload branch of onActivityResult, which then
         * picks a callback by the exact code. They must stay distinct from each other and from the
         * scan codes 10005 and 10006.
         */
        const val RC_TAKE_PHOTO = 0x01
        const val FILE_CHOOSER_RESULT_CODE = 2
        const val VIDEO_REQUEST = 4
        const val REQUEST_SELECT_FILE = 100

        /**
         * Flags for initLocation only. They share the values 1 and 2 with RC_TAKE_PHOTO and
         * FILE_CHOOSER_RESULT_CODE but are never used as request codes, so there is no clash.
         */
        const val CHECK_LOCATION = 1
        const val GET_LOCATION = 2

        const val TAG = "WebView"

        /**
         * Held in the companion, so one value is shared by every instance; opening a second
         * WebViewActivity overwrites it, and loadUrl always reads the latest value.
         */
        var WebViewUrl = ""

        /**
         * Shortcut that keeps the navigation header visible.
         */
        fun openUrl(activity: Activity, title: String, url: String) {
            openUrl(activity, title, url, false)
        }

        /**
         * An empty url returns without starting anything; the three extra keys set here are
         * exactly the ones initNaviHeadView reads back.
         */
        fun openUrl(activity: Activity, title: String, url: String, hideNaviBar: Boolean) {
            if (TextUtils.isEmpty(url)) {
                return
            }
            ALog.e("webview title-->$title  url-->$url")
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("hideNaviBar", hideNaviBar)
            activity.startActivity(intent)
        }

        // 站外页面（有域名且不是本站的）不在带 android 接口的 WebView 里打开，交给浏览器
        fun isOutside(url: String) = Uri.parse(url).host.let { it != null && it != Uri.parse(HttpConstants.BASE_HOST).host }
    }

    // 是否隐藏头部
    private var hideNaviBar = false
    /**
     * Single-Uri upload callback, set only by the openFileChooser overloads; it is answered in the
     * VIDEO_REQUEST or FILE_CHOOSER_RESULT_CODE branch of onActivityResult.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Array upload callback from onShowFileChooser. Each stored callback must receive exactly one
     * onReceiveValue, so every path that finishes an upload also sets this back to null.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var mIntent: Intent? = null
    private lateinit var pop: PopupWindow
    private lateinit var mWebView: WebView
    private var mFileUri: Uri? = null
    /**
     * Centre and radius of the sign-in circle, set by the bridge's checkLocation and read by
     * CheckLocationListener.
     */
    private var signLatlng: LatLng? = null
    /**
     * Starts at 0 rather than null, and is only ever assigned from toInt, so it is never null in
     * this class.
     */
    private var signRadius: Int? = 0
    /**
     * Chooses between recordVideo and the photo popup. shouldOverrideUrlLoading sets it from the
     * URL text and onShowFileChooser sets it from the accepted MIME types, so the most recent of
     * the two wins.
     */
    private var videoFlag = false
    /**
     * Replaced with a fresh client on every initLocation call.
     */
    private var mLocationClient: LocationClient? = null
    /**
     * Listeners are created lazily and reused across location requests.
     */
    private var myLocationListener: GetLocationListener? = null
    private var checkLocationListener: CheckLocationListener? = null
    /**
     * True while no picker has been launched from the popup. takePhoto and selectPhoto clear it
     * before the popup closes, so the dismiss listener leaves uploadMessage for onActivityResult
     * to answer. The result paths set it back to true.
     */
    private var isInit: Boolean = true

    override fun getLayoutResId(): Int {
        return R.layout.activity_bric_main
    }

    /**
     * Registers with EventBus so onMainEvent receives events. The extras must be read before
     * initView, because initView ends by loading WebViewUrl.
     */
    override fun initNaviHeadView() {
        EventBus.getDefault().register(this)

        // A missing extra turns into the text "null" here, because toString on a null String?
        // yields "null".
        WebViewUrl = intent?.getStringExtra("url").toString()
        hideNaviBar = intent.getBooleanExtra("hideNaviBar", false)
        if (!hideNaviBar) {
            findViewById<TextView>(R.id.tv_title).text = intent?.getStringExtra("title").toString()
        }
        // With hideNaviBar set, the whole top bar is hidden, not just the title.
        findViewById<RelativeLayout>(R.id.top).visibility = if (hideNaviBar) View.GONE else View.VISIBLE

        window.setFormat(PixelFormat.TRANSLUCENT)
        // initView must run first, since the popup is shown against mWebView and the WebView must
        // exist before the popup is wired to it.
        initView()
        initSelectPicPopWindow()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        findViewById<ImageView>(R.id.iv_close).clickWithTrigger {
            finish()
        }
        StatusBarUtil.setStatusBarColorAndStatusBarMode(this, Color.parseColor("#FFFFFF"), false)

        // Created in code and added to frameLayoutWebView, so it can be taken out of the container
        // and put back when fullscreen video is shown and hidden.
        mWebView = WebView(this, null)
        findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        mWebView.overScrollMode = WebView.OVER_SCROLL_NEVER
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val settings = mWebView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.defaultTextEncodingName = "utf-8"
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadWithOverviewMode = true
        settings.setAppCacheEnabled(true)//设置H5的缓存打开
        settings.databaseEnabled = true   //开启数据库存储
        // With multiple windows on and JavaScript allowed to open windows, pages calling
        // window.open go through the chrome client instead of opening on their own.
        settings.setSupportMultipleWindows(true)
        settings.useWideViewPort = true   //将图片调整到适合webview的大小
        settings.allowFileAccess = true   //设置可以访问文件
        settings.setSupportZoom(false)    //是否可以缩放，默认true
        settings.builtInZoomControls = false //是否显示缩放按钮，默认false
        settings.domStorageEnabled = true // 开启 DOM storage API 功能
        settings.loadsImagesAutomatically = true//支持自动加载图片
        settings.setAppCacheMaxSize(Long.MAX_VALUE)
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND)
        // NARROW_COLUMNS together with useWideViewPort and loadWithOverviewMode shapes how wide
        // pages fit the screen.
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

        settings.textZoom = 100 //防止字体被系统更改
        mWebView.requestFocus()
        // Every download the page starts goes to the system DownloadManager; userAgent and
        // contentLength are not used.
        mWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            downloadBySystem(url, contentDisposition, mimeType)
        }

        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e(TAG, "shouldOverrideUrlLoading: $url")
                if (!TextUtils.isEmpty(url)) {
                    // Any URL containing the substring "vedio" switches the next file chooser to
                    // video recording; any other non-empty URL switches it back.
                    videoFlag = url.contains("vedio")
                }

                try {
                    // Payment app schemes go to whichever installed app claims them; if none does,
                    // startActivity throws and the catch hands the URL back to the WebView.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                } catch (e: Exception) {
                    return false
                }

                // Page-side "back" signal that goes through goBack, so WebView history is walked
                // before the activity closes.
                if (url == "shop://callback") {
                    runOnUiThread {
                        goBack()
                    }
                } else if (url == "shop://callbackIndex") {
                    // Opens HomeActivity on tab index 1.
                    val intent1 = Intent(mActivity, HomeActivity::class.java)
                    intent1.putExtra("tabIndex", 1)
                    forward(intent1)
                } else if ("shop://showTabBar" == url) {
                    onBackPressed()
                } else if (url.startsWith("tel:")) {
                    // callPhone receives the bare number: "tel:10086" becomes "10086".
                    callPhone(url.replace("tel:", ""))
                } else if (url.startsWith("browser:")) {
                    val intent = Intent("android.intent.action.VIEW")
                    val uri = Uri.parse(url.replaceFirst("browser:", ""))
                    intent.data = uri
                    startActivity(intent)
                } else if (url.trim { it <= ' ' }.startsWith("tel")) {
                    val intent = Intent("android.intent.action.VIEW")
                    val uri = Uri.parse(url)
                    intent.data = uri
                    startActivity(intent)
                } else {
                    val port = Uri.parse(url).port.toString()
                    if (port == "808" || isOutside(url)) {
                        val intent = Intent("android.intent.action.VIEW")
                        val uri = Uri.parse(url)
                        intent.data = uri
                        startActivity(intent)
                    } else {
                        mWebView.loadUrl(url)
                    }
                }
                return true
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            // Any certificate error cancels the request, so the page does not load rather than
            // continuing.
            override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
                sslErrorHandler?.cancel()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }

        mWebView.webChromeClient = object : WebChromeClient() {
            // The fullscreen view and its callback, held between onShowCustomView and
            // onHideCustomView.
            var xCustomView: View? = null
            var xCustomCallback: CustomViewCallback? = null

            // Swaps the WebView out of the container for the page's fullscreen view and toggles
            // orientation. Any exception is swallowed, which can leave the container part-way
            // through the swap.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                try {
                    mWebView.visibility = View.GONE
                    view?.visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).removeView(mWebView)
                    xCustomView = view
                    xCustomView?.visibility = View.VISIBLE
                    //playing video are forced to the full screen
                    changeOrientation()
                    // The fullscreen view takes the WebView's place in the same container.
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(view)
                    xCustomCallback = callback
                } catch (e: Exception) {
                }
            }

            // Tells the WebView that fullscreen ended, then restores the WebView.
            // changeOrientation toggles rather than setting a fixed value, so show and hide must
            // come in pairs to end up back in portrait.
            override fun onHideCustomView() {
                super.onHideCustomView()
                try {
                    if (xCustomCallback != null) {
                        // Without this call the WebView would still consider itself in fullscreen
                        // mode.
                        xCustomCallback?.onCustomViewHidden()
                    }
                    xCustomView?.visibility = View.GONE
                    mWebView.visibility = View.VISIBLE

                    findViewById<FrameLayout>(R.id.frameLayoutWebView).removeView(xCustomView)
                    changeOrientation()
                    findViewById<FrameLayout>(R.id.frameLayoutWebView).addView(mWebView)

                    xCustomView = null
                    xCustomCallback = null
                } catch (e: Exception) {
                }
            }

            // A legacy chooser entry point with no override marker, found by older WebViews by
            // signature. It stores the single-Uri callback and either records video or shows the
            // photo popup.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                mUploadMessage = uploadMsg
                if (videoFlag) {
                    recordVideo()
                } else {
                    pop.showAtLocation(mWebView, Gravity.BOTTOM, 0, 0)
                }
            }

            // Current chooser entry point. An unanswered earlier callback is cancelled with null
            // first, because the WebView expects exactly one answer per request. Returning true
            // claims the callback; on ActivityNotFoundException it is dropped and false is
            // returned.
            override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback

                mIntent = fileChooserParams.createIntent()

                var acceptTypes = fileChooserParams.acceptTypes
                videoFlag = acceptTypes.contains("video/*")
                try {
                    if (videoFlag) {
                        recordVideo()
                    } else {
                        val lp = window.attributes
                        // Dims the window to 0.7 while the popup is up; the popup's dismiss
                        // listener restores 1.0.
                        lp.alpha = 0.7f
                        window.attributes = lp
                        pop.showAtLocation(mWebView, Gravity.BOTTOM, 0, 0)
                    }
                    return true
                } catch (e: ActivityNotFoundException) {
                    uploadMessage = null
                    ToastUtil.toast(baseContext, "Cannot Open File Chooser")
                    return false
                }

            }

            // Oldest single-argument variant: opens the system content picker for images, with the
            // result coming back under FILE_CHOOSER_RESULT_CODE.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val imageChooserIntent = Intent(Intent.ACTION_GET_CONTENT)
                imageChooserIntent.addCategory(Intent.CATEGORY_OPENABLE)
                imageChooserIntent.type = "image/*"
                startActivityForResult(Intent.createChooser(imageChooserIntent, "File Chooser"), FILE_CHOOSER_RESULT_CODE)
            }

            @Suppress("VIRTUAL_MEMBER_HIDDEN") // hidden in the framework, not in the public SDK
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                // Acts only on API 16; on every other level this three-argument variant does
                // nothing.
                if (android.os.Build.VERSION.SDK_INT == 16) {
                    mUploadMessage = uploadMsg
                    val imageChooserIntent = Intent(Intent.ACTION_GET_CONTENT)
                    imageChooserIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    imageChooserIntent.type = "image/*"
                    startActivityForResult(Intent.createChooser(imageChooserIntent, "File Browser"), FILE_CHOOSER_RESULT_CODE)
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Builds a system chooser whose main entry is a picker for any openable content, with
            // camera, camcorder and sound-recorder intents offered as extra choices.
            private fun createDefaultOpenableIntent(): Intent {
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                val cam = createCameraIntent()
                val mov = createCamcorderIntent()
                val sr = createSoundRecorderIntent()
                val chooser = createChooserIntent(cam, mov, sr)
                chooser.putExtra(Intent.EXTRA_INTENT, i)
                return chooser
            }

            private fun createChooserIntent(vararg intents: Intent): Intent {
                val chooser = Intent(Intent.ACTION_CHOOSER)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
                chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser")
                return chooser
            }

            // Points the camera's output at a timestamped JPEG under DCIM/browser-photos and
            // records that path in mCameraFilePath; mkdirs is a no-op when the folder already
            // exists.
            private fun createCameraIntent(): Intent {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                // Create the directory if it doesn't exist
                val cameraDataDir = File(externalDataDir.absolutePath + File.separator + "browser-photos")
                cameraDataDir.mkdirs()
                // Create a photo file name
                mCameraFilePath = cameraDataDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
                // The !! holds because mCameraFilePath was assigned on the line just above.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(mCameraFilePath!!)))
                return cameraIntent
            }

            private fun createCamcorderIntent(): Intent {
                return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            }

            private fun createSoundRecorderIntent(): Intent {
                return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
            }

            var mCameraFilePath: String? = null
        }

        // Exposed to page script as window.android. These methods run on a WebView background
        // thread, not the UI thread, which is why back and setStatusColor post their work with
        // runOnUiThread.
        mWebView.addJavascriptInterface(object : Any() {
            // 微信支付
            @JavascriptInterface
            fun WXPay(orderId: String, price: String, desc: String) {
                val requestBody = HashMap<String, Any>()
                // Scales price by 100 and truncates with toInt, so "12.345" gives 1234.500 and
                // then 1234. A non-numeric price throws NumberFormatException here.
                val num = BigDecimal(price).multiply(BigDecimal(100))
                requestBody["id"] = orderId

                showDialog()
                // The amount and desc go into the request path and orderId into the body.
                // showDialog is closed by closeDialog in onOk.
                HttpUtil.postBody("http://pay.example:28107", "/api/pay/placeOrder/" + num.toInt() + "/" + desc, requestBody, object : ApiSubscriberCallBack<HttpResult<WXPayBean>>() {
                    override fun onOk(httpResult: HttpResult<WXPayBean>?) {
                        closeDialog()
                        if (httpResult?.isSuccess() == true) {
                            // The app id comes from the server response and is registered before
                            // any request is sent with it.
                            val api : IWXAPI = WXAPIFactory.createWXAPI(mActivity, httpResult.data?.appid, false);
                            api.registerApp(httpResult.data?.appid);

                            // 发起支付
                            val payReq = PayReq()
                            payReq.appId = httpResult.data?.appid
                            payReq.partnerId = httpResult.data?.partnerid
                            payReq.prepayId = httpResult.data?.prepayid
                            payReq.packageValue = "Sign=WXPay"
                            payReq.nonceStr = httpResult.data?.noncestr
                            payReq.timeStamp = httpResult.data?.timestamp
                            payReq.sign = httpResult.data?.sign

                            // The payment outcome does not come back here; onMainEvent forwards
                            // events with flag 113 to the page's payResponse.
                            api.sendReq(payReq)
                        } else {
                            handleHttpResp(httpResult)
                        }
                    }

                    override fun onFail(t: Throwable) {
                        handleHttpError(t)
                    }
                })
            }

            @JavascriptInterface
            fun doTel(tel: String) { //tel格式：10086或者13xxxxxx..
                // ACTION_DIAL only fills in the dialer and places no call, so no call permission
                // is needed. NEW_TASK allows starting from the bridge thread's context.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

            @JavascriptInterface
            fun checkLocation(lat : String, lng: String, radiusStr: String) {
                signLatlng = LatLng(lat.toDouble(), lng.toDouble())
                signRadius = radiusStr.toInt()
                requestPermission(101, Manifest.permission.ACCESS_FINE_LOCATION)
            }

            @JavascriptInterface
            fun didLocationAction() {
                // Permission code 104 leads to initLocation(GET_LOCATION), which reports the raw
                // position through androidSetLocation.
                requestPermission(104, Manifest.permission.ACCESS_FINE_LOCATION)
            }

            @JavascriptInterface
            fun back() {
                runOnUiThread { onBackPressed() }
            }

            @JavascriptInterface
            fun doScan() {
                // The result is handled by the 10005 branch of onActivityResult, which reshapes it
                // before calling onScanResult.
                forward(ScanActivity::class.java, 10005)
            }

            @JavascriptInterface
            fun cancelAccount() {
                // Account cancellation opens only for a logged-in user; otherwise a toast asks the
                // user to log in.
                if (LoginUserMgr.getInstance().isLogin()) {
                    forward(CancelAccountActivity::class.java)
                } else {
                    toasty("请先登录")
                }
            }

            @JavascriptInterface
            fun toPage(clazzName: String, params: String) {
                try {
                    // H5 只能打开这几个原生页面
                    val clazz = listOf(AboutActivity::class.java, UserProfileActivity::class.java, CollectionCodeActivity::class.java)
                            .first { it.name == clazzName }
                    val intent = Intent(mActivity, clazz)
                    if (!TextUtils.isEmpty(params)) {
                        // Each top-level JSON value becomes an extra of matching type. For example
                        // {"id":5,"n":"a","f":1.5} gives an Int id, a String n and a Double f,
                        // while nulls, nested objects and arrays are skipped.
                        val jsonObject = JSONObject(params)
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = jsonObject.opt(key)
                            if (value is String) {
                                intent.putExtra(key, value)
                            } else if (value is Int) {
                                intent.putExtra(key, value)
                            } else if (value is Double) {
                                intent.putExtra(key, value)
                            } else if (value is Long) {
                                intent.putExtra(key, value)
                            } else if (value is Boolean) {
                                intent.putExtra(key, value)
                            }
                        }
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            @JavascriptInterface
            fun scanForResult() {
                // Shares request code 10005 with doScan; scanType 1 is the only difference passed
                // to ScanActivity.
                val intent = Intent(mActivity, ScanActivity::class.java)
                intent.putExtra("scanType", 1)
                forward(intent, 10005)
            }

            @JavascriptInterface
            fun print(json: String) {
                // Parses the page's JSON into a PrintBean and hands it to PrintUtils, which
                // browses Bluetooth devices to print it.
                val bean = Gson().fromJson<PrintBean>(json, PrintBean::class.java)
                val printUtils = PrintUtils(mActivity)
                printUtils.browseBluetoothDevice(bean)
            }

            @JavascriptInterface
            fun setStatusColor(bgColor: String, isWhiteText: Boolean) {
                runOnUiThread {
                    // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException for other strings.
                    StatusBarUtil.setStatusBarColorAndStatusBarMode(mActivity, Color.parseColor(bgColor), isWhiteText)
                }
            }
        }, "android")
        // Loaded last, so the bridge and both clients are in place before any page script runs.
        loadUrl()
    }

    /**
     * 加载WebView
     */
    private fun loadUrl() {
        mWebView.loadUrl(WebViewUrl)
    }

    /**
     * 初始化相机拍照popWindow
     */
    private fun initSelectPicPopWindow() {
        // Sets up the camera, album and cancel popup used by the image upload paths. Its dismiss
        // listener runs after every choice, which is why the isInit flag is needed.
        pop = PopupWindow(this)

        val view = layoutInflater.inflate(R.layout.pop_select_pics_layout, null)

        pop.width = WindowManager.LayoutParams.MATCH_PARENT
        pop.height = WindowManager.LayoutParams.WRAP_CONTENT
        pop.setBackgroundDrawable(BitmapDrawable())
        pop.isFocusable = true
        pop.isOutsideTouchable = false
        pop.contentView = view
        pop.animationStyle = R.style.PopupWindow
        pop.setOnDismissListener {
            val lp = window.attributes
            lp.alpha = 1.0f
            window.attributes = lp

            // Only a plain cancel or an outside dismissal reaches this branch. The camera and
            // album choices clear isInit first, so their pending callback survives for
            // onActivityResult.
            if (uploadMessage != null && isInit) {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
                isInit = true
            }
        }

        val tv_camera = view.findViewById<TextView>(R.id.item_popupwindows_camera) //点击拍照
        val tv_photo_album = view.findViewById<TextView>(R.id.item_popupwindows_Photo) // 点击从相册选择
        val tv_cancel = view.findViewById<TextView>(R.id.item_popupwindows_cancel) //取消

        tv_camera.clickWithTrigger {
            // takePhoto must run before dismiss so that isInit is already false when the dismiss
            // listener runs.
            takePhoto()
            pop.dismiss()
        }

        tv_photo_album.clickWithTrigger {
            selectPhoto()
            pop.dismiss()
        }

        tv_cancel.clickWithTrigger {
            pop.dismiss()
        }
    }

    private fun initLocation(type: Int) {
        // Requests a single high-accuracy fix in bd09ll coordinates with address and place
        // details. Scan span 0 means one location per start.
        val option = LocationClientOption()
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.setCoorType("bd09ll")
        option.setScanSpan(0)
        option.setIsNeedAddress(true)
        option.isOpenGps = true
        option.isLocationNotify = true
        option.setIsNeedLocationDescribe(true)
        option.setIsNeedLocationPoiList(true)
        option.setIgnoreKillProcess(false)
        option.SetIgnoreCacheException(false)
        option.setEnableSimulateGps(false)

        // A new client is built on every call, while the listener objects are kept and reused.
        mLocationClient = LocationClient(this)
        mLocationClient?.locOption = option

        // The type only selects which listener receives the fix; any other value starts the client
        // with no listener registered.
        when (type) {
            CHECK_LOCATION -> {
                if (checkLocationListener == null) {
                    checkLocationListener = CheckLocationListener()
                }
                mLocationClient?.registerLocationListener(checkLocationListener)
            }
            GET_LOCATION -> {
                if (myLocationListener == null) {
                    myLocationListener = GetLocationListener()
                }
                mLocationClient?.registerLocationListener(myLocationListener)
            }
        }

        mLocationClient?.start()
    }

    /**
     * Without both camera and storage permission it asks under code 105, and a grant re-enters
     * this method. Quality 1 requests high quality, and EXTRA_DURATION_LIMIT caps the recording at
     * 3 seconds.
     */
    private fun recordVideo() {
        if (!AndPermission.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(105, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            return
        }
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3)
        startActivityForResult(intent, VIDEO_REQUEST)
    }

    private fun takePhoto() {
        // Cleared before the popup is dismissed, so the dismiss listener keeps the pending
        // callback.
        isInit = false
        EasyPhotos.createCamera(this, false)
                .setFileProviderAuthority("${this.packageName}.provider")
                .start(RC_TAKE_PHOTO)
    }

    private fun selectPhoto() {
        isInit = false
        EasyPhotos.createAlbum(this, true, false, GlideEngine.getInstance())
                .setFileProviderAuthority("${this.packageName}.provider")
                .start(REQUEST_SELECT_FILE)
    }

    private fun requestPermission(type: Int, vararg requestPermissions: String) {
        // Each permission request carries a code that decides what a grant runs: 101 checks
        // location, 104 gets location, 102 takes a photo, 103 opens the album and 105 records
        // video. The 102 and 105 actions need both camera and storage in the granted list.
        AndPermission.with(this)
                .runtime()
                .permission(*requestPermissions)
                .onGranted {
                    Log.w("=onGranted=", "type==" + type + "==permissions=" + it)

                    if (type == 101 && it.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        initLocation(CHECK_LOCATION)
                    }
                    if (type == 104 && it.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        initLocation(GET_LOCATION)
                    }
                    if (type == 102 && it.contains(Manifest.permission.CAMERA) && it.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        takePhoto()
                    }
                    if (type == 103 && it.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        selectPhoto()
                    }
                    if (type == 105 && it.contains(Manifest.permission.CAMERA) && it.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        recordVideo()
                    }
                }
                .onDenied {
                    // For the photo codes, a denial cancels the pending upload so the page's
                    // chooser is not left waiting.
                    if (type == 102 || type == 103) {
                        isInitOnReceiveValue()
                    }
                    val permissionNames = Permission.transformText(this@WebViewActivity, it)
                    val message = getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames))

                    AlertDialog.Builder(this@WebViewActivity)
                            .setCancelable(false)
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("设置") { dialog, id ->
                                AndPermission.with(this@WebViewActivity)
                                        .runtime()
                                        .setting()
                                        .start(type)
                                dialog.dismiss()
                            }
                            .setNegativeButton("取消") { dialog, id ->
                                runOnUiThread {
                                    // Cancelling sends zero coordinates to the page whatever the
                                    // type, including camera or storage denials.
                                    mWebView.loadUrl("javascript:androidSetLocation('0','0')")
                                }
                                dialog.dismiss()
                            }
                            .show()
                }
                .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Routes results by request code. Scan results are turned into page calls, and upload
        // results answer the stored WebView callback and then clear it.
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            //扫二维码
            10005 -> {
                if (RESULT_OK == resultCode) {
                    val result = intent?.getStringExtra("resultContent")
                    result?.let {
                        if (it.isNotBlank()) {
                            // Splits on every non-word character. For example
                            // "a/b/c/d/e/f/g/X123456" gives 8 parts, the last is "X123456", and
                            // substring(1,7) "123456" is sent as onScanResult('PD20123456'). Fewer
                            // than 8 parts, or a last part shorter than 7, sends nothing.
                            val pattern = Pattern.compile("\\W")
                            val codes = it.split(pattern);
                            if (codes.isNotEmpty() && codes.size > 7 && codes[codes.size - 1].length >= 7) {
                                mWebView.loadUrl("javascript:onScanResult('PD20${codes[codes.size - 1].substring(1, 7)}')")
                            }
                        }
                    }
                }
            }
            10006 -> {
                if (RESULT_OK == resultCode) {
                    val result = intent?.getStringExtra("json")
                    result?.let {
                        if (it.isNotBlank()) {
                            // The returned json text is placed between single quotes in the script
                            // as it is.
                            mWebView.loadUrl("javascript:onDrawResult('$it')")
                        }
                    }
                }
            }
            RC_TAKE_PHOTO, FILE_CHOOSER_RESULT_CODE, VIDEO_REQUEST, REQUEST_SELECT_FILE -> {
                // On Lollipop and later, uploads use uploadMessage, except for the video fallback
                // to mUploadMessage; earlier versions only handle the single-Uri image chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // EasyPhotos returns its picks under "keyOfEasyPhotosResult". Only the first
                    // photo is sent, and no photos (for example a cancel) gives an empty array so
                    // the page's input is released.
                    if (requestCode == REQUEST_SELECT_FILE || requestCode == RC_TAKE_PHOTO) {
                        if (null == uploadMessage) {
                            return
                        }
                        var photos: ArrayList<Photo>? = null
                        if (intent != null) {
                            photos = intent.getParcelableArrayListExtra("keyOfEasyPhotosResult")
                        }
                        if (photos != null && photos.size > 0) {
                            val uri = Uri.fromFile(File(photos.get(0).path))
                            uploadMessage?.onReceiveValue(arrayOf(uri))
                        } else {
                            uploadMessage?.onReceiveValue(arrayOf())
                        }
                        uploadMessage = null
                        isInit = true
                    } else if (requestCode == VIDEO_REQUEST) {
                        // Prefers the array callback. With RESULT_OK and no data Uri it sends
                        // null; a cancel sends an empty array, or Uri.EMPTY to the single-Uri
                        // callback.
                        if (null == mUploadMessage && null == uploadMessage) {
                            return
                        }
                        var result: Uri? = null
                        if (intent != null && resultCode == RESULT_OK) {
                            result = intent.data
                        }
                        if (uploadMessage != null) {
                            if (resultCode == RESULT_OK) {
                                uploadMessage?.onReceiveValue(if (result == null) null else arrayOf(result))
                                uploadMessage = null
                            } else {
                                uploadMessage?.onReceiveValue(arrayOf())
                                uploadMessage = null
                            }
                        } else {
                            if (mUploadMessage != null) {
                                if (resultCode == RESULT_OK) {
                                    mUploadMessage?.onReceiveValue(result)
                                } else {
                                    mUploadMessage?.onReceiveValue(Uri.EMPTY)
                                }
                                mUploadMessage = null
                            }
                        }
                    }
                } else {
                    // Only FILE_CHOOSER_RESULT_CODE is answered here; other codes show a failure
                    // toast and leave any callback unanswered.
                    if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                        if (null == mUploadMessage) {
                            return
                        }
                        var result: Uri? = null
                        if (intent != null && resultCode == RESULT_OK) {
                            result = intent.data
                        }
                        mUploadMessage?.onReceiveValue(result)
                        mUploadMessage = null
                        isInit = true
                    } else {
                        ToastUtil.toast(baseContext, "Failed to Upload Image")
                        isInit = true
                    }
                }
            }
        }
    }

    /**
     * Cancels a pending array upload with null and resets isInit, used when photo permissions are
     * denied.
     */
    private fun isInitOnReceiveValue() {
        if (uploadMessage != null) {
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
            isInit = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Launches started with the fromSplash extra go to the main screen. Otherwise WebView history
     * is walked before falling back to the base behaviour.
     */
    override fun goBack() {
        if (getIntentBoolean("fromSplash")) {
            goMain()
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                super.goBack()
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {

        super.onDestroy()

        // The WebView is destroyed before it is removed from its container.
        mWebView.destroy()
        findViewById<FrameLayout>(R.id.frameLayoutWebView).removeAllViews()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Hands the URL to the system DownloadManager. The file name comes from guessFileName; for
     * example ".../report.pdf" with no Content-Disposition gives "report.pdf".
     */
    private fun downloadBySystem(url: String, contentDisposition: String?, mimeType: String?) {
        // 指定下载地址
        val request = DownloadManager.Request(Uri.parse(url))
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner()
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // 允许在计费流量下下载
        request.setAllowedOverMetered(true)
        // 不在下载管理界面显示该记录
        request.setVisibleInDownloadsUi(false)
        // 允许漫游时下载
        request.setAllowedOverRoaming(true)
        // 允许下载的网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        // 设置下载文件保存的路径和文件名
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // Writes into the public Downloads folder; an existing file with the same name is not
        // checked here.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // 添加一个下载任务
        (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    // 横竖屏切换
    @SuppressLint("SourceLockedOrientationActivity")
    fun changeOrientation() {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val attrs = window
                    .attributes
            // Clears only the FULLSCREEN bit with and/inv and leaves the other window flags
            // untouched.
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attrs
            window
                    .clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val attrs = window
                    .attributes
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attrs
            window
                    .addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEvent(event: MessageEvent) {
        Log.e("onEvent", "onEvent: $event")
        if (113 == event.flag) { // 微信支付回调
            mWebView.loadUrl("javascript:payResponse('" + event.message + "')")
        }
    }

    /**
     * Takes one location fix and reports to the page whether it falls within signRadius metres of
     * signLatlng, for example true for a point 150 m away when the radius is 200.
     */
    inner class CheckLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null) {
                return
            }
            // 构造定位数据
            val locData = MyLocationData.Builder()
                    .accuracy(location.radius)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.direction)
                    .latitude(location.latitude)
                    .longitude(location.longitude)
                    .build()

            // 判断当前位置是否在签到范围内
            if (signRadius != null) {
                // Passes true or false to checkLocationCallBack as an unquoted JavaScript boolean.
                val isIn = SpatialRelationUtil.isCircleContainsPoint(signLatlng, signRadius!!, LatLng(locData.latitude, locData.longitude))
                mWebView.loadUrl("javascript:checkLocationCallBack($isIn)")
            }
        }
    }

    /**
     * Reports the raw fix to the page, longitude first. For example longitude 1.5 and latitude 2.5
     * give androidSetLocation(1.5,2.5), unquoted, unlike the '0','0' strings sent on denial.
     */
    inner class GetLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null) {
                return
            }
            // 构造定位数据
            val locData = MyLocationData.Builder()
                    .accuracy(location.radius)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.direction)
                    .latitude(location.latitude)
                    .longitude(location.longitude)
                    .build()

            // signRadius is never null in this class, so this call always runs.
            if (signRadius != null) {
                mWebView.loadUrl("javascript:androidSetLocation(" + locData.longitude + "," + locData.latitude + ")")
            }
        }
    }
}
