/*
 * Shows one unit's lessons from the local SQLite table yx_course as a paged grid of eight rows per
 * page, and locks some lessons behind a purchase check. Each time the screen resumes, onPostResume
 * refreshes the user's profile from AppConfing, sets isbuy from yx_buylogs and reloads the current
 * page through loadkes, which refills the data list that KeAdapter draws. Tapping a locked lesson
 * opens LoginActivity or PayActivity. A returned out_trade_no starts ckwxpayThread, which polls
 * the server once a second until the trade succeeds, records the purchase in yx_buylogs and then
 * posts to handler so the page reloads on the main thread.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.KeAdapter;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KeActivity extends AppCompatActivity  {
    ImageView image_title;
    ImageView image_titlece;
    TextView text_nickname;
    TextView text_jifen;
    GridView gridview_list;

    /**
     * Unit id from the launching intent (0 if absent); matched against yx_course.tid and
     * yx_buylogs.ce_id, and sent to the pay endpoints as ce_id.
     */
    int dbid;
    /**
     * Picks the title image, and the value 2 switches loadkes to its custom row order.
     */
    int classid;
    int ceid;
    /**
     * 1-based page number; loadkes changes it only when the requested page has rows, so it always
     * names a page that was last shown.
     */
    int page=1;
    /**
     * 0 or 1, recomputed in onPostResume and set to 1 after a purchase; it is copied into the
     * "isbuy" entry of every row whose orderid is above 3.
     */
    int isbuy=0;
    /**
     * The same list instance is handed to the adapter, so loadkes clears and refills it in place
     * instead of replacing it.
     */
    List<HashMap<String,Object>> data;
    AppConfing appConfing;
    KeAdapter adapter;
    SoundPoolUtil instance;
    SQLiteDatabase dbread;
    SQLiteDatabase db;
    /**
     * Read by the polling thread as its loop condition and cleared from the main thread in
     * onDestroy or from the thread itself on success; once false, it is never set back to true.
     */
    boolean isckwxpay = true;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ke);
        appConfing = new AppConfing(this);
        instance = SoundPoolUtil.getInstance(this);
        SqliteDB sqliteDB = new SqliteDB(this);
        this.dbread = sqliteDB.dbreadable();
        this.db = sqliteDB.dbwriteable();
        Intent intent = getIntent();
        classid = intent.getIntExtra("classid",0);
        ceid = intent.getIntExtra("ceid", 0);
        dbid = intent.getIntExtra("dbid", 0);

        Log.v("yxxjapp", "classid:"+classid+",ceid:"+ceid+" dbid:"+dbid);
        image_title = findViewById(R.id.image_title);
        image_titlece = findViewById(R.id.image_titlece);
        text_nickname = findViewById(R.id.text_nickname);
        text_jifen = findViewById(R.id.text_jifen);
        gridview_list = findViewById(R.id.gridview_list);
        ImageView image_back = findViewById(R.id.image_back);

        inittitleimg();
        data = new ArrayList<HashMap<String, Object>>();
        // Unit 10 uses a two-column grid with its own cell layout and hides the section title
        // image; every other unit uses the default layout.
        if (dbid!=10) {
            adapter = new KeAdapter(this,R.layout.gridview_ke,data);
        }else {
            gridview_list.setNumColumns(2);
            gridview_list.setVerticalSpacing(18);
            image_titlece.setVisibility(View.GONE);
            adapter = new KeAdapter(this,R.layout.gridview_ke_py,data);
        }

        gridview_list.setAdapter(adapter);
        gridview_list.setOnItemClickListener(new GridViewItemOnClick());

        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                finish();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isckwxpay = false;
    }

    /**
     * Values outside 1–3 for classid or 1–6 for ceid match no case, so those images keep whatever
     * the layout set.
     */
    private void inittitleimg(){
        switch (classid){
            case 1:
                image_title.setImageResource(R.mipmap.title_sz);
                break;
            case 2:
                image_title.setImageResource(R.mipmap.title_py);
                break;
            case 3:
                image_title.setImageResource(R.mipmap.title_sx);
                break;
        }

        switch (ceid){
            case 1:
                image_titlece.setImageResource(R.mipmap.titlce1);
                break;
            case 2:
                image_titlece.setImageResource(R.mipmap.titlce2);
                break;
            case 3:
                image_titlece.setImageResource(R.mipmap.titlce3);
                break;
            case 4:
                image_titlece.setImageResource(R.mipmap.titlce4);
                break;
            case 5:
                image_titlece.setImageResource(R.mipmap.titlce5);
                break;
            case 6:
                image_titlece.setImageResource(R.mipmap.titlce6);
                break;
        }
    }
    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
    }

    //跳转登录或我的
    public void clicklogin(View view) {
        instance.play(1);
        if (appConfing.userid == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent,1);
            overridePendingTransition(R.anim.top_in, R.anim.fade_out);

        } else {
            startActivity(new Intent(this, MyActivity.class));
        }
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        appConfing.read();
        text_nickname.setText(appConfing.nickname);
        text_jifen.setText(appConfing.jifen+"");

        // Any matching purchase row for this user and unit counts as bought, whatever its
        // contents.
        String sql = "select * from yx_buylogs where user_id="+appConfing.userid+" and ce_id="+dbid;
        Cursor cursor = dbread.rawQuery(sql,null);
        int iecount = cursor.getCount();
        if (iecount>0){
            isbuy = 1;
        }else {
            isbuy = 0;
        }
        Log.v("yxxjapp","onPostResume()"+sql+"->"+iecount+"->"+isbuy);
        // Reloads the page the user was on, not page 1, so returning from another screen keeps the
        // position.
        loadkes(page);
    }
    public void clickpriv(View view) {
        instance.play(1);
        // loadkes clamps anything below 1, so pressing previous on page 1 just reloads page 1.
        loadkes(page-1);

    }

    public void clicknext(View view) {
        instance.play(1);
        // If the next page is empty, loadkes shows a toast and page stays the same, so repeated
        // presses past the end change nothing.
        loadkes(page+1);
    }

    private void loadkes(int appage){
        if (appage<1){
            appage=1;
        }
        // Converts the page number to a row offset, for example page 3 gives (3-1)*8 = 16, which
        // skips rows 1–16 and shows rows 17–24.
        int newpage = (appage-1)*8;
        String sql = "select * from yx_course where tid="+dbid+" order by orderid asc limit 8 offset "+newpage;

        // For classid 2 the CASE maps orderid to a sort key, so rows come out in orderid order
        // 1,5,2,6,3,7,4,8,9,12,10,13,11,14,15. Any orderid not listed gets NULL, which SQLite
        // sorts first in ascending order.
        if (classid==2){
            sql = "select * from yx_course where tid="+dbid+
                    " order by CASE orderid \n" +
                    "    WHEN 1 THEN 0\n" +
                    "    WHEN 5 THEN 1\n" +
                    "    WHEN 2 THEN 2\n" +
                    "    WHEN 6 THEN 3\n" +
                    "    WHEN 3 THEN 4\n" +
                    "    WHEN 7 THEN 5\n" +
                    "    WHEN 4 THEN 6\n" +
                    "    WHEN 8 THEN 7\n" +
                    "    WHEN 9 THEN 8\n" +
                    "    WHEN 12 THEN 9\n" +
                    "    WHEN 10 THEN 10\n" +
                    "    WHEN 13 THEN 11\n" +
                    "    WHEN 11 THEN 12\n" +
                    "    WHEN 14 THEN 13\n" +
                    "    WHEN 15 THEN 14\n" +
                    "  END asc limit 8 offset "+newpage;
        }
        Cursor cursor = dbread.rawQuery(sql,null);

        // An empty result leaves both data and page untouched, so the grid keeps showing the
        // previous page.
        if (cursor.getCount()==0){
            Toast.makeText(this,"没有更多了",Toast.LENGTH_SHORT).show();
        }else {
            page = appage;
            cursor.moveToFirst();
            data.clear();
            while (!cursor.isAfterLast()) {
                HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("id",cursor.getString(cursor.getColumnIndex("id")));
                map.put("tid",cursor.getString(cursor.getColumnIndex("tid")));
                map.put("name",cursor.getString(cursor.getColumnIndex("name")));
                map.put("orderid",cursor.getString(cursor.getColumnIndex("orderid")));
                map.put("isfinish",cursor.getString(cursor.getColumnIndex("isfinish")));
                // The first three lessons of every unit (orderid 1–3) are marked as bought
                // whatever isbuy is; later rows inherit the unit-wide flag.
                int ckorderid = cursor.getInt(cursor.getColumnIndex("orderid"));
                if (ckorderid<=3){//免费前三节课
                    map.put("isbuy","1");
                }else {
                    map.put("isbuy",""+isbuy);
                }

                data.add(map);
                Log.v("yxxjapp","name->"+cursor.getString(cursor.getColumnIndex("name")));
                cursor.moveToNext();
            }
            adapter.notifyDataSetChanged();

        }
        cursor.close();


    }

    /**
     * Reads the row map back from the adapter, where every value is stored as a String. Each field
     * is therefore parsed with Integer.parseInt before it is used.
     */
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Map mapos = (Map) parent.getAdapter().getItem(position);
            instance.play(1);
            int iposition = Integer.parseInt((String)mapos.get("isbuy"));
            Log.v("yxxjapp","position->"+iposition);
            // Locked rows never reach the isfinish check. Lessons that are unlocked but have
            // isfinish 0 only show a toast.
            if (iposition==0){//未购买
               notbuyclick();
                return;
            }
            int isfinish = Integer.parseInt((String)mapos.get("isfinish"));
            Log.v("yxxjapp","isfinish->"+isfinish);
            if (isfinish==0){
                Toast.makeText(KeActivity.this,"课程内容正在完善中...",Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(KeActivity.this,ViewActivity.class);
            intent.putExtra("classid",classid);
            intent.putExtra("ceid",ceid);
            // The lesson's orderid goes out as keid and its row id goes out as dbid. The local
            // dbid shadows the unit-id field only inside this method.
            int keid = Integer.parseInt((String)mapos.get("orderid"));
            intent.putExtra("keid",keid);
            int dbid = Integer.parseInt((String)mapos.get("id"));
            intent.putExtra("dbid",dbid);
            startActivity(intent);
        }

        /**
         * Without a login it goes to LoginActivity; otherwise PayActivity is started with request
         * code 111, the only code onActivityResult acts on.
         */
        private void notbuyclick(){
            if (appConfing.userid==0){
                Intent intent = new Intent(KeActivity.this,LoginActivity.class);
                startActivityForResult(intent,1);
                overridePendingTransition(R.anim.top_in, R.anim.fade_out);
            }else {
                Intent intent = new Intent(KeActivity.this, PayActivity.class);
                intent.putExtra("ce_id", dbid);
                startActivityForResult(intent,111);
                overridePendingTransition(R.anim.top_in, R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("yxxjapp", "onActivityResult->"+requestCode);
        // Only a successful return from PayActivity starts polling, and the order number it
        // returned identifies the trade to check.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String out_trade_no = bundle.getString("out_trade_no");
            new ckwxpayThread(out_trade_no).start();

            Log.v("yxxjapp","onActivityResult->out_trade_no" + out_trade_no);
        }

    }

    public void lxkfclcik(View view) {
        Intent intent = new Intent(this,kfActivity.class);
        startActivity(intent);

    }
    /**
     * Runs off the main thread, so every network call and the database insert happen here. UI
     * changes are only sent to handler as messages.
     */
    class ckwxpayThread extends Thread {
        String out_trade_no;
        public ckwxpayThread(String out_trade_no){
            this.out_trade_no = out_trade_no;
        }
        @Override
        public void run() {
            // The loop runs until the trade reports SUCCESS or the activity is destroyed. A failed
            // HTTP call, a nonzero code or malformed JSON simply retries after the one-second
            // sleep.
            while (isckwxpay) {


                PadHttp padHttp = new PadHttp(KeActivity.this);
                String urlStr = "pay/ckwxpay?out_trade_no=" + out_trade_no;
                padHttp.GET(urlStr);

                String result = padHttp.result;
                Log.v("yxxjapp", "ckwxpay result->" + result);
                if (padHttp.code == 200) {
                    try {
                        JSONObject jsonObject_result = new JSONObject(result);
                        int code = jsonObject_result.getInt("code");
                        if (code == 0) {
                            JSONObject jsonOR = jsonObject_result.getJSONObject("result");
                            Log.v("yxxjapp", "trade_state->" + jsonOR.getString("trade_state"));

                            if (jsonOR.getString("trade_state").equals("SUCCESS")) {
                                isckwxpay = false;
                                addce();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        protected void addce(){
            PadHttp padHttp = new PadHttp(KeActivity.this);
            // buy_type=3 and the unit id tell the server which purchase to record. Its reply
            // describes the new purchase row that is copied into yx_buylogs below.
            String urlStr="pay/success?&buy_type=3&ce_id="+dbid;
            padHttp.GET(urlStr);
            if (padHttp.code==200){
                try {
                    JSONObject jsonObject = new JSONObject(padHttp.result);
                    int code = jsonObject.getInt("code");
                    // A nonzero code sends what 1 so the server's msg can be toasted on the main
                    // thread. Toast cannot be shown directly from this worker thread.
                    if (code==0){
                        JSONObject jsonresult = jsonObject.getJSONObject("result");

                        ContentValues values = new ContentValues();
                        values.put("id",jsonresult.getInt("id"));
                        values.put("user_id",jsonresult.getInt("user_id"));
                        values.put("course_id",jsonresult.getInt("course_id"));
                        values.put("ce_id",jsonresult.getInt("ce_id"));
                        values.put("course_name",jsonresult.getString("course_name"));
                        values.put("ce_name",jsonresult.getString("ce_name"));
                        values.put("buy_time",jsonresult.getString("buy_time"));
                        values.put("buy_type",jsonresult.getInt("buy_type"));
                        db.insert("yx_buylogs",null,values);

                        // The handler rebuilds the current page, so the rows on screen unlock too.
                        isbuy = 1;
                        Message message = new Message();
                        message.what=2;
                        handler.sendMessage(message);

                    }else {
                        Message message = new Message();
                        message.what=1;
                        Bundle bundle = new Bundle();
                        bundle.putString("toast",jsonObject.getString("msg"));
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs on the main thread. what 1 shows the server's msg text, and what 2 shows the success
     * toast and rebuilds the current page.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    Bundle bundle = msg.getData();
                    Toast.makeText(KeActivity.this,bundle.getString("toast"),Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(KeActivity.this,"充值成功",Toast.LENGTH_SHORT).show();
                    // Reloading with the current page applies the updated isbuy to the rows
                    // already on screen.
                    loadkes(page);
                    break;
            }
        }
    };
}
