/*
 * Shows each item's words value in a cell, colors the cell at clickTemp red and the rest black,
 * and uses the pinyin background when classid is 2.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zj0579.cunlei.yxxj.R;

import java.util.HashMap;
import java.util.List;

public class SzAdapter extends ArrayAdapter {
    private final int resourceId;
    /**
     * Set by the caller before the cells are drawn; only the value 2 changes anything.
     */
    public int classid=0;

    /**
     * Starts at 0, so the first cell is highlighted until setSelection is called.
     */
    private int clickTemp = 0;

    /**
     * Only stores the position; the caller must call notifyDataSetChanged for visible cells to
     * recolor.
     */
    public void setSelection(int position) {
        clickTemp = position;
    }

    public SzAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String,Object>  ke =(HashMap<String,Object> ) getItem(position); //获取当前项的实例
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);    //实例化一个对象这里一定要主要不是findviewbyid

        TextView textView = view.findViewById(R.id.text_1);
        textView.setText(ke.get("words").toString());
        Log.v("yxxjapp","sdf->"+ke.get("words")+"->"+clickTemp+"classid->"+classid);
        if(classid==2){
            textView.setBackgroundResource(R.mipmap.v_tian_py);//拼音底图
        }

        if (position == clickTemp) {
            textView.setTextColor(Color.parseColor("#c43228"));

        }else{
            textView.setTextColor(Color.parseColor("#000000"));
        }
        return view;
    }
}
