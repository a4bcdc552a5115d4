/*
 * Robolectric tests of course browsing: the chapter grid, the lesson grid with its free, locked
 * and bought rules and its paging, the two-column pinyin layout, and the parents' reading list.
 * Before each test the course tables are filled by MainActivity's start-up sync against the
 * server. Screens are built from the intents earlier screens fire, and grid rows are checked
 * through views taken straight from their adapters. Native graphics mode makes chapter images real
 * bitmaps whose pixels can be read.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsingTest extends AppTestBase {

    /**
     * Every test needs the course tables filled, and this sync is what fills them.
     */
    @Before
    public void syncCourses() throws Exception {
        sync();
    }

    /**
     * Builds a new row view with no recycled view, so it reflects the adapter's current data.
     */
    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Clicks the position without a view, then idles the looper so that a posted toast is shown
     * before its text is read.
     */
    private static String toastAfterClick(GridView grid, int position) {
        grid.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void chaptersPaddedToSixOpenLessonsOrToast() {
        ClasslistActivity home = start(ClasslistActivity.class, new Intent());
        home.image_ztsz.performClick();
        CeActivtiy ce = start(CeActivtiy.class, started(home));
        GridView grid = ce.gridview_list;
        // The chapter list is padded to six cells. Cell 1 is a ready chapter and cell 2 a coming
        // one, told apart by the top-left pixel of their images.
        assertEquals(6, grid.getAdapter().getCount());
        // A ready chapter shows ceN (green), a coming one ceN_n (grey).
        assertEquals(0xFF43A047, ((BitmapDrawable) ((ImageView) item(grid, 1)).getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(0xFFBDBDBD, ((BitmapDrawable) ((ImageView) item(grid, 2)).getDrawable()).getBitmap().getPixel(0, 0));

        assertEquals("课程正在完善中...", toastAfterClick(grid, 2));
        // Opening ready cell 1 passes course 1, chapter id 2 and db id 12 on to KeActivity.
        grid.performItemClick(null, 1, 0);
        Intent ke = started(ce);
        assertEquals(KeActivity.class.getName(), ke.getComponent().getClassName());
        assertEquals(1, ke.getIntExtra("classid", 0));
        assertEquals(2, ke.getIntExtra("ceid", 0));
        assertEquals(12, ke.getIntExtra("dbid", 0));
    }

    /**
     * Opens a chapter's lesson page directly and returns the controller, so tests can cycle pause
     * and resume after a login or a purchase.
     */
    private ActivityController<KeActivity> lessons(int classid, int ceid, int dbid) {
        Intent intent = new Intent().putExtra("classid", classid).putExtra("ceid", ceid).putExtra("dbid", dbid);
        return Robolectric.buildActivity(KeActivity.class, intent).setup();
    }

    @Test
    public void lessonsPageFreeAndBoughtRules() throws Exception {
        ActivityController<KeActivity> controller = lessons(1, 1, 11);
        KeActivity ke = controller.get();
        GridView grid = ke.gridview_list;
        // Chapter 11 shows eight lessons a page: item 2 has no lock, while item 3 does.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.GONE, item(grid, 2).findViewById(R.id.imageview_lock).getVisibility());
        assertEquals(View.VISIBLE, item(grid, 3).findViewById(R.id.imageview_lock).getVisibility());

        // The next page holds the remaining two lessons, the second numbered 10. Going further
        // stays on that page with a toast, and going back returns to the eight.
        ke.clicknext(null);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("10", ((TextView) item(grid, 1).findViewById(R.id.textview_orderid)).getText().toString());
        ke.clicknext(null);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getCount());
        ke.clickpriv(null);
        assertEquals(8, grid.getAdapter().getCount());

        // Logged out, the locked item leads to login, item 2 only toasts that its content is not
        // ready, and item 0 opens ViewActivity with lesson id 1 and db id 101.
        grid.performItemClick(null, 3, 0);
        assertEquals(LoginActivity.class.getName(), started(ke).getComponent().getClassName());
        assertEquals("课程内容正在完善中...", toastAfterClick(grid, 2));
        grid.performItemClick(null, 0, 0);
        Intent view = started(ke);
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(1, view.getIntExtra("keid", 0));
        assertEquals(101, view.getIntExtra("dbid", 0));

        // After login and a resume, the same locked item leads to payment for chapter 11 instead.
        loginAs("13700000001", "secret1");
        controller.pause().resume().postResume();
        grid.performItemClick(null, 3, 0);
        Intent pay = started(ke);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(11, pay.getIntExtra("ce_id", 0));

        // A local buylog row for user 1 and chapter 11 is enough: after a resume the lock is
        // hidden and the lesson opens with db id 104.
        new com.zj0579.cunlei.unit.SqliteDB(context).dbwriteable().execSQL("insert into yx_buylogs (id, user_id, ce_id) values (1, 1, 11)");
        controller.pause().resume().postResume();
        assertEquals(View.GONE, item(grid, 3).findViewById(R.id.imageview_lock).getVisibility());
        grid.performItemClick(null, 3, 0);
        assertEquals(104, started(ke).getIntExtra("dbid", 0));
    }

    @Test
    public void pinyinShowsTwoColumnsInItsOrder() {
        ClasslistActivity home = start(ClasslistActivity.class, new Intent());
        // Reading the adapter in position order gives 1 5 2 6 3 7 4 8, so each two-column row
        // pairs a lesson with the one four places after it.
        home.image_pinyin.performClick();
        KeActivity ke = start(KeActivity.class, started(home));
        GridView grid = ke.gridview_list;
        assertEquals(2, grid.getNumColumns());
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            order.append(((TextView) item(grid, i).findViewById(R.id.textview_orderid)).getText()).append(' ');
        }
        assertEquals("1 5 2 6 3 7 4 8 ", order.toString());
    }

    @Test
    public void parentsReadingListsNewestFirstAndOpensOne() {
        ParentsActivity parents = start(ParentsActivity.class, new Intent());
        View first = parents.mylistview.getAdapter().getView(0, null, parents.mylistview);
        assertEquals("每天读十分钟", ((TextView) first.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("张老师", ((TextView) first.findViewById(R.id.textview_create_user_name)).getText().toString());
        assertEquals("2026-05-20", ((TextView) first.findViewById(R.id.textview_uptime)).getText().toString());

        // Item 2 opens ParentsviewActivity, which loads its HTML from the server's media path.
        // Closing it and pressing back on the list finish both screens.
        parents.mylistview.performItemClick(null, 2, 0);
        ParentsviewActivity view = start(ParentsviewActivity.class, started(parents));
        assertEquals("陪孩子识字的三个方法", view.textview_title.getText().toString());
        assertEquals(server.url + "media/xuzi1.html", shadowOf(view.webview_cont).getLastLoadedUrl());
        view.image_close.performClick();
        parents.onBackPressed();
        assertEquals(true, view.isFinishing() && parents.isFinishing());
    }
}
