/*
 * Drives SplashActivity and LoginActivity under Robolectric. It checks how the splash screen
 * caches its image and routes to login or home, then the consent dialog, the SMS-code countdown,
 * the order of field checks and a full login. Each test builds an activity with setup() and then
 * either advances the main looper with idleFor, which fires delayed tasks, or polls with waitUntil
 * for work that finishes off the main thread, such as the image download and server calls. The
 * class subscribes itself to EventBus only around the successful login, so events holds just the
 * posts made by that login.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.hmc.bean.MessageEvent;
import com.obberex.ynzzg.activity.HomeActivity;
import com.obberex.ynzzg.activity.SplashActivity;
import com.obberex.ynzzg.activity.login.LoginActivity;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.obberex.ynzzg.http.HttpConstants;
import com.obberex.ynzzg.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SplashLoginTest extends AppTest {
    /**
     * Filled by onEvent, and only while the test is registered with EventBus, which happens
     * between the register and unregister calls of the last test.
     */
    private final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Test
    public void splashShowsBundledImageCachesTheNewOneAndOpensLogin() throws Exception {
        new File(app.getExternalCacheDir(), "splash_img.jpg").delete(); // a first launch: Robolectric may keep this folder
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView background = splash.findViewById(R.id.iv_bg);
        // Before any download has finished, the background must still be the bundled resource;
        // Robolectric records which resource id the drawable came from.
        assertEquals(R.mipmap.splash_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        File cached = new File(splash.getExternalCacheDir(), "splash_img.jpg");
        // The file is compared only once its length matches the server's splash.png, because
        // reading it while the download is still writing would give a partial array.
        waitUntil(() -> cached.length() == server.file("splash.png").length);
        assertArrayEquals(server.file("splash.png"), Files.readAllBytes(cached.toPath()));

        // The splash screen hands over within one simulated second; idleFor runs every main-looper
        // task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash screen passes goMain as true, and the last test shows that this extra makes
        // LoginActivity open HomeActivity after logging in.
        assertTrue(next.getBooleanExtra("goMain", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpensHomeWhenLoggedIn() throws Exception {
        // With a user already logged in, the same one-second wait leads to HomeActivity instead of
        // LoginActivity.
        login("13800000001");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void consentLinksOpenPagesAndAgreeingIsRemembered() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView content = dialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first link must open the user agreement and the second the privacy page; each one is
        // read back as the url extra of the next started intent.
        links[0].onClick(content);
        assertEquals(HttpConstants.USER_AGREEMENT, nextStarted().getStringExtra("url"));
        links[1].onClick(content);
        assertEquals(HttpConstants.PRIVACY, nextStarted().getStringExtra("url"));

        // Confirming does three things: it ticks the checkbox, stores agreementIsAccept, and
        // registers the WeChat app id once.
        dialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox)).isChecked());
        assertTrue(PreferenceUtils.getPrefBoolean(app, "agreementIsAccept", false));
        assertEquals(List.of(app.getString(R.string.wx_app_id)), WeChat.registered);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Once consent is stored, a new LoginActivity shows no dialog fragment, but it still
        // registers with WeChat, so the list grows to two entries.
        assertTrue(again.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(2, WeChat.registered.size());
    }

    @Test
    public void refusingConsentClosesAndBackTwiceLeaves() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.app.Dialog dialog = dialog();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The dialog consumes the back key. The first press only shows the exit toast and starts
        // nothing.
        assertTrue(dialog.dispatchKeyEvent(back));
        assertEquals(app.getString(R.string.exist_confirm), toast());
        assertNull(nextStarted());
        // The second press comes 1.5 simulated seconds after the first, so the code must still
        // count it as a second press at that gap; it then starts the home screen and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        dialog.dispatchKeyEvent(back);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(login.isFinishing());

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Refusing closes the activity and leaves agreementIsAccept unset.
        dialog().findViewById(R.id.tv_refuse).performClick();
        assertTrue(second.isFinishing());
        assertFalse(PreferenceUtils.getPrefBoolean(app, "agreementIsAccept", false));
    }

    @Test
    public void smsCodeIsSentAndResendCountsDown() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000002");
        View fetch = login.findViewById(R.id.login_verify_code_fetch_btn);
        TextView resend = login.findViewById(R.id.login_verify_code_resend_btn);
        fetch.performClick();
        waitUntil(() -> resend.getVisibility() == View.VISIBLE);
        // The server issued a six-digit code for this number.
        assertEquals(6, server.codeFor("13800000002").length());
        assertEquals(View.GONE, fetch.getVisibility());
        assertEquals("60s后重新获取", resend.getText().toString());
        // The label starts at 60s. After 30 simulated seconds it reads 30s, and after 31 more, 61
        // in all, the countdown has ended: the fetch button shows again and the resend label is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s后重新获取", resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, fetch.getVisibility());
        assertEquals(View.GONE, resend.getVisibility());
    }

    @Test
    public void loginChecksItsFieldsInOrder() {
        PreferenceUtils.setPrefBoolean(app, "agreementIsAccept", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_login_mobile);
        // Each row fixes only the field that the row before it failed on: no phone, a ten-digit
        // phone, no code, and then a valid phone and code with the checkbox unticked. The stored
        // preference keeps the dialog away but does not tick the box, so the last row reaches the
        // consent check.
        String[][] cases = {{"", "", "请输入手机号"}, {"1380000000", "", "请输入正确的手机号"},
                {"13800000003", "", "请输入验证码"}, {"13800000003", "123456", "请确认已阅读并同意《用户协议》及《隐私政策》"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            ((EditText) login.findViewById(R.id.et_login_verify_code)).setText(c[1]);
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(c[2], toast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // None of the rejected attempts may log a user in.
        assertFalse(LoginUserMgr.getInstance().isLogin());
    }

    @Test
    public void loginSavesTheUserPostsTheEventAndOpensHome() throws Exception {
        PreferenceUtils.setPrefBoolean(app, "agreementIsAccept", true);
        Intent intent = new Intent(app, LoginActivity.class).putExtra("goMain", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000004");
        login.findViewById(R.id.login_verify_code_fetch_btn).performClick();
        waitUntil(() -> server.codeFor("13800000004") != null);
        ((EditText) login.findViewById(R.id.et_login_verify_code)).setText("000000".equals(server.codeFor("13800000004")) ? "111111" : "000000");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        // The code typed above is chosen so that it never matches the server's code (111111 when
        // the real one is 000000, otherwise 000000), so this first attempt must always fail with
        // the wrong-code toast.
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "验证码错误".equals(toast()));

        ((EditText) login.findViewById(R.id.et_login_verify_code)).setText(server.codeFor("13800000004"));
        // The test registers only now, so that events.get(0) is the first post made by the
        // successful login, which must carry flag 103.
        EventBus.getDefault().register(this);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes asynchronously; the activity finishing marks the end, and only after that
        // are the toast, the stored user and the started intent checked.
        waitUntil(login::isFinishing);
        EventBus.getDefault().unregister(this);
        assertEquals("登录成功", toast());
        assertTrue(LoginUserMgr.getInstance().isLogin());
        assertEquals("13800000004", LoginUserMgr.getInstance().getMobile());
        assertEquals(103, events.get(0).getFlag());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
