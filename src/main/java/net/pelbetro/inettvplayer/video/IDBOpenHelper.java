package net.pelbetro.inettvplayer.video;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's own database: table user_hls_db, where VideoReader adds and deletes rows by
 * stream URL (data0) with a number (data1).
 */
public class IDBOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "user_hls.db";
	private static final int DATABASE_VERSION = 1;

	public SQLiteDatabase myDataBase;

	public IDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void openDataBase() {
		myDataBase = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user_hls_db (_id integer primary key autoincrement, data0 text, data1 integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
