/*
 * Renders one row per item with its name, its order number and a lock icon shown while isbuy is 0.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj0579.cunlei.yxxj.R;

import java.util.HashMap;
import java.util.List;

public class KeAdapter extends ArrayAdapter {
    private final int resourceId;

    public KeAdapter(Context context, int textViewResourceId, List<HashMap<String, Object>> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String,Object>  ke =(HashMap<String,Object> ) getItem(position); //获取当前项的实例
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);    //实例化一个对象这里一定要主要不是findviewbyid
        TextView textViewinfo = view.findViewById(R.id.textview_keinfo);
        TextView textViewid = view.findViewById(R.id.textview_orderid);
        ImageView imageViewsuo = view.findViewById(R.id.imageview_lock);
        textViewinfo.setText(ke.get("name").toString());
        // Parsing and re-printing normalizes the number, so a stored "03" displays as "3". A
        // non-numeric value throws NumberFormatException.
        textViewid.setText(Integer.parseInt(ke.get("orderid").toString())+"");

        int isbuy = Integer.parseInt(ke.get("isbuy").toString());
        textViewinfo.setVisibility(View.VISIBLE);
        // Only exactly 0 shows the lock; any other isbuy value hides it.
        imageViewsuo.setVisibility(isbuy==0?View.VISIBLE:View.GONE);
        return view;
    }
}
