/*
 * Drives HomeActivity: the shop page in its WebView, the consent dialog with its links, the update
 * prompt and download, sharing and paying through WeChat, and the order-voice service. Tests that
 * need to skip consent set the agreementIsAccept preference before building the screen. WeChat
 * requests are read from the lists recorded by AppTest's shadow. Server-side releases, orders and
 * socket links are set and read through the BackendServer methods.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.obberex.ynzzg.activity.HomeActivity;
import com.obberex.ynzzg.activity.PrivacyPolicySpan;
import com.obberex.ynzzg.activity.UserAgreementSpan;
import com.obberex.ynzzg.http.HttpConstants;
import com.obberex.ynzzg.http.websocket.JWebSocketClient;
import com.obberex.ynzzg.http.websocket.WebSocketService;
import com.obberex.ynzzg.utils.PreferenceUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class HomeTest extends AppTest {
    private HomeActivity home() {
        // The tabIndex extra becomes a query parameter of the shop URL the page loads.
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("tabIndex", 1))
                .setup().get();
    }

    @Test
    public void homeShowsTheShopPageAndAsksForConsentWithItsSpans() {
        HomeActivity home = home();
        assertEquals(HttpConstants.H5_SHOP_HOST + "/?tabIndex=1", lastUrl(webViewOf(home)));
        // A link leaving the shop page is handed to another app with a VIEW intent.
        shadowOf(webViewOf(home)).getWebViewClient().shouldOverrideUrlLoading(webViewOf(home), "http://a.example/x");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // Without the stored preference, the consent dialog is shown when the screen starts.
        TextView content = dialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), UserAgreementSpan.class)[0].onClick(content);
        assertEquals(HttpConstants.USER_AGREEMENT, nextStarted().getStringExtra("url"));
        text.getSpans(0, text.length(), PrivacyPolicySpan.class)[0].onClick(content);
        assertEquals(HttpConstants.PRIVACY, nextStarted().getStringExtra("url"));
        // Confirming registers with WeChat exactly once and stores the consent; with nobody logged
        // in, no service is started.
        dialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, WeChat.registered.size());
        assertTrue(PreferenceUtils.getPrefBoolean(app, "agreementIsAccept", false));
        assertEquals(null, shadowOf(home).getNextStartedService());
    }

    @Test
    public void updatePromptIgnoreAndDownloadToInstall() throws Exception {
        PreferenceUtils.setPrefBoolean(app, "agreementIsAccept", true);
        try {
            // finally publishes a release equal to the installed 1.1.1, so later tests get no
            // prompt even when a step fails.
            promptIgnoreDownloadInstall();
        } finally {
            server.publishRelease("1.1.1", false, "1.0.0", "", new byte[0]);
        }
    }

    private void promptIgnoreDownloadInstall() throws Exception {
        byte[] apk = "a new release".getBytes();
        // The Java literal puts two backslashes before n in the notes; the prompt must show a real
        // line break there.
        server.publishRelease("1.2.0", false, "1.0.0", "修复问题\\\\n提升速度", apk);
        home();
        waitUntil(() -> dialog() != null);
        android.app.Dialog prompt = dialog();
        assertEquals("V 1.2.0", ((TextView) prompt.findViewById(R.id.tv_version_number)).getText().toString());
        assertEquals("修复问题\n提升速度", ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        prompt.findViewById(R.id.iv_ignore).performClick();
        // Ignoring stores the version so that same release no longer prompts on its own.
        assertEquals("1.2.0", PreferenceUtils.getPrefString(app, "ignoreVersion", ""));

        // The prompt returns even though 1.2.0 was ignored, because the installed version sits
        // below the last forced one, and then the ignore button is hidden.
        server.publishRelease("1.2.0", false, "1.2.0", "低于强制版本", apk);
        home();
        // Every home() opens a new prompt; waiting for one other than the previous tells them
        // apart.
        waitUntil(() -> dialog() != prompt);
        android.app.Dialog belowLastForced = dialog();
        assertEquals(View.GONE, belowLastForced.findViewById(R.id.iv_ignore).getVisibility());

        server.publishRelease("1.2.0", true, "1.0.0", "必须更新", apk);
        HomeActivity home = home();
        waitUntil(() -> dialog() != belowLastForced);
        android.app.Dialog forced = dialog();
        assertEquals(View.GONE, forced.findViewById(R.id.iv_ignore).getVisibility());
        forced.findViewById(R.id.tv_update).performClick();
        // The download runs in the background and ends by starting an install intent, recognised
        // by its APK MIME type.
        waitUntil(() -> nextStartedIs(Intent.ACTION_VIEW));
        assertArrayEquals(apk, Files.readAllBytes(new File(home.getApkPath()).toPath()));
        // A missing file makes the download fail, which shows the failure toast and closes the
        // dialog.
        com.obberex.ynzzg.bean.UpdateBean gone = new com.obberex.ynzzg.bean.UpdateBean();
        gone.setDownloadUrl(standin.BackendServer.FILE_HOST + "/files/gone.apk");
        home.update(gone);
        waitUntil(() -> "下载失败，请稍后重试".equals(toast()) && !dialog().isShowing());
    }

    private boolean nextStartedIs(String action) {
        Intent started = nextStarted();
        // nextStarted can return null while polling, hence the null check.
        return started != null && action.equals(started.getAction())
                && "application/vnd.android.package-archive".equals(started.getType());
    }

    @Test
    public void sharesAPictureToWeChat() throws Exception {
        PreferenceUtils.setPrefBoolean(app, "agreementIsAccept", true);
        HomeActivity home = home();
        // The bridge method fetches the image from the file host before sending, so the request
        // appears only after a wait.
        js(webViewOf(home), "shareImage", standin.BackendServer.FILE_HOST + "/files/splash.png");
        waitUntil(() -> !WeChat.sent.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChat.sent.get(0);
        // The share goes to a chat session as an image object with a non-empty thumbnail.
        assertTrue(req.transaction.startsWith("img"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void payPlacesTheOrderInFenAndHandsWeChatThePayRequest() throws Exception {
        PreferenceUtils.setPrefBoolean(app, "agreementIsAccept", true);
        String userId = login("13800000010").getUserId();
        HomeActivity home = home();
        Intent service = shadowOf(home).getNextStartedService();
        // Robolectric only records the service start, so the test builds and starts the service
        // itself from that intent.
        WebSocketService voice = Robolectric.buildService(WebSocketService.class, service).create().startCommand(0, 1).get();
        waitUntil(() -> server.isConnected(userId));
        assertTrue(shadowOf(voice).getLastForegroundNotification() != null);

        // 12.34 yuan becomes 1234 fen in the order the server receives, with A10 as the order id.
        js(webViewOf(home), "WXPay", "A10", "12.34", "seeds");
        waitUntil(() -> !WeChat.sent.isEmpty());
        PayReq pay = (PayReq) WeChat.sent.get(0);
        Map<String, Object> order = server.orders.get(server.orders.size() - 1);
        assertEquals(1234, order.get("fen"));
        assertEquals("A10", order.get("id"));
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals(32, pay.sign.length());
        assertTrue(pay.prepayId.startsWith("wx"));

        waitUntil(() -> voice.tts != null);
        assertEquals(null, shadowOf(voice.tts).getLastSpokenText()); // spoken once the engine is ready
        // Reporting success to the init listener releases the queued order message as speech.
        shadowOf(voice.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("您有一笔新订单，金额12.34元", shadowOf(voice.tts).getLastSpokenText());
        // The server drops the link; the service must notice and connect again on its own.
        server.disconnect(userId);
        waitUntil(() -> !server.isConnected(userId));
        waitUntil(() -> server.isConnected(userId)); // the service links again
        JWebSocketClient linked = voice.client;
        voice.onStartCommand(service, 0, 2); // started again: the old link is closed
        waitUntil(() -> linked.isClosed() && voice.client.isOpen());
        voice.onDestroy();
        waitUntil(() -> !server.isConnected(userId));
        // The sleeps and one second of looper time give any pending reconnect a chance to run
        // before the final check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(500);
        assertFalse(server.isConnected(userId)); // no new link once the service is gone
    }
}
