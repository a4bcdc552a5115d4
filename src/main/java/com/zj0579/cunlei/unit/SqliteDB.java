/*
 * Opens the local yxxj_db database and creates the course, xuzi and purchase-record tables the
 * first time it is opened.
 */
package com.zj0579.cunlei.unit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteDB extends SQLiteOpenHelper {
    //数据库名称
    private static final String DATABASE_NAME = "yxxj_db";

    //数据库版本号
    private static final int VERSION =1;


    /**
     * onCreate runs only when the database file does not yet exist, so editing the CREATE
     * statements does not change an already installed database.
     */
    public SqliteDB(Context context){
        super(context,DATABASE_NAME,null,VERSION);
    }

    //创建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表的 SQL语句
        //课程
        db.execSQL("CREATE TABLE `yx_course` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `tid` INTEGER, `name` TEXT, `orderid` INTEGER, `isfinish` INTEGER );");
        //叙子
        db.execSQL("CREATE TABLE `yx_xuzi` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `title` TEXT, `create_user_name` TEXT, `user_face` TEXT, `create_day` TEXT, `html5url` TEXT );");
        //购买记录表
        db.execSQL("CREATE TABLE `yx_buylogs` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `user_id` INTEGER, `course_id` INTEGER, `ce_id` INTEGER, `course_name` TEXT, `ce_name` TEXT, `buy_time` TEXT, `buy_type` INTEGER );");
    }

    /**
     * The first call on a fresh install is what creates the file and runs onCreate.
     */
    public SQLiteDatabase dbwriteable(){
        //增删改
        return getWritableDatabase();
    }

    public SQLiteDatabase dbreadable(){
        //查询
        return getReadableDatabase();
    }

    /**
     * Empty, so raising VERSION runs this method without changing the schema. A table change needs
     * both a higher version and migration steps here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
