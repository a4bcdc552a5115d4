/*
 * Shows one "parents must read" article. The window is stretched to full width and height with a
 * 0.2 dim amount, the title comes from the "title" extra and X5WebView loads the "html5url" extra.
 * The close image and the back key both finish with the right_out/top_out animation.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.X5WebView;

import org.json.JSONObject;

//查看父母必读内容
public class ParentsviewActivity extends AppCompatActivity {

    SoundPoolUtil instance;

    ImageView image_close;
    TextView textview_title;
    X5WebView webview_cont;

    String title;
    String html5url;

    JSONObject myjson;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_view);

        /*窗口铺满屏幕*/
        Window window = getWindow();
        // Zero decor padding lets the MATCH_PARENT size reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Sets how strongly content behind this window is dimmed when dimming applies.
        lp.dimAmount = 0.2f;
        window.setAttributes(lp);

        instance = SoundPoolUtil.getInstance(this);

        webview_cont = findViewById(R.id.webview_cont); //x5webview内核

        Intent intent = getIntent();
        // Both extras are set by ParentsActivity when it starts this screen.
        title= intent.getStringExtra("title");
        html5url= intent.getStringExtra("html5url");
        Log.v("yxxjapp","classidxxxx:"+html5url);

        image_close = findViewById(R.id.image_close);
        textview_title = findViewById(R.id.textview_title);

        //关闭
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                finish();
                overridePendingTransition(R.anim.right_out, R.anim.top_out);
            }
        });
        //标题
        textview_title.setText(title);

        /*加载内容*/
        webview_cont.loadUrl(html5url);
    }

    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
        overridePendingTransition(R.anim.right_out, R.anim.top_out);
    }
}
