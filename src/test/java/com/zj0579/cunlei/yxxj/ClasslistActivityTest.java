/*
 * Checks the home screen on its own, without the API server. A fresh start shows guest mode. Back
 * opens a confirm dialog whose negative button keeps the activity and whose positive button
 * finishes it. lxkfclcik opens kfActivity, which loads kf.html.
 */
package com.zj0579.cunlei.yxxj;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClasslistActivityTest {

    @Test
    public void backAsksBeforeExitingAndSupportLinkOpensKf() {
        ClasslistActivity activity = Robolectric.buildActivity(ClasslistActivity.class).setup().get();
        assertEquals("游客模式", activity.text_nickname.getText().toString());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that anything the positive button posts has run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity.lxkfclcik(null);
        // The started intent is built into kfActivity to see which page its web view loads.
        kfActivity support = Robolectric.buildActivity(kfActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("http://webapp.example/kf.html", shadowOf(support.webview_cont).getLastLoadedUrl());
    }
}
