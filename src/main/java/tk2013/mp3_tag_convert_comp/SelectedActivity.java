/*
 * Shows the tracks whose library ids are in globals.edit_list, after first rewriting edit_list to
 * keep only ids that are still in the library and whose file still exists. Batch edit passes the
 * cleaned list on to Set_Convert_mp3_det. Delete queues every listed path in File_operation and
 * hands over to Now_del_Activity.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 選択した曲(globals.edit_list)の一覧。編集は Set_Convert_mp3_det へ、
 * 削除は File_operation に operate=1 で登録して Now_del_Activity へ。
 */
public class SelectedActivity extends Activity {
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private Globals globals;
	private List<Map<String, Object>> list_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selected_list);
		globals = (Globals) getApplication();
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);

		// 選択を読み直す。ライブラリに無い曲や消えたファイルは選択から外す
		list_data = new ArrayList<Map<String, Object>>();
		// Rebuilt in the same "/id/" form as it is read.
		String edit_list = "/";
		// The leading "/" makes element 0 empty, so the loop starts at 1. Example: "/12/34/"
		// splits to "", "12", "34", since split drops trailing empty strings.
		String[] ids = (globals.edit_list == null ? "/" : globals.edit_list).split("/");
		for (int i = 1; i < ids.length; i++) {
			Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA},
					MediaStore.Audio.Media._ID + " = ?", new String[]{ids[i]}, null);
			if (c != null) {
				// An id is kept only if it has a library row and its file is still on disk.
				if (c.moveToFirst() && new File(c.getString(4)).exists()) {
					list_data.add(SetEditActivity.row(c));
					edit_list += ids[i] + "/";
				}
				c.close();
			}
		}
		// Written back even when nothing changed. Example: "/12/99/" with track 99 gone becomes
		// "/12/".
		globals.edit_list = edit_list;

		((TextView) findViewById(R.id.textView1)).setText(getText(R.string.sel_count) + " " + list_data.size());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		((ListView) findViewById(R.id.listView1)).setAdapter(new SetEditListAdapter(this, list_data, R.layout.sete_list_row,
				new String[]{"src"}, new int[]{R.id.textView1}, settings.getBoolean("list_col", false),
				metrics.widthPixels, metrics.heightPixels, null, null, null, settings.getInt("size", 5)));

		Button button01 = (Button) findViewById(R.id.button1);
		Button button02 = (Button) findViewById(R.id.button2);
		// With nothing selected, neither edit nor delete can start.
		button01.setEnabled(list_data.size() > 0);
		button02.setEnabled(list_data.size() > 0);
		// 一括編集
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectedActivity.this, Set_Convert_mp3_det.class);
				intent.putExtra("edit_list", globals.edit_list);
				startActivity(intent);
				finish();
			}
		});
		// 削除
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteDatabase mDb = new MemoOpenHelper(getApplicationContext()).getWritableDatabase();
				mDb.execSQL("create table IF NOT EXISTS File_operation (_id integer primary key autoincrement, file_path text, operate integer);");
				// Earlier queue rows are cleared first, so the queue holds only this selection.
				mDb.delete("File_operation", null, null);
				for (Map<String, Object> map : list_data) {
					ContentValues values = new ContentValues();
					values.put("file_path", map.get("uri").toString());
					values.put("operate", 1);
					mDb.insert("File_operation", null, values);
				}
				startActivity(new Intent(SelectedActivity.this, Now_del_Activity.class));
				finish();
			}
		});
	}
}
