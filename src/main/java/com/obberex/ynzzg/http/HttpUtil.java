/*
 * Builds and sends xUtils requests. The get, post and postBody overloads fill in
 * HttpConstants.HOST when no host is given, and every request is built by getDefaultRequestParams,
 * which sets 60-second timeouts plus version, osType and, once logged in, token headers. Form
 * requests copy each map entry in as a string body parameter and log the resulting URL. postBody
 * instead serialises the whole map into a JSON body with fastjson.
 */
package com.obberex.ynzzg.http;

import com.alibaba.fastjson.JSON;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.hmc.BaseApplication;
import com.hmc.utils.ALog;
import com.hmc.utils.AppUtil;
import com.hmc.utils.StringUtils;

import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpUtil {
    public static void get(String api, ApiSubscriberCallBack callback) {
        get(api, null, callback);
    }

    public static void get(String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        request(false, HttpConstants.HOST, api, params, onResponseListener);
    }

    public static void get(String host, String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        request(false, host, api, params, onResponseListener);
    }

    public static void post(String api, ApiSubscriberCallBack callback) {
        post(api, null, callback);
    }

    public static void post(String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        post(HttpConstants.HOST, api, params, onResponseListener);
    }

    public static void post(String host, String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        request(true, host, api, params, onResponseListener);
    }

    /**
     * Single dispatch point for form GET and POST: isPost only picks the xUtils verb, and the
     * RequestParams are built the same way for both.
     */
    public static void request(boolean isPost, String host, String api, HashMap<String, Object> params, ApiSubscriberCallBack callback) {
        setUpCallBackIfNull(callback);
        if (isPost) {
            x.http().post(getRequestParams(host, api, params), callback);
        } else {
            x.http().get(getRequestParams(host, api, params), callback);
        }
    }

    public static void postBody(String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        postBody(HttpConstants.HOST, api, params, onResponseListener);
    }

    /**
     * Sends params as one JSON document instead of form fields, e.g. {id=3} becomes the body
     * {"id":3}; unlike getRequestParams, nothing is logged per key.
     */
    public static void postBody(String host, String api, HashMap<String, Object> params, ApiSubscriberCallBack onResponseListener) {
        setUpCallBackIfNull(onResponseListener);
        RequestParams rp = requestParams(host, api);
        rp.setAsJsonContent(true);
        //设置请求参数
        rp.setBodyContent(JSON.toJSONString(params));
        rp.setConnectTimeout(60 * 1000);
        rp.setReadTimeout(60 * 1000);
        x.http().post(rp, onResponseListener);
    }

    private static void setUpCallBackIfNull(ApiSubscriberCallBack onResponseListener) {
        if (onResponseListener == null) {
            onResponseListener = new ApiSubscriberCallBack() {
                @Override
                public void onOk(Object result) {
                }

                @Override
                public void onFail(Throwable throwable) {
                }
            };
        }
    }

    /**
     * 打印输出url 返回RequestParams
     */
    public static RequestParams getRequestParams(String api, HashMap<String, Object> map) {
        return getRequestParams(HttpConstants.HOST, api, map);
    }

    public static RequestParams getRequestParams(String host, String api, HashMap<String, Object> map) {
        if (map == null) {
            map = new HashMap();
        }
        // Builds a log-only copy of the URL, e.g. host H, api /list and map {page=1} log
        // H/list?page=1& with the trailing ampersand kept; with several keys the order follows
        // HashMap iteration.
        StringBuffer buffer = new StringBuffer(String.format("%s%s", host, api));
        buffer.append("?");
        RequestParams rp = requestParams(host, api);

        for (String key : map.keySet()) {
            // String.valueOf turns a null value into the text null rather than skipping the key.
            rp.addBodyParameter(key, String.valueOf(map.get(key)));
            buffer.append(key);
            buffer.append("=");
            buffer.append(map.get(key));
            buffer.append("&");
        }

        ALog.e(buffer.toString());
        return rp;
    }

    /**
     * 返回默认的RequestParams
     */
    public static RequestParams requestParams(String api) {
        return requestParams(HttpConstants.HOST, api);
    }

    public static RequestParams requestParams(String host, String api) {
        // Plain concatenation with no separator, so with the slash-free host constants the api
        // path must begin with a slash.
        return getDefaultRequestParams(String.format("%s%s", host, api));
    }

    /**
     * 获取RequestParams
     */
    public static RequestParams getDefaultRequestParams(String url) {
        ALog.i("url--->" + url);
        RequestParams rp = new RequestParams(url);
        rp.setConnectTimeout(60 * 1000);
        rp.setReadTimeout(60 * 1000);
        // The version header is whatever AppUtil.getVersionName returns, read through
        // BaseApplication.mApp, so the application object must exist before any request is built.
        rp.addHeader("version", AppUtil.getVersionName(BaseApplication.mApp.getApplicationContext()));
        rp.addHeader("osType", "android");
        // The token header is added only when LoginUserMgr holds a non-empty token, so requests
        // made before login go out without it.
        if (StringUtils.isNotEmpty(LoginUserMgr.getInstance().getToken())) {
            rp.addHeader("token", LoginUserMgr.getInstance().getToken());
        }
        return rp;
    }

    private static SSLContext mSSLContext;
}
