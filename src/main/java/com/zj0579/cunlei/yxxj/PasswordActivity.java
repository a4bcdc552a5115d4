/*
 * Lets the user set a new password. clickSubmit requires at least 6 characters, then posts the
 * value to "myinfo/editpassword" with PadHttp on a new thread. The result comes back through
 * handler: what=1 shows a toast text for any failure, and what=2 closes the screen with a success
 * toast. Unlike the nickname screen, nothing is stored locally on success. Close and back both
 * finish with the right_out/top_out animation.
 */
package com.zj0579.cunlei.yxxj;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*宝宝密码修改界面*/
public class PasswordActivity extends AppCompatActivity {

    SoundPoolUtil instance;

    EditText edittext_password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        instance = SoundPoolUtil.getInstance(this);

        edittext_password = findViewById(R.id.edittext_password);

    }

    public void clickclose(View view) {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }


    public void clickSubmit(View view) {
        instance.play(1);
        // For example, 5 characters are rejected with a toast and 6 are sent.
        if(edittext_password.getText().length()<6){
            Toast.makeText(this, "密码长度最少为6个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {

            public void run() {
                PadHttp mPadHttp=new PadHttp(PasswordActivity.this);
                // Uri.encode escapes the password for the form body; the status and body are read
                // right after POST returns on this worker thread.
                mPadHttp.POST("myinfo/editpassword", "password="+Uri.encode(edittext_password.getText().toString()));
                // Any status other than 200 leads to a toast showing that status code.
                if(mPadHttp.code==200){
                    try {
                        JSONObject jb=new JSONObject(mPadHttp.result);
                        // A JSON code of 0 means success; any other value shows the server's "msg"
                        // text.
                        if(jb.getInt("code")==0){
                            //修改密码成功
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }else {
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle b = new Bundle();
                            b.putString("toast", jb.getString("msg"));
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle b = new Bundle();
                        b.putString("toast", "接口异常"+e.toString());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }

                }else {
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle b = new Bundle();
                    b.putString("toast", "服务器异常（"+mPadHttp.code+"）");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Handles the worker's messages on the main thread, so the toasts and finish() run there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    Toast.makeText(PasswordActivity.this, b.getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    finish();
                    overridePendingTransition(R.anim.right_out, R.anim.top_out);
                    Toast.makeText(PasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }
}
