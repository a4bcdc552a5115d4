/*
 * Lets the user change the child's nickname. The field is prefilled from AppConfing, and
 * clickSubmit checks for at least 2 characters, then posts the new name to "myinfo/editnickname"
 * with PadHttp on a new thread. The thread reports back through handler: what=1 carries a toast
 * text for any failure, and what=2 means success. On success the nickname is stored locally before
 * the message is sent, so MyActivity shows it when it resumes. Close and back both finish with the
 * right_out/top_out animation.
 */
package com.zj0579.cunlei.yxxj;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*修改用户昵称的界面*/
public class NicknameActivity extends AppCompatActivity {

    SoundPoolUtil instance;
    AppConfing appConfing;

    EditText edittext_nickname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        instance = SoundPoolUtil.getInstance(this);
        appConfing = new AppConfing(this);

        edittext_nickname = findViewById(R.id.edittext_nickname);

        edittext_nickname.setText(appConfing.nickname);
    }

    public void clickclose(View view) {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }


    public void clickSubmit(View view) {
        instance.play(1);
        // One character or an empty field is rejected with a toast and no request is sent.
        if(edittext_nickname.getText().length()<2){
            Toast.makeText(this, "请填写宝宝昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {

            public void run() {
                PadHttp mPadHttp=new PadHttp(NicknameActivity.this);
                // Uri.encode escapes the name for the form body; mPadHttp.code and result are read
                // right after POST returns on this worker thread.
                mPadHttp.POST("myinfo/editnickname", "nickname="+Uri.encode(edittext_nickname.getText().toString()));
                // Any HTTP status other than 200 goes to the else branch, which toasts the status
                // code.
                if(mPadHttp.code==200){
                    try {
                        JSONObject jb=new JSONObject(mPadHttp.result);
                        // A JSON code of 0 means success; any other value shows the server's "msg"
                        // text.
                        if(jb.getInt("code")==0){
                            //修改帐号昵称成功
                            SharedPreferences.Editor editor = appConfing.write();
                            editor.putString("nickname",edittext_nickname.getText().toString());
                            // Written before the success message, so the local nickname is already
                            // updated when the screen closes.
                            editor.commit();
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
     * Runs on the main thread, so the worker thread reaches toasts and finish() only through it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle b = msg.getData();
                    Toast.makeText(NicknameActivity.this, b.getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // finish() comes before the toast, but the toast still shows because the
                    // activity context is still valid here.
                    finish();
                    overridePendingTransition(R.anim.right_out, R.anim.top_out);
                    Toast.makeText(NicknameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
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
