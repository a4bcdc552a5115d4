package com.zj0579.cunlei.yxxj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.PadHttp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in API server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        PadHttp.APIURL = server.url + "api/";
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, as the device does while the app's threads work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 75000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the start-up sync of MainActivity and returns the intent it opens next. */
    protected static Intent sync() throws Exception {
        final ShadowActivity shadow = shadowOf(start(MainActivity.class, new Intent()));
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent of the screen that the activity opened last. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A user registered with the SMS code and given a password, then stored as logged in; returns the user id. */
    protected int loginAs(String mobile, String password) throws Exception {
        PadHttp http = new PadHttp(context);
        http.GET("reg/sendcode?mobile=" + mobile);
        http.POST("reg/index", "mobile=" + mobile + "&randcode=" + server.smsCode(mobile) + "&nickname=宝宝");
        JSONObject user = new JSONObject(http.result).getJSONObject("result");
        new AppConfing(context).write().putInt("userid", user.getInt("id")).putString("token", user.getString("token"))
                .putString("nickname", user.getString("nickname")).commit();
        http.POST("myinfo/editpassword", "password=" + password);
        return user.getInt("id");
    }
}
