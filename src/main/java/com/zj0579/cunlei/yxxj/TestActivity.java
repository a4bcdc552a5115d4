/*
 * Shows the activity_view2 layout, holds an X5WebView field, and declares an inner myjsobject
 * class whose one method, when page script calls it, writes a fixed log line.
 */
package com.zj0579.cunlei.yxxj;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zj0579.cunlei.unit.X5WebView;

public class TestActivity extends AppCompatActivity {
    X5WebView myview;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view2);
    }
    class  myjsobject{
        @JavascriptInterface
        public void xxxx(String aa){
            Log.v("yxxjapp","sdfasdfsdf");


        }
    }
}
