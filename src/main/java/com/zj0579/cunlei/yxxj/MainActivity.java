/*
 * Loading screen that refreshes local data before the main list opens. After the first layout
 * gives the progress bar's width, a worker thread counts from 1 to 100 in 10 ms steps. At steps
 * 10, 20 and 30 it fetches, in that order, the course list, the signed-in user's info and the xuzi
 * list, writing them to SQLite tables and preferences. Each step posts its percentage to handler,
 * which widens image_loading and updates the text. At 100 it opens ClasslistActivity and finishes.
 * A network or parse failure is only logged, so start-up always continues.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SqliteDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  {

    LinearLayout layout_loading;
    ImageView image_loading;
    TextView loadstr;
    /**
     * Width in pixels of layout_loading. It stays 0 until the layout listener sets it, just before
     * the loading thread starts.
     */
    int loadingw=0;


    SQLiteDatabase db;
    SQLiteDatabase dbread;
    AppConfing appConfing;
    /**
     * Runs on the main thread. The integer math gives, for a width of 720 and 37%, 720*37/100 =
     * 266 pixels.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                int loadpx = loadingw*msg.arg1/100;
                image_loading.setMinimumWidth(loadpx);
                loadstr.setText("数据更新中("+msg.arg1+"%)...");
                Log.v("yxxjapp", "handleMessage:"+msg.arg1);
                // 100 is the last value sent (i=99), so ClasslistActivity is opened once.
                if(msg.arg1==100){
                    Intent go = new Intent(MainActivity.this,ClasslistActivity.class);
                   startActivity(go);
                    MainActivity.this.finish();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appConfing = new AppConfing(this);
        SqliteDB sqliteDB = new SqliteDB(this);
        dbread=sqliteDB.dbreadable();
        db=sqliteDB.dbwriteable();

       image_loading =findViewById(R.id.image_loading);
        layout_loading=findViewById(R.id.layout_loading);
        loadstr=findViewById(R.id.loadstr) ;

        // Waits for the first layout so that getWidth returns the real width. The listener removes
        // itself first, so later layouts do not start a second loading thread.
        layout_loading.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                layout_loading.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.v("dddd","ssss:"+layout_loading.getWidth());
                loadingw = layout_loading.getWidth();
                new StartloadinThread().start();
            }
        });


    }

    class StartloadinThread extends Thread{
        @Override
        public void run() {
            super.run();

            // Each check runs before that step's progress is posted. The bar therefore stays at
            // 10% while checkcourse blocks on the network, then shows 11%.
            for (int i=0;i<100;i++) {
                switch(i){
                    case 10:
                        checkcourse();
                        break;
                    case 20:
                        checklogin();
                        break;
                    case 30:
                        checkxuzi();
                        break;
                }

                Message message = Message.obtain();
                message.what=1;
                message.arg1=(i+1);
                handler.sendMessage(message);
                // 100 steps of 10 ms add about a second on top of the network time. An interrupted
                // sleep is ignored.
                try{
                    sleep(10);
                }catch(Exception e){

                }
            }
        }
        /**
         * On code 0 it stores the user fields and rebuilds yx_buylogs, the same way as
         * LoginActivity.clickLogin. Any other code removes the four user keys, so the app starts
         * signed out. A non-200 status leaves the preferences untouched. A JSONException skips
         * commit, which drops the staged edits, though yx_buylogs may already have been cleared.
         */
        private void checklogin(){
            PadHttp padHttp = new PadHttp(MainActivity.this);
            padHttp.GET("myinfo/index");
            if(padHttp.code==200) {
                try {
                    JSONObject jO = null;
                    jO = new JSONObject(padHttp.result);
                    Log.v("yxxjapp", "code->" + jO.getInt("code"));
                    SharedPreferences.Editor editor = appConfing.write();
                    if(jO.getInt("code")==0){

                        JSONObject info=jO.getJSONObject("result");
                        editor.putInt("userid",info.getInt("id"));
                        editor.putString("token",info.getString("token"));
                        editor.putString("nickname",info.getString("nickname"));
                        editor.putInt("jifen",info.getInt("jifen"));

                        db.execSQL("delete from `yx_buylogs`;");
                        JSONArray buylogs = info.getJSONArray("buylogs");
                        for(int i=0;i<buylogs.length();i++){
                            JSONObject buyjson = buylogs.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("id",buyjson.getInt("id"));
                            values.put("user_id",buyjson.getInt("user_id"));
                            values.put("course_id",buyjson.getInt("course_id"));
                            values.put("ce_id",buyjson.getInt("ce_id"));
                            values.put("course_name",buyjson.getString("course_name"));
                            values.put("ce_name",buyjson.getString("ce_name"));
                            values.put("buy_time",buyjson.getString("buy_time"));
                            values.put("buy_type",buyjson.getInt("buy_type"));
                            db.insert("yx_buylogs",null,values);

                        }

                    }else{
                        editor.remove("token");
                        editor.remove("nickname");
                        editor.remove("userid");
                        editor.remove("jifen");
                    }
                    editor.commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Replaces yx_course only when the reply has code 0. Other codes, HTTP errors and parse
         * failures keep the old rows and are only logged.
         */
        private void checkcourse(){
            PadHttp padHttp = new PadHttp(MainActivity.this);
            padHttp.GET("pub/course");
            if(padHttp.code==200) {
                try {
                    JSONObject jO = new JSONObject(padHttp.result);
                    if(jO.getInt("code")==0){
                        db.execSQL("delete from `yx_course`;");
                        JSONArray jsonArray = jO.getJSONArray("result");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject course = jsonArray.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("id",course.getInt("id"));
                            values.put("tid",course.getInt("tid"));
                            values.put("name",course.getString("name"));
                            values.put("orderid",course.getInt("orderid"));
                            values.put("isfinish",course.getInt("isfinish"));
                            db.insert("yx_course",null,values);
                        }
                    }else{
                        Log.v("yxxjapp", "checkcourse->" + jO.getInt("code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("yxxjapp", "error"+padHttp.code);
            }
        }
        /**
         * Same replace-on-success rule as checkcourse, applied to yx_xuzi.
         */
        private void checkxuzi(){
            PadHttp padHttp = new PadHttp(MainActivity.this);
            padHttp.GET("pub/xuzi");
            if(padHttp.code==200) {
                try {
                    JSONObject jO = new JSONObject(padHttp.result);
                    if(jO.getInt("code")==0){
                        db.execSQL("delete from `yx_xuzi`;");
                        JSONArray jsonArray = jO.getJSONArray("result");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject xuzi = jsonArray.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("id",xuzi.getInt("id"));
                            values.put("title",xuzi.getString("title"));
                            values.put("create_user_name",xuzi.getString("create_user_name"));
                            values.put("user_face",xuzi.getString("user_face"));
                            values.put("create_day",xuzi.getString("create_day"));
                            values.put("html5url",xuzi.getString("html5url"));
                            db.insert("yx_xuzi",null,values);
                        }
                    }else{
                        Log.v("yxxjapp", "checkxuzi->" + jO.getInt("code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("yxxjapp", "checkxuzi"+padHttp.code);
            }
        }
    }
}
