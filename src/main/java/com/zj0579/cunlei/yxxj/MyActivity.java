/*
 * Shows the signed-in user's nickname, points and up to four latest purchase records, and links to
 * the password, nickname, picture and purchase-log screens, plus logout. onCreate opens a readable
 * and a writable database handle, binds the views and starts a worker thread running
 * buyhisRunable. That thread posts one message per slot (0 to 3) to handler, which fills the four
 * purchase TextViews on the main thread. onPostResume rereads AppConfing every time the screen
 * returns, so a nickname saved in NicknameActivity shows up here. Logout clears the stored login
 * keys and the local purchase table, then finishes with result 200.
 */
package com.zj0579.cunlei.yxxj;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

/*我的信息界面*/
public class MyActivity extends AppCompatActivity {

    /**
     * Shared sound player; every tap on this screen plays sound 1 before acting.
     */
    SoundPoolUtil instance;
    AppConfing appConfing;

    /**
     * Used only by buyhisRunable on the worker thread to read yx_buylogs.
     */
    SQLiteDatabase dbread;
    /**
     * Used only by logout to empty yx_buylogs.
     */
    SQLiteDatabase db;

    TextView text_nickname;
    TextView text_jifen;
    /**
     * The four purchase slots, filled in order by message what values 0 to 3.
     */
    TextView text_buylog1;
    TextView text_buylog2;
    TextView text_buylog3;
    TextView text_buylog4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        instance = SoundPoolUtil.getInstance(this);
        appConfing = new AppConfing(this);

        /*开启数据库*/
        SqliteDB mDH=new SqliteDB(this);
        dbread = mDH.dbreadable();
        db = mDH.dbwriteable();


        ImageView image_back = findViewById(R.id.image_back);
        ImageView image_editpass = findViewById(R.id.image_editpass);
        ImageView image_buyhistory = findViewById(R.id.image_buyhistory);

        text_nickname = findViewById(R.id.text_nickname);
        text_jifen = findViewById(R.id.text_jifen);

        text_buylog1 = findViewById(R.id.text_buylog1);
        text_buylog2 = findViewById(R.id.text_buylog2);
        text_buylog3 = findViewById(R.id.text_buylog3);
        text_buylog4 = findViewById(R.id.text_buylog4);

        //读取购买课程历史
        new Thread(buyhisRunable).start();


        //关闭
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                finish();
            }
        });

        //编辑密码
        image_editpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                Intent intent= new Intent(MyActivity.this,PasswordActivity.class);
                startActivity( intent);
                overridePendingTransition(R.anim.top_in, R.anim.fade_out);
            }
        });

        //购买记录
        image_buyhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                Intent intent= new Intent(MyActivity.this,BuylogsActivity.class);
                startActivity( intent);
            }
        });


    }

    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
    }

    //// button 点击事件

    public void clickeditnick(View view) {
        instance.play(1);
        Intent intent= new Intent(this,NicknameActivity.class);
        startActivity( intent);
        overridePendingTransition(R.anim.top_in, R.anim.fade_out);
    }

    public void clickpicture(View view) {
        instance.play(1);
        Intent intent= new Intent(this,PictureActivity.class);
        startActivity( intent);
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }


    public void clicklogout(View view) {
        instance.play(1);
        // Nothing is cleared unless the user confirms; the negative button only plays the click
        // sound and leaves the dialog closed.
        new AlertDialog.Builder(this).setTitle("确认要注销登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                instance.play(1);
                // Reports result code 200 to the starting activity before finish().
                setResult(200);
                SharedPreferences.Editor editor = appConfing.write();
                editor.remove("token");
                editor.remove("nickname");
                editor.remove("userid");
                editor.remove("jifen");
                // commit() writes synchronously, so the login keys are gone before this screen
                // closes.
                editor.commit();
                // No WHERE clause, so purchase rows of every user id stored locally are deleted.
                db.execSQL("delete from `yx_buylogs`;");
                finish();
            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                instance.play(1);
            }
        }).show();
    }


    /*读取购买历史*/
    Runnable buyhisRunable = new Runnable() {
        @Override
        public void run() {
            // Takes the current user's rows, highest id first, at most four; the limit keeps every
            // what value within the handler's cases 0 to 3.
            String sql = "select * from yx_buylogs where user_id="+appConfing.userid+" order by id desc limit 4";
            Cursor cursor = dbread.rawQuery(sql, null);
            // Row count is kept in i and reused below as the first empty slot.
            int i = cursor.getCount();
            if(i > 0){
                int j=0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Message msg = new Message();
                    msg.what = j;
                    Bundle b = new Bundle();
                    // Slot text is course_name and ce_name joined by one space.
                    b.putString("str", cursor.getString(cursor.getColumnIndex("course_name")) + " "+cursor.getString(cursor.getColumnIndex("ce_name")));
                    msg.setData(b);
                    handler.sendMessage(msg);

                    j++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // Pads the remaining slots with the placeholder text; for example 2 rows fill slots 0
            // and 1, then this loop sends slots 2 and 3, and with 4 rows it sends nothing.
            for(int j=i;j<4;j++){
                Message msg = new Message();
                msg.what = j;
                Bundle b = new Bundle();
                b.putString("str", "未购买课程");
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created in a field initializer on the main thread, so messages from the worker thread are
     * handled there and may touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            // Every message from buyhisRunable carries "str", so get("str") is never missing here.
            String str = b.get("str").toString();
            switch (msg.what) {
                case 0:
                    // Only placeholder slots get the grey background; slots with a real purchase
                    // keep the layout's own background.
                    if(str.equals("未购买课程")){
                        text_buylog1.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    }
                    text_buylog1.setText(str);
                    break;
                case 1:
                    if(str.equals("未购买课程")){
                        text_buylog2.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    }
                    text_buylog2.setText(str);
                    break;
                case 2:
                    if(str.equals("未购买课程")){
                        text_buylog3.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    }
                    text_buylog3.setText(str);
                    break;
                case 3:
                    if(str.equals("未购买课程")){
                        text_buylog4.setBackgroundColor(Color.parseColor("#c8c8c8"));
                    }
                    text_buylog4.setText(str);
                    break;
            }
        }
    };


    ///////////
    ////回到本界面时重新读取
    //////////
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.v("yxxjapp","onPostResume()");
        // Refreshes nickname and jifen from storage before showing them.
        appConfing.read();
        text_nickname.setText(appConfing.nickname);
        text_jifen.setText(appConfing.jifen+"");
    }
}
