/*
 * Holds one process-wide SoundPool with four short sounds loaded from raw resources, and plays
 * them by number.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.zj0579.cunlei.yxxj.R;

public class SoundPoolUtil {
    private static SoundPoolUtil soundPoolUtil;
    private SoundPool soundPool;


    /**
     * Created on the first call; later calls return the same instance and ignore their context.
     */
    public static SoundPoolUtil getInstance(Context context) {
        if (soundPoolUtil == null) {
            soundPoolUtil = new SoundPoolUtil(context);
        }
        return soundPoolUtil;
    }


    private SoundPoolUtil(Context context) {
        //第一个参数：可以支持的声音数量
        //第二个参数：声音类型，这里选择系统声音
        //第三个参数：声音质量
        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
        soundPool.load(context, R.raw.click1, 1);//1
        soundPool.load(context, R.raw.starok, 1);//2
        soundPool.load(context, R.raw.bang, 1);//3
        soundPool.load(context, R.raw.cm, 1);//4
    }

    //x-->声音序号：1-4，按加载顺序
    public void play(int x) {
        Log.d("yxxjapp", "number " + x);
        // x is passed straight as the SoundPool sound ID. The sound plays once at full volume on
        // both channels and at normal rate. Loading is asynchronous, so a sound played before its
        // load finishes is not heard.
        soundPool.play(x, 1, 1, 0, 0, 1);
    }

}
