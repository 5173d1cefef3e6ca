/*
 * Shows the device's music tracks as a list and sends the user on to the player, the tag editor or
 * the menu screens. onCreate works out the folder mode and the sort order from the launch intent
 * and the preferences, then builds the rows with load. load reads the hidden folder prefixes from
 * the local database, queries MediaStore, and drops each track under one of those prefixes.
 * Tapping a row opens Audio_player or Convert_wma_det, depending on the launch_playmode
 * preference. The state helper forwards cate, dat and order so the next screen can hand them back.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the music tracks of the media library and opens the other screens. On the
 * first start it opens First_step instead.
 */
public class MainActivity extends Activity {
	/** Set by Convert_wma_det when it saves a track. */
	public static boolean bmFlag;

	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private SharedPreferences settings;
	private Globals globals;
	private String item_cate, item_dat, item_order, paths;
	private int order;
	private ArrayList<Map<String, Object>> list_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load opens the same preferences file in the same mode to read save_fold.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
		globals = (Globals) this.getApplication();
		// 初回起動: 記録してから First_step へ (First_step はどのボタンでもここへ戻る)
		if (!settings.getBoolean("first_step", false)) {
			// commit() writes synchronously, so the flag is stored before First_step returns here;
			// without it every start would open First_step again.
			settings.edit().putBoolean("first_step", true).commit();
			startActivity(new Intent(this, First_step.class));
			finish();
			return;
		}
		// Only a start from the launcher takes the folder mode from Setting's checkbox; returns
		// from Select_folder keep globals.folder as it set it.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			globals.folder = settings.getBoolean("launch_foldermode", false);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			item_cate = extras.getString("cate");
			item_dat = extras.getString("dat");
			// order may come as a String (Setting, Upgrade_Activity) or as an int.
			Object o = extras.get("order");
			// toString accepts either form, so an int 2 becomes "2"; state later forwards this
			// String unchanged.
			item_order = o == null ? null : o.toString();
			paths = extras.getString("paths");
		}
		// The list_ord preference is the default, and an order extra overrides it; an unparsable
		// extra such as "abc" leaves the preference value in place.
		order = settings.getInt("list_ord", 0);
		try {
			if (item_order != null) order = Integer.parseInt(item_order);
		} catch (NumberFormatException e) {
		}
		setContentView(R.layout.activity_main);
		list_data = load(this, globals.folder, order);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ListView lv = (ListView) findViewById(R.id.listView1);
		// The two size arguments are 80% of the screen width and 60% of its height, so a 1080x1920
		// screen gives 864 and 1152.
		lv.setAdapter(new ImageListAdapter(this, list_data, R.layout.list_row, new String[0], new int[0],
				settings.getBoolean("list_col", false), (int) (metrics.widthPixels * 0.8),
				(int) (metrics.heightPixels * 0.6), null, null, null, settings.getInt("size", 5), paths));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> row = list_data.get(position);
				// The "uri" entry holds the file path from the DATA column, not a content URI.
				String uri = row.get("uri").toString();
				Intent intent;
				// launch_playmode defaults to true, so until the setting is changed a tap plays
				// the track.
				if (settings.getBoolean("launch_playmode", true)) {
					// PlayerReceiver が Audio_player に渡す extras (検索語とプレイリストはなし)
					intent = new Intent(MainActivity.this, Audio_player.class);
					intent.putExtra("uri", uri);
					intent.putExtra("cate", item_cate);
					intent.putExtra("dat", item_dat);
					intent.putExtra("posit", position);
					intent.putExtra("order", order);
					intent.putExtra("pagenum", 0);
				} else {
					// The path is lower-cased first, so "Song.M4A" also counts as m4a.
					String ext = uri.toLowerCase();
					intent = state(new Intent(MainActivity.this, Convert_wma_det.class));
					intent.putExtra("id", row.get("id").toString());
					intent.putExtra("m4a", ext.endsWith(".m4a") || ext.endsWith(".mp4"));
				}
				// No finish(): both screens go back here with Back.
				startActivity(intent);
			}
		});
	}

	// 曲一覧: 非表示フォルダ (un_disp) の曲を除き、フォルダモードでは save_fold 以下だけ。
	// AudioPlay_service も同じ行を同じ順に再生する
	static ArrayList<Map<String, Object>> load(Context context, boolean folder, int order) {
		ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
		List<String> un_disp = new ArrayList<String>();
		// Creating un_disp if it is missing lets the query succeed on a fresh install where no
		// folder has been hidden yet.
		SQLiteDatabase mDb = new MemoOpenHelper(context.getApplicationContext()).getWritableDatabase();
		mDb.execSQL("create table IF NOT EXISTS un_disp (_id integer primary key autoincrement, path text);");
		Cursor cur = mDb.query("un_disp", new String[] { "path" }, null, null, null, null, null);
		while (cur.moveToNext()) {
			String p = cur.getString(0);
			// The trailing slash makes the prefix match whole folder names, so a hidden "/music/a"
			// does not also hide "/music/abc/x.mp3".
			un_disp.add(p.endsWith("/") ? p : p + "/");
		}
		cur.close();
		mDb.close();
		String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] args = null;
		if (folder) {
			where += " AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
			// The LIKE argument is save_fold plus "%", so "/sdcard/Music/%" matches every file
			// beneath that folder; with no save_fold set it uses the external storage root plus
			// "/".
			args = new String[] { context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS).getString("save_fold",
					Environment.getExternalStorageDirectory().toString() + "/") + "%" };
		}
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA },
				where, args, AudioPlay_service.SORT[order >= 0 && order < 4 ? order : 0]);
		// A null cursor yields an empty list instead of an exception.
		if (c == null) return list_data;
		rows: while (c.moveToNext()) {
			// String.valueOf turns a null DATA into "null", so startsWith below cannot throw.
			String data = String.valueOf(c.getString(4));
			for (String p : un_disp) {
				// Any one matching hidden prefix skips the whole track, not just the inner loop.
				if (data.startsWith(p)) continue rows;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", c.getString(0));
			map.put("src", String.valueOf(c.getString(1)));
			map.put("artist", String.valueOf(c.getString(2)));
			map.put("album", String.valueOf(c.getString(3)));
			map.put("uri", data);
			list_data.add(map);
		}
		c.close();
		return list_data;
	}

	// cate, dat, order are handed on as Strings and come back the same way.
	private Intent state(Intent intent) {
		intent.putExtra("cate", item_cate);
		intent.putExtra("dat", item_dat);
		// This is item_order, not order, so when the sort came only from the list_ord preference,
		// null is passed on.
		intent.putExtra("order", item_order);
		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Items 1 to 6 use plain ids, which onOptionsItemSelected checks alongside
		// R.id.action_settings from the inflated menu.
		menu.add(0, 1, 0, R.string.howto_upgrade);
		menu.add(0, 2, 0, R.string.backup_manage);
		menu.add(0, 3, 0, R.string.edit_favorit);
		menu.add(0, 4, 0, R.string.set_etc);
		menu.add(0, 5, 0, R.string.set_edit);
		menu.add(0, 6, 0, R.string.select_folder);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_settings:
			intent = state(new Intent(this, Setting.class));
			break;
		case 1:
			intent = state(new Intent(this, Upgrade_Activity.class));
			break;
		case 2:
			intent = new Intent(this, Select_backup_file.class);
			intent.putExtra("back_main", true);
			break;
		case 3:
			intent = new Intent(this, Select_favorit.class);
			break;
		case 4:
			intent = new Intent(this, Trancelation.class);
			break;
		case 5:
			// SetEditActivity's Back comes back to this one.
			startActivity(new Intent(this, SetEditActivity.class));
			return true;
		case 6:
			intent = new Intent(this, Select_folder.class);
			intent.putExtra("setedit", false);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// These screens come back with a new MainActivity.
		startActivity(intent);
		finish();
		return true;
	}
}
