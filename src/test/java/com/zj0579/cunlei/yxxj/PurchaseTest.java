/*
 * Tests the three ways to buy locked chapter 11: recharge card, Alipay and WeChat Pay. Before each
 * test the courses are synced, a user is logged in and chapter 11's lesson page is opened; its
 * locked item 3 leads to PayActivity. After each test the Alipay result status, set through a
 * static PayTask method and so shared by all tests, goes back to 6001. Each purchase is checked
 * twice: through its yx_buylogs row, keyed by buy type 1, 2 or 3, and through item 3 opening
 * without a lock.
 */
package com.zj0579.cunlei.yxxj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.alipay.sdk.app.PayTask;
import com.zj0579.cunlei.unit.SqliteDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestBase {
    /** The public signing certificate of the WeChat app, which the WeChat SDK checks before it sends a pay request. */
    static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * Kept so tests can resume the lesson page and see it unlock.
     */
    private ActivityController<KeActivity> lessons;
    private GridView grid;

    @Before
    public void openLockedLesson() throws Exception {
        sync();
        loginAs("13600000001", "secret1");
        Intent intent = new Intent().putExtra("classid", 1).putExtra("ceid", 1).putExtra("dbid", 11);
        lessons = Robolectric.buildActivity(KeActivity.class, intent).setup();
        grid = lessons.get().gridview_list;
    }

    @After
    public void unpaid() {
        // Undoes the 9000 the Alipay test sets, so that the next test starts from the default
        // result again.
        PayTask.setResultStatus("6001");
    }

    /**
     * Clicks locked item 3 and builds PayActivity from the intent. The price reading 9.9 marks the
     * end of the screen's load.
     */
    private PayActivity pay() throws Exception {
        grid.performItemClick(null, 3, 0);
        final PayActivity pay = start(PayActivity.class, shadowOf(lessons.get()).getNextStartedActivity());
        waitFor(() -> pay.textview_price.getText().toString().equals("9.9"));
        return pay;
    }

    /**
     * Counts user 1's local rows for chapter 11 with the given buy type, which the tests below
     * record as 1 for card, 2 for Alipay and 3 for WeChat.
     */
    private int bought(int buyType) {
        Cursor c = new SqliteDB(context).dbreadable().rawQuery("select * from yx_buylogs where user_id=1 and ce_id=11 and buy_type=" + buyType, null);
        return c.getCount();
    }

    /**
     * True only when item 3 now opens ViewActivity and its row view has the lock hidden. It also
     * takes the latest started intent off the queue.
     */
    private boolean lessonOpens() {
        grid.performItemClick(null, 3, 0);
        Intent next = shadowOf(lessons.get()).getNextStartedActivity();
        return next.getComponent().getClassName().equals(ViewActivity.class.getName())
                && grid.getAdapter().getView(3, null, grid).findViewById(R.id.imageview_lock).getVisibility() == View.GONE;
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rechargeCardBuysTheChapter() throws Exception {
        PayActivity pay = pay();
        // An empty card form is refused locally. An unknown card comes back rejected from the
        // server. Once the server knows CARD1, the same entry succeeds, finishes the screen and
        // records a type-1 row. Reusing the card on a new pay screen is rejected, since a card
        // redeems only once.
        pay.cardpayclick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请填写充值卡号和密码", ShadowToast.getTextOfLatestToast());
        pay.edittext_card_no.setText("CARD1");
        pay.edittext_card_pwd.setText("PWD1");
        pay.cardpayclick(null);
        waitForToast("充值卡无效或已使用");

        server.addCard("CARD1", "PWD1");
        pay.cardpayclick(null);
        waitForToast("充值成功");
        assertTrue(pay.isFinishing());
        assertEquals(1, bought(1));
        PayActivity again = pay();
        again.edittext_card_no.setText("CARD1");
        again.edittext_card_pwd.setText("PWD1");
        again.cardpayclick(null);
        waitForToast("充值卡无效或已使用");

        // The lesson page sees the purchase only after it resumes.
        lessons.pause().resume().postResume();
        assertTrue(lessonOpens());
    }

    @Test
    public void alipayRecordsOnlyAPaidOrder() throws Exception {
        final PayActivity pay = pay();
        // Switches the screen to online payment and chooses Alipay.
        pay.image_online.performClick();
        pay.changepay_ali(null);
        // With the default result status nothing is recorded. The sleep and idle give the pay work
        // time to finish before the check.
        pay.onlinpayclick(null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bought(2));

        // With PayTask reporting 9000, the app goes on to ask the server, which still answers that
        // the order is unpaid. Only after the server marks out_trade_no paid does the next attempt
        // finish the screen and record a type-2 row.
        PayTask.setResultStatus("9000");
        pay.onlinpayclick(null);
        waitForToast("订单未支付");
        assertEquals(0, bought(2));

        server.markPaid(pay.out_trade_no);
        pay.onlinpayclick(null);
        waitFor(pay::isFinishing);
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bought(2));
        lessons.pause().resume().postResume();
        assertTrue(lessonOpens());
    }

    @Test
    public void wechatPayIsPolledUntilPaidAndUnlocksThePageOnScreen() throws Exception {
        PayActivity pay = pay();
        // The intent the lesson page started PayActivity with for a result; it is needed to hand
        // the pay screen's result back.
        Intent request = shadowOf(lessons.get()).getNextStartedActivityForResult().intent;
        // The device's part: WeChat installed, as the SDK checks it before it hands on a pay request.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature(WECHAT_CERTIFICATE)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(context.getPackageManager()).installPackage(wechat);
        pay.changepay_wx(null);
        // Paying by WeChat starts WeChat with prepay id "wx" plus the order number. The pay screen
        // then finishes at once with RESULT_OK, carrying the order number in its result.
        pay.onlinpayclick(null);
        Intent toWechat = shadowOf(pay).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        assertEquals("wx" + pay.out_trade_no, toWechat.getStringExtra("_wxapi_payreq_prepayid"));
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals(pay.out_trade_no, result.getStringExtra("out_trade_no"));

        // Receiving that result makes the lesson page poll the server for the order. After 1.5
        // seconds the order is still unpaid, so nothing has been recorded.
        shadowOf(lessons.get()).receiveResult(request, Activity.RESULT_OK, result);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bought(3));

        // Once the order is marked paid, a later poll records a type-3 row and unlocks item 3 on
        // the page already on screen, with no resume needed.
        server.markPaid(pay.out_trade_no);
        waitForToast("充值成功");
        assertEquals(1, bought(3));
        assertTrue(lessonOpens());
    }
}
