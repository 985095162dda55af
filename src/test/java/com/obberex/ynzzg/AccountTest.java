/*
 * Drives the account screens against the backend server that AppTest starts: cancelling an account
 * with an SMS code, the about page, profile edits, avatar upload and the collection QR code. Where
 * a user is needed, a test logs in through AppTest.login, which stores the session the screens
 * read. Activities are built with Robolectric and driven by clicks and typed text. Replies from
 * the network arrive on background threads and are posted to the main looper, so assertions that
 * depend on them go through waitUntil rather than running at once.
 */
package com.obberex.ynzzg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.huantansheng.easyphotos.PickActivity;
import com.obberex.ynzzg.activity.HomeActivity;
import com.obberex.ynzzg.activity.common.CollectionCodeActivity;
import com.obberex.ynzzg.activity.login.CancelAccountActivity;
import com.obberex.ynzzg.activity.user.AboutActivity;
import com.obberex.ynzzg.activity.user.UserProfileActivity;
import com.obberex.ynzzg.core.LoginUserMgr;
import com.obberex.ynzzg.http.HttpConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

public class AccountTest extends AppTest {
    private static String text(Activity activity, int id) {
        // The view found by id is cast to TextView, so the id must name a TextView or a subclass
        // such as EditText.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cancellingTheAccountLogsOutAndGoesHome() throws Exception {
        login("13800000030");
        CancelAccountActivity cancel = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        // The mobile field shows the logged-in number and is disabled, so the code can only go to
        // that number.
        assertEquals("13800000030", text(cancel, R.id.et_login_mobile));
        assertFalse(cancel.findViewById(R.id.et_login_mobile).isEnabled());
        cancel.findViewById(R.id.login_verify_code_fetch_btn).performClick();
        // The code request is asynchronous; waiting until the server holds a code for the number
        // makes the next line type a real one.
        waitUntil(() -> server.codeFor("13800000030") != null);
        ((EditText) cancel.findViewById(R.id.et_login_verify_code)).setText(server.codeFor("13800000030"));
        cancel.findViewById(R.id.navi_right).performClick();
        // navi_right submits the cancellation; the activity finishing marks that the server reply
        // was handled.
        waitUntil(cancel::isFinishing);
        assertEquals("账号已注销", toast());
        // After cancellation the session is cleared and the home screen is the next activity
        // started.
        assertFalse(LoginUserMgr.getInstance().isLogin());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionTheAgreementsAndDialsService() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于我们", text(about, R.id.navi_title_txt));
        assertEquals("V1.1.1", text(about, R.id.tv_version));
        TextView agreement = about.findViewById(R.id.tv_agreement);
        Spanned links = (Spanned) agreement.getText();
        // Index 1 picks the second clickable span in the agreement text, which opens a page whose
        // url extra is the privacy address.
        links.getSpans(0, links.length(), ClickableSpan.class)[1].onClick(agreement);
        assertEquals(HttpConstants.PRIVACY, nextStarted().getStringExtra("url"));
        about.findViewById(R.id.click_customer_service_contact).performClick();
        // The service row starts a dial intent whose data is a tel URI.
        assertEquals("tel:4000000000", nextStarted().getDataString());
    }

    @Test
    public void profileShowsTheShopAndSavesEdits() throws Exception {
        login("13800000031");
        org.robolectric.android.controller.ActivityController<UserProfileActivity> screen =
                Robolectric.buildActivity(UserProfileActivity.class).setup();
        UserProfileActivity profile = screen.get();
        // The shop name arrives from the server after setup, so the test waits for it instead of
        // asserting at once.
        waitUntil(() -> "商家0031".equals(text(profile, R.id.tv_profile_user_name)));
        assertEquals("13800000031", text(profile, R.id.tv_profile_user_mobile));
        // Each row is {clicked row id, expected input type, expected maximum length}: the name
        // editor takes text capped at 15 characters, the phone editor digits capped at 11.
        int[][] rows = {{R.id.layout_profile_user_name, InputType.TYPE_CLASS_TEXT, 15}, {R.id.ll_phone, InputType.TYPE_CLASS_NUMBER, 11}};
        for (int[] row : rows) {
            profile.findViewById(row[0]).performClick();
            // dialog() runs pending work first, so it returns the editor opened by this click; the
            // loop ends with the phone editor still showing.
            EditText input = dialog().findViewById(R.id.et_content);
            assertEquals(row[1], input.getInputType());
            // The length filter is expected to be the first filter on the field.
            assertEquals(row[2], ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        }
        ((EditText) dialog().findViewById(R.id.et_content)).setText("13900000000");
        dialog().findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> "13900000000".equals(text(profile, R.id.tv_profile_user_mobile)));
        for (int i = 0; i < 10; i++) { // resumed, the contact phone stays whichever answer comes last
            // Each resume fetches the user again and replaces the stored object, so a new object
            // identity shows a reply has landed; the extra 100 ms lets a later reply land too
            // before the number is checked.
            Object shown = LoginUserMgr.getInstance().getUserInfo();
            screen.pause().resume();
            waitUntil(() -> LoginUserMgr.getInstance().getUserInfo() != shown);
            Thread.sleep(100);
            waitUntil(() -> "13900000000".equals(text(profile, R.id.tv_profile_user_mobile)));
        }
    }

    @Test
    public void avatarIsPickedUploadedAndSaved() throws Exception {
        login("13800000032");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.iv_user_avatar).performClick();
        // The avatar click starts the album picker for a result; the test builds that PickActivity
        // from the same intent to play the pick through.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        PickActivity album = Robolectric.buildActivity(PickActivity.class, pick.intent).setup().get();
        Intent choose = shadowOf(album).getNextStartedActivity();
        // The album hands picking to a system GET_CONTENT chooser, answered below with a file URI.
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        File picked = new File(app.getFilesDir(), "face.jpg");
        // The picked file holds four known bytes, so the upload can be compared byte for byte on
        // the server.
        Files.write(picked.toPath(), "face".getBytes());
        shadowOf(album).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The album's result code and intent are fed back to the profile, as the framework would
        // deliver them to onActivityResult.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        waitUntil(() -> "操作成功".equals(toast()));
        String url = LoginUserMgr.getInstance().getUserInfo().getAvatar();
        // The server keeps uploads under the last path segment of the avatar URL.
        assertArrayEquals("face".getBytes(), server.file(url.substring(url.lastIndexOf('/') + 1)));

        // Clearing the stored avatar and opening the profile again checks that the URL is restored
        // from the server, not from memory.
        LoginUserMgr.getInstance().getUserInfo().setAvatar(null);
        Robolectric.buildActivity(UserProfileActivity.class).setup();
        waitUntil(() -> url.equals(LoginUserMgr.getInstance().getUserInfo().getAvatar()));
    }

    @Test
    public void collectionCodeShowsThePayUrlSavesItAndExplains() throws Exception {
        String userId = login("13800000033").getUserId();
        // Storage permission is granted up front so the save below reaches the public folder.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CollectionCodeActivity code = Robolectric.buildActivity(CollectionCodeActivity.class).setup().get();
        ImageView qr = code.findViewById(R.id.iv_qr_code);
        // The QR code is drawn after the pay link is fetched, so the test waits until the view
        // holds a bitmap.
        waitUntil(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals("商家0033", text(code, R.id.tv_user_name));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The drawn pixels are read back and decoded with ZXing, proving the image carries the pay
        // link with this user's id as merchant.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals("http://pay.example:28107/bothPay/pay?merchant=" + userId, new MultiFormatReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        code.findViewById(R.id.code_save).performClick();
        waitUntil(() -> "保存成功，请至相册查看".equals(toast()));
        // The save goes to the public DCIM folder with a fixed name prefix; only the first listed
        // file is checked.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertTrue(saved[0].getName().startsWith("云农资收款码"));

        code.findViewById(R.id.code_desc).performClick();
        Dialog desc = dialog();
        desc.findViewById(R.id.tv_confirm).performClick();
        // Confirming closes the explanation dialog.
        waitUntil(() -> !desc.isShowing());
    }
}
