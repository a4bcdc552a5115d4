/*
 * Lets the user pick an image from the device gallery, resolves the file path of the chosen
 * picture through the media content provider, and logs the file's bytes as Base64 text. clicklocal
 * starts the picker with request code 1, and onActivityResult acts only on that code when the
 * result is RESULT_OK.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.zj0579.cunlei.unit.SoundPoolUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureActivity extends AppCompatActivity {
    SoundPoolUtil instance;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        instance=SoundPoolUtil.getInstance(this);
    }

    public void clicklocal(View v)
    {
        // 选择图片
        instance.play(1);
        // ACTION_PICK on external images, restricted to image types, opens a gallery chooser;
        // request code 1 links the reply to onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent,1);
    }


    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //回调函数
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(uri, filePathColumns, null, null, null);
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    // The DATA column holds the file path; an empty cursor or a missing column
                    // leaves the path null.
                    String imagePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                    c.close();
                    BitmapFactory.decodeFile(imagePath);
                    // With a null path, imageToBase64 returns null, so the log shows "null".
                    Log.v("yxxjapp","" + imageToBase64(imagePath));
                }
        }
    }

    /**
     * 根据图片地址转换为base64编码字符串
     * @param path
     * @return base64编码字符串
     */
    public String imageToBase64(String path){
        InputStream is = null;
        byte[] data = null;
        String result = null;
        // Reads the whole file into one array sized by available(), then encodes it with
        // Base64.DEFAULT, which wraps the output with line breaks every 76 characters.
        try{
            is = new FileInputStream(path);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //写入数组
            new DataInputStream(is).readFully(data);
            //用默认的编码格式进行编码
            result = Base64.encodeToString(data,Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure, including a null or unreadable path, leaves result null.
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not reading failed; an error on close is only
            // printed.
            if(null !=is){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
