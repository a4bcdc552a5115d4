/*
 * Shows the logged-in user's purchase records in a list. onCreate binds an empty list to the
 * adapter and starts a background thread running loadlogsRunable. That runnable reads yx_buylogs
 * rows for appConfing.userid, turns each row into a ContentValues with a payment-type label, and
 * posts the batch to handler. handler runs on the main thread and either refills the adapter's
 * list or swaps in the empty-state layout. Closing and back both play sound 1, finish, and apply
 * the same exit animation.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.BuylogsAdapter;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import java.util.ArrayList;

public class BuylogsActivity extends AppCompatActivity {

    ListView listview_logs;
    LinearLayout text_nodatabase;
    AppConfing appConfing;
    SQLiteDatabase dbread;
    /**
     * This is the same instance handed to the adapter in onCreate, so it is changed in place and
     * never reassigned; otherwise the adapter would keep showing the old list.
     */
    ArrayList<ContentValues> list;
    BuylogsAdapter adapter;

    SoundPoolUtil instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buylogs);

        instance = SoundPoolUtil.getInstance(this);
        appConfing = new AppConfing(this);
        // Opened once here and used later by loadlogsRunable on the worker thread.
        dbread = new SqliteDB(this).dbreadable();

        listview_logs = findViewById(R.id.listview_logs);
        text_nodatabase = findViewById(R.id.text_nodatabase);

        list = new ArrayList<ContentValues>();
        adapter = new BuylogsAdapter(this, R.layout.listview_buylogs, list);
        listview_logs.setAdapter(adapter);

        // The query runs off the main thread, so its results reach the views only through handler
        // messages.
        Thread thread = new Thread(loadlogsRunable);
        thread.start();
    }

    /**
     * Sound 1 plays before finishing. The transition is set right after finish() so that it
     * applies to this exit.
     */
    public void clickclose(View v) {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }

    Runnable loadlogsRunable = new Runnable() {
        @Override
        public void run() {

            // appConfing.userid is read when the thread runs, not when the runnable is created.
            // Rows come highest id first.
            String sql = "select * from yx_buylogs where user_id="+appConfing.userid+" order by id desc";
            Cursor c =  dbread.rawQuery(sql,null);
            // An empty result posts what 2 so the empty layout shows. The cursor is closed after
            // either branch.
            if (c.getCount()>0) {
                c.moveToFirst();
                // The rows are gathered apart from the adapter's list; handler swaps them in on the
                // main thread, emptying the list first so a second load does not duplicate rows.
                ArrayList<ContentValues> logs = new ArrayList<ContentValues>();
                while (! c.isAfterLast() ) {
                    // Only buy_type 1, 2 and 3 get a label; any other value leaves buy_type_str
                    // empty.
                    int buytype = c.getInt(c.getColumnIndex("buy_type"));
                    String buy_type_str = "";
                    switch (buytype) {
                        case 1:
                            buy_type_str = "充值卡";
                            break;
                        case 2:
                            buy_type_str = "支付宝";
                            break;
                        case 3:
                            buy_type_str = "微信";
                            break;
                    }
                    // The adapter receives only these four keys. For example, a row with buy_type
                    // 3 carries the third label in buy_type_str.
                    ContentValues values = new ContentValues();
                    values.put("course_name",c.getString(c.getColumnIndex("course_name")));
                    values.put("ce_name",c.getString(c.getColumnIndex("ce_name")));
                    values.put("buy_time",c.getString(c.getColumnIndex("buy_time")));
                    values.put("buy_type_str",buy_type_str);

                    logs.add(values);
                    c.moveToNext();
                }


                Message msg = new Message();
                msg.what = 1;
                msg.obj = logs;
                // The message's target handler was built on the main thread with the activity, so
                // handleMessage runs there.
                handler.sendMessage(msg);
            }else{
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
            c.close();
        }
    };

    /**
     * what 1 shows the list and refills the adapter's list from the rows in obj. what 2 (no rows) hides
     * the list and shows the empty-state layout.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    listview_logs.setVisibility(View.VISIBLE);
                    text_nodatabase.setVisibility(View.GONE);
                    // Passing the list to its own removeAll empties it before the new rows are
                    // added.
                    list.removeAll(list);
                    list.addAll((ArrayList<ContentValues>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    listview_logs.setVisibility(View.GONE);
                    text_nodatabase.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /**
     * Back does the same as clickclose, including the sound and the exit animation.
     */
    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }
}
