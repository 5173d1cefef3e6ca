/*
 * Lists the tracks directly inside set_save_fold, sorted by title, and toggles each tapped track's
 * id in globals.edit_list. The selection lives in Globals, so it survives a folder change and is
 * what SelectedActivity reads. The list is redrawn after each toggle. row builds the map shape
 * both screens use.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一括編集: フォルダ(set_save_fold)の曲を一覧し、タップで選択する。
 * 選択は globals.edit_list に "/id1/id2/" の形で持つ。
 */
public class SetEditActivity extends Activity {
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private Globals globals;
	private SetEditListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_e_list);
		globals = (Globals) getApplication();
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
		// A leading "/" is needed for the "/" + id + "/" checks below to match the first id.
		if (globals.edit_list == null) {
			globals.edit_list = "/";
		}
		String path = settings.getString("set_save_fold", Environment.getExternalStorageDirectory().toString() + "/");
		((TextView) findViewById(R.id.textView1)).setText(getText(R.string.fold_now) + path);

		// フォルダ直下の曲だけを並べる
		List<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA},
				MediaStore.Audio.Media.DATA + " like ?", new String[]{path + "%"}, MediaStore.Audio.Media.TITLE + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				String data = c.getString(4);
				// Keeps only files directly in the folder that still exist. Example: with path
				// "/sdcard/Music/", "/sdcard/Music/a.mp3" stays and "/sdcard/Music/live/b.mp3" is
				// skipped, because the rest of its path contains "/".
				if (data.substring(path.length()).contains("/") || !new File(data).exists()) continue;
				list_data.add(row(c));
			}
			c.close();
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		adapter = new SetEditListAdapter(this, list_data, R.layout.sete_list_row, new String[]{"src"}, new int[]{R.id.textView1},
				settings.getBoolean("list_col", false), metrics.widthPixels, metrics.heightPixels, null, null, null, settings.getInt("size", 5));
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択/解除を切り替える
				String tag = ((Map<String, Object>) parent.getItemAtPosition(position)).get("id") + "/";
				// Matching "/" + id + "/" keeps id 2 from matching inside "/12/".
				if (globals.edit_list.contains("/" + tag)) {
					// Example: removing 2 from "/12/2/" replaces "/2/" with "/" and gives "/12/".
					globals.edit_list = globals.edit_list.replace("/" + tag, "/");
				} else {
					// Example: adding 2 to "/12/" gives "/12/2/".
					globals.edit_list = globals.edit_list + tag;
				}
				adapter.notifyDataSetChanged();
			}
		});

		// フォルダの変更
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetEditActivity.this, Select_folder.class);
				// true tells Select_folder that the choice is for this screen's set_save_fold.
				intent.putExtra("setedit", true);
				startActivity(intent);
				finish();
			}
		});
		// 選択した曲へ
		((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetEditActivity.this, SelectedActivity.class));
			}
		});
	}

	// 一覧の1行 (列: _id, title, artist, album, _data)。SelectedActivity も使う
	static Map<String, Object> row(Cursor c) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", c.getString(0));
		// Null title, artist or album become "". MainActivity.load writes them as "null" instead.
		map.put("src", c.getString(1) == null ? "" : c.getString(1));
		map.put("artist", c.getString(2) == null ? "" : c.getString(2));
		map.put("album", c.getString(3) == null ? "" : c.getString(3));
		map.put("uri", c.getString(4));
		return map;
	}
}
