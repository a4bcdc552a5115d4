/*
 * Array adapter that renders each HashMap item into a fresh row from the layout given at
 * construction, setting the creator name, title and day text views from the item's keys.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class FruitAdapter extends ArrayAdapter {
    /**
     * The layout passed as textViewResourceId; it is used as the whole row layout.
     */
    private final int resourceId;

    public FruitAdapter(Context context, int textViewResourceId,
                             List<HashMap<String, Object>> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call; convertView is not reused
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);
        // Items must be HashMaps with the keys create_user_name, title and create_day. A missing
        // key makes the toString call below throw a NullPointerException.
        HashMap<String,Object> hashMap = (HashMap<String,Object>)getItem(position);

        ImageView faceImage = view.findViewById(R.id.imageview_faceimg);
        TextView create_user_name = view.findViewById(R.id.textview_create_user_name);
        TextView title = view.findViewById(R.id.textview_title);
        TextView uptime = view.findViewById(R.id.textview_uptime);

        create_user_name.setText(hashMap.get("create_user_name").toString());
        title.setText(hashMap.get("title").toString());
        uptime.setText(hashMap.get("create_day").toString());

        return view;
    }

}
