/*
 * Robolectric tests of the account screens: SMS-code registration, password login, the profile
 * page with its purchases and logout, nickname and password changes, purchase history, and picking
 * a profile image. Each test runs against the API server that AppTestBase starts. Most tests set
 * up a user with loginAs and server-side purchases with buyByCard, then drive activities built
 * from the intents their predecessors fire. Background work in the activities is awaited with
 * waitFor, which keeps idling the main looper. Outcomes are read from toasts, view text, the
 * AppConfing preferences and the yx_buylogs SQLite table.
 */
package com.zj0579.cunlei.yxxj;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SqliteDB;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Idles the main looper first so a toast already posted to it is shown before the latest
     * toast's text is read. It only suits toasts raised by work that is already queued; toasts
     * that follow a server reply are awaited with waitFor instead.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers the card on the server under password "pwd" and redeems it at once through the API
     * for chapter ceId. No screen of the app takes part, so any local row for the purchase must
     * come from a later sync or login.
     */
    private void buyByCard(String card, int ceId) {
        server.addCard(card, "pwd");
        new PadHttp(context).GET("pay/index?card_no=" + card + "&card_pwd=pwd&ce_id=" + ceId);
    }

    /**
     * Without a stored user the home's login area opens LoginActivity; with one it opens
     * MyActivity instead, as the profile test relies on. This helper therefore only works while
     * logged out.
     */
    private LoginActivity openLoginFromHome(ClasslistActivity home) {
        home.layout_login.performClick();
        return start(LoginActivity.class, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        final LoginActivity login = openLoginFromHome(start(ClasslistActivity.class, new Intent()));
        login.edittext_mobile.setText("13900000001");
        // Requesting a code starts a countdown on text_getcode, and seeing 59 and then 58 seconds
        // proves it ticks down once a second.
        login.getcode(null);
        waitFor(() -> login.text_getcode.getText().toString().equals("59秒"));
        waitFor(() -> login.text_getcode.getText().toString().equals("58秒"));
        String code = server.smsCode("13900000001");
        // A second request during the countdown must not send a new code: after a short pause the
        // server still holds the first one.
        login.getcode(null);
        Thread.sleep(300);
        assertEquals(code, server.smsCode("13900000001"));

        login.edittext_nick.setText("小明");
        login.clickReg(null);
        // A nickname alone, with no code, counts as an empty form. The check runs before any
        // request, so toast() can read the message at once.
        assertEquals("注册表单不能为空", toast());
        // The wrong code is chosen so it surely differs from the real one: 1111 when the sent code
        // happens to be 0000, else 0000.
        login.edittext_code.setText(code.equals("0000") ? "1111" : "0000");
        login.clickReg(null);
        // The rejection comes from the server reply on a background request, so the toast is
        // awaited rather than read at once.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        login.edittext_code.setText(code);
        login.clickReg(null);
        waitFor(login::isFinishing);
        // A successful registration finishes LoginActivity with result code 200 and stores the new
        // user in AppConfing. The id is 1 because each test gets a fresh server, whose first user
        // this is.
        assertEquals(200, shadowOf(login).getResultCode());
        AppConfing config = new AppConfing(context);
        assertEquals(1, config.userid);
        assertEquals("小明", config.nickname);
        assertFalse(config.token.isEmpty());

        // The countdown ends with the button label back to 验证码; waitFor's 75-second limit leaves
        // room for the whole minute.
        waitFor(() -> login.text_getcode.getText().toString().equals("验证码"));

        // The agreement link opens yhxyActivity, and the page its web view loads is checked.
        login.yhxyclick(null);
        yhxyActivity agreement = start(yhxyActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals("http://webapp.example/protocol.html", shadowOf(agreement.webview_cont).getLastLoadedUrl());
    }

    @Test
    public void loginStoresProfileAndPurchasesAndHomeShowsThem() throws Exception {
        // On the server this creates a user who owns chapter 11 and has 7 points. Locally it
        // clears the preferences so the app is logged out, and adds a buylog row of another user
        // (id 99, user 5, chapter 12) that the login has to displace.
        loginAs("13900000002", "secret2");
        buyByCard("C1", 11);
        new PadHttp(context).GET("myinfo/addstar?number=7");
        new AppConfing(context).write().clear().commit();
        new SqliteDB(context).dbwriteable().execSQL("insert into yx_buylogs (id, user_id, ce_id) values (99, 5, 12)");

        ActivityController<ClasslistActivity> home = Robolectric.buildActivity(ClasslistActivity.class).setup();
        final LoginActivity login = openLoginFromHome(home.get());
        login.text_login.performClick();
        login.clickLogin(null);
        // Empty mobile and password are refused locally, before any request.
        assertEquals("登录手机号和密码不能为空", toast());
        login.edittext_mobile_login.setText("13900000002");
        login.edittext_password.setText("wrong12");
        login.clickLogin(null);
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        login.edittext_password.setText("secret2");
        login.clickLogin(null);
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
        // After login the local buylogs hold only the server's purchase: row 99 is gone, and the
        // single row is chapter 11 with buy_type 1, the type a card purchase is recorded with.
        Cursor buylogs = new SqliteDB(context).dbreadable().rawQuery("select ce_id, buy_type from yx_buylogs", null);
        assertEquals(1, buylogs.getCount());
        buylogs.moveToFirst();
        assertEquals(11, buylogs.getInt(0));
        assertEquals(1, buylogs.getInt(1));

        // Cycling the home activity through pause and resume makes it show the stored profile
        // again, now with the server's nickname and the 7 points.
        home.pause().resume().postResume();
        assertEquals("宝宝", home.get().text_nickname.getText().toString());
        assertEquals("7", home.get().text_jifen.getText().toString());
    }

    @Test
    public void profileShowsPurchasesOpensItsScreensAndLogsOut() throws Exception {
        loginAs("13900000003", "secret3");
        buyByCard("C1", 11);
        buyByCard("C2", 13);
        ActivityController<ClasslistActivity> home = Robolectric.buildActivity(ClasslistActivity.class).setup();
        // With a user stored, the home's login area leads to MyActivity rather than LoginActivity.
        home.get().layout_login.performClick();
        final MyActivity my = start(MyActivity.class, shadowOf(home.get()).getNextStartedActivity());
        // The last slot filling in marks the end of the screen's load. buyByCard only reached the
        // server, so no local rows exist and slot 1 shows the empty-state text.
        waitFor(() -> my.text_buylog4.getText().length() > 0);
        // Local rows come from the sync or login; here the test puts the server's two purchases in.
        assertEquals("未购买课程", my.text_buylog1.getText().toString());
        assertEquals(0xFFC8C8C8, ((ColorDrawable) my.text_buylog1.getBackground()).getColor());

        // The table gets three rows: two of user 1 and one of user 2, which the screen must leave
        // out. The reopened screen shows id 2 (速学) before id 1 (识字), and slot 3 stays empty.
        new SqliteDB(context).dbwriteable().execSQL("insert into yx_buylogs (id, user_id, course_name, ce_name) values (1, 1, '识字', '识字第一章'), (2, 1, '速学', '速学第一章'), (3, 2, '拼音', '拼音')");
        final MyActivity again = start(MyActivity.class, new Intent());
        waitFor(() -> again.text_buylog3.getText().length() > 0);
        assertEquals("速学 速学第一章", again.text_buylog1.getText().toString());
        assertEquals("识字 识字第一章", again.text_buylog2.getText().toString());
        assertEquals("未购买课程", again.text_buylog3.getText().toString());
        assertEquals("宝宝", again.text_nickname.getText().toString());

        // Each button opens its own screen. started() takes the latest started intent off the
        // queue, so each check sees only the click just before it.
        again.findViewById(R.id.image_editpass).performClick();
        assertEquals(PasswordActivity.class.getName(), started(again).getComponent().getClassName());
        again.findViewById(R.id.image_buyhistory).performClick();
        assertEquals(BuylogsActivity.class.getName(), started(again).getComponent().getClassName());
        again.clickeditnick(null);
        assertEquals(NicknameActivity.class.getName(), started(again).getComponent().getClassName());

        // Logout asks first. The negative button keeps user 1 stored, while the positive one
        // finishes the screen, resets userid to 0 and empties yx_buylogs. After that the home
        // screen shows guest mode once it resumes.
        again.clicklogout(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new AppConfing(context).userid);
        again.clicklogout(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertEquals(0, new AppConfing(context).userid);
        assertEquals(0, new SqliteDB(context).dbreadable().rawQuery("select * from yx_buylogs", null).getCount());
        home.pause().resume().postResume();
        assertEquals("游客模式", home.get().text_nickname.getText().toString());
    }

    @Test
    public void nicknameAndPasswordChange() throws Exception {
        loginAs("13900000004", "secret4");
        final NicknameActivity nickname = start(NicknameActivity.class, new Intent());
        nickname.edittext_nickname.setText("小");
        nickname.clickSubmit(null);
        // A one-character name is refused with the prompt to fill in the nickname, checked locally
        // so toast() can read it.
        assertEquals("请填写宝宝昵称", toast());
        nickname.edittext_nickname.setText("小红花");
        nickname.clickSubmit(null);
        waitFor(nickname::isFinishing);
        assertEquals("小红花", new AppConfing(context).nickname);
        PadHttp http = new PadHttp(context);
        // The new name is checked in three places: the stored preferences, the server's
        // myinfo/index reply and the profile screen.
        http.GET("myinfo/index");
        assertEquals("小红花", new JSONObject(http.result).getJSONObject("result").getString("nickname"));
        assertEquals("小红花", start(MyActivity.class, new Intent()).text_nickname.getText().toString());

        final PasswordActivity password = start(PasswordActivity.class, new Intent());
        password.edittext_password.setText("12345");
        password.clickSubmit(null);
        // Five characters is one short of the six-character minimum.
        assertEquals("密码长度最少为6个字符", toast());
        // A password containing +, & and % has to reach the server unchanged inside a form body,
        // where those characters would otherwise be read as a space, a field separator and an
        // escape. Logging in with it afterwards proves that it did.
        password.edittext_password.setText("new+pass&6%");
        password.clickSubmit(null);
        waitFor(password::isFinishing);
        final LoginActivity login = start(LoginActivity.class, new Intent());
        login.edittext_mobile_login.setText("13900000004");
        login.edittext_password.setText("new+pass&6%");
        login.clickLogin(null);
        waitFor(login::isFinishing);
        assertEquals(200, shadowOf(login).getResultCode());
    }

    @Test
    public void purchaseHistoryNewestFirstOrEmptyState() throws Exception {
        final BuylogsActivity empty = start(BuylogsActivity.class, new Intent());
        // Logged out, the screen shows its no-data view and hides the list.
        waitFor(() -> empty.text_nodatabase.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.listview_logs.getVisibility());

        loginAs("13900000005", "secret5");
        // The rows go in with buy times 100, 200 and 300 and types 1, 3 and 2. Newest first puts
        // id 3 (type 2, 支付宝) on top, then id 2 (type 3, 微信), then id 1 (type 1, 充值卡), which is the
        // order the types array follows.
        new SqliteDB(context).dbwriteable().execSQL("insert into yx_buylogs (id, user_id, course_name, ce_name, buy_time, buy_type) values (1, 1, '识字', '第一章', '100', 1), (2, 1, '拼音', '拼音', '200', 3), (3, 1, '速学', '第一章', '300', 2)");
        final BuylogsActivity logs = start(BuylogsActivity.class, new Intent());
        waitFor(() -> logs.listview_logs.getAdapter().getCount() == 3);
        ListView list = logs.listview_logs;
        String[] types = {"支付宝", "微信", "充值卡"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(types[i], ((TextView) row.findViewById(R.id.textview_buytype)).getText().toString());
        }
        // A row's title is the course name and the chapter name joined by a space.
        assertEquals("速学 第一章", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_title)).getText().toString());

        // A second load changes the adapter's rows only on the main thread, where the list view hears of it.
        new SqliteDB(context).dbwriteable().execSQL("insert into yx_buylogs (id, user_id, buy_type) values (4, 1, 3)");
        Thread reload = new Thread(logs.loadlogsRunable);
        reload.start();
        reload.join();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Only idling the main looper inside waitFor brings the fourth row into the list.
        waitFor(() -> list.getCount() == 4);
    }

    /** The device's media store as the picker leaves it: the picked image's row with its file path. */
    public static class PickedImages extends ContentProvider {
        /**
         * The file path reported for any query; null makes every query return an empty cursor. It
         * is static so the test can set it without holding the instance Robolectric creates.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: every query gets one DATA column with at most
         * one row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pictureIsPickedAndEncoded() throws Exception {
        // The content only has to survive a Base64 round trip, so a handful of bytes is enough.
        File image = new File(context.getFilesDir(), "face.png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        PickedImages.path = image.getPath();
        Robolectric.buildContentProvider(PickedImages.class).create("media");

        PictureActivity picture = start(PictureActivity.class, new Intent());
        // clicklocal starts a pick action for any image type, and that intent is checked.
        picture.clicklocal(null);
        Intent pick = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Handing back a picked URI makes PictureActivity query the media store for the file path,
        // read the file and log its Base64 under the yxxjapp tag. The test builds the same string
        // with Base64.DEFAULT and looks for an exact match among that tag's entries.
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        String encoded = Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.DEFAULT);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("yxxjapp")) logged |= item.msg.equals(encoded);
        assertTrue(logged);

        // A picker row that is gone leaves the screen open with nothing encoded.
        PickedImages.path = null;
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        // The screen stays open after the empty result.
        assertFalse(picture.isFinishing());
    }
}
