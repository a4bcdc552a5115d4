/*
 * Shows a screen with a registration panel and a login panel and switches between them.
 * Registration needs an 11-character mobile number, an SMS code fetched by getcode, and a
 * nickname. Login needs a mobile number and a password. Each network action runs PadHttp on its
 * own worker thread, then posts a Message to handler, which acts on the UI thread. What 1 either
 * starts the countdown or shows a toast, what 2 updates the countdown label, and what 3 closes
 * with result 200. A successful register or login stores user fields through AppConfing, and login
 * also rebuilds the yx_buylogs table in SQLite.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Shared sound player; most tap handlers call play(1) on it before acting.
     */
    SoundPoolUtil instance;
    TextView text_reg;
    TextView text_login;
    LinearLayout layout_reg;
    LinearLayout layout_login;
    ImageView image_sub,image_sublog;
    TextView text_getcode;
    EditText edittext_mobile,edittext_code;
    EditText edittext_nick,edittext_mobile_login,edittext_password;
    /**
     * Writable database opened in onCreate and used from the clickLogin worker thread to rebuild
     * yx_buylogs.
     */
    SQLiteDatabase db;
    /**
     * Its write() hands out the SharedPreferences editor where register and login save the user's
     * id, token and nickname.
     */
    AppConfing appConfing;

    /**
     * Set by getcode before its request and by daojishiThread for the length of the countdown, and
     * getcode returns early while it is true. A refused or unreadable get-code reply clears it.
     */
    boolean cannotsend=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both the sound player and the config are created here, before the listeners are
        // attached, because those listeners use them.
        instance = SoundPoolUtil.getInstance(this);
        appConfing = new AppConfing(this);
        db=new SqliteDB(this).dbwriteable();

        ImageView image_close = findViewById(R.id.image_close);
         text_reg = findViewById(R.id.text_reg);
        text_login = findViewById(R.id.text_login);
        layout_reg=findViewById(R.id.layout_reg);
        layout_login=findViewById(R.id.layout_login);

        image_sub=findViewById(R.id.image_sub);
        image_sublog=findViewById(R.id.image_sublog);
        text_getcode=findViewById(R.id.text_getcode);


        edittext_mobile=findViewById(R.id.edittext_mobile);
        edittext_code=findViewById(R.id.edittext_code);
        edittext_nick=findViewById(R.id.edittext_nick);

        edittext_mobile_login=findViewById(R.id.edittext_mobile_login);
        edittext_password=findViewById(R.id.edittext_password);



        // Closing returns result 1, the same as onBackPressed, so the caller can tell it apart
        // from the 200 sent on success.
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
               LoginActivity.this.setResult(1);
                LoginActivity.this.finish();
                LoginActivity.this.overridePendingTransition(R.anim.right_out,R.anim.top_out);
            }
        });
        // Selects the login tab: highlights text_login, dims text_reg, hides the registration
        // panel and shows the login panel and the image_sublog submit image.
        text_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                instance.play(1);
                text_login.setBackgroundResource(R.mipmap.login_bta);
                text_login.setTextColor(Color.parseColor("#FFFFFF"));

                text_reg.setBackgroundResource(R.mipmap.login_btb);
                text_reg.setTextColor(Color.parseColor("#fc9a05"));

                layout_reg.setVisibility(View.GONE);
                layout_login.setVisibility(View.VISIBLE);
                image_sub.setVisibility(View.GONE);
                image_sublog.setVisibility(View.VISIBLE);


            }
        });
        // Mirror of the login tab handler: highlights text_reg and shows the registration panel
        // with the image_sub submit image.
        text_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                text_login.setBackgroundResource(R.mipmap.login_btb);
                text_login.setTextColor(Color.parseColor("#fc9a05"));
                text_reg.setBackgroundResource(R.mipmap.login_bta);
                text_reg.setTextColor(Color.parseColor("#ffffff"));

                layout_reg.setVisibility(View.VISIBLE);
                layout_login.setVisibility(View.GONE);
                image_sub.setVisibility(View.VISIBLE);
                image_sublog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks only the length of the mobile number: "1380013800" has 10 characters and gets the
     * format toast, while any 11 characters pass. A call made while cannotsend is true returns
     * without a toast.
     */
    public void getcode(View view){
        if(cannotsend){
            return;
        }
        Log.v("yxxjapp","getcode()");
        String mobilestr = edittext_mobile.getText().toString();
        if(mobilestr.length()!=11){
            Toast.makeText(this,"手机号码格式错误",Toast.LENGTH_SHORT).show();
            return;
        }

        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                PadHttp padHttp = new PadHttp(LoginActivity.this);
                padHttp.GET("reg/sendcode?mobile="+mobilestr);
                // Success needs both HTTP 200 and a JSON code of 0. Only then is arg1 0 posted,
                // which makes the handler start the countdown. Every other reply posts arg1 1 with
                // the text to toast.
                if(padHttp.code==200){
                    try {
                        JSONObject jsonObject = new JSONObject(padHttp.result);
                        if(jsonObject.getInt("code")==0){
                            Message message = new Message();
                            message.what=1;
                            message.arg1=0;
                            handler.sendMessage(message);
                        }else{
                            Message message = new Message();
                            message.what=1;
                            message.arg1=1;
                            // The flag is cleared on this worker thread before the toast is
                            // posted, so the user can ask for a new code straight away.
                            cannotsend=false;
                            Bundle bundle = new Bundle();
                            bundle.putString("toast",jsonObject.getString("msg"));
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cannotsend=false;
                    }

                }else{
                    Message message = new Message();
                    message.what=1;
                    message.arg1=1;
                    cannotsend=false;
                    Bundle bundle = new Bundle();
                    bundle.putString("toast","服务器异常（"+padHttp.code+"）");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        });
        // Further taps are ignored until the reply: a refusal frees the button, a success keeps it
        // for the countdown.
        cannotsend=true;
        thread.start();
    }

    /**
     * Needs an 11-character mobile number and a non-empty code and nickname. Unlike getcode, it
     * does not look at cannotsend, so repeated taps each start a request.
     */
    public void clickReg(View view){
        instance.play(1);
        if(edittext_mobile.getText().length()!=11||edittext_code.getText().length()==0||edittext_nick.getText().length()==0){
            Toast.makeText(this,"注册表单不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                PadHttp padHttp = new PadHttp(LoginActivity.this);
                // The field values are read on the worker thread when it runs. Only the nickname
                // goes through Uri.encode, which keeps characters such as & or = from splitting
                // the form body.
                padHttp.POST("reg/index","mobile="+edittext_mobile.getText()+"&randcode="+edittext_code.getText()+"&nickname="+Uri.encode(edittext_nick.getText().toString()));
                if(padHttp.code==200){
                    try {
                        JSONObject jsonObject = new JSONObject(padHttp.result);
                        // On code 0 the id, token and nickname from "result" are stored. Unlike
                        // login, registration does not store jifen.
                        if(jsonObject.getInt("code")==0){
                            JSONObject userjson = jsonObject.getJSONObject("result");
                            SharedPreferences.Editor editor = appConfing.write();
                            editor.putInt("userid",userjson.getInt("id"));
                            editor.putString("token",userjson.getString("token"));
                            editor.putString("nickname",userjson.getString("nickname"));


                            // commit returns once the write is done, so the values are saved
                            // before the what=3 message closes the activity.
                            editor.commit();
                            Message message = new Message();
                            message.what=3;
                            message.arg1=0;
                            handler.sendMessage(message);
                        }else{
                            Message message = new Message();
                            message.what=1;
                            message.arg1=1;
                            Bundle bundle = new Bundle();
                            bundle.putString("toast",jsonObject.getString("msg"));
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    Message message = new Message();
                    message.what=1;
                    message.arg1=1;
                    Bundle bundle = new Bundle();
                    bundle.putString("toast","服务器异常（"+padHttp.code+"）");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();

    }
    /**
     * The back key behaves like the close image: a sound, result 1, and the same exit animation.
     */
    @Override
    public void onBackPressed() {
        instance.play(1);
        setResult(1);
        finish();
        overridePendingTransition(R.anim.right_out,R.anim.top_out);
    }

    /**
     * Needs an 11-character mobile number and a non-empty password.
     */
    public void clickLogin(View view){
        instance.play(1);
        if(edittext_mobile_login.getText().length()!=11||edittext_password.getText().length()==0){
            Toast.makeText(this,"登录手机号和密码不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                PadHttp padHttp = new PadHttp(LoginActivity.this);
                // The password is passed through Uri.encode, so symbols in it reach the server as
                // typed.
                padHttp.POST("reg/login","mobile="+edittext_mobile_login.getText()+"&password="+Uri.encode(edittext_password.getText().toString()));
                if(padHttp.code==200){
                    try {
                        JSONObject jsonObject = new JSONObject(padHttp.result);
                        if(jsonObject.getInt("code")==0){
                            JSONObject  info = jsonObject.getJSONObject("result");
                            SharedPreferences.Editor editor = appConfing.write();
                            editor.putInt("userid",info.getInt("id"));
                            editor.putString("token",info.getString("token"));
                            editor.putString("nickname",info.getString("nickname"));
                            // Login also stores jifen, which registration does not.
                            editor.putInt("jifen",info.getInt("jifen"));
                            editor.commit();
                            //buylogs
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


                            // what=3 is posted only after the preferences and the table are both
                            // written.
                            Message message = new Message();
                            message.what=3;
                            message.arg1=0;
                            handler.sendMessage(message);
                        }else{
                            Message message = new Message();
                            message.what=1;
                            message.arg1=1;
                            Bundle bundle = new Bundle();
                            bundle.putString("toast",jsonObject.getString("msg"));
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    Message message = new Message();
                    message.what=1;
                    message.arg1=1;
                    Bundle bundle = new Bundle();
                    bundle.putString("toast","服务器异常（"+padHttp.code+"）");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        });
        thread.start();

    }
    public void yhxyclick(View view){
        startActivity(new Intent(LoginActivity.this,yhxyActivity.class));
    }
    /**
     * Created with no Looper during activity construction, so it is bound to the main thread. That
     * lets it change views and show toasts for messages posted by the worker threads.
     */
    Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case 1:
                        // arg1 0 is posted only after a successful get-code reply; any other arg1
                        // carries a toast in its data bundle.
                        if(msg.arg1==0){
                            new daojishiThread().start();
                        }else{
                            Bundle bundle = msg.getData();
                            Toast.makeText(LoginActivity.this,bundle.getString("toast"),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // The countdown sends 59 down to 0. At 0 the label goes back to "验证码"
                        // instead of showing "0秒".
                        if(msg.arg1==0){
                            text_getcode.setText("验证码");
                        }else{
                            text_getcode.setText(msg.arg1+"秒");
                        }
                        break;
                    case 3:
                        // 200 tells the caller that the user is now signed in or registered.
                        LoginActivity.this.setResult(200);
                        LoginActivity.this.finish();
                        break;

                }
            }
    };

    /**
     * Sends 60 ticks about one second apart and keeps cannotsend true for about a minute. An
     * interrupt only cuts short the current tick's sleep; the loop carries on.
     */
    class daojishiThread extends Thread{
        @Override
        public void run() {
            super.run();
            cannotsend=true;
            for(int i=0;i<60;i++){
                try {
                    Message message = new Message();
                    message.what=2;
                    // i=0 gives 59, shown as "59秒", and i=59 gives 0, which resets the label.
                    message.arg1=59-i;
                    handler.sendMessage(message);
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cannotsend=false;
        }
    }
}
