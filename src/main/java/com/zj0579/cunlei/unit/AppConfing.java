/*
 * Keeps the signed-in user's id, token, nickname and points in a private SharedPreferences file
 * and loads them into public fields when constructed. It also builds storage paths and MD5 hex
 * names. PadHttp and Bihuastart both use getFilePath("") with md5 of a URL as the shared file name
 * for cached downloads.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppConfing {
    /**
     * SharedPreferences file name shared by read and write, so both see the same keys.
     */
    private static String confignameString = "userconfig";//应用参数名

    //变量
    public int userid;
    public String token;
    public String nickname;
    public int jifen;

    private Context context;

    public  AppConfing(Context context) {
        this.context=context;
        read();
    }

    /**
     * Overwrites all four fields from storage. Call it again after committing an editor, because
     * the fields do not follow later writes. Missing keys fall back to 0, an empty token and the
     * default nickname.
     */
    public void read() {//读取参数
        //在activity中调用该方法读取
        SharedPreferences read = context.getSharedPreferences(confignameString, Context.MODE_PRIVATE); //私有数据
        //getInt(参数名, 默认值)
        userid=read.getInt("userid",0);
        token=read.getString("token","");
        nickname=read.getString("nickname","游客模式");
        jifen=read.getInt("jifen",0);
    }

    /**
     * Returns a fresh editor on the same file; nothing is stored until the caller calls commit or
     * apply on it.
     */
    public SharedPreferences.Editor write(){//准备写入参数
        SharedPreferences.Editor write = context.getSharedPreferences(confignameString, Context.MODE_PRIVATE).edit();
        return write;
    }

    /**
     * Uses app-specific external storage when it is mounted, otherwise internal storage. With
     * album "" the result is the root of that files directory.
     */
    public  String getFilePath(String album) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        return context.getExternalFilesDir(album).getAbsolutePath();
        } else {
        return context.getFilesDir() + File.separator + album;
        }
    }

    public String getCachePath(){
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalCacheDir().getAbsolutePath();
        } else {
            return context.getCacheDir().getAbsolutePath();

        }
    }

    /**
     * Returns "" for null or empty input, and also if MD5 is unavailable. The bytes come from the
     * platform default charset.
     */
    public final static String md5(String s) {

        if(TextUtils.isEmpty(s))
            return "";

        try {
            byte[] btInput = s.getBytes();

            // 获得MD5摘要算法的 MessageDigest 对象

            MessageDigest mdInst = MessageDigest.getInstance("MD5");

            // 使用指定的字节更新摘要

            mdInst.update(btInput);

            // 获得密文

            byte[] md = mdInst.digest();


            StringBuilder sb = new StringBuilder();

            for (byte b : md) {

                // Masking turns the signed byte into 0..255, and the zero pad keeps two hex digits
                // per byte, so a successful result is 32 characters. For example, byte -1 gives
                // val 255 and "ff", and byte 10 gives "0a".
                int val = b & 0xff;

                if (val < 16)

                    sb.append("0");

                sb.append(Integer.toHexString(val));

            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

            return "";

        }

    }
}
