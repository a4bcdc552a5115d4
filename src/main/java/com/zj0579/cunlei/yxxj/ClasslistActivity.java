/*
 * Entry screen with three category images and a login area. The ztsz and suxue images open
 * CeActivtiy with id 1 and 3. The pinyin image skips the course grid and opens KeActivity directly
 * with classid 2, ceid 1 and dbid 10. The login area opens LoginActivity when appConfing.userid is
 * 0 and MyActivity otherwise. Back asks for confirmation in a dialog and finishes only on the
 * positive button.
 */
package com.zj0579.cunlei.yxxj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.SoundPoolUtil;

public class ClasslistActivity extends AppCompatActivity {
    ImageView image_ztsz,image_pinyin,image_suxue;
    SoundPoolUtil instance;
    TextView text_nickname,text_jifen;
    RelativeLayout layout_login;

    /**
     * Its userid, nickname and jifen fields are up to date only after read(), which onPostResume
     * calls.
     */
    AppConfing appConfing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classlist);

        checkCallingOrSelfPermission("android.permission.INTERNET");

        appConfing = new AppConfing(this);

        layout_login = findViewById(R.id.layout_login);

        image_ztsz = findViewById(R.id.image_ztsz);
        image_pinyin = findViewById(R.id.image_pinyin);
        image_suxue = findViewById(R.id.image_suxue);

        instance = SoundPoolUtil.getInstance(this);
        text_nickname = findViewById(R.id.text_nickname);
        text_jifen = findViewById(R.id.text_jifen);


        // The login decision is the same as clicklogin in CeActivtiy: userid 0 means not logged
        // in.
        layout_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("yxxjapp","cccc");
                instance.play(1);
                if (appConfing.userid==0){
                    Intent intent = new Intent(ClasslistActivity.this,LoginActivity.class);
                    startActivityForResult(intent,1);
                    overridePendingTransition(R.anim.top_in,R.anim.fade_out);
                }else{
                    Intent intent = new Intent(ClasslistActivity.this,MyActivity.class);
                    startActivity(intent);
                }

            }
        });
        image_ztsz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                Intent intent= new Intent(ClasslistActivity.this,CeActivtiy.class);
                // CeActivtiy reads the "id" extra as its classid.
                intent.putExtra("id",1);
                startActivity(intent);
            }
        });
        image_pinyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                // Category 2 goes straight to one fixed entry, using the same three extras that
                // CeActivtiy's item click sends.
                Intent intent = new Intent(ClasslistActivity.this,KeActivity.class);
                intent.putExtra("classid",2);
                intent.putExtra("ceid",1);
                intent.putExtra("dbid",10);
                startActivity(intent);
            }
        });
        image_suxue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                Intent intent= new Intent(ClasslistActivity.this,CeActivtiy.class);
                intent.putExtra("id",3);
                startActivity(intent);
            }
        });

    }

    /**
     * Expects appConfing.read() to have run first. jifen is joined with "" so setText gets a
     * String rather than a resource id.
     */
    public void inituserinfo() {
        text_nickname.setText(appConfing.nickname);
        text_jifen.setText(""+appConfing.jifen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only logged; the user info refresh depends on onPostResume instead.
        Log.v("yxxjapp","onActivityResult->requestCode:"+requestCode+" resultCode:"+resultCode);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.v("yxxjapp","onPostResume()");
        // Runs on every return to this screen, including after LoginActivity closes, so the
        // displayed user info follows the saved config.
        appConfing.read();
        inituserinfo();
    }

    @Override
    public void onBackPressed() {
        instance.play(1);
        // The dialog replaces the default back behaviour, so the activity stays open until the
        // positive button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认退出吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                instance.play(1);
                                finish();
                            }
                        })
                .setNegativeButton("返回",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The negative button only plays the sound; the dialog's own
                                // button handling closes it.
                                instance.play(1);
                            }
                        }).show();
    }


    /**
     * Unlike the other handlers, this one opens kfActivity without playing a sound.
     */
    public void lxkfclcik(View v) {
        Intent intent = new Intent(this,kfActivity.class);
        startActivity(intent);
    }
}
