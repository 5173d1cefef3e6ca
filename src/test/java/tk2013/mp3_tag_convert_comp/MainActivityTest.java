/*
 * Robolectric tests of MainActivity's track list. They cover first-launch routing through
 * First_step, which MediaStore rows are listed and how hidden or chosen folders filter them, and
 * which screen a row tap or a menu entry starts, with which extras. Before an activity is built,
 * tracks go straight into MediaStore's external audio table, hidden folders into the un_disp table
 * of MemoOpenHelper's database, and behaviour switches into the PreferencesFile preferences.
 * Results are read from the ListView's row maps and from the intents Robolectric records as
 * started.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file the app reads; tests write flags such as first_step, list_ord and
	 * launch_playmode here before building an activity.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);

	private Intent launcher() {
		// The intent the launcher would use, so MainActivity starts with no extras.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Inserts a MediaStore audio row with a fixed artist and album and returns its id; isMusic 0
	 * marks a file the list has to skip.
	 */
	private long track(String path, String title, int isMusic) {
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("title", title);
		v.put("artist", "Ar");
		v.put("album", "Al");
		v.put("is_music", isMusic);
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	/**
	 * Each list row is a Map whose "src" entry is the shown title, so this yields strings like
	 * "[A, B]".
	 */
	private static String titles(Activity main) {
		ListView lv = main.findViewById(R.id.listView1);
		List<Object> t = new ArrayList<Object>();
		for (int i = 0; i < lv.getCount(); i++) t.add(((Map<?, ?>) lv.getItemAtPosition(i)).get("src"));
		return t.toString();
	}

	private static Intent tap(Activity main, int position) {
		ListView lv = main.findViewById(R.id.listView1);
		// The row's view is built from the adapter so the click carries a real view; the return
		// value is the activity it started, or null.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void firstStartGoesThroughFirstStepThenStraightToTheList() {
		// Without first_step set, MainActivity finishes at once and hands over to First_step.
		MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(First_step.class.getName(), next.getComponent().getClassName());

		First_step step = Robolectric.buildActivity(First_step.class, next).setup().get();
		// button2 accepts the defaults; the asserts pin each stored value, and char_code 2 is then
		// checked against the label Setting's spinner shows for it.
		step.findViewById(R.id.button2).performClick();
		assertTrue(prefs.getBoolean("backup", false));
		assertEquals(5, prefs.getInt("back_num", 0));
		assertFalse(prefs.getBoolean("filename_check", true));
		assertEquals(0, prefs.getInt("name_c", -1));
		assertEquals(2, prefs.getInt("char_code", 0));
		// the text names the encoding Setting shows for it
		Spinner enc = Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.spinner5);
		assertTrue(step.getText(R.string.first_setting).toString().contains(enc.getSelectedItem().toString()));
		Intent back = shadowOf(step).getNextStartedActivity();
		// First_step starts MainActivity again, which now stays open and redirects nowhere.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// A fresh launch shows that the first-step flag was stored.
		MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		assertFalse(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void listsTheMusicTracksButHiddenFoldersAndThenOnlyTheChosenFolder() {
		// list_ord 2 sorts by title ascending.
		prefs.edit().putBoolean("first_step", true).putInt("list_ord", 2).commit();
		track("/music/b.mp3", "B", 1);
		track("/music/sub/a.m4a", "A", 1);
		track("/hidden/c.mp3", "C", 1);
		// is_music 0, so this row must not be listed.
		track("/music/ring.ogg", "R", 0);
		SQLiteDatabase db = new MemoOpenHelper(app).getWritableDatabase();
		// un_disp holds folder paths to hide; '/hidden' hides c.mp3.
		db.execSQL("create table IF NOT EXISTS un_disp (_id integer primary key autoincrement, path text);");
		db.execSQL("insert into un_disp (path) values ('/hidden')");
		db.close();
		// "[A, B]" shows the title order, since path order would put /music/b.mp3 first; C is
		// hidden and R is not music.
		assertEquals("[A, B]", titles(Robolectric.buildActivity(MainActivity.class, launcher()).setup().get()));

		// save_fold carries a trailing slash; Select_folder's button1 confirms it and returns to
		// MainActivity, which then lists only tracks under /music/sub/.
		prefs.edit().putString("save_fold", "/music/sub/").commit();
		Select_folder folder = Robolectric.buildActivity(Select_folder.class).setup().get();
		folder.findViewById(R.id.button1).performClick();
		Intent back = shadowOf(folder).getNextStartedActivity();
		assertEquals("[A]", titles(Robolectric.buildActivity(MainActivity.class, back).setup().get()));
	}

	@Test
	public void eachEntryStartsItsScreenWithItsExtras() {
		prefs.edit().putBoolean("first_step", true).commit();
		track("/music/b.mp3", "Song B", 1);
		long a = track("/music/a.m4a", "Song A", 1);
		// Extras as a caller passes them; order is an int here.
		Intent in = new Intent(app, MainActivity.class).putExtra("cate", "artist").putExtra("dat", "A").putExtra("order", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();

		// a tap: play mode unless Setting turned it off, then edit mode
		Intent play = tap(main, 0);
		assertEquals(Audio_player.class.getName(), play.getComponent().getClassName());
		// posit is the tapped row, 0, since titles ascending put Song A first; cate, dat and the
		// int order are forwarded.
		assertEquals("/music/a.m4a artist A 0 2", play.getStringExtra("uri") + " " + play.getStringExtra("cate") + " "
				+ play.getStringExtra("dat") + " " + play.getIntExtra("posit", -1) + " " + play.getIntExtra("order", -1));
		prefs.edit().putBoolean("launch_playmode", false).commit();
		// With launch_playmode false, the tap opens Convert_wma_det instead, with the MediaStore
		// id as a string, an m4a flag for the .m4a file and order as a string rather than an int.
		Intent edit = tap(main, 0);
		assertEquals(Convert_wma_det.class.getName(), edit.getComponent().getClassName());
		assertEquals(String.valueOf(a), edit.getStringExtra("id"));
		assertTrue(edit.getBooleanExtra("m4a", false));
		assertEquals("artist/A/2", edit.getStringExtra("cate") + "/" + edit.getStringExtra("dat") + "/" + edit.getStringExtra("order"));
		// The edit screen, built from that intent, shows the track's title in editText1.
		Convert_wma_det det = Robolectric.buildActivity(Convert_wma_det.class, edit).setup().get();
		assertEquals("Song A", ((TextView) det.findViewById(R.id.editText1)).getText().toString());

		// the menu's entries
		Menu menu = new RoboMenu(main);
		// Every item must be handled and start exactly one activity; keys are short class names
		// with the leading dot cut off, so ".Setting" becomes "Setting".
		main.onCreateOptionsMenu(menu);
		Map<String, Intent> started = new HashMap<String, Intent>();
		for (int i = 0; i < menu.size(); i++) {
			assertTrue(main.onOptionsItemSelected(menu.getItem(i)));
			Intent it = shadowOf(main).getNextStartedActivity();
			started.put(it.getComponent().getShortClassName().substring(1), it);
		}
		// Seven distinct screens, so no two items start the same one.
		assertEquals(7, started.size());
		for (String s : new String[] { "Setting", "Upgrade_Activity" }) {
			Intent it = started.get(s);
			assertEquals("artist/A/2", it.getStringExtra("cate") + "/" + it.getStringExtra("dat") + "/" + it.getStringExtra("order"));
		}
		assertTrue(started.get("Select_backup_file").getBooleanExtra("back_main", false));
		assertFalse(started.get("Select_folder").getBooleanExtra("setedit", true));
		assertTrue(started.containsKey("Select_favorit") && started.containsKey("Trancelation") && started.containsKey("SetEditActivity"));
		// Upgrade_Activity has to start with the extras the menu gave it.
		Robolectric.buildActivity(Upgrade_Activity.class, started.get("Upgrade_Activity")).setup();
	}
}
