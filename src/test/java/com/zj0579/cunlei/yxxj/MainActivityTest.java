/*
 * Tests MainActivity's start-up sync against the server. On a first run it fills 30 courses and 3
 * xuzi rows, then opens the home screen. A stored login the server accepts is refreshed with the
 * server's points and purchases, while a token the server refuses is wiped back to guest mode.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.SqliteDB;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTestBase {

    /**
     * Counts rows through a new readable handle, so it sees what the sync has committed.
     */
    private long count(String table) {
        SQLiteDatabase db = new SqliteDB(context).dbreadable();
        return android.database.DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void firstStartFillsCourseAndXuziThenOpensHome() throws Exception {
        Intent next = sync();
        assertEquals(ClasslistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(30, count("yx_course"));
        assertEquals(3, count("yx_xuzi"));
    }

    @Test
    public void storedLoginIsRefreshedAndRefusedLoginCleared() throws Exception {
        int id = loginAs("13800000001", "secret1");
        server.addCard("C1", "P1");
        new com.zj0579.cunlei.unit.PadHttp(context).GET("pay/index?card_no=C1&card_pwd=P1&ce_id=11");
        new com.zj0579.cunlei.unit.PadHttp(context).GET("myinfo/addstar?number=5");
        sync();
        AppConfing config = new AppConfing(context);
        assertEquals(id, config.userid);
        assertEquals(5, config.jifen);
        assertEquals(1, count("yx_buylogs"));

        // Only the token is overwritten and the stored id is kept, so the id dropping to 0 after
        // the next sync shows the server refused the token.
        config.write().putString("token", "stale").commit();
        sync();
        // config was loaded before this sync, so it has to reread the preferences.
        config.read();
        assertEquals(0, config.userid);
        assertEquals("游客模式", config.nickname);
    }
}
