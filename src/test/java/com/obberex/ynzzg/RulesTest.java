/*
 * Checks small helpers one by one: version comparison, phone and blank checks, HTML tag rewriting,
 * provider URIs, back-key passing, saved login and click debouncing. Each test runs against a
 * fresh Robolectric app, and the checks report problems through toasts that the test reads back.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obberex.ynzzg.activity.common.WebViewActivity;
import com.obberex.ynzzg.bean.user.LoginUserInfo;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.obberex.ynzzg.utils.ViewExtKt;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import kotlin.Unit;

public class RulesTest extends AppTest {
    @Test
    public void versionsCompareByTheFirstDifferingPart() {
        // Parts compare as numbers, so 10 beats 9; a leading V is ignored, a missing part ranks
        // lower, and null compares equal.
        assertEquals(-1, ExpandKt.compareVersionNumbers("1.1.1", "1.2.0"));
        assertEquals(1, ExpandKt.compareVersionNumbers("1.10.0", "1.9.9"));
        assertEquals(0, ExpandKt.compareVersionNumbers("1.1.1", "V1.1.1"));
        assertEquals(-1, ExpandKt.compareVersionNumbers("1.1", "1.1.1"));
        assertEquals(0, ExpandKt.compareVersionNumbers("1.1.1", null));
    }

    @Test
    public void phoneAndBlankChecksSayWhatIsWrong() {
        TextView field = new TextView(app);
        field.setHint("请输入手机号");
        // Both checks return true when the field is wrong; a blank field toasts its own hint.
        assertTrue(ExpandKt.checkBlank(field));
        assertTrue(ExpandKt.checkPhone(field));
        assertEquals("请输入手机号", toast());
        // Ten digits, and eleven digits not starting with 1, are both rejected with the format
        // toast.
        for (String wrong : new String[]{"1380000000", "23800000000"}) {
            field.setText(wrong);
            assertTrue(ExpandKt.checkPhone(field));
            assertEquals("请输入正确格式的手机号", toast());
        }
        field.setText("13800000000");
        assertFalse(ExpandKt.checkPhone(field) || ExpandKt.checkBlank(field));
    }

    @Test
    public void htmlTagsAreFittedOrDropped() {
        String html = "<p><img src=\"a.png\" width=\"10\" height=\"20\" /><a href=\"x\">店铺</a></p>";
        // img loses its size attributes and gets full width, links are unwrapped to their text,
        // and dropHtmlTag keeps only the text.
        assertEquals("<p><img width=\"100%\"  src=\"a.png\" />店铺</p>", ExpandKt.parseHtmlTag(html));
        assertEquals("店铺", ExpandKt.dropHtmlTag(html));
    }

    @Test
    public void filesAreSharedThroughTheProviderAndDialogsPassBackOn() {
        // A file under the cache folder maps to the cache root of the app's provider authority.
        assertEquals("content://com.obberex.ynzzg.provider/cache/update.apk",
                ExpandKt.getFileUri(app, new File(app.getCacheDir(), "update.apk")).toString());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Dialog dialog = new Dialog(page);
        // The listener passes back keys from the dialog on to the activity.
        ExpandKt.addOnBackClickListener(dialog, page);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(dialog.dispatchKeyEvent(back));
        assertTrue(back.getFlags() == KeyEvent.FLAG_START_TRACKING); // the activity's onKeyDown took it
    }

    @Test
    public void loginIsKeptAcrossRestartsUntilLogout() {
        LoginUserInfo user = new LoginUserInfo();
        user.setUserId("7");
        user.setPhone("13800000040");
        LoginUserMgr.getInstance().setToken("t-7");
        LoginUserMgr.getInstance().loginSuccess(user);
        // init reloads the saved login, so the user survives a restart; after userLogout, init
        // finds none.
        LoginUserMgr.getInstance().init(app);
        assertTrue(LoginUserMgr.getInstance().isLogin());
        assertEquals("13800000040", LoginUserMgr.getInstance().getMobile());
        assertEquals("7", LoginUserMgr.getInstance().getUserId());
        LoginUserMgr.getInstance().userLogout();
        LoginUserMgr.getInstance().init(app);
        assertFalse(LoginUserMgr.getInstance().isLogin());
    }

    @Test
    public void clicksWithinTheIntervalRunOnce() {
        View button = new View(app);
        int[] runs = {0};
        ViewExtKt.clickWithTrigger(button, 600, view -> {
            runs[0]++;
            return Unit.INSTANCE;
        });
        // The first click runs because no click has run yet; the second comes at the same instant
        // and is dropped.
        button.performClick();
        button.performClick();
        assertEquals(1, runs[0]);
        // Under Robolectric, 600 ms of looper time moves elapsedRealtime forward by exactly the
        // interval, which the >= check accepts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        button.performClick();
        assertEquals(2, runs[0]);
    }
}
