/*
 * Sets up each Robolectric test of the app: starts the backend server, empties the recorded WeChat
 * calls and clears FileProvider's static root cache. Subclasses drive screens with the helpers: an
 * HTTP login that stores the session, a polling wait that runs the main looper, and readers for
 * toasts, dialogs, started intents and loaded URLs. A reflective caller reaches the page's
 * JavaScript bridge. The WeChat shadow replaces WXAPIFactory, so every API object the app creates
 * is a proxy writing into two static lists that tests read and startServer resets.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.obberex.ynzzg.bean.user.LoginUserInfo;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.BackendServer;

/** Runs the app under Robolectric against the backend stand-in; WeChat, a host app, is seen through what it is handed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.WeChat.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
public abstract class AppTest {
    /**
     * The field is static so the static login helper can read codes from it; each test's
     * startServer replaces it.
     */
    protected static BackendServer server;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // The lists are static and shared by every proxy, so without clearing them one test's
        // requests would show up in the next.
        WeChat.sent.clear();
        WeChat.registered.clear();
        // FileProvider keeps its roots statically; each test has new app folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is reached by reflection.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper and waits for background work until done, or fails. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 10 ms looper time and 10 ms sleep, about 4 s of real waiting; the
        // check follows the looper run, so results posted in that round are seen.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message carries the latest toast text to help tell what went wrong.
        fail("timed out; last toast: " + toast());
    }

    /** Logs in through the backend's own endpoints and keeps the user as the app does. */
    protected static LoginUserInfo login(String phone) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // Requesting a code first makes the server hold one for the phone, which codeFor then
        // reads to build the login body.
        client.newCall(new Request.Builder().url("http://login.server.example:28100/sys/sms/sendCode")
                .post(new FormBody.Builder().add("phone", phone).build()).build()).execute().close();
        // The JSON is built by concatenation, so the phone must not contain quotes.
        String body = "{\"username\":\"" + phone + "\",\"msgCode\":\"" + server.codeFor(phone) + "\"}";
        String answer = client.newCall(new Request.Builder().url("http://login.server.example:28100/auth/app/login")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build()).execute().body().string();
        // The user sits under data in the reply; its token is stored before loginSuccess records
        // the user.
        LoginUserInfo user = JSON.parseObject(answer).getJSONObject("data").toJavaObject(LoginUserInfo.class);
        LoginUserMgr.getInstance().setToken(user.getToken());
        LoginUserMgr.getInstance().loginSuccess(user);
        return user;
    }

    /** The dialog shown last, once the pending fragment transactions have run. */
    protected static android.app.Dialog dialog() {
        // Idling first lets pending fragment transactions create the dialog before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Calls a method of the page's JavaScript bridge "android", as the page would. */
    protected static void js(WebView webView, String name, Object... args) throws Exception {
        // Methods match by name only and the first match wins, so args must fit its parameters; a
        // missing name fails the test.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.invoke(bridge, args);
                return;
            }
        }
        fail("no bridge method " + name);
    }

    protected static <T extends Activity> WebView webViewOf(T activity) {
        // The WebView is taken as the first child of the frameLayoutWebView container, so the page
        // must have added it there.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.frameLayoutWebView)).getChildAt(0);
    }

    /** WeChat is a host app: its API records what the app hands it, and hands a pay result's intent to its handler. */
    @Implements(WXAPIFactory.class)
    public static class WeChat {
        public static final List<BaseReq> sent = new ArrayList<>();
        public static final List<String> registered = new ArrayList<>();

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId, boolean check) {
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                    (proxy, method, args) -> {
                        // sendReq and registerApp are recorded; handleIntent builds a PayResp from
                        // the intent's extras and hands it to the handler's onResp, as a pay
                        // result coming back from WeChat would.
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                        } else if (method.getName().equals("registerApp")) {
                            registered.add((String) args[0]);
                        } else if (method.getName().equals("handleIntent")) {
                            ((IWXAPIEventHandler) args[1]).onResp(new PayResp(((Intent) args[0]).getExtras()));
                        }
                        // Boolean methods answer true and all others null, so calls such as
                        // registerApp and sendReq report success.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    });
        }
    }
}
