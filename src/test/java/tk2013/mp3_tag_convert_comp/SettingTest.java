/*
 * Robolectric tests of the settings screen and the screens reached from it, all sharing the app's
 * PreferencesFile store through prefs. The static helpers build a MainActivity past its first
 * start and fire one of its menu items. next and open then follow each started intent into a new
 * activity, checking its class first. Dialog buttons are pressed with click, which runs the main
 * looper so posted work is done before the asserts. Tests seed the media store with song or
 * Harness.scan and check what each screen shows, what it writes back to the preferences, and which
 * intents and dialogs its buttons produce.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import tk2013.mp3_tag_convert_comp.stubs.Harness;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Every share route must carry this store link: the mail text ends with it after a newline,
	 * the second button's text ends with it after a space, and the copy dialog holds exactly it.
	 */
	static final String LINK = "https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert";

	/**
	 * Uses the same file name and mode as the app, so values seeded here are what the screens
	 * read, and values the screens write can be asserted.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS);
	}

	// MainActivity (past its first start, showing an artist's songs) and the screen its menu item opens
	static MainActivity main() {
		prefs().edit().putBoolean("first_step", true).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		i.putExtra("cate", "artist").putExtra("dat", "Alice").putExtra("order", 2);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	/**
	 * Inflates the options menu into a RoboMenu and selects the item by id. The item must start an
	 * activity of class c, which next asserts before that activity is set up.
	 */
	static <T extends Activity> ActivityController<T> fromMain(Class<T> c, int item) {
		MainActivity main = main();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(item));
		return Robolectric.buildActivity(c, next(main, c)).setup();
	}

	static Setting setting() {
		return fromMain(Setting.class, R.id.action_settings).get();
	}

	/**
	 * Pops the next started intent. If nothing was started, i is null and getComponent throws,
	 * which also fails the test.
	 */
	static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T open(Activity from, Class<T> c) {
		return Robolectric.buildActivity(c, next(from, c)).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling the main looper runs whatever the click posted to the main thread before the caller
	 * asserts.
	 */
	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Rows are matched with equals on the adapter's item, so the argument must be of the same type
	 * the adapter holds, such as a folder name String. The test fails when no row matches.
	 */
	static void item(ListView lv, Object item) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (item.equals(lv.getAdapter().getItem(i))) {
				shadowOf(lv).performItemClick(i);
				return;
			}
		}
		fail(item + " not listed");
	}

	/**
	 * Only a key-down is sent; the tests then check the screen's reaction straight away.
	 */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Each row gets its own _data path built from artist and album. A row with is_music 0 is
	 * stored as something other than music.
	 */
	static void song(String artist, String album, int isMusic) {
		ContentValues v = new ContentValues();
		v.put("_data", "/music/" + artist + album + ".mp3");
		v.put("artist", artist);
		v.put("album", album);
		v.put("is_music", isMusic);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Test
	public void tabsShowPrefsAndCountsPauseSavesBackReturnsToMain() {
		song("Alice", "X", 1);
		song("Alice", "Y", 1);
		song("Bob", "X", 1);
		// Three is_music 1 rows by two artists (Alice, Bob) on two albums (X, Y), plus one
		// is_music 0 row, are what the "3 2 2 " below is checked against.
		song("Ring", "Tones", 0);
		prefs().edit().putBoolean("list_col", true).putBoolean("filename_check", false).putInt("name_c", 3)
				.putInt("m4a_c", 1).putInt("char_code", 2).commit();
		ActivityController<Setting> c = fromMain(Setting.class, R.id.action_settings);
		Setting s = c.get();
		assertEquals("3 2 2 ", ((TextView) s.findViewById(R.id.textView4)).getText() + ""
				+ ((TextView) s.findViewById(R.id.textView6)).getText() + ((TextView) s.findViewById(R.id.textView8)).getText());
		CheckBox col = (CheckBox) s.findViewById(R.id.checkBox1);
		assertTrue(col.isChecked());
		assertFalse(((CheckBox) s.findViewById(R.id.checkBox2)).isChecked());
		Spinner name = (Spinner) s.findViewById(R.id.spinner2), m4a = (Spinner) s.findViewById(R.id.spinner3);
		// With filename_check false, checkBox2 is unticked and the name spinner is disabled, yet
		// the spinner still shows the stored name_c of 3.
		assertFalse(name.isEnabled());
		assertEquals(3, name.getSelectedItemPosition());
		assertEquals(1, m4a.getSelectedItemPosition());
		assertEquals(2, ((Spinner) s.findViewById(R.id.spinner5)).getSelectedItemPosition());

		// Toggles list_col to false and moves m4a_c from 1 to 2; the asserts after pause show both
		// changes had been written by then.
		col.performClick();
		m4a.setSelection(2);
		c.pause();
		assertFalse(prefs().getBoolean("list_col", true));
		// the name Convert_wma_det and Editing_Activity read
		assertEquals(2, prefs().getInt("m4a_c", -1));
		assertEquals(3, prefs().getInt("name_c", -1));
		// This test never stores back_num, so the 5 is a value the screen itself wrote by the time
		// of pause.
		assertEquals(5, prefs().getInt("back_num", -1));

		back(s);
		Intent main = next(s, MainActivity.class);
		// The masked compare requires CLEAR_TOP and lets any other flags be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// order went in as the int 2 but is read here with getStringExtra. The expected "2"
		// therefore needs it forwarded as a String; an int extra would read back as null.
		assertEquals("artist Alice 2", main.getStringExtra("cate") + " " + main.getStringExtra("dat") + " " + main.getStringExtra("order"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void freshInstallKeepsTheSdCardAndBackupTicks() {
		Context app = RuntimeEnvironment.getApplication();
		// Starting from the launcher intent with empty preferences sends MainActivity on to
		// First_step, unlike main(), which stores first_step first.
		MainActivity first = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		First_step step = open(first, First_step.class);
		step.findViewById(R.id.button1).performClick(); // "Start": writes no setting
		MainActivity main = open(step, MainActivity.class);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		ActivityController<Setting> c = Robolectric.buildActivity(Setting.class, next(main, Setting.class)).setup();
		c.get().findViewById(R.id.checkBox3).performClick();
		c.get().findViewById(R.id.checkBox100).performClick();
		back(c.get());
		// Running the rest of the lifecycle before reading prefs shows the two ticks survive
		// pause, stop and destroy.
		c.pause().stop().destroy();
		assertTrue(prefs().getBoolean("sd_jud", false));
		assertTrue(prefs().getBoolean("backup", false));
		// A new Setting, reached through main(), must show both boxes ticked from the stored
		// sd_jud and backup.
		Setting again = setting();
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox3)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox100)).isChecked());
	}

	@Test
	public void supportMailAttachesFreshSettingFile() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "tk_music_tag_editor/setting.txt");
		txt.getParentFile().mkdirs();
		// The stale one-line file shows the button rewrites it rather than attaching whatever was
		// there before.
		Files.write(txt.toPath(), "old\n".getBytes());
		prefs().edit().putInt("m4a_c", 1).putString("sd_setting_path", "/storage/sd/").commit();
		Setting s = setting();
		s.findViewById(R.id.button4).performClick();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		List<String> lines = Files.readAllLines(txt.toPath());
		// The file has ten lines, with app_ver first, sd_path fourth and m4a_ext eighth; the last
		// two echo the seeded sd_setting_path and m4a_c.
		assertEquals(10, lines.size());
		assertEquals("app_ver:1.0", lines.get(0));
		assertEquals("sd_path:/storage/sd/", lines.get(3));
		assertEquals("m4a_ext:1", lines.get(7));
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(Uri.fromFile(txt), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	// mail, LINE, copy: each records "inv" and shares the store link
	static void share(Activity a, int mail, int line, int copy) {
		// inv is reset to false before each of the three clicks, so each button on its own must
		// set it.
		Intent[] sent = new Intent[3];
		int[] buttons = { mail, line, copy };
		for (int i = 0; i < 3; i++) {
			prefs().edit().putBoolean("inv", false).commit();
			a.findViewById(buttons[i]).performClick();
			assertTrue(prefs().getBoolean("inv", false));
			sent[i] = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_SENDTO, sent[0].getAction());
		assertEquals("mailto:", sent[0].getDataString());
		assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + LINK));
		assertEquals(Intent.ACTION_VIEW, sent[1].getAction());
		String l = sent[1].getDataString();
		assertTrue(l, l.startsWith("line://msg/text/") && l.endsWith(" " + LINK));
		// The copy button starts no activity. It shows a dialog holding the link, and the dialog's
		// positive button puts that link on the clipboard.
		assertNull(sent[2]);
		AlertDialog d = dialog();
		assertEquals(LINK, ((EditText) d.findViewById(R.id.editText1)).getText().toString());
		click(d, AlertDialog.BUTTON_POSITIVE);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINK, cm.getText().toString());
	}

	@Test
	public void shareFromSettingAndUpgrade() {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// Registers the package named here so that app is present when the second share button
		// sends the VIEW intent checked in share.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
		share(setting(), R.id.button2_1, R.id.button2_2, R.id.button2_3);
		// Menu item id 1 opens Upgrade_Activity, which offers the same three share routes under
		// other button ids.
		Upgrade_Activity u = fromMain(Upgrade_Activity.class, 1).get();
		share(u, R.id.button1, R.id.button2, R.id.button3);
		back(u);
		// Back from Upgrade_Activity returns to MainActivity, carrying the artist extra that
		// main() started with.
		assertEquals("Alice", next(u, MainActivity.class).getStringExtra("dat"));
	}

	/**
	 * Each call builds a new MainActivity, so the list reflects the un_disp table as it stands.
	 * Rows are maps whose src entry holds the title.
	 */
	static String titles() {
		ListView lv = (ListView) main().findViewById(R.id.listView1);
		List<Object> t = new ArrayList<Object>();
		for (int i = 0; i < lv.getCount(); i++) t.add(((Map<?, ?>) lv.getItemAtPosition(i)).get("src"));
		return t.toString();
	}

	@Test
	public void hiddenFolderLeavesMainListUntilRemoved() throws Exception {
		File ext = Environment.getExternalStorageDirectory(), music = new File(ext, "Music");
		new File(music, "Hidden").mkdirs();
		// Both files sit under Music, one of them in the subfolder, so hiding Hidden should drop
		// only h.
		Files.write(new File(music, "Hidden/h.mp3").toPath(), new byte[4000]);
		Files.write(new File(music, "v.mp3").toPath(), new byte[4000]);
		Harness.scan(music);
		assertEquals("[h, v]", titles());

		Setting s = setting();
		s.findViewById(R.id.button20).performClick();
		// button20 finishes Setting and starts the folder picker. Entering a folder opens a new
		// Select_un_folder instance each time, which is why f is reassigned after every click.
		assertTrue(s.isFinishing());
		Activity f = open(s, Select_un_folder.class);
		for (String name : new String[] { "Music", "Hidden" }) {
			item((ListView) f.findViewById(R.id.listView1), name);
			f = open(f, Select_un_folder.class);
		}
		String hidden = ext + "/Music/Hidden/";
		assertTrue(((TextView) f.findViewById(R.id.textView1)).getText().toString().endsWith(hidden));
		// button2 goes up one level: the reopened picker shows Music/ instead of Music/Hidden/.
		f.findViewById(R.id.button2).performClick();
		f = open(f, Select_un_folder.class);
		assertTrue(((TextView) f.findViewById(R.id.textView1)).getText().toString().endsWith(ext + "/Music/"));
		item((ListView) f.findViewById(R.id.listView1), "Hidden");
		f = open(f, Select_un_folder.class);
		// button1 stores the folder on display, with its trailing slash, as the single row of
		// un_disp.
		f.findViewById(R.id.button1).performClick();

		SQLiteDatabase db = new MemoOpenHelper(f).getWritableDatabase();
		Cursor cur = db.query("un_disp", new String[] { "path" }, null, null, null, null, null);
		assertTrue(cur.moveToFirst());
		assertEquals(hidden, cur.getString(0));
		assertEquals(1, cur.getCount());
		cur.close();
		assertEquals("[v]", titles());

		s = open(f, Setting.class);
		s.findViewById(R.id.button21).performClick();
		// button21 lists the stored folders in a dialog. Clicking the only entry removes it, and h
		// is back in the list.
		ListView items = dialog().getListView();
		assertEquals(1, items.getAdapter().getCount());
		item(items, hidden);
		assertEquals("[h, v]", titles());
	}

	@Test
	public void wrongRedeemCodeLeavesFreeCompUnset() {
		Setting s = setting();
		// A long click, not a click, opens the code dialog. A wrong code must not create free_comp
		// at all, not even as false.
		s.findViewById(R.id.button3).performLongClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editText2)).setText("WRONG-CODE");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().contains("free_comp"));
	}
}
