/*
 * Mirrors the xUtils helpers on RxHttp. Every overload ends in a single RxHttp call whose response
 * is parsed into HttpResult, observed on the Android main thread and handed to the caller's
 * Callback, then the api name and result JSON or error are logged. GET and form POST go through
 * request, JSON bodies through postBody, uploads through postFile and downloads through
 * downloadFile. The Disposable from each subscribe is not kept, so requests run to completion
 * regardless of the caller's lifecycle.
 */
package com.obberex.ynzzg.http;

import com.alibaba.fastjson.JSONObject;
import com.obberex.ynzzg.bean.HttpResult;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.hmc.utils.ALog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;

public class RxHttpUtils {

    public static void get(String api, Callback callback) {
        get(api, null, callback);
    }

    public static void get(String api, HashMap<String, Object> params, Callback callback) {
        request(false, HttpConstants.HOST, api, params, callback);
    }

    public static void get(String host, String api, HashMap<String, Object> params, Callback callback) {
        request(false, host, api, params, callback);
    }

    public static void post(String api, Callback callback) {
        post(api, null, callback);
    }

    public static void post(String api, HashMap<String, Object> params, Callback callback) {
        post(HttpConstants.HOST, api, params, callback);
    }

    public static void post(String host, String api, HashMap<String, Object> params, Callback callback) {
        request(true, host, api, params, callback);
    }

    /**
     * Missing params become an empty map so addAll always gets one; only the POST branch adds the
     * token header.
     */
    public static void request(boolean isPost, String host, String api, HashMap<String, Object> params, Callback callback) {
        if (isPost) {
            if (params == null) {
                params = new HashMap<>();
            }
            RxHttp.postForm(host + api)
                    .addAll(params)
                    .addHeader("token", LoginUserMgr.getInstance().getToken())
                    .asClass(HttpResult.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // The callback runs before the log line; if onResponse throws, RxJava
                        // routes the exception to the error lambda, so the same Callback then gets
                        // onError.
                        onSuccess(callback, result);
                        ALog.e(api + ":\n" + JSONObject.toJSONString(result));
                    }, e -> {
                        onFail(callback, e);
                        ALog.e(api + ":\n" + e.toString());
                    });
        } else {
            if (params == null) {
                params = new HashMap<>();
            }
            RxHttp.get(host + api)
                    .addAll(params)
                    .asClass(HttpResult.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        onSuccess(callback, result);
                        ALog.e(api + ":\n" + JSONObject.toJSONString(result));
                    }, e -> {
                        onFail(callback, e);
                        ALog.e(api + ":\n" + e.toString());
                    });
        }
    }


    /**
     * Both helpers call the Callback without a null check, so every caller must pass one.
     */
    private static void onFail(Callback callback, Throwable e) {
        callback.onError(e);
    }

    private static void onSuccess(Callback callback, HttpResult result) {
        callback.onResponse(result);
    }

    public static void postBody(String api, HashMap<String, Object> params, Callback callback) {
        postBody(HttpConstants.HOST, api, params, callback);
    }

    public interface StringCallback {
        void onResponse(String msg);

        void onError(Throwable e);
    }

    /**
     * Receives the parsed HttpResult or the failure, always on the main thread because each
     * request applies observeOn before subscribe.
     */
    public interface Callback {
        void onResponse(HttpResult result);

        void onError(Throwable e);
    }

    public static void postFile(File file, Callback callback) {
        // Uploads use the separate UPLOAD_URL host and always send the form field type=1 beside
        // the file part named file.
        RxHttp.postForm(HttpConstants.UPLOAD_URL + "/api/upload/uploadFile")
                .add("type", "1")
                .addFile("file", file)
                .asClass(HttpResult.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            onSuccess(callback, result);
            ALog.e("uploadFile:\n" + JSONObject.toJSONString(result));
        }, e -> {
            onFail(callback, e);
            ALog.e("uploadFile:\n" + e);
        });
    }

    /**
     * onProgressUpdate gets the progress value, total size and bytes received so far, in that
     * order.
     */
    public interface FileCallback {
        void onResponse(String filePath);

        void onError(Throwable e);

        void onProgressUpdate(int progress, long size, long downloadSize);
    }

    public static void postBody(String host, String api, HashMap<String, Object> params, Callback callback) {
        // Params become a JSON object body, e.g. {name=a} is sent as {"name":"a"}; no token header
        // is added here.
        RxHttp.postJson(host + api)
                .addAll(params)
                .asClass(HttpResult.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    onSuccess(callback, result);
                    ALog.e(api + ":\n" + JSONObject.toJSONString(result));
                }, e -> {
                    onFail(callback, e);
                    ALog.e(api + ":\n" + e);
                });
    }

    public static void downloadFile(String saveFile, String url, FileCallback callback) {
        // No observeOn here, so progress, success and error callbacks are not switched to the main
        // thread; onResponse receives the saved file path.
        RxHttp.get(url)
                .asDownload(saveFile, progress -> callback.onProgressUpdate(progress.getProgress(), progress.getTotalSize(), progress.getCurrentSize()))
                .subscribe(filePath -> callback.onResponse(filePath), throwable -> callback.onError(throwable));
    }
}
