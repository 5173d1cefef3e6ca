/*
 * Manages mov_list.db at schema version 8. A new database gets the mov_list and favorit_list
 * tables. Opening one with a lower version drops and recreates mov_list, discarding its rows,
 * while favorit_list survives.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MemoOpenHelper extends SQLiteOpenHelper {

	static final String DB = "mov_list.db";		// データベースファイル名
	static final String TAG = "HelloSQLiteActivity";
	static final int DB_VERSION = 8;	// データベースバージョン

	static final  String CREATE_TABLE =
		"create table mov_list (" +
		"_id integer primary key autoincrement, " +
		"src text not null, disp integer not null, cate text not null, app text not null, duration text not null, duration_sec integer not null, url text not null, imgurl text not null" +
		");";
	/**
	 * IF NOT EXISTS lets onUpgrade call onCreate while favorit_list still exists. mov_list needs
	 * no such guard because onUpgrade drops it first.
	 */
	static final  String CREATE_TABLE2 =
			"create table IF NOT EXISTS favorit_list (" +
			"_id integer primary key autoincrement, " +
			"src text not null, uri text not null" +
			");";

	static final String DROP_TABLE =
		"drop table mov_list;";

	// コンストラクタ
	public MemoOpenHelper(Context c) {
		super(c, DB, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_TABLE2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// データベースのアップグレード時に呼び出される
		Log.w(TAG,
				"Version mismatch :" + oldVersion + " to " + newVersion);
				db.execSQL(DROP_TABLE);		// mov_listテーブルの削除
				onCreate(db);				// テーブルの再作成
	}

}
