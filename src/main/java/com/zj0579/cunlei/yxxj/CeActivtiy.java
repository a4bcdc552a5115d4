/*
 * Shows a grid of courses for the category given by the int extra "id". onCreate reads the
 * yx_course rows whose tid matches, ordered by orderid, and pads the grid to six entries with
 * placeholder maps for every category except 2. It also picks a title image for the category.
 * Tapping a real entry opens KeActivity with classid, ceid (the entry's orderid) and dbid (its row
 * id); tapping a placeholder shows a toast. Each time the screen resumes, onPostResume re-reads
 * the config and refreshes nickname and jifen.
 */
package com.zj0579.cunlei.yxxj;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zj0579.cunlei.unit.AppConfing;
import com.zj0579.cunlei.unit.CeAdapter;
import com.zj0579.cunlei.unit.SoundPoolUtil;
import com.zj0579.cunlei.unit.SqliteDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CeActivtiy extends AppCompatActivity {

    TextView text_nickname,text_jifen;
    GridView gridview_list;
    /**
     * Holds the category id taken from the intent. It defaults to 0 when the extra is missing, and
     * then no title image is set because the switch covers only 1 to 3.
     */
    int classid;
    SQLiteDatabase dbread;
    AppConfing appConfing;
    SoundPoolUtil instance;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ce);

        instance = SoundPoolUtil.getInstance(this);
        appConfing = new AppConfing(this);
        dbread = new SqliteDB(this).dbreadable();


        ImageView image_back = findViewById(R.id.image_back);
        ImageView image_title = findViewById(R.id.image_title);
        text_nickname = findViewById(R.id.text_nickname);
        text_jifen = findViewById(R.id.text_jifen);
        gridview_list = findViewById(R.id.gridview_list);


        classid = getIntent().getIntExtra("id",0);
        Log.v("yxxjapp","classid:"+classid);
        // Every value is stored as a String; onItemClick parses id and orderid back with
        // Integer.parseInt.
        List<HashMap<String,Object>> list = new ArrayList<HashMap<String, Object>>();


        String sql = "select * from yx_course where tid="+classid+" order by orderid asc";
        Cursor c = dbread.rawQuery(sql,null);
        // datacount starts as the row count and is reused below as the running entry count while
        // padding.
        int datacount = c.getCount();
        if (datacount>0) {
            c.moveToFirst();
            while (! c.isAfterLast() ) {
                HashMap<String,Object> map = new HashMap<String, Object>();
                map.put("id",c.getString(c.getColumnIndex("id")));
                map.put("tid",c.getString(c.getColumnIndex("tid")));
                map.put("name",c.getString(c.getColumnIndex("name")));
                map.put("orderid",c.getString(c.getColumnIndex("orderid")));

                list.add(map);

                Log.v("yxxjapp","name->"+c.getString(c.getColumnIndex("name")));

                c.moveToNext();
            }

        }
        c.close();

        // Pad the grid with placeholder entries up to six slots
        if (classid!=2) {
            while (datacount < 6) {
                HashMap<String,Object> map = new HashMap<String, Object>();
                // An id of "0" marks a placeholder; onItemClick checks for it.
                map.put("id","0");
                map.put("tid","0");
                map.put("name","");
                map.put("orderid",""+(datacount+1));

                list.add(map);

                datacount++;
            }
        }

        CeAdapter adapter = new CeAdapter(this,R.layout.gridview_ce, list);
        gridview_list.setAdapter(adapter);

        gridview_list.setOnItemClickListener(new GridViewItemOnClick());

        switch (classid) {
            case 1:
                image_title.setImageResource(R.mipmap.title_sz);
                break;
            case 2:
                image_title.setImageResource(R.mipmap.title_py);
                break;
            case 3:
                image_title.setImageResource(R.mipmap.title_sx);
                break;
        }


        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    public class GridViewItemOnClick implements AdapterView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The cast matches the maps built in onCreate, whether real rows or placeholders.
            Map<String,Object> map = (Map<String,Object>)parent.getAdapter().getItem(position);

            Log.v("yxxjapp","position->"+map.get("orderid"));

            instance.play(1);
            // Placeholders have id "0", so they only show a toast and never start KeActivity.
            if (Integer.parseInt((String)map.get("id"))==0) {
                Toast.makeText(CeActivtiy.this,"课程正在完善中...",Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(CeActivtiy.this,KeActivity.class);
                intent.putExtra("classid",classid);
                // ceid is the entry's orderid and dbid its row id. For example, a row with id 7
                // and orderid 2 sends ceid 2 and dbid 7.
                intent.putExtra("ceid",Integer.parseInt((String)map.get("orderid")));
                intent.putExtra("dbid",Integer.parseInt((String)map.get("id")));
                startActivity(intent);
            }
        }
    }

    public void clicklogin(View v) {
        instance.play(1);
        if (appConfing.userid==0){
            Intent intent = new Intent(this,LoginActivity.class);
            // The result is not read here. The login state is picked up by onPostResume once this
            // screen comes back.
            startActivityForResult(intent,1);
            overridePendingTransition(R.anim.top_in,R.anim.fade_out);
        }else {
            Intent intent = new Intent(this,MyActivity.class);
            startActivity(intent);
        }
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.v("yxxjapp","onPostResume()");
        // read() refreshes the fields after login or other screens change them. jifen is joined
        // with "" so setText gets a String instead of an int resource id.
        appConfing.read();
        text_nickname.setText(appConfing.nickname);
        text_jifen.setText(""+appConfing.jifen);

    }

}
