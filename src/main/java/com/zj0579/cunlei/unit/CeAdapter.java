/*
 * Shows one image per item. The image is picked by the item's orderid from one of three six-entry
 * tables, chosen by the item's id and tid values.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zj0579.cunlei.yxxj.R;

import java.util.HashMap;
import java.util.List;

public class CeAdapter extends ArrayAdapter {

    /**
     * Indexed by orderid minus 1, so orderid must lie in 1..6; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] ceimgs = {
            R.mipmap.ce1,
            R.mipmap.ce2,
            R.mipmap.ce3,
            R.mipmap.ce4,
            R.mipmap.ce5,
            R.mipmap.ce6
    };
    /**
     * Only the first two entries differ from ceimgs; positions 3 to 6 reuse the same images.
     */
    int[] ceimgs_py = {
            R.mipmap.pyce1,
            R.mipmap.pyce2,
            R.mipmap.ce3,
            R.mipmap.ce4,
            R.mipmap.ce5,
            R.mipmap.ce6
    };
    int[] ceimgs_n = {
            R.mipmap.ce1_n,
            R.mipmap.ce2_n,
            R.mipmap.ce3_n,
            R.mipmap.ce4_n,
            R.mipmap.ce5_n,
            R.mipmap.ce6_n
    };

    private final int resourceId;

    public CeAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String,Object>  ce =(HashMap<String,Object> ) getItem(position); //获取当前项的实例
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);    //实例化一个对象这里一定要主要不是findviewbyid
        Log.v("yxxjapp","orderid->"+ce.get("orderid"));

        ImageView imageViewce = view.findViewById(R.id.ceimg);

        // Each value is parsed from toString, so it may be stored as an Integer or a numeric
        // String. A missing key throws NullPointerException.
        int k = Integer.parseInt(ce.get("orderid").toString());
        int finish = Integer.parseInt(ce.get("id").toString());
        int tid = Integer.parseInt(ce.get("tid").toString());//课程类型

        // A positive id selects one of the filled sets, and tid 2 picks the pinyin set among them.
        // For example, orderid 2, id 5, tid 2 gives pyce2, while id 0 gives ce2_n whatever tid is.
        if(finish>0){
            if(tid==2){
                //pinyin
                imageViewce.setImageResource(ceimgs_py[k-1]);
            }else{
                imageViewce.setImageResource(ceimgs[k-1]);
            }

        }else{
            imageViewce.setImageResource(ceimgs_n[k-1]);
        }

        return view;
    }

}
