/*
 * Launches the app the way a launcher does and reports where it lands, with no assertions: the
 * printed line is the whole result. The launcher activity is resolved from the package manager.
 * Its start-up work is awaited until it starts the next screen, and that screen is built as
 * ClasslistActivity so its nickname, points and the synced course count can be printed.
 */
package com.zj0579.cunlei.yxxj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;

import com.zj0579.cunlei.unit.SqliteDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B -q test -Dtest=AppStart): launches the app as Android does,
 * from the MAIN/LAUNCHER intent, against the stand-in API server, and prints the screen reached.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        // The class name is taken from the resolved manifest entry, and the launcher intent is
        // passed on so the activity sees what a real launch gives it.
        Activity main = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        final ShadowActivity shadow = shadowOf(main);
        final Intent[] next = new Intent[1];
        // The next screen is started only after the launch activity's background work, so the
        // looper is driven until an intent appears; the one-element array lets the lambda keep it.
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        // The cast fails unless the launch activity hands on to ClasslistActivity.
        ClasslistActivity home = (ClasslistActivity) Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        System.out.println("Started " + info.activityInfo.name + ", reached " + home.getClass().getSimpleName()
                + ": nickname " + home.text_nickname.getText() + ", points " + home.text_jifen.getText()
                + ", courses synced " + DatabaseUtils.queryNumEntries(new SqliteDB(main).dbreadable(), "yx_course"));
    }
}
