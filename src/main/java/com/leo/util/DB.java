/*
 * Creates a picture table and a cache table seeded with five title rows, and offers helpers to
 * insert, count rows and page through a query.
 */
package com.leo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper{
	
	 static final String name = "";
     static final String dbName = "tuqianer.jpg";
     static final String tableName = "picture";
     private static final int version = 1;

     public DB(Context context) {
         // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing installs.
         super(context, dbName, null, version);
     }

     @Override
     public void onCreate(SQLiteDatabase db) 
     {

    	db.execSQL("CREATE TABLE picture (" +
    			"id INTEGER PRIMARY KEY AUTOINCREMENT," +
   			"user_id INTEGER," +
			"file_name varchar(64),"+
			"title varchar(64)," +
			"desc text," +
    		"longitude varchar(16)," +
    		"latitude varchar(16)," +
    		"location varchar(64)," +
   			"sync tinyint," +
   			"place_id INTEGER," +
   			"qiniu_path," +
   			"created INTEGER)"
   			);
    	// Cache rows are keyed by title, and data holds their content.
    	db.execSQL("CREATE TABLE cache (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar(64), data text, created INTEGER)");
    	// Only title is set here, so data and created stay null until written.
    	db.execSQL("INSERT INTO cache(title) values('msg'),('discover'),('wishes'),('havebeen'),('recommend')");
    	
     }
     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {db.execSQL("DROP TABLE IF EXISTS "+tableName);
     }
     public void insert(String tableName,ContentValues cv){
    	 SQLiteDatabase db = getWritableDatabase(); 
    	
    	db.insert(tableName,null, cv);
    	db.close();
     }
    public int getCount(String tableName){
   	 SQLiteDatabase db = getReadableDatabase();
   	 // The count comes from fetching every row; tableName is concatenated into the SQL as given.
   	 Cursor cur=db.rawQuery("Select * from "+tableName, null);
   	 int x=cur.getCount();
   	 cur.close();
   	 db.close();
   	 return x;
    }
    public Cursor getAll(String sql,int firstResult,int maxResult){
      	 SQLiteDatabase db = getReadableDatabase();
      	 // sql must not already carry a limit clause; for example, firstResult 20 and maxResult 10
      	 // return rows 21 to 30. The caller owns the returned cursor, and the database stays open
      	 // so it can be read.
      	 Cursor mCursor = db.rawQuery(sql+" limit ?,?",
      			 new String[]{
      		    	 String.valueOf(firstResult),String.valueOf(maxResult)
      		     });
      	 return mCursor;
       }
}
