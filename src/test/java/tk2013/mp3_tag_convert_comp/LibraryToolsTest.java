/*
 * Robolectric tests for the library maintenance screens: a rescan started from Setting, picking
 * the SD card in Sd_manager, the backup list in Select_backup_file and the favourites list in
 * Select_favorit. Each test seeds its state directly: files under external storage, rows in
 * MemoOpenHelper's database, MediaStore entries through Harness.scan, and preferences through
 * prefs(). It then drives the screens by clicking views and dialog buttons. Finally it checks
 * files on disk, stored preferences, database rows and the MediaStore audio paths. Moving between
 * screens goes through helpers statically imported from SettingTest.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tk2013.mp3_tag_convert_comp.SettingTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tk2013.mp3_tag_convert_comp.stubs.Harness;

@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest {
	/**
	 * One writable handle on the app's database; JUnit builds a new test instance for every test
	 * method, so each test gets its own handle.
	 */
	SQLiteDatabase db = new MemoOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

	/**
	 * Missing parent folders are created first, so callers can name deep paths such as Music/new
	 * album/new.mp3.
	 */
	static File write(File f, String body) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes());
		return f;
	}

	/**
	 * Every audio DATA path in MediaStore, sorted by that path, so assertions can compare against
	 * one bracketed string; an empty library gives "[]".
	 */
	static List<String> library() {
		List<String> paths = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, null, null, MediaStore.Audio.Media.DATA);
		while (c.moveToNext()) paths.add(c.getString(0));
		c.close();
		return paths;
	}

	@Test
	public void rescanDropsGoneFilesAndScansNewOnes() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// Both files enter the library first; gone is then deleted only on disk, so only a rescan
		// can notice that its row is stale.
		File gone = write(new File(ext, "Music/gone.mp3"), "x"), kept = write(new File(ext, "Music/kept.mp3"), "x");
		Harness.scan(gone, kept);
		gone.delete();
		// added sits in a subfolder whose name holds a space, and onSd sits on the SD card; the
		// library knows neither of them.
		File added = write(new File(ext, "Music/new album/new.mp3"), "x"), onSd = write(new File(Harness.sdCard(), "a/sd.m4a"), "x");
		// A non-audio file that must not reach the library.
		write(new File(ext, "Music/cover.jpg"), "x");
		// The card path is stored with a trailing slash; the expected result includes onSd, so the
		// walk has to cover the card too.
		prefs().edit().putString("sd_setting_path", Harness.sdCard() + "/").commit();

		Setting s = setting();
		s.findViewById(R.id.button2).performClick();
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Scan_service.class.getName(), scan.getComponent().getClassName());
		List<Runnable> walk = new ArrayList<Runnable>();
		// The AsyncTask's background work is collected instead of run, so the test controls when
		// the folder walk happens and can count how many walks were started.
		ShadowPausedAsyncTask.overrideExecutor(walk::add);
		Scan_service service = Robolectric.buildService(Scan_service.class, scan).create().startCommand(0, 1).get();
		assertEquals(1, walk.size()); // the folder walk waits for a background thread
		walk.get(0).run();
		// Runs what the walk posted back to the main thread; only after that must the service have
		// stopped itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Sorted by path: gone is dropped, cover.jpg never appears, and the new file and the SD
		// file are both present.
		assertEquals("[" + kept + ", " + added + ", " + onSd + "]", library().toString());
	}

	@Test
	public void sdCardPickedMarkerFoundPathStored() throws Exception {
		// the card holds music the library knows
		Harness.scan(write(new File(Harness.sdCard(), "Music/s.mp3"), "x"));
		Setting s = setting();
		s.findViewById(R.id.button10).performClick();
		ActivityController<Sd_manager> c = Robolectric.buildActivity(Sd_manager.class, next(s, Sd_manager.class)).setup();
		Sd_manager sd = c.get();
		// Before any card is picked, the stored path reads "none".
		assertEquals("none", prefs().getString("sd_setting_path", null));
		sd.findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(sd).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

		// Pausing before the result arrives and resuming after it mirrors the picker covering
		// Sd_manager; from here on, AsyncTasks run inline.
		c.pause();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Uri tree = Harness.pickerAnswer().getData();
		shadowOf(sd).receiveResult(pick, Activity.RESULT_OK, Harness.pickerAnswer());
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The tree the picker returned must be kept as a persisted permission with write access.
		assertEquals(tree, sd.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertTrue(sd.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());

		// Confirming the dialog stores both the tree URI and the card's filesystem path, with a
		// trailing slash.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(tree.toString(), prefs().getString("sd_tree", null));
		assertEquals(Harness.sdCard() + "/", prefs().getString("sd_setting_path", null));
		// Afterwards the card's top level holds nothing but Music.
		assertArrayEquals(new String[] { "Music" }, Harness.sdCard().list());
		next(sd, MainActivity.class);
		assertTrue(sd.isFinishing());
	}

	/**
	 * Writes the file into .tk_music_tag_editor and appends one autoincremented backup_list row
	 * holding its path; IF NOT EXISTS makes the create harmless when the table is already there.
	 */
	File backup(String name, String body) throws Exception {
		File f = write(new File(Environment.getExternalStorageDirectory(), ".tk_music_tag_editor/" + name), body);
		db.execSQL("create table IF NOT EXISTS backup_list (_id integer primary key autoincrement, path text not null);");
		ContentValues v = new ContentValues();
		v.put("path", f.getPath());
		db.insert("backup_list", null, v);
		return f;
	}

	@Test
	public void backupsRestoreMailDeleteAll() throws Exception {
		File a = backup("a.mp3", "AAA"), b = backup("b.mp3", "BBB"), c = backup("c.mp3", "CCC");
		// gone.mp3 keeps its row but loses its file before the screen opens, which is why the list
		// counts 3 of the 4 rows.
		backup("gone.mp3", "").delete();
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		Select_backup_file s = fromMain(Select_backup_file.class, 2).get();
		ListView lv = (ListView) s.findViewById(R.id.listView1);
		assertEquals(3, lv.getAdapter().getCount());

		c.delete(); // gone after the list was shown
		// The first dialog item, restore, on a file that vanished after listing reports "Failed"
		// rather than copying anything.
		item(lv, "c.mp3");
		shadowOf(dialog().getListView()).performItemClick(0);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		item(lv, "b.mp3");
		shadowOf(dialog().getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A successful restore copies the file into the public Music folder under the same name
		// and adds it to the library, which was empty until now.
		File restored = new File(music, "b.mp3");
		assertEquals("Restore finished.", ShadowToast.getTextOfLatestToast());
		assertEquals("BBB", new String(Files.readAllBytes(restored.toPath())));
		assertEquals("[" + restored + "]", library().toString());

		item(lv, "a.mp3");
		// The second item opens the contact dialog; with checkBox1 ticked, the mail intent
		// attaches the backup file itself as EXTRA_STREAM.
		shadowOf(dialog().getListView()).performItemClick(1);
		AlertDialog contact = dialog();
		((CheckBox) contact.findViewById(R.id.checkBox1)).setChecked(true);
		click(contact, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals("mailto:support@mail.example", mail.getDataString());
		assertEquals(Uri.fromFile(a), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// button1 removes every listed backup file and every backup_list row; once the screen is
		// reopened on an empty list, the button is disabled.
		s.findViewById(R.id.button1).performClick();
		assertFalse(a.exists() || b.exists());
		assertEquals(0, db.query("backup_list", null, null, null, null, null, null).getCount());
		s = open(s, Select_backup_file.class);
		assertFalse(s.findViewById(R.id.button1).isEnabled());
		// The screen was opened from the main screen, so back leads to MainActivity.
		back(s);
		next(s, MainActivity.class);
	}

	@Test
	public void backupsFromSettingGoBackToSetting() {
		Setting set = setting();
		// The same screen reached from Setting's button100: here back must lead to Setting rather
		// than to MainActivity.
		set.findViewById(R.id.button100).performClick();
		Select_backup_file s = open(set, Select_backup_file.class);
		back(s);
		next(s, Setting.class);
	}

	@Test
	public void favoritRenameAndDelete() {
		// favorit_list rows are inserted directly: src is the shown name, uri its content URI.
		for (String[] r : new String[][] { { "Rock", "content://fav/1" }, { "Jazz", "content://fav/2" } }) {
			ContentValues v = new ContentValues();
			v.put("src", r[0]);
			v.put("uri", r[1]);
			db.insert("favorit_list", null, v);
		}
		Select_favorit f = fromMain(Select_favorit.class, 3).get();
		item((ListView) f.findViewById(R.id.listView1), "Jazz");
		// Tapping a row opens a dialog: positive with editText1 renames the entry (Jazz becomes
		// Blues), negative deletes it (Rock); the screen is reopened after each change.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editText1)).setText("Blues");
		click(d, AlertDialog.BUTTON_POSITIVE);
		f = open(f, Select_favorit.class);
		item((ListView) f.findViewById(R.id.listView1), "Rock");
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		f = open(f, Select_favorit.class);
		ListView lv = (ListView) f.findViewById(R.id.listView1);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Blues", lv.getAdapter().getItem(0));
		back(f);
		next(f, MainActivity.class);
	}
}
