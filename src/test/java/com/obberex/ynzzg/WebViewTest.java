/*
 * Exercises WebViewActivity: its title bar, how its WebViewClient routes URLs, the JavaScript
 * bridge methods called through js(), WeChat pay, downloads, full-screen video, the file chooser,
 * location, scanning and Bluetooth printing. Each test opens the page with open() and reads the
 * outcome either as the next started intent or as the last URL loaded into the WebView, because
 * answers go back to the page as javascript: URLs. Helper activities such as PickActivity,
 * ScanActivity, WXPayEntryActivity and BridgeActivity are built on their own, and their results
 * are fed back with receiveResult. The tests therefore follow Android's order: start for result,
 * answer, then deliver the result.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.huantansheng.easyphotos.PickActivity;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;
import com.obberex.ynzzg.activity.HomeActivity;
import com.obberex.ynzzg.activity.common.ScanActivity;
import com.obberex.ynzzg.activity.common.WebViewActivity;
import com.obberex.ynzzg.activity.login.CancelAccountActivity;
import com.obberex.ynzzg.activity.user.AboutActivity;
import com.obberex.ynzzg.utils.Utils;
import com.obberex.ynzzg.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

public class WebViewTest extends AppTest {
    /**
     * Only this address, with or without a query, stays inside the WebView; other hosts, and the
     * same host on another port, go out to a browser intent.
     */
    private static final String PAGE = "http://api.host.example:9824/page";

    /**
     * setup() runs create, start and resume, so the initial load of url has already happened when
     * this returns.
     */
    private WebViewActivity open(boolean hideNaviBar) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "标题").putExtra("url", PAGE)
                .putExtra("hideNaviBar", hideNaviBar);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void titleBarAndUrlRules() {
        assertEquals(View.GONE, open(true).findViewById(R.id.top).getVisibility());
        WebViewActivity page = open(false);
        assertEquals("标题", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView web = webViewOf(page);
        assertEquals(PAGE, lastUrl(web));
        String[][] outside = {{"tel:10086", Intent.ACTION_DIAL, "tel:10086"},
                {"browser:http://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"},
                {"weixin://wap/pay?id=1", Intent.ACTION_VIEW, "weixin://wap/pay?id=1"},
                {"http://a.example:808/x", Intent.ACTION_VIEW, "http://a.example:808/x"},
                {"http://a.example/x", Intent.ACTION_VIEW, "http://a.example/x"}};
        for (String[] rule : outside) {
            // Returning true tells the WebView that the activity handled the URL, so the WebView
            // does not load it itself.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, rule[0]));
            Intent started = nextStarted();
            assertEquals(rule[1], started.getAction());
            assertEquals(rule[2], started.getDataString());
        }
        // A colon inside the query still counts as the same page, and the URL is loaded in place.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "?at=10:30");
        assertEquals(PAGE + "?at=10:30", lastUrl(web));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shop://callbackIndex");
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("tabIndex", 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shop://callback");
        assertTrue(page.isFinishing());
    }

    @Test
    public void bridgeOpensPagesDialsAndColoursTheStatusBar() throws Exception {
        WebViewActivity page = open(false);
        WebView web = webViewOf(page);
        js(web, "doTel", "10086");
        assertEquals("tel:10086", nextStarted().getDataString());
        // toPage turns each field of the JSON object into an extra of the matching type: "from"
        // becomes a String, "count" an int and "on" a boolean.
        js(web, "toPage", AboutActivity.class.getName(), "{\"from\":\"h5\",\"count\":2,\"on\":true}");
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("h5", about.getStringExtra("from"));
        assertEquals(2, about.getIntExtra("count", 0));
        assertTrue(about.getBooleanExtra("on", false));
        // toPage starts nothing when the target is CancelAccountActivity. That screen is reached
        // through cancelAccount instead, which first shows the login prompt and opens it only once
        // a user is logged in.
        js(web, "toPage", CancelAccountActivity.class.getName(), "{}");
        assertEquals(null, nextStarted());
        js(web, "cancelAccount");
        assertEquals("请先登录", toast());
        login("13800000020");
        js(web, "cancelAccount");
        assertEquals(CancelAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        js(web, "setStatusColor", "#FF0000", true);
        // The string #FF0000 must end up as exactly Color.RED on the window's status bar.
        assertEquals(Color.RED, page.getWindow().getStatusBarColor());
        js(web, "back");
        assertTrue(page.isFinishing());
    }

    @Test
    public void payHandsWeChatTheRequestAndThePageGetsTheResult() throws Exception {
        login("13800000021");
        WebView web = webViewOf(open(true));
        // The amount string 0.5 reaches the server as 50 in the order's fen field, so it is
        // multiplied by 100.
        js(web, "WXPay", "B7", "0.5", "tools");
        waitUntil(() -> !WeChat.sent.isEmpty());
        assertEquals(50, server.orders.get(server.orders.size() - 1).get("fen"));
        // The PayReq handed to WeChat carries the prepay id of the order the server just created.
        assertTrue(((PayReq) WeChat.sent.get(0)).prepayId.startsWith("wx"));
        // In the WeChat SDK, 0 means success and -2 means the user cancelled. For both codes
        // WXPayEntryActivity finishes at once, and the page receives payResponse with that code.
        for (int errCode : new int[]{0, -2}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            android.os.Bundle extras = new android.os.Bundle();
            // toBundle writes the response in the form WeChat's callback intent carries, so
            // WXPayEntryActivity reads it as if WeChat had returned it.
            resp.toBundle(extras);
            assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class,
                    new Intent(app, WXPayEntryActivity.class).putExtras(extras)).setup().get().isFinishing());
            assertEquals("javascript:payResponse('" + errCode + "')", lastUrl(web));
        }
    }

    @Test
    public void downloadsGoToDownloadManagerAndVideoPlaysFullScreen() {
        WebViewActivity page = open(true);
        page.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // as the manifest asks
        WebView web = webViewOf(page);
        // The download URL becomes the first DownloadManager request, whatever the zero-length
        // headers and mime type.
        shadowOf(web).getDownloadListener().onDownloadStart("http://a.example/files/price.pdf", "", "", "application/pdf", 10);
        android.app.DownloadManager downloads = page.getSystemService(android.app.DownloadManager.class);
        assertEquals(Uri.parse("http://a.example/files/price.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // Showing custom video switches to landscape, and hiding it restores the earlier portrait
        // setting that was set above.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(page), () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
    }

    /**
     * Written by the chooser callback; the cancel case checks that the activity answers with null
     * rather than leaving the callback unanswered.
     */
    private Uri[] chosen;

    private WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Test
    public void fileChooserTakesAPhotoOrAVideoAndGivesNothingOnCancel() throws Exception {
        WebViewActivity page = open(true);
        WebView web = webViewOf(page);
        ValueCallback<Uri[]> callback = uris -> chosen = uris;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*"));
        // For images, a popup offers camera and cancel. The camera item starts PickActivity for a
        // result, and PickActivity in turn starts IMAGE_CAPTURE with an EXTRA_OUTPUT uri.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        PickActivity camera = Robolectric.buildActivity(PickActivity.class, pick.intent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Content is written to the capture uri before RESULT_OK is reported, so PickActivity
        // finds a file there.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("jpeg".getBytes());
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // PickActivity's own result is passed on to the page, which hands the callback exactly one
        // file: uri.
        shadowOf(page).receiveResult(pick.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(1, chosen.length);
        assertEquals("file", chosen[0].getScheme());

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*"));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_cancel).performClick();
        assertEquals(null, chosen);

        grant(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("video/*"));
        ShadowActivity.IntentForResult record = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(page).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, chosen);
    }

    @Test
    public void locationIsCheckedAgainstTheCircleAndSentToThePage() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The device stands at 23.1291, 113.2644. A centre at 23.1300 lies 0.0009° of latitude
        // away, about 100 m since 1° is about 111 km, which is inside a radius of 200. A centre at
        // 23.1400 lies 0.0109° away, about 1.2 km, which is outside. This also shows the radius is
        // in metres.
        here.setLatitude(23.1291);
        here.setLongitude(113.2644);
        here.setTime(1);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String[][] calls = {{"checkLocation", "23.1300", "113.2644", "200", "checkLocationCallBack(true)"},
                {"checkLocation", "23.1400", "113.2644", "200", "checkLocationCallBack(false)"},
                {"didLocationAction", "androidSetLocation(113.2644,23.1291)"}};
        WebView web = webViewOf(open(true));
        for (String[] call : calls) {
            // The entries between the method name and the last entry are the arguments; the last
            // entry is the JavaScript call expected back.
            js(web, call[0], (Object[]) java.util.Arrays.copyOfRange(call, 1, call.length - 1));
            waitUntil(() -> ("javascript:" + call[call.length - 1]).equals(lastUrl(web)));
        }
    }

    @Test
    public void refusedLocationOffersTheSettingsAndSendsZeros() throws Exception {
        // The permission request runs through BridgeService, so the service is built and its
        // binder registered for bindService; otherwise no BridgeActivity would be started.
        android.os.IBinder bridge = Robolectric.buildService(BridgeService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, BridgeService.class), bridge);
        WebView web = webViewOf(open(true));
        js(web, "didLocationAction");
        Intent[] ask = new Intent[1];
        waitUntil(() -> (ask[0] = nextStarted()) != null);
        // -1 is PackageManager.PERMISSION_DENIED. Denying location brings up an AlertDialog that
        // offers the settings.
        Robolectric.buildActivity(BridgeActivity.class, ask[0]).setup().get().onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        waitUntil(() -> dialog() instanceof AlertDialog);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining the settings sends quoted zeros, unlike the unquoted numbers sent when a fix
        // is found.
        waitUntil(() -> "javascript:androidSetLocation('0','0')".equals(lastUrl(web)));
    }

    @Test
    public void scanReturnsTheCodeToThePage() throws Exception {
        grant(Manifest.permission.CAMERA);
        WebViewActivity page = open(true);
        js(webViewOf(page), "doScan");
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        // The page must use request code 10005 when it starts the scanner.
        assertEquals(10005, scan.requestCode);
        // ScanActivity starts a camera capture of its own, and the QR image written to its output
        // uri is what it decodes.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        Intent[] capture = new Intent[1];
        waitUntil(() -> (capture[0] = shadowOf(scanner).getNextStartedActivity()) != null);
        Bitmap code = Utils.createQRCodeAddLogo("http://trace.example/a/code/P123456789", 300, 300, null);
        try (OutputStream out = app.getContentResolver().openOutputStream(capture[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A result carrying this resultContent makes no call to the page: the last URL stays PAGE.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("resultContent", "a/b/c/d/e/f/g/P12"));
        assertEquals(PAGE, lastUrl(webViewOf(page)));
        shadowOf(scanner).receiveResult(capture[0], Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // After the capture is decoded, the page gets onScanResult with a value that the activity
        // derives from the scanned text, not the raw text.
        assertEquals("javascript:onScanResult('PD20123456')", lastUrl(webViewOf(page)));
    }

    @Test
    public void printWritesEscPosToThePairedPrinter() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        WebView web = webViewOf(open(true));
        String json = "{\"title\":\"小票\",\"content\":\"化肥 x1\"}";
        // Three states are tried in turn: Bluetooth off, on but with no bonded device, and one
        // bonded printer. The first two end in a toast, and the last shows a list of devices to
        // pick from.
        shadowOf(adapter).setEnabled(false);
        js(web, "print", json);
        waitUntil(() -> "请先打开蓝牙".equals(toast()));
        shadowOf(adapter).setEnabled(true);
        js(web, "print", json);
        waitUntil(() -> toast().startsWith("没有已配对"));
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        js(web, "print", json);
        waitUntil(() -> dialog() instanceof AlertDialog);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> "打印完成".equals(toast()));

        // The expected stream places fixed command bytes around the title and the content; both
        // are encoded as GBK and each ends with a newline.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11});
        expected.write("小票\n".getBytes(Charset.forName("GBK")));
        expected.write(new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x61, 0x00});
        expected.write("化肥 x1\n".getBytes(Charset.forName("GBK")));
        expected.write(new byte[]{0x1B, 0x64, 0x03});
        // readNBytes reads exactly as many bytes as expected, so the comparison does not wait for
        // the stream to end.
        byte[] sent = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink()
                .readNBytes(expected.size());
        assertArrayEquals(expected.toByteArray(), sent);
    }
}
