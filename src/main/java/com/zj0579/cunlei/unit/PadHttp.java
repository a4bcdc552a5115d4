/*
 * Performs blocking HTTP calls with HttpURLConnection. GET and POST append a path to APIURL and
 * send an Authorization header built from the stored user id and token. They leave the HTTP status
 * in code and the body in result for the caller to read afterwards. cachefile downloads an
 * absolute URL into the files directory under md5 of that URL, the name Bihuastart later loads
 * from. All calls share the code and result fields, so one instance should not run calls
 * concurrently, and Android requires these network calls to stay off the main thread.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PadHttp {

    /**
     * Prefix for GET and POST paths only; cachefile takes complete URLs.
     */
    public static String APIURL = "https://api.service.example/api/";
    //中间件
    AppConfing appConfing;
    public PadHttp(Context context) {
        appConfing=new AppConfing(context);
    }


    //全局变量
    public String result;
    public int code;
    //私有函数

    private String getauthorization(){
        appConfing.read();
        return appConfing.userid+" "+appConfing.token;
    }

    public void GET(String url) {

        Log.v("yxxjapp","GET->"+APIURL+url);
        try {
            URL url1 = new URL(APIURL + url);    //创建URL

            HttpURLConnection connect = (HttpURLConnection) url1.openConnection();    //构造一个URl连接 得到输入流以便向网页读取数据等

            connect.setRequestMethod("GET");    //使用GET方法获取网页数据
            connect.setReadTimeout(5000);
            connect.setRequestProperty("Authorization", getauthorization());

            // getResponseCode sends the request and waits for the reply; a non-200 reply leaves
            // result untouched.
            code = connect.getResponseCode();


            if (code == 200) {
                InputStream inputStream = connect.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                try {
                    // readLine drops line breaks, so a multi-line body is joined into one line.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.v("yxxjapp", "getresult->" + response.toString());
                result = response.toString();

            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("yxxjapp", e.toString());//解析错误信息
        }
    }

    public void POST(String url,String params){
        Log.v("yxxjapp","POST->"+APIURL+url);
        try {
            URL url1 = new URL(APIURL +url);    //创建URL

            HttpURLConnection connect = (HttpURLConnection) url1.openConnection();    //构造一个URl连接 得到输入流以便向网页读取数据等

            connect.setRequestMethod("POST");    //使用POST方法提交数据
            // Twice the 5-second read timeout GET uses.
            connect.setReadTimeout(10000);
            connect.setDoOutput(true);
            connect.setDoInput(true);

            connect.setRequestProperty("Authorization", getauthorization());

            //向服务器端写数据
            PrintWriter out = new PrintWriter(connect.getOutputStream());//获取输出流
            // params are sent exactly as given, so the caller must format the body. Closing the
            // writer finishes the request body before the status is read.
            out.write(params);
            out.flush();
            out.close();


            code = connect.getResponseCode();


            if (code == 200) {
                //返回字符串
                InputStream is = new BufferedInputStream(connect.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    baos.flush();
                }

                is.close();
                baos.close();
                // The body is decoded as UTF-8 here, while GET reads with the platform default
                // charset.
                result = baos.toString("utf-8");
                Log.v("yxxjapp", "getresult->" +result);
            }else{
                Log.v("yxxjapp", "getresult->" +" code"+code);
            }

        }catch (Exception e){

            e.printStackTrace();
            Log.e("yxxjapp", e.toString());//解析错误信息
        }
    }



    public  void cachefile(String url){
        Log.v("yxxjapp","start cache->"+url);

        try {

            URL url1 = new URL(url);    //创建URL

            HttpURLConnection connect = (HttpURLConnection) url1.openConnection();    //构造一个URl连接 得到输入流以便向网页读取数据等

            connect.setRequestMethod("GET");    //使用GET方法获取网页数据

            code = connect.getResponseCode();

            if (code == 200) {
                InputStream is = connect.getInputStream();
                FileOutputStream fos = null;
                if (is != null) {
                    // An existing file with the same name is overwritten, so caching a URL again
                    // replaces the old copy.
                    File file = new File(appConfing.getFilePath(""), AppConfing.md5(url));
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch;
                    try {
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                        }
                    } catch (IOException e) {
                        // A broken download is not kept, so the next load fetches it again.
                        fos.close();
                        file.delete();
                        // Rethrowing hands the error to the outer catch, which logs it; the
                        // finally block still closes the input stream first.
                        throw e;
                    } finally {
                        is.close();
                    }

                    Log.i("yxxjapp","cached->"+appConfing.getFilePath("")+"/"+AppConfing.md5(url));
                }

                if (fos != null) {
                    fos.flush();
                    fos.close();
                }

            }
        }catch (Exception e){

            e.printStackTrace();
            Log.e("yxxjapp", e.toString());//解析错误信息
        }
    }


}
