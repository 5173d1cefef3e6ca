/*
 * Folder browser that restarts itself on every move and keeps the shown folder only in the "path"
 * extra. Tapping a subfolder or the up button opens a new instance on that folder and finishes
 * this one, so the back stack holds one entry. button1 adds the shown folder to un_disp, which
 * MainActivity.load uses to hide its tracks. Both that button and Back open a new Setting.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 非表示フォルダの選択 (Setting の button20): Select_folder と同じ画面で選んだフォルダを un_disp に入れ、Setting に戻る
public class Select_un_folder extends Activity {
	private String path;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_folder);
		// 表示中のフォルダは再起動のインテントで渡す (Select_folder と同じく末尾は "/")
		path = getIntent().getStringExtra("path");
		if (path == null) {
			path = Environment.getExternalStorageDirectory().toString() + "/";
		}
		((TextView) findViewById(R.id.textView1)).setText(getText(R.string.fold_now) + path);
		List<String> list = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				// Lists entries that are not plain files. listFiles gives null for a folder it
				// cannot read, and the list then stays empty.
				if (!f.isFile()) list.add(f.getName());
			}
		}
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// path ends with "/", so "/sdcard/" + "Music" + "/" gives "/sdcard/Music/".
				open(path + parent.getItemAtPosition(position) + "/");
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteDatabase mDb = new MemoOpenHelper(getApplicationContext()).getWritableDatabase();
				// Creates the table on first use so the insert has somewhere to go.
				mDb.execSQL("create table IF NOT EXISTS un_disp (_id integer primary key autoincrement, path text);");
				ContentValues values = new ContentValues();
				values.put("path", path);
				// A folder already listed gets a second row. load only tests prefixes, so the copy
				// hides nothing more.
				mDb.insert("un_disp", null, values);
				back();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 一つ上のフォルダ: "/a/b/" -> "/a/", "/" はそのまま
				int i = path.lastIndexOf('/', path.length() - 2);
				open(i < 0 ? "/" : path.substring(0, i + 1));
			}
		});
	}

	private void open(String p) {
		Intent intent = new Intent(this, Select_un_folder.class);
		intent.putExtra("path", p);
		startActivity(intent);
		finish();
	}

	private void back() {
		// Opens a new Setting instead of returning to an earlier one.
		Intent intent = new Intent(this, Setting.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキーは保存せずに Setting へ
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
