/*
 * Lists the rows of the local yx_xuzi table, highest id first, using FruitAdapter with the
 * listview_parents row layout. The rows are read in onCreate on the main thread and turned into
 * one map per row, keyed by column name. Tapping a row opens ParentsviewActivity with that row's
 * title and html5url. The back image and the back key both just finish.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//父母必读
public class ParentsActivity extends AppCompatActivity {


    SoundPoolUtil instance;

    ListView mylistview;

    /**
     * Only a readable handle is opened, since this screen never writes.
     */
    SQLiteDatabase dbread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents);

        mylistview = findViewById(R.id.mylistview);

        instance = SoundPoolUtil.getInstance(this);

        /*开启数据库*/
        SqliteDB mDH=new SqliteDB(this);
        dbread = mDH.dbreadable();

        // Each map holds id, title, create_user_name, user_face, create_day and html5url as
        // strings under their column names.
        List<HashMap<String,Object>> data = new ArrayList<>();

        Cursor cursor = dbread.rawQuery("select * from yx_xuzi order by id desc", null);
        int i = cursor.getCount();
        // An empty table leaves the list empty, and the cursor is still closed below.
        if(i>0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap<String,Object> map = new HashMap<>();
                map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                map.put("title", cursor.getString(cursor.getColumnIndex("title")));

                map.put("create_user_name", cursor.getString(cursor.getColumnIndex("create_user_name")));
                map.put("user_face", cursor.getString(cursor.getColumnIndex("user_face")));

                map.put("create_day", cursor.getString(cursor.getColumnIndex("create_day")));
                map.put("html5url", cursor.getString(cursor.getColumnIndex("html5url")));
                data.add(map);
                cursor.moveToNext();
            }
        }
        cursor.close();


        FruitAdapter adapter = new FruitAdapter(this, R.layout.listview_parents, data);
        mylistview.setAdapter(adapter);

        mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                instance.play(1);
                // getItem returns one of the HashMaps from data, which is why this cast holds.
                Map<String, Object> item = (Map<String, Object>) adapterView.getAdapter().getItem(i);
                Log.v("yxxjapp", "信息展示：我点击的是—— "+ item.get("id"));

                Intent intent= new Intent(ParentsActivity.this,ParentsviewActivity.class);
                // Only title and html5url are passed on; id is used just for the log line.
                intent.putExtra("title", (String) item.get("title"));
                intent.putExtra("html5url", (String) item.get("html5url"));
                startActivity(intent);
                overridePendingTransition(R.anim.top_in, R.anim.fade_out);

            }
        });


        ImageView image_back = findViewById(R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.play(1);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        instance.play(1);
        finish();

    }
}
