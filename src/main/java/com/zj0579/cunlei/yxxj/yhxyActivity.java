/*
 * Shows a second web page full screen in an X5WebView, using the same yhxy layout and window setup
 * as kfActivity. onCreate clears the decor padding and sets the window to match its parent with a
 * 0.2 dim amount. It then gets the SoundPoolUtil instance and loads a fixed page URL.
 */
package com.zj0579.cunlei.yxxj;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.X5WebView;

import org.json.JSONObject;

@SuppressWarnings("all")
public class yhxyActivity extends AppCompatActivity {
    X5WebView webview_cont;
    TextView textview_title;
    ImageView image_close;
    String title;
    String html5url;
    JSONObject myjson;
    SoundPoolUtil instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yhxy);
        Window window = this.getWindow();
        View view = window.getDecorView();
        // Zero decor padding lets the match-parent window content reach the window edges.
        view.setPadding(0, 0, 0, 0);
        //获得窗口的布局参数
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.dimAmount = 0.2f;
        //设置属性
        window.setAttributes(layoutParams);
        instance = SoundPoolUtil.getInstance(this);
        webview_cont = findViewById(R.id.webview_cont);
        // Only the loaded address differs from kfActivity; the rest of onCreate is identical.
        webview_cont.loadUrl("http://webapp.example/protocol.html");
    }


}
