/*
 * Robolectric tests of ViewActivity, the lesson screen, run against the local ApiServer through
 * AppTestBase's server, context, loginAs, start and waitFor. Each test logs in, and most of them
 * open lesson 101. They check that every media URL is downloaded into the app's file cache under
 * its md5 name, and that paging and grid selection update the pinyin, phrase and video. They also
 * check that a dead server leaves a toast and that stroke tracing, the picture video, a game win
 * and the reading video each add one point. The last test checks that sharing sends exactly one
 * WeChat intent once WeChat is installed. After each test the star threads are joined, so their UI
 * updates cannot leak into the next test.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zj0579.cunlei.unit.AppConfing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewActivityTest extends AppTestBase {
    private ViewActivity view;

    @Before
    public void logIn() throws Exception {
        loginAs("13500000001", "secret1");
    }

    /** Lets the star animations end, so that none of their frames reaches the next test. */
    @After
    public void finishStarAnimations() throws Exception {
        // Thread.getAllStackTraces lists the live threads. Only those that are addstarrunable
        // instances are joined, and idling the looper afterwards runs whatever they posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ViewActivity.addstarrunable) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() throws Exception {
        // dbid 101 selects the entry "101" under "view" in data.json, which the server answers for
        // pub/view.
        Intent intent = new Intent().putExtra("classid", 1).putExtra("ceid", 1).putExtra("keid", 1).putExtra("dbid", 101);
        view = start(ViewActivity.class, intent);
        // The load dialog closes once the content has loaded, so every test that calls open starts
        // from a filled screen.
        waitFor(() -> !view.loadprogress.isShowing());
    }

    private String cached(String url) {
        // Cache files are named by the md5 of their full URL inside the app's file directory. A
        // URL therefore maps to exactly one file that the test can check for.
        return new AppConfing(context).getFilePath("") + "/" + AppConfing.md5(url);
    }

    private String media(String name) {
        return server.url + "media/101/" + name;
    }

    private void starAdded(final int points) throws Exception {
        // Both the stored jifen and the label must show the running total. A second star in the
        // same test is therefore checked as 2, not as 1 again.
        waitFor(() -> new AppConfing(context).jifen == points && view.text_jifen.getText().toString().equals("" + points));
    }

    private static void touch(View target, int action) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, 20, 0));
    }

    @Test
    public void contentIsCachedAndPaged() throws Exception {
        open();
        // Reads the same data.json as the server and makes the same {base} replacement. The URLs
        // checked here then match the ones the activity downloaded.
        JSONObject lesson = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(System.getProperty("stubs.dir"), "data.json").toPath()), "UTF-8").replace("{base}", server.url))
                .getJSONObject("view").getJSONObject("101");
        JSONArray pages = lesson.getJSONArray("sz");
        // For every character on every page, the tracing video, the stroke video and the second
        // entry of "bi" must all be cached.
        for (int p = 0; p < pages.length(); p++) {
            for (int c = 0; c < pages.getJSONArray(p).length(); c++) {
                JSONObject character = pages.getJSONArray(p).getJSONObject(c);
                assertTrue(new File(cached(character.getString("mp4_tx"))).exists());
                assertTrue(new File(cached(character.getString("mp4_bh"))).exists());
                assertTrue(new File(cached(character.getJSONArray("bi").getString(1))).exists());
            }
        }
        assertTrue(new File(cached(media("yd.mp4"))).exists());

        // The first page holds two characters. Two steps forward reach a one-character page, and
        // one step back returns to a two-character page.
        assertEquals(2, view.data.size());
        assertEquals("rén", view.text_pinyin.getText().toString());
        assertEquals("好人", view.text_ci3.getText().toString());
        ShadowVideoView video = shadowOf(view.videoview_sz);
        assertEquals(cached(media("ren_tx.mp4")), video.getVideoURIString());

        view.sz_next(null);
        assertEquals("手", view.data.get(0).get("words"));
        view.sz_next(null);
        assertEquals(1, view.data.size());
        view.sz_priv(null);
        assertEquals(2, view.data.size());
        // Selecting position 1 marks that cell in #c43228. The pinyin and the video then switch to
        // the second character.
        view.gridview_sz.performItemClick(null, 1, 0);
        TextView second = (TextView) view.gridview_sz.getAdapter().getView(1, null, view.gridview_sz);
        assertEquals(Color.parseColor("#c43228"), second.getCurrentTextColor());
        assertEquals("kǒu", view.text_pinyin.getText().toString());
        assertEquals(cached(media("kou_tx.mp4")), video.getVideoURIString());
    }

    @Test
    public void serverErrorToasts() throws Exception {
        // With the server stopped, the request fails, and the test expects toast text that ends in
        // (0). The load dialog stays open because the content never arrives.
        server.stop();
        final ViewActivity failed = start(ViewActivity.class, new Intent().putExtra("dbid", 101));
        waitFor(() -> "服务器异常（0）".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(failed.loadprogress.isShowing());
    }

    @Test
    public void strokeTracingAndPictureVideoAddStars() throws Exception {
        open();
        view.playbihua(null);
        assertEquals(cached(media("ren_bh.mp4")), shadowOf(view.videoview_sz).getVideoURIString());
        // The shadow video view never finishes on its own, so the completion callback is invoked
        // by hand to end the stroke video.
        shadowOf(view.videoview_sz).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, view.layout_startbihua.getVisibility());
        assertNotNull(view.layout_startbihua.getBackground());
        touch(view.iv_image, MotionEvent.ACTION_DOWN);
        touch(view.iv_image, MotionEvent.ACTION_MOVE);
        touch(view.iv_image, MotionEvent.ACTION_UP);
        // One lift is not enough here: the tracing layout stays visible until the second lift,
        // which hides it and adds a star.
        assertEquals(View.VISIBLE, view.layout_startbihua.getVisibility());
        touch(view.iv_image, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, view.layout_startbihua.getVisibility());
        starAdded(1);

        view.playtuxiang(null);
        shadowOf(view.videoview_sz).getOnCompletionListener().onCompletion(null);
        starAdded(2);
    }

    @Test
    public void gamesLoadAndTheBridgeAddsStars() throws Exception {
        open();
        // The click is repeated inside the condition until the game web view is visible.
        waitFor(() -> {
            view.image_yx.performClick();
            return view.webview_youxi.getVisibility() == View.VISIBLE;
        });
        assertTrue(view.webview_youxi.getSettings().getJavaScriptEnabled());
        view.clickyouxi_daguozi(null);
        // The expected URL carries keid=101, the dbid extra, not the keid extra 1.
        assertEquals("http://app.example/htmlin/game2?keid=101", shadowOf(view.webview_youxi).getLastLoadedUrl());
        view.clickyouxi_egg(null);
        assertEquals("http://app.example/htmlin/game3?keid=101", shadowOf(view.webview_youxi).getLastLoadedUrl());

        // The page reaches the app through the interface registered under the name "android".
        ViewActivity.myjsobject page = (ViewActivity.myjsobject) shadowOf(view.webview_youxi).getJavascriptInterface("android");
        // Each win adds a star and leaves the named game loaded in the web view, as the URL checks
        // after each win show.
        page.iswin("game3");
        starAdded(1);
        assertEquals("http://app.example/htmlin/game3?keid=101", shadowOf(view.webview_youxi).getLastLoadedUrl());
        page.iswin("game1");
        starAdded(2);
        assertEquals("http://app.example/htmlin/game1?keid=101", shadowOf(view.webview_youxi).getLastLoadedUrl());
    }

    @Test
    public void readingPlaysFromCacheAndAddsAStar() throws Exception {
        open();
        waitFor(() -> {
            view.image_yd.performClick();
            return view.layout_yuedu.getVisibility() == View.VISIBLE;
        });
        assertEquals("读一读：识字第一课", view.readtext.getText().toString());
        assertEquals(cached(media("yd.mp4")), shadowOf(view.videoview_yd).getVideoURIString());
        // Starting playback hides the start-play image. The completion below then awards the
        // reading star.
        view.cmrclcik(null);
        assertEquals(View.GONE, view.image_startplay_yd.getVisibility());
        shadowOf(view.videoview_yd).getOnCompletionListener().onCompletion(null);
        starAdded(1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesToWechatOnce() throws Exception {
        open();
        view.sharepyq(null);
        // With no WeChat installed, sharing starts no activity at all.
        assertNull(shadowOf(view).getNextStartedActivity());

        // The device's part: WeChat installed with its launcher.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(wechat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        view.sharepyq(null);
        int shares = 0;
        // Every started intent is drained. Only those with _wxapi_command_type 2 count as shares,
        // and the loop skips any others, such as a launch.
        for (Intent sent; (sent = shadowOf(view).getNextStartedActivity()) != null; ) {
            if (sent.getIntExtra("_wxapi_command_type", 0) != 2) continue;
            shares++;
            assertEquals(server.url + "media/share101.html", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
            assertEquals("识字第一课", sent.getStringExtra("_wxobject_title"));
            assertEquals("和宝宝一起学：识字第一课", sent.getStringExtra("_wxobject_description"));
            assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length > 0);
        }
        // Exactly one share intent is expected from the second sharepyq call.
        assertEquals(1, shares);
    }
}
