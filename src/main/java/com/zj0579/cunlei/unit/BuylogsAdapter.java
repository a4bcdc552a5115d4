/*
 * Renders purchase records held as ContentValues into rows showing the course_name and ce_name
 * values, the purchase time and the buy_type_str label.
 */
package com.zj0579.cunlei.unit;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zj0579.cunlei.yxxj.R;

import java.util.List;

public class BuylogsAdapter extends ArrayAdapter {

    private final int resourceId;

    public BuylogsAdapter(Context context, int textViewResourceId, List<ContentValues> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentValues buylog =(ContentValues)getItem(position); //获取当前项的实例
        // A new row is inflated on every call, so convertView is never reused and each row's views
        // start fresh.
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);    //实例化一个对象这里一定要主要不是findviewbyid

        TextView textViewTitle = view.findViewById(R.id.textview_title);
        TextView textViewbuytime = view.findViewById(R.id.textview_buytime);
        TextView textViewbuytype = view.findViewById(R.id.textview_buytype);
        // getAsString gives null for a missing key, and string concatenation prints that as
        // "null".
        textViewTitle.setText(buylog.getAsString("course_name")+" "+buylog.getAsString("ce_name"));
        textViewbuytime.setText("购买时间："+buylog.getAsString("buy_time"));
        textViewbuytype.setText(buylog.getAsString("buy_type_str"));

        return view;
    }
}
