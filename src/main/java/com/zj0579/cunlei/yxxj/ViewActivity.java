/*
 * Shows one lesson, identified by the intent's dbid, under three tabs: a paged grid of characters
 * with their videos, a web-page game area, and a reading video. onCreate starts a worker thread
 * that fetches the lesson JSON, downloads each missing video and stroke file into a cache keyed by
 * the MD5 of its URL, and reports progress through the shared handler, which then fills the grid.
 * Worker threads touch the UI only by posting numbered messages to that handler. When a video
 * finishes, the isaddstar_aftervideo flag decides between a star award (server call plus
 * animation) and the stroke animation. Score and nickname are kept in AppConfing's preferences and
 * reread on resume.
 */
package com.zj0579.cunlei.yxxj;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.Bihuastart;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SzAdapter;
import com.zj0579.cunlei.unit.X5WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Intent ids, each defaulting to 1. classid, ceid and keid are 1-based indexes into the header
     * image arrays below, so classid must be 1..3, ceid 1..6 and keid 1..16 or onCreate throws.
     * dbid is the lesson id sent to the server and passed to the game pages.
     */
    int ceid;
    int classid,keid,dbid;
    public AppConfing appConfing;
    TextView text_nickname,text_jifen;
    ImageView imageview_addstar;
    public RelativeLayout layout_shizi,layout_yuedu,layout_startbihua;
    TextView image_sz,image_yx,image_yd,readtext;
    LinearLayout layout_sz_do,layout_yx_do,layout_yd_do;
    public ImageView image_startplay_sz,yxlogo,iv_image,imageview_playtx;
    ImageView image_startplay_yd;
    TextView textview_xb,textview_dgz,textview_zjd;
    /**
     * Index into the outer "sz" array of the page shown in the grid; starts at 0 and is changed
     * only by sz_next and sz_priv.
     */
    int szpage=0;

    public X5WebView webview_youxi;
    LinearLayout buttonlayout;
    String sz_video_bihua,sz_video_tuxiang;
    /**
     * Chooses what a finished video triggers: true awards a star, false starts the stroke
     * animation. Only playbihua sets it to false; every other play path sets it back to true.
     */
    boolean isaddstar_aftervideo=true;

    TextView text_pinyin,text_ci1,text_ci2,text_ci3;

    /**
     * The three header image tables are indexed by classid-1, ceid-1 and keid-1 respectively.
     */
    int[] classimg={R.mipmap.v_toptitle,R.mipmap.v_toptitle2,R.mipmap.v_toptitle3};
    int[] ceimg={R.mipmap.v_topce1,R.mipmap.v_topce2,R.mipmap.v_topce3,R.mipmap.v_topce4,R.mipmap.v_topce5,R.mipmap.v_topce6};
    int[] keimg={R.mipmap.v_topk1,R.mipmap.v_topk2,R.mipmap.v_topk3,R.mipmap.v_topk4,R.mipmap.v_topk5,R.mipmap.v_topk6,R.mipmap.v_topk7,R.mipmap.v_topk8,R.mipmap.v_topk9,R.mipmap.v_topk10,R.mipmap.v_topk11,R.mipmap.v_topk12,R.mipmap.v_topk13,R.mipmap.v_topk14,R.mipmap.v_topk15,R.mipmap.v_topk16};
    ProgressDialog loadprogress;
    GridView gridview_sz;
    /**
     * Backing list of the grid adapter. Each map holds words, mp4_tx, mp4_bh, pinyin, ci1..ci3,
     * and bi stored as JSON text, which the item click parses back into an array.
     */
    List<HashMap<String, Object>> data;
    /**
     * The "result" object of the lesson response. It stays null until the loader thread succeeds,
     * and initdb, initfirstone, sz_next and sz_priv read it.
     */
    JSONObject resultjson;
    SoundPoolUtil instance;
    RelativeLayout relative_rightci,relative_startplay;
    int[] testbihua={R.mipmap.bihua,R.mipmap.bihua2,R.mipmap.bihua3,R.mipmap.bihua4};
    /**
     * Stroke entries of the currently selected character, replaced by initfirstone and by each
     * grid click.
     */
    public JSONArray bihua_array=new JSONArray();
    Bihuastart bihuastart;
    SzAdapter adapter;
    VideoView videoview_sz,videoview_yd;

    String yd_video;
    String webpage_url,webpage_title,webpage_desc;
    /**
     * Sound index for the next star award; playdh toggles it between 3 and 4, so successive awards
     * alternate sounds.
     */
    int cmplay=3;
    IWXAPI api;
    /**
     * Share thumbnails are scaled to a 150 by 150 pixel square before being encoded.
     */
    private static final int THUMB_SIZE = 150;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);
        // Sound 1 is the click sound played by nearly every button handler in this activity.
        instance=SoundPoolUtil.getInstance(this);
        appConfing=new AppConfing(this);

        Intent intent=getIntent();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // Missing extras fall back to 1, which keeps the image table lookups below in range.
        classid=intent.getIntExtra("classid", 1);
        ceid=intent.getIntExtra("ceid", 1);
        keid=intent.getIntExtra("keid", 1);
        dbid=intent.getIntExtra("dbid", 1);
        image_sz=findViewById(R.id.image_sz);
        image_yx=findViewById(R.id.image_yx);
        image_yd=findViewById(R.id.image_yd);
        layout_sz_do=findViewById(R.id.layout_sz_do);
        layout_yx_do=findViewById(R.id.layout_yx_do);
        layout_yd_do=findViewById(R.id.layout_yd_do);


        text_nickname=findViewById(R.id.text_nickname);
        text_jifen=findViewById(R.id.text_jifen);
        yxlogo=findViewById(R.id.yxlogo);

        layout_shizi = findViewById(R.id.layout_shizi);
        layout_yuedu = findViewById(R.id.layout_yuedu);
        videoview_sz=findViewById(R.id.videoview_sz);
        videoview_yd=findViewById(R.id.videoview_yd);
        image_startplay_yd=findViewById(R.id.image_startplay_yd);
        image_startplay_sz=findViewById(R.id.image_startplay_sz);

        text_pinyin=findViewById(R.id.text_pinyin);
        text_ci1=findViewById(R.id.text_ci1);
        text_ci2=findViewById(R.id.text_ci2);
        text_ci3=findViewById(R.id.text_ci3);


        buttonlayout=findViewById(R.id.buttonlayout);

        webview_youxi =findViewById(R.id.webview_youxi);


        imageview_addstar=findViewById(R.id.imageview_addstar);
        readtext=findViewById(R.id.readtext);


        gridview_sz = findViewById(R.id.gridview_sz);
        data=new ArrayList<HashMap<String,Object>>();
        layout_startbihua=findViewById(R.id.layout_startbihua);
        iv_image = findViewById(R.id.iv_image);
        adapter=new SzAdapter(this, R.layout.gridview_sz, data);
        adapter.classid=classid;
        gridview_sz.setAdapter(adapter);
        gridview_sz.setOnItemClickListener(new GridViewItemOnClick());


        relative_rightci=findViewById(R.id.relative_rightci);
        imageview_playtx=findViewById(R.id.imageview_playtx);
        relative_startplay=findViewById(R.id.relative_startplay);

        textview_xb=findViewById(R.id.textview_xb);
        textview_dgz=findViewById(R.id.textview_dgz);
        textview_zjd=findViewById(R.id.textview_zjd);

        // The branch reads layout_shizi.getWidth(), which is only valid after measurement, so it
        // waits for the first layout pass. The listener removes itself first so the relabelling
        // runs once rather than on every later layout. Any classid other than 1 hides the
        // right-hand word panel, stretches the start-play area to the full width, and renames the
        // tabs and games.
        layout_shizi.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                layout_shizi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(classid!=1){
                    relative_rightci.setVisibility(View.GONE);
                    imageview_playtx.setVisibility(View.GONE);
                    relative_startplay.getLayoutParams().width=layout_shizi.getWidth();
                    image_sz.setText("图像拼音");
                    image_yx.setText("游戏练习");
                    image_yd.setText("拼拼读读");
                    textview_xb.setText("大转盘");
                    textview_dgz.setText("砸金蛋");
                    textview_zjd.setVisibility(View.GONE);
                    yxlogo.setImageResource(R.mipmap.yxlogo2);
                    int padding = 35;
                    int paddingleft = 120;
                    image_sz.setPadding(paddingleft,padding,0,0);
                    image_yx.setPadding(paddingleft,padding,0,0);
                    image_yd.setPadding(paddingleft,padding,0,0);

                }
            }
        });


        ImageView image_classid=findViewById(R.id.image_classid);
        ImageView image_ceid=findViewById(R.id.image_ceid);
        ImageView image_keid=findViewById(R.id.image_keid);
        // An id of 0 or one past the table size throws ArrayIndexOutOfBoundsException here. For
        // example, keid 17 reads index 16 of a 16-entry table.
        image_classid.setImageResource(classimg[classid-1]);
        image_ceid.setImageResource(ceimg[ceid-1]);
        image_keid.setImageResource(keimg[keid-1]);
        // For classid 2 the ce header is replaced with a single fixed image, overriding the ceimg
        // lookup just made.
        if(classid==2){
            image_ceid.setImageResource(R.mipmap.v_topk_py);
        }
        Log.v("yxxjapp", "onPrepared->" + classid);
        ImageView image_back=findViewById( R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                finish();
            }
        });
        // Pixel overrides are applied here, before the first layout, so the edited LayoutParams
        // take effect without a relayout request.
        initfbl();
        leftmenuclick();


        // Both players share the completion logic; isaddstar_aftervideo decides the outcome.
        videoview_sz.setOnCompletionListener(new MyPlayerOnCompletionListener());
        videoview_yd.setOnCompletionListener(new MyPlayerOnCompletionListener());

        // The thread is started before the dialog exists. Its handler messages are delivered on
        // the main looper only after onCreate returns, so loadprogress is already set when
        // progress messages arrive.
        new getviewRunable().start();

        loadprogress = new ProgressDialog(this);
        loadprogress.setTitle("课程内容加载中");
        loadprogress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //横向进度条
        // Only outside touches are blocked; the back key still cancels the dialog, and the cancel
        // listener then closes the activity.
        loadprogress.setCanceledOnTouchOutside(false);//点击背景时不消失
        loadprogress.show();
        loadprogress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.v("yxxjapp", "onCancel");
                finish();
            }
        });

        imageview_addstar.setVisibility(View.VISIBLE);

        bihuastart=new Bihuastart(this);

        // The game page receives the lesson id as its keid query parameter; the same URL form is
        // used by the game buttons and by the reload after a win.
        webview_youxi.loadUrl("http://app.example/htmlin/game1?keid=" + dbid);
        // Pages loaded in the game view can call myjsobject methods through the script name
        // "android".
        webview_youxi.addJavascriptInterface(new myjsobject(), "android");
        videoview_sz.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.v("yxxjapp", "onPrepared");
            }
        });
        videoview_yd.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.v("yxxjapp", "onPrepared");
                    }
                });
        webview_youxi.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int i) {
                Log.v("yxxjapp", "sd" + i);
            }
        });

    }

    /**
     * Bridge called by the game pages. Every call to iswin starts a star award. Only "game1" is
     * also reloaded, via handler message 6, so that page starts over on the main thread. A null
     * name throws at equals after the award thread has already started.
     */
    class myjsobject{
        @JavascriptInterface
        public void iswin(String gamename){
            Log.v("yxxjapp", "android->request->" + gamename);

            new addstarrunable().start();
            if(gamename.equals("game1")){
                Message message=new Message();
                message.what=6;
                Bundle bundle=new Bundle();
                bundle.putString("name", gamename);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Loads the lesson and fills the file cache. It expects
     * {"code":0,"result":{"sz":[[char,...],...],"yd":[{...}],"share":{...}}}, where sz is a list
     * of pages, each a list of character objects. Message 2 is sent only after every file has been
     * tried. A non-200 status sends a toast through message 1. A nonzero code, or a JSONException
     * such as an empty yd array, sends no message at all.
     */
    class getviewRunable extends Thread{
        /**
         * URLs in download order. For each character, its mp4_tx and mp4_bh come first, followed
         * by every bi entry; the reading mp4 comes last. For example, 2 pages of 3 characters with
         * 4 strokes each gives 2*3*(2+4)+1 = 37 entries.
         */
        ArrayList waitdownload;
        public void run(){
            PadHttp http=new PadHttp(ViewActivity.this);
            http.GET("pub/view?id=" + dbid);
            if(http.code==200){
                try {
                    JSONObject jresult=new JSONObject(http.result);
                    if(jresult.getInt("code")==0) {
                        resultjson = jresult.getJSONObject("result");
                        waitdownload=new ArrayList();
                        JSONArray sz = resultjson.getJSONArray("sz");
                        JSONArray yd = resultjson.getJSONArray("yd");
                        JSONObject ydobj = yd.getJSONObject(0);
                        for(int i=0; i<sz.length(); i++) {

                            JSONArray szlist = sz.getJSONArray(i);
                            for(int j=0; j<szlist.length(); j++){
                                JSONObject szobj=szlist.getJSONObject(j);
                                waitdownload.add(szobj.getString("mp4_tx"));
                                waitdownload.add(szobj.getString("mp4_bh"));
                                JSONArray biarray=szobj.getJSONArray("bi");
                                for(int k=0; k<biarray.length(); k++){
                                    waitdownload.add(biarray.get(k));
                                }
                            }
                        }

                        waitdownload.add(ydobj.getString("mp4"));



                        // Share fields are read after the page loops, so a missing "share" object
                        // aborts the load before any download starts.
                        JSONObject jsonObject=resultjson.getJSONObject("share");
                         webpage_url = jsonObject.getString("url");
                         webpage_title=jsonObject.getString("title");
                         webpage_desc=jsonObject.getString("description");

                        startdownload();

                        Message message=new Message();
                        message.what=2;
                        handler.sendMessage(message);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Message message=new Message();
                message.what=1;
                Bundle bundle=new Bundle();
                bundle.putString("toast", "服务器异常（"+http.code+"）");
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        /**
         * Runs on the loader thread and posts one progress message per entry. A file is fetched
         * only if its cache path, named like getcachefilename names it, does not exist yet. A
         * failed fetch is only logged, and playback then falls back to the remote URL.
         */
        private void startdownload() {
            float s = 0;
            int countsize=waitdownload.size();

            for(int i=0; i<countsize; i++){
                Log.v("yxxjapp", "waitdown->" + waitdownload.get(i));
                String cachefilex = appConfing.getFilePath("") + "/" + appConfing.md5(waitdownload.get(i).toString());
                File cachefile=new File(cachefilex);
                if(!cachefile.exists()){
                    PadHttp http=new PadHttp(ViewActivity.this);
                    http.cachefile(waitdownload.get(i).toString());
                    if(http.code==200)
                        Log.v("yxxjapp", "waitdown->ok");
                    else
                        Log.e("yxxjapp", "waitdown->error");
                }
                // Percent done after entry i. With 37 entries, the 10th gives 10/37 ≈ 0.270, sent
                // as 27. countsize is never 0 because the reading video is always added.
                s = (i + 1) / (float) countsize;
                Message message=new Message();
                message.what=4;
                message.arg1=(int) (s*100);
                handler.sendMessage(message);
            }
        }
    }
    /**
     * Main-thread receiver for the worker threads: 1 shows a toast, 2 builds the grid and closes
     * the dialog, 4 updates progress, 5 draws one frame of the star animation, and 6 reloads the
     * named game.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle;
            switch (msg.what){
                case 1:
                    bundle=msg.getData();
                    Toast.makeText(ViewActivity.this, bundle.getString("toast"),Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    initdb();
                    loadprogress.dismiss();
                    break;
                case 4:
                    Log.v("yxxjapp", "args1:" + msg.arg1);
                    loadprogress.incrementProgressBy(msg.arg1);
                    loadprogress.setProgress(msg.arg1);
                    break;
                case 5://加星动画

                    // arg1 is the star's side length in pixels and arg2 its top margin. The params
                    // are rebuilt as RelativeLayout params so the margin applies; the left margin
                    // stays at 500. A frame with arg1 100 and arg2 800 draws a 100 by 100 star 800
                    // pixels from the top.
                    ViewGroup.LayoutParams lp = imageview_addstar.getLayoutParams();
                    lp.width = msg.arg1;
                    lp.height = msg.arg1;
                    imageview_addstar.setLayoutParams(lp);
                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(imageview_addstar.getLayoutParams());
                    margin.setMargins(500, msg.arg2, 0, 0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                    imageview_addstar.setLayoutParams(layoutParams);
                    // Preferences are reread on each frame, so the score label changes once the
                    // award thread has committed the new value.
                    appConfing.read();
                    text_jifen.setText(appConfing.jifen + "");
                    break;
                case 6://游戏完成后重新载入该游戏
                    bundle=msg.getData();
                    webview_youxi.loadUrl("http://app.example/htmlin/"+bundle.getString("name")+"?keid=" + dbid);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shares the lesson page to the WeChat timeline, but only when openWXApp reports that the app
     * opened. The url, title and description come from the loader thread, so they are null until
     * loading finishes. The thumbnail comes from one of two drawables chosen by classid, is scaled
     * to THUMB_SIZE, and is PNG-encoded; the full-size bitmap is recycled once scaled.
     */
    public void sharepyq(View view){
        Log.v("yxxjapp", "sharepyq");
        if(api.openWXApp()){
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = webpage_url;
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = webpage_title;
            msg.description = webpage_desc;

            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.shareimg_sz);
            if(classid==2)
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.shareimg);

            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            thumb.recycle();
            msg.thumbData = bmpToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }
    }
    /**
     * Encodes bmp as PNG into a byte array; the quality argument does not change PNG output. With
     * needRecycle true, the bitmap is freed after compression, so the caller must not use it
     * afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Tags a request with the type followed by the current time in milliseconds, so two shares in
     * different milliseconds get different transaction ids.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Callbacks required by IWXAPIEventHandler; both are left empty, so no request or response is
     * acted on.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

    }

    /**
     * Only screens wider than 2040 physical pixels change: the button column becomes 550 px wide
     * and each tab 450 by 152 px. Narrower screens keep the layout XML sizes.
     */
    private void initfbl() {
        DisplayMetrics dm;

        WindowManager wm = this.getWindowManager();

        dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        Log.v("yxxjapp", "width:" + dm.widthPixels + ",height:" + dm.heightPixels + ",dpi:" + densityDpi);
        if(dm.widthPixels>2040){
            buttonlayout.getLayoutParams().width=550;
            image_sz.getLayoutParams().width=450;
            image_sz.getLayoutParams().height=152;
            image_yx.getLayoutParams().width=450;
            image_yx.getLayoutParams().height=152;
            image_yd.getLayoutParams().width=450;
            image_yd.getLayoutParams().height=152;

        }

    }

    /**
     * Called from message 2 once loading is done. It fills the grid from the first page only, then
     * reads the reading title and video URL, then selects the first character. An exception
     * partway, such as a missing key, leaves the grid with the entries added so far and skips
     * initfirstone.
     */
    private void initdb() {
        Log.v("yxxjapp", "initdb()");
        try {
            JSONArray sz=resultjson.getJSONArray("sz");
            JSONArray szlist = sz.getJSONArray(0);
            JSONObject szobj;

            for(int i=0; i<szlist.length(); i++){
                szobj=szlist.getJSONObject(i);
                HashMap<String, Object> map=new HashMap<String, Object>();
                map.put("words", szobj.getString("words"));
                map.put("mp4_tx",szobj.getString("mp4_tx"));
                map.put("mp4_bh",szobj.getString("mp4_bh"));
                map.put("pinyin",szobj.getString("pinyin"));
                map.put("ci1",szobj.getString("ci1"));
                map.put("ci2",szobj.getString("ci2"));
                map.put("ci3",szobj.getString("ci3"));
                // getString turns the "bi" array into its JSON text, which GridViewItemOnClick
                // parses back with new JSONArray.
                map.put("bi",szobj.getString("bi"));
                data.add(map);
            }
            adapter.notifyDataSetChanged();
            JSONArray yd = resultjson.getJSONArray("yd");
            JSONObject ydobj = yd.getJSONObject(0);
            readtext.setText(ydobj.getString("title"));
            yd_video=ydobj.getString("mp4");
            Log.v("yxxjapp", "vidoss->" + yd_video);
            initfirstone();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Active tab: 1 is characters, 2 is games, 3 is reading. Clicking the active tab does nothing.
     */
    private int leftclicki=1;
    private void leftmenuclick() {
        image_sz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(leftclicki!=1) {
                    // Tab changes are blocked while a video preload is running. The characters and
                    // reading tabs clear isloadinok and start a new preload, and its timer sets
                    // the flag again 500 ms later. The games tab leaves the flag as it is.
                    if (isloadinok) {
                        leftclicki = 1;
                        isloadinok = false;
                        instance.play(1);
                        image_sz.setBackgroundResource(R.mipmap.v_bua);
                        image_yx.setBackgroundResource(R.mipmap.v_bub);
                        image_yd.setBackgroundResource(R.mipmap.v_bub);
                        layout_sz_do.setVisibility(View.VISIBLE);
                        layout_yx_do.setVisibility(View.GONE);
                        layout_yd_do.setVisibility(View.GONE);
                        layout_shizi.setVisibility(View.VISIBLE);
                        webview_youxi.setVisibility(View.GONE);
                        layout_yuedu.setVisibility(View.GONE);
                        // Going back to the characters tab always reselects the first character of
                        // the first page, whatever page the grid shows.
                        initfirstone();

                        image_startplay_sz.setVisibility(View.VISIBLE);

                        videoview_yd.stopPlayback();
                        videoview_yd.setVisibility(View.GONE);
                    }
                }
            }
        });
        image_yx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(leftclicki!=2) {
                    if (isloadinok) {
                        leftclicki = 2;
                        instance.play(1);
                        image_sz.setBackgroundResource(R.mipmap.v_bub);
                        image_yx.setBackgroundResource(R.mipmap.v_bua);
                        image_yd.setBackgroundResource(R.mipmap.v_bub);
                        layout_sz_do.setVisibility(View.GONE);
                        layout_yx_do.setVisibility(View.VISIBLE);
                        layout_yd_do.setVisibility(View.GONE);
                        layout_shizi.setVisibility(View.GONE);
                        webview_youxi.setVisibility(View.VISIBLE);
                        layout_yuedu.setVisibility(View.GONE);
                        layout_startbihua.setVisibility(View.GONE);

                        videoview_sz.stopPlayback();
                        videoview_sz.setVisibility(View.GONE);
                        videoview_yd.stopPlayback();
                        videoview_yd.setVisibility(View.GONE);
                    }
                }
            }
        });
        image_yd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(leftclicki!=3) {
                    if (isloadinok) {
                        leftclicki = 3;
                        isloadinok = false;

                        instance.play(1);
                        image_sz.setBackgroundResource(R.mipmap.v_bub);
                        image_yx.setBackgroundResource(R.mipmap.v_bub);
                        image_yd.setBackgroundResource(R.mipmap.v_bua);
                        layout_sz_do.setVisibility(View.GONE);
                        layout_yx_do.setVisibility(View.GONE);
                        layout_yd_do.setVisibility(View.VISIBLE);
                        layout_shizi.setVisibility(View.GONE);
                        webview_youxi.setVisibility(View.GONE);
                        layout_yuedu.setVisibility(View.VISIBLE);
                        layout_startbihua.setVisibility(View.GONE);
                        videoview_sz.stopPlayback();
                        videoview_sz.setVisibility(View.GONE);

                        isaddstar_aftervideo=true;
                        image_startplay_yd.setVisibility(View.VISIBLE);

                        // Preloads the reading video: it starts, then pauses after 500 ms so a
                        // frame is shown, and the play overlay resumes it later.
                        Uri video = Uri.parse(getcachefilename(yd_video));
                        videoview_yd.setVideoURI(video);
                        videoview_yd.start();
                        videoview_yd.setVisibility(View.VISIBLE);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                videoview_yd.pause();
                                isloadinok=true;
                                timer.cancel();
                            }
                        },500);
                    }
                }
            }
        });
    }

    /**
     * False until the first preload's timer fires, so the tab buttons do nothing until then.
     */
    private boolean isloadinok=false;
    /**
     * Selects the first character of page 0, shows its pinyin and words, and keeps its stroke
     * list. It then starts the picture video and pauses it 500 ms later, after which tab clicks
     * are allowed again. The stroke read has its own try so that a missing "bi" still lets the
     * video load. An empty first page throws at the first lookup, and isloadinok then stays false.
     */
    private void initfirstone() {
        try {
            JSONArray sz=resultjson.getJSONArray("sz");
            JSONArray szlist=sz.getJSONArray(0);
            JSONObject szobj = szlist.getJSONObject(0);
            sz_video_tuxiang = szobj.getString("mp4_tx");
            sz_video_bihua = szobj.getString("mp4_bh");

            text_pinyin.setText(szobj.getString("pinyin"));
            text_ci1.setText(szobj.getString("ci1"));
            text_ci2.setText(szobj.getString("ci2"));
            text_ci3.setText(szobj.getString("ci3"));
            try {
                bihua_array = szobj.getJSONArray("bi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Uri video = Uri.parse(getcachefilename(sz_video_tuxiang));
            videoview_sz.setVideoURI(video);
            videoview_sz.start();
            videoview_sz.setVisibility(View.VISIBLE);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    videoview_sz.pause();
                    isloadinok=true;
                    timer.cancel();
                }
            },500);
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Starts a star award on a new thread without blocking the caller.
     */
    public void addstar(){
        new addstarrunable().start();
    }

    /**
     * Asks the server to add one star and, on code 0, stores the returned total under "jifen". The
     * animation plays whether or not the request succeeded. commit writes synchronously, before
     * the animation frames reread the value.
     */
    public class addstarrunable extends Thread{
        @Override
        public void run() {
            PadHttp http=new PadHttp(ViewActivity.this);
            http.GET("myinfo/addstar?number=1");
            if(http.code==200){
                try {
                    JSONObject jresult=new JSONObject(http.result);
                    if(jresult.getInt("code")==0) {
                        JSONObject obj = jresult.getJSONObject("result");
                        SharedPreferences.Editor editor = appConfing.write();
                        editor.putInt("jifen",obj.getInt("jifen"));
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            playdh();
        }
        /**
         * Plays the alternating sound, then sound 2, then posts 900 frames about 1 ms apart. Frame
         * i has size i and top margin 900-i, so the star goes from 900 px at margin 0 to 1 px at
         * margin 899, shrinking as it moves down.
         */
        private void playdh() {
            instance.play(cmplay);
            switch (cmplay){
                case 3:
                    cmplay=4;
                    break;
                case 4:
                    cmplay=3;
                    break;
            }
            instance.play(2);
            int vst=900;
            for(int i=vst; i>0; i--){
                Message message=new Message();
                message.what=5;
                message.arg1=i;
                message.arg2=vst-i;
                handler.sendMessage(message);
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();
    }

    /**
     * userid 0 means no one is logged in, which opens the login screen with request code 1;
     * otherwise the profile screen opens. onPostResume refreshes the name and score when the user
     * returns.
     */
    public void clicklogin(View view) {
        instance.play(1);
        if(appConfing.userid==0){
            Intent loginactivity=new Intent(this,LoginActivity.class);
            startActivityForResult(loginactivity, 1);
            overridePendingTransition(R.anim.top_in, R.anim.fade_out);
        }else{
            startActivity(new Intent(this,MyActivity.class));
        }
    }

    /**
     * Shared by both players. The reading player's paths always set the flag to true, so only a
     * stroke video finishing on the character player starts the stroke animation.
     */
    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener{

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(isaddstar_aftervideo) {
                new addstarrunable().start();
            }else{
                bihuastart.start();
            }
        }
    }



    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.v("yxxjapp", "onPostResume()");
        // Rereads preferences on every resume so that a login or an award made elsewhere shows up
        // here.
        appConfing.read();
        text_nickname.setText(appConfing.nickname);
        text_jifen.setText(appConfing.jifen + "");
    }

    /**
     * Setting the URI again restarts the reading video from the beginning instead of resuming it.
     */
    public void cmrclcik(View view) {
        instance.play(1);
        isaddstar_aftervideo=true;
        Uri video = Uri.parse(getcachefilename(yd_video));
        videoview_yd.setVideoURI(video);
        videoview_yd.start();
        image_startplay_yd.setVisibility(View.GONE);
    }

    /**
     * Selects a grid character: highlights it, shows its texts, parses its stroke list, and plays
     * its picture video at once. If the stored "bi" text is not valid JSON, the previous
     * character's stroke list is kept.
     */
    public class GridViewItemOnClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
            Map<String, String> mapObj = (Map)parent.getAdapter().getItem(position);
            instance.play(1);
            image_startplay_sz.setVisibility(View.GONE);

            adapter.setSelection(position);
            adapter.notifyDataSetChanged();

            sz_video_tuxiang=mapObj.get("mp4_tx");
            sz_video_bihua=mapObj.get("mp4_bh");
            text_pinyin.setText(mapObj.get("pinyin"));
            text_ci1.setText(mapObj.get("ci1"));
            text_ci2.setText(mapObj.get("ci2"));
            text_ci3.setText(mapObj.get("ci3"));

            try {
                bihua_array=new JSONArray(mapObj.get("bi"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
             isaddstar_aftervideo=true;

            Uri video = Uri.parse(getcachefilename(sz_video_tuxiang));
            videoview_sz.setVideoURI(video);
            videoview_sz.start();
            videoview_sz.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Shows the next page. Past the last page, getJSONArray throws and the catch leaves the grid
     * and szpage as they were. An empty page is skipped too. Selection -1 clears the highlight;
     * the playing video does not change.
     */
    public void sz_next(View view){
        instance.play(1);
        try {
            int i=szpage + 1;
            JSONArray jsonArray=resultjson.getJSONArray("sz");
            jsonArray=jsonArray.getJSONArray(i);
            int len=jsonArray.length();
            if(len>0){
                szpage=i;
                data.clear();
                for(int j=0; j<len; j++){
                    JSONObject jsonObject=jsonArray.getJSONObject(j);
                    HashMap<String, Object> map=new HashMap<String, Object>();
                    map.put("words",jsonObject.getString("words"));
                    map.put("mp4_tx",jsonObject.getString("mp4_tx"));
                    map.put("mp4_bh",jsonObject.getString("mp4_bh"));
                    map.put("pinyin",jsonObject.getString("pinyin"));
                    map.put("ci1",jsonObject.getString("ci1"));
                    map.put("ci2",jsonObject.getString("ci2"));
                    map.put("ci3",jsonObject.getString("ci3"));
                    map.put("bi", jsonObject.getString("bi"));
                    data.add(map);
                }
                adapter.setSelection(-1);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void sz_priv(View view){
        instance.play(1);
        try {
            // Page index is clamped at 0, so on the first page this reloads the same page.
            int i=szpage - 1;
            if(i<0) i=0;
            JSONArray jsonArray=resultjson.getJSONArray("sz");
            jsonArray=jsonArray.getJSONArray(i);
            int len=jsonArray.length();
            if(len>0){
                szpage=i;
                data.clear();
                for(int j=0; j<len; j++){
                    JSONObject jsonObject=jsonArray.getJSONObject(j);
                    HashMap<String, Object> map=new HashMap<String, Object>();
                    map.put("words",jsonObject.getString("words"));
                    map.put("mp4_tx",jsonObject.getString("mp4_tx"));
                    map.put("mp4_bh",jsonObject.getString("mp4_bh"));
                    map.put("pinyin",jsonObject.getString("pinyin"));
                    map.put("ci1",jsonObject.getString("ci1"));
                    map.put("ci2",jsonObject.getString("ci2"));
                    map.put("ci3",jsonObject.getString("ci3"));
                    map.put("bi", jsonObject.getString("bi"));
                    data.add(map);
                }
                adapter.setSelection(-1);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void playtuxiang(View view){
        instance.play(1);
        isaddstar_aftervideo=true;
        image_startplay_sz.setVisibility(View.GONE);
        Uri video = Uri.parse(getcachefilename(sz_video_tuxiang));
        videoview_sz.setVideoURI(video);
        videoview_sz.setVisibility(View.VISIBLE);
        videoview_sz.start();
        layout_startbihua.setVisibility(View.GONE);
    }
    public void playbihua(View view){
        instance.play(1);
        // The only path that sets the flag to false, so this video's completion starts the stroke
        // animation instead of a star award.
        isaddstar_aftervideo=false;
        image_startplay_sz.setVisibility(View.GONE);
        Uri video = Uri.parse(getcachefilename(sz_video_bihua));
        videoview_sz.setVideoURI(video);
        videoview_sz.setVisibility(View.VISIBLE);
        videoview_sz.start();
        layout_startbihua.setVisibility(View.GONE);
    }

    /**
     * Resumes the already loaded character video, usually the paused preload, without setting a
     * new URI.
     */
    public void startplay(View view){
        instance.play(1);
        image_startplay_sz.setVisibility(View.GONE);
        videoview_sz.start();
    }

    public void startplay_yd(View view){
        instance.play(1);
        image_startplay_yd.setVisibility(View.GONE);
        videoview_yd.start();
    }

    /**
     * The three game buttons load game1, game2 and game3 for this lesson. Only game1 is reloaded
     * by the bridge after a win.
     */
    public void clickyouxi_xunbao(View view){
        instance.play(1);
        webview_youxi.loadUrl("http://app.example/htmlin/game1?keid="+dbid);
    }
    public void clickyouxi_daguozi(View view){
        instance.play(1);
        webview_youxi.loadUrl("http://app.example/htmlin/game2?keid="+dbid);
    }
    public void clickyouxi_egg(View view){
        instance.play(1);
        webview_youxi.loadUrl("http://app.example/htmlin/game3?keid="+dbid);
    }
    /**
     * Returns the cached copy's path if startdownload saved one, otherwise the original URL, so an
     * uncached video is streamed.
     */
    private String getcachefilename(String filename){
        String storagepath = appConfing.getFilePath("");
        File file=new File(storagepath +"/"+appConfing.md5(filename));
        if(file.exists()){
            Log.v("yxxjapp", "in cache file->" + storagepath + "/" + appConfing.md5(filename));
            return storagepath + "/" + appConfing.md5(filename);
        }
        Log.v("yxxjapp", "xxx->" + filename);
        return filename;
    }
    /**
     * Doubles the width and height of the reading layout's existing params in place; for example,
     * 300 by 200 becomes 600 by 400.
     */
    private void yd_hide(){
        ViewGroup.LayoutParams lp = layout_yuedu.getLayoutParams();
        lp.width=lp.width*2;
        lp.height=lp.height*2;
    }

}
