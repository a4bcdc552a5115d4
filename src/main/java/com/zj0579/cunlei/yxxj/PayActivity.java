/*
 * Lets the user buy the course section named by the ce_id extra, either with a prepaid card number
 * and password or online through the Alipay or WeChat Pay SDK. On start, a worker thread fetches
 * from the server the price, the Alipay order string, the WeChat prepay id and the trade number
 * into fields that the click handlers later read, so online payment depends on that reply having
 * arrived. Every PadHttp request runs on a worker thread and reports back through handler. After a
 * purchase the server confirms, its record is inserted into the local yx_buylogs table and the
 * activity finishes.
 */
package com.zj0579.cunlei.yxxj;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zj0579.cunlei.unit.PadHttp;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WeChat SDK event callbacks; onResp handles the pay result and onReq does nothing.
 */
public class PayActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Shared sound player; every click handler plays sound 1 before doing its work.
     */
    SoundPoolUtil instance;
    ImageView image_czk,image_online,image_pay_sub1,image_pay_sub2,imageview_ali,imageview_wx;
    LinearLayout czk,onlinepay;
    EditText edittext_card_no,edittext_card_pwd;
    TextView textview_price;
    int ce_id;//课程ID
    /**
     * Selected online method: 2 for Alipay (the default) and 3 for WeChat, the same codes the
     * server uses for buy_type. changepay_ali and changepay_wx set it, and onlinpayclick reads it.
     */
    int linpaytid=2;

    /**
     * Writable database opened in onCreate; purchase records are inserted into it from worker
     * threads.
     */
    SQLiteDatabase db;
    //------------支付宝------------------------
    String alipay_orderinfo;//支付宝，订单信息

    //------------------微信------------------------
    IWXAPI Api;
    String App_id = "YOUR_WX_APP_ID";//微信APPId
    String wxpay_partnerId = "YOUR_WX_PARTNER_ID";//微信商户号
    /**
     * Null until the price request succeeds; it goes into the WeChat PayReq unchanged.
     */
    String wxpay_prepayId;//预支付交易会话ID
    /**
     * Appended as the last key=value pair of the string that is MD5-signed in onlinpayclick.
     */
    String wxpay_key = "YOUR_WX_PAY_KEY";//微信支付密钥
    //-------------------------------------------

    double price;//课程价格
    /**
     * Trade number from the price request; the WeChat path hands it back to the caller in the
     * result intent.
     */
    String out_trade_no="";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        instance=SoundPoolUtil.getInstance(this);
        SqliteDB sqliteDB=new SqliteDB(this);
        db=sqliteDB.dbwriteable();//可读写数据库

        Intent intent=getIntent();
        // Defaults to 0 when the caller passes no ce_id; the value is sent with every server
        // request in this class.
        ce_id=intent.getIntExtra("ce_id",0);
        // The API object must be registered with App_id before sendReq is used in onlinpayclick.
        Api=WXAPIFactory.createWXAPI(this,null);//微信初始化
        Api.registerApp(App_id);

        ImageView image_close=(ImageView)findViewById(R.id.image_close);
        image_czk=(ImageView)findViewById(R.id.image_czk);
        image_online=(ImageView)findViewById(R.id.image_online);
        image_pay_sub1=(ImageView)findViewById(R.id.image_pay_sub1);
        image_pay_sub2=(ImageView)findViewById(R.id.image_pay_sub2);
        czk=(LinearLayout) findViewById(R.id.czk);
        onlinepay=(LinearLayout)findViewById(R.id.onlinepay);
        edittext_card_no=(EditText)findViewById(R.id.edittext_card_no);
        edittext_card_pwd=(EditText)findViewById(R.id.edittext_card_pwd);
        textview_price=(TextView)findViewById(R.id.textview_price);
        imageview_ali=(ImageView)findViewById(R.id.imageview_ali);
        imageview_wx=(ImageView)findViewById(R.id.imageview_wx);

        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                // Result code 1 tells the caller the page was closed; the WeChat path instead
                // returns RESULT_OK (-1) with the trade number.
                setResult(1);
                finish();
                // Called after finish so that this exit animation replaces the default transition.
                overridePendingTransition(R.anim.right_out,R.anim.top_out);
            }
        });

        // Card tab: shows the card panel and its submit button and hides the online ones; the
        // online tab listener below is its mirror image, so the two must change together.
        image_czk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                image_czk.setImageResource(R.mipmap.pay_ta);
                image_online.setImageResource(R.mipmap.pay_tb1);
                czk.setVisibility(View.VISIBLE);
                onlinepay.setVisibility(View.GONE);
                image_pay_sub1.setVisibility(View.VISIBLE);
                image_pay_sub2.setVisibility(View.GONE);
            }
        });

        image_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.play(1);
                image_czk.setImageResource(R.mipmap.pay_ta1);
                image_online.setImageResource(R.mipmap.pay_tb);
                czk.setVisibility(View.GONE);
                onlinepay.setVisibility(View.VISIBLE);
                image_pay_sub1.setVisibility(View.GONE);
                image_pay_sub2.setVisibility(View.VISIBLE);
            }
        });


        //获取课程详情
        new Thread(new Runnable() {
            @Override
            public void run() {
                PadHttp padHttp=new PadHttp(PayActivity.this);
                // PadHttp exposes the HTTP status in code and the response body in result, which
                // the checks below read.
                padHttp.GET("pub/getprice?ce_id="+ce_id);
                if(padHttp.code==200)
                {
                    try {
                        JSONObject jsonObject=new JSONObject(padHttp.result);
                        // Fields are filled only when the body's code is 0; otherwise, and on a
                        // non-200 status or a JSON error, the user sees nothing and the price text
                        // stays unchanged.
                        if(jsonObject.getInt("code")==0)
                        {
                            JSONObject jsonObject1=jsonObject.getJSONObject("result");
                            price=jsonObject1.getDouble("price");
                            alipay_orderinfo= jsonObject1.getString("alipay_orderinfo");//服务器端获取订单信息
                            wxpay_prepayId=jsonObject1.getString("wxpay_prepay_id");//服务器端获取订单信息
                            out_trade_no=jsonObject1.getString("out_trade_no");
                            // The fields are written on this thread and read on the main thread
                            // once message 3 arrives and sets the price text.
                            Message message=new Message();
                            message.what=3;
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        Log.v("yxxjapp","out_trade_no:"+out_trade_no);

    }


    @Override
    public void onBackPressed() {
        instance.play(1);
        setResult(1);
        finish();
        overridePendingTransition(R.anim.right_out,R.anim.top_out);
    }

    //点击充值
    public void cardpayclick(View v)
    {
        instance.play(1);
        // Card number and password must both be non-empty; otherwise a toast asks for them and no
        // request is sent.
        if(edittext_card_no.getText().length()!=0&&edittext_card_pwd.getText().length()!=0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PadHttp padHttp=new PadHttp(PayActivity.this);
                    // The EditText contents are read on the worker thread and placed in the query
                    // string as typed, together with ce_id.
                    padHttp.GET("pay/index?card_no="+edittext_card_no.getText()+"&card_pwd="+edittext_card_pwd.getText()+"&ce_id="+ce_id);
                    if(padHttp.code==200)
                    {
                        try {
                            JSONObject jsonObject=new JSONObject(padHttp.result);
                            // Code 0 means the card was accepted, and result holds the purchase
                            // record, which is copied field by field into yx_buylogs.
                            if(jsonObject.getInt("code")==0)
                            {
                                //返回值
                                //{"id":1,"user_id":0,"course_id":1,"ce_id":1,"course_name":"章节名称","ce_name":"第一小节","buy_time":"1522390951","buy_type":1}
                                JSONObject jsonObject1=jsonObject.getJSONObject("result");
                                ContentValues value=new ContentValues();
                                value.put("id",jsonObject1.getInt("id"));
                                value.put("user_id",jsonObject1.getInt("user_id"));
                                value.put("course_id",jsonObject1.getInt("course_id"));
                                value.put("ce_id",jsonObject1.getInt("ce_id"));
                                value.put("course_name",jsonObject1.getString("course_name"));
                                value.put("ce_name",jsonObject1.getString("ce_name"));
                                value.put("buy_time",jsonObject1.getString("buy_time"));
                                value.put("buy_type",jsonObject1.getInt("buy_type"));//1激活码，2支付宝，3微信
                                db.insert("yx_buylogs",null,value);

                                // Message 2 toasts success and finishes without setResult, so the
                                // caller gets the default cancelled result.
                                Message message=new Message();
                                message.what=2;
                                handler.sendMessage(message);
                            }else{
                                // For any other server code, the server's msg text is shown as a
                                // toast.
                                Message message=new Message();
                                message.what=1;
                                Bundle data=new Bundle();
                                data.putString("toast",jsonObject.getString("msg"));
                                message.setData(data);
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed; the user gets no message.
                            e.printStackTrace();
                        }
                    }else{
                        // A non-200 status is shown with its code in the toast, e.g. 500 becomes
                        // 服务器异常（500）.
                        Message message=new Message();
                        message.what=1;
                        Bundle data=new Bundle();
                        data.putString("toast","服务器异常（"+padHttp.code+"）");
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                }
            }).start();
        }else{
            Toast.makeText(this, "请填写充值卡号和密码", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Highlights the Alipay icon and selects method 2 for the next onlinpayclick.
     */
    public void changepay_ali(View v)
    {
        instance.play(1);
        imageview_ali.setImageResource(R.mipmap.alipay_1);
        imageview_wx.setImageResource(R.mipmap.wxpay_2);
        linpaytid=2;
    }

    /**
     * Highlights the WeChat icon and selects method 3 for the next onlinpayclick.
     */
    public void changepay_wx(View v)
    {
        instance.play(1);
        imageview_ali.setImageResource(R.mipmap.alipay_2);
        imageview_wx.setImageResource(R.mipmap.wxpay_1);
        linpaytid=3;

    }

    //点击购买
    public void onlinpayclick(View v){
        instance.play(1);
        // Dispatches on linpaytid; values other than 2 and 3 do nothing.
        switch(linpaytid){
            case 2://支付宝支付---------

                // PayTask.payV2 blocks until the payment ends, so Alipay runs on its own thread.
                new Thread(alipayrunable).start();
                break;
            case 3://微信支付
                // Builds the WeChat client pay request from the prepay id fetched at startup.
                PayReq request = new PayReq();
                request.appId = App_id;
                request.partnerId = wxpay_partnerId;
                request.prepayId= wxpay_prepayId;
                request.packageValue = "Sign=WXPay";
                // A new 10-character nonce and the current time in seconds are generated for each
                // request.
                request.nonceStr= getRandomString(10);
                request.timeStamp= ""+getSecondTimestampTwo(new Date());

                // The signing string joins the fields as key=value pairs in ascending key order
                // (appid, noncestr, package, partnerid, prepayid, timestamp). The order and the
                // exact values must match what the signature is checked against.
                String stringA="appid="+request.appId+"&noncestr="+request.nonceStr+"&package="+request.packageValue+"&partnerid="+request.partnerId+"&prepayid="+request.prepayId+"&timestamp="+request.timeStamp;
                String stringSignTemp=stringA+"&key="+wxpay_key;
                // The key is appended last, the whole string is hashed, and the lowercase hex
                // digest is uppercased, e.g. a digest starting "3f" becomes "3F".
                request.sign=MD5(stringSignTemp).toUpperCase();
                Log.v("yxxjapp","wxpay->sign:"+request.sign);
                Api.sendReq(request);
                // The activity finishes right after handing the request to WeChat and returns
                // RESULT_OK (-1) with out_trade_no in the intent.
                Intent intent=new Intent();
                intent.putExtra("out_trade_no",out_trade_no);
                setResult(-1,intent);
                finish();
                break;
            default:

                break;
        }
    }

    /**
     * Runs the Alipay payment on a worker thread, then asks the server for the purchase record it
     * created.
     */
    Runnable alipayrunable =new Runnable() {
        @Override
        public void run() {
            PayTask alipay = new PayTask(PayActivity.this);
            // payV2 shows the Alipay payment UI, with true enabling its loading indicator, and
            // blocks until the user finishes; the map holds the outcome.
            Map<String, String> result = alipay.payV2(alipay_orderinfo,true);
            Log.v("yxxjapp","sssssssss->"+result.get("resultStatus"));
            // Only resultStatus 9000 continues; any other status returns without a toast.
            if(Integer.parseInt(result.get("resultStatus"))!=9000){
                return;
            }
            //到服务器获取购买记录
            PadHttp padHttp=new PadHttp(PayActivity.this);
            // buy_type=2 marks an Alipay purchase; the reply is handled the same way as the card
            // top-up reply.
            padHttp.GET("pay/success?&buy_type=2&ce_id="+ce_id);
            if(padHttp.code==200)
            {
                try {
                    JSONObject jsonObject=new JSONObject(padHttp.result);
                    if(jsonObject.getInt("code")==0)
                    {
                        //返回值
                        //{"id":1,"user_id":0,"course_id":1,"ce_id":1,"course_name":"章节名称","ce_name":"第一小节","buy_time":"1522390951","buy_type":1}
                        JSONObject jsonObject1=jsonObject.getJSONObject("result");
                        ContentValues value=new ContentValues();
                        value.put("id",jsonObject1.getInt("id"));
                        value.put("user_id",jsonObject1.getInt("user_id"));
                        value.put("course_id",jsonObject1.getInt("course_id"));
                        value.put("ce_id",jsonObject1.getInt("ce_id"));
                        value.put("course_name",jsonObject1.getString("course_name"));
                        value.put("ce_name",jsonObject1.getString("ce_name"));
                        value.put("buy_time",jsonObject1.getString("buy_time"));
                        value.put("buy_type",jsonObject1.getInt("buy_type"));//1激活码，2支付宝，3微信
                        db.insert("yx_buylogs",null,value);

                        Message message=new Message();
                        message.what=2;
                        handler.sendMessage(message);
                    }else{
                        Message message=new Message();
                        message.what=1;
                        Bundle data=new Bundle();
                        data.putString("toast",jsonObject.getString("msg"));
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Message message=new Message();
                message.what=1;
                Bundle data=new Bundle();
                data.putString("toast","服务器异常（"+padHttp.code+"）");
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    };


    /**
     * Created on the main thread while the activity is constructed, so worker threads post UI work
     * here. what 1 toasts the bundle's toast string, 2 toasts success and finishes, 3 shows the
     * fetched price, and 4 logs msg.obj.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    Bundle date=msg.getData();
                    Toast.makeText(PayActivity.this, date.getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(PayActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 3:
                    // Concatenating with "" prints the double in Java's format, e.g. 9.9 shows as
                    // "9.9" and 10 as "10.0".
                    textview_price.setText(""+price);
                    break;
                case 4:
                    Log.v("yxxjapp","kkkkkkkkkk"+(String) msg.obj);
                    Toast.makeText(PayActivity.this, "xxxxxxxxxxxxx", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 某个字符串加密
     * 加密方式：
     * 1、通过MessageDigest获取MD5算法的Digest对象
     * 2、使用Digest对象更新需要加密的数据
     * 3、通过Digest对象提取密文，获得byte[]
     * 4、通过转换为十六进制，获得最终密文
     * @param string
     * @return
     */
    public String MD5(String string) {
        // Lookup table that maps each 4-bit value to its lowercase hex digit.
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd','e', 'f'};
        try {
            // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII text is
            // hashed as its UTF-8 bytes.
            byte[] strTemp = string.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            // Two hex characters per byte: the 16-byte MD5 digest gives a 32-character string.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The unsigned shift plus the mask isolates the high nibble even for negative
                // bytes: byte 0xA7 (-89) gives 0xA, then 0x7, so it writes "a7".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            // Any exception, including a null input string, makes the method return null.
            return null;
        }
    }

    /**
     * Date转时间戳（秒）
     * */
    public int getSecondTimestampTwo(Date date){
        // A null date yields 0.
        if (null == date) {
            return 0;
        }
        // Dividing the milliseconds by 1000 truncates to whole seconds, e.g. 1000123456789 ms
        // gives 1000123456. Parsing into an int works only while the seconds stay at or below
        // 2147483647; past that, Integer.valueOf throws.
        String timestamp = String.valueOf(date.getTime()/1000);
        return Integer.valueOf(timestamp);
    }

    /**
     * 产生随机字符串
     */
    public  String getRandomString(int length){
        // Each character is drawn from these 62 letters and digits, using a new Random on every
        // call.
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns 0 to 61, so the index into base is always valid.
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled. errCode 0 means WeChat reported success; any other code
        // is only logged.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            Log.d("yxxjapp", "onPayFinish,errCode=" + resp.errCode);
            if (resp.errCode==0){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //到服务器获取购买记录
                        PadHttp padHttp=new PadHttp(PayActivity.this);
                        // buy_type=3 marks a WeChat purchase; the reply is handled the same way as
                        // on the Alipay and card paths.
                        padHttp.GET("pay/success?&buy_type=3&ce_id="+ce_id);
                        if(padHttp.code==200)
                        {
                            try {
                                JSONObject jsonObject=new JSONObject(padHttp.result);
                                if(jsonObject.getInt("code")==0)
                                {
                                    //返回值
                                    //{"id":1,"user_id":0,"course_id":1,"ce_id":1,"course_name":"章节名称","ce_name":"第一小节","buy_time":"1522390951","buy_type":1}
                                    JSONObject jsonObject1=jsonObject.getJSONObject("result");
                                    ContentValues value=new ContentValues();
                                    value.put("id",jsonObject1.getInt("id"));
                                    value.put("user_id",jsonObject1.getInt("user_id"));
                                    value.put("course_id",jsonObject1.getInt("course_id"));
                                    value.put("ce_id",jsonObject1.getInt("ce_id"));
                                    value.put("course_name",jsonObject1.getString("course_name"));
                                    value.put("ce_name",jsonObject1.getString("ce_name"));
                                    value.put("buy_time",jsonObject1.getString("buy_time"));
                                    value.put("buy_type",jsonObject1.getInt("buy_type"));//1激活码，2支付宝，3微信
                                    db.insert("yx_buylogs",null,value);

                                    Message message=new Message();
                                    message.what=2;
                                    handler.sendMessage(message);
                                }else{
                                    Message message=new Message();
                                    message.what=1;
                                    Bundle data=new Bundle();
                                    data.putString("toast",jsonObject.getString("msg"));
                                    message.setData(data);
                                    handler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Message message=new Message();
                            message.what=1;
                            Bundle data=new Bundle();
                            data.putString("toast","服务器异常（"+padHttp.code+"）");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    }
                }).start();
            }
        }

    }
    @Override
    public void onReq(BaseReq req) {

    }

}
