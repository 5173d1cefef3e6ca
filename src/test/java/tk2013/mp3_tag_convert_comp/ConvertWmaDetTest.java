/*
 * Robolectric tests for the single-file WMA edit screen as MainActivity opens it. The screen must
 * show the track's media-store entry and offer artist and album lists from the library. It must
 * re-decode garbled text under a Japanese locale. On save it must update the entry, rename the
 * file by the chosen pattern and return to MainActivity. The WMA is only zero bytes, so the checks
 * cover the entry and the file name, not the tag contents.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import tk2013.mp3_tag_convert_comp.stubs.Harness;

@RunWith(RobolectricTestRunner.class)
public class ConvertWmaDetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	private File music, wma;
	private long id;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run at once on the calling thread, so list loading finishes inside the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Reset so each test can see whether saving sets it.
		MainActivity.bmFlag = false;
		music = new File(app.getFilesDir(), "Music");
		music.mkdirs();
		wma = new File(music, "song.wma");
		Files.write(wma.toPath(), new byte[4000]);
		// Keeps the media-store id of the scanned file for the "id" extra.
		id = Harness.scan(wma)[0];
		// Two more library rows supply the artist and album choices: Bob with album Second, Ann
		// with First.
		for (String[] t : new String[][] {{"Bob", "Second"}, {"Ann", "First"}}) {
			ContentValues v = new ContentValues();
			v.put(Media.DATA, new File(music, t[0] + ".mp3").getPath());
			v.put(Media.TITLE, t[0]);
			v.put(Media.ARTIST, t[0]);
			v.put(Media.ALBUM, t[1]);
			v.put(Media.IS_MUSIC, 1);
			cr.insert(Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	// as MainActivity opens it in edit mode
	private Convert_wma_det open(boolean cate) {
		Intent i = new Intent(app, Convert_wma_det.class).putExtra("id", String.valueOf(id)).putExtra("m4a", false);
		// With cate, the screen also gets a category, a value and an order, which save hands back
		// to MainActivity.
		if (cate) i.putExtra("cate", "artist").putExtra("dat", "Ann").putExtra("order", "2");
		Convert_wma_det a = Robolectric.buildActivity(Convert_wma_det.class, i).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TextView field(Convert_wma_det a, int id) {
		return a.findViewById(id);
	}

	// clicks a button that opens a list, and picks the entry that reads want
	private static void pick(Convert_wma_det a, int button, String want) {
		a.findViewById(button).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		// The item list goes into the failure message when the wanted entry is missing.
		assertTrue(items + "", items.contains(want));
		shadowOf(d).clickOnItem(items.indexOf(want));
		idle();
	}

	private String[] row(String path) {
		try (Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] {"title", "artist", "album"}, "_data = ?", new String[] {path}, null)) {
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
		}
	}

	private Intent save(boolean cate, boolean rename, int nameC) {
		app.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS).edit().putBoolean("filename_check", rename).putInt("name_c", nameC).commit();
		Convert_wma_det a = open(cate);
		field(a, R.id.editText1).setText("New Song");
		field(a, R.id.editText2).setText("Ann");
		field(a, R.id.editText3).setText("First");
		a.findViewById(R.id.button1).performClick();
		idle();
		assertTrue(MainActivity.bmFlag);
		assertTrue(a.isFinishing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP, with nothing combined.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
		return i;
	}

	@Test
	public void showsTheEntryAndFillsArtistAndAlbumFromTheLibrary() {
		ContentValues v = new ContentValues();
		v.put(Media.ALBUM, "Bob"); // the last artist is also the first album
		cr.update(Media.EXTERNAL_CONTENT_URI, v, "artist = ?", new String[] {"Bob"});
		Convert_wma_det a = open(true);
		// The fields show the scanned entry: "song" as title, "Music" as album, and the file's
		// path below them.
		assertEquals("song", field(a, R.id.editText1).getText().toString());
		assertEquals("Music", field(a, R.id.editText3).getText().toString());
		assertEquals(wma.getPath(), field(a, R.id.TextView02).getText().toString());
		// The character-set button is hidden here but shown in the Shift_JIS test below.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button5).getVisibility());
		// both lists asked for before either shows: each gives its own button back
		a.findViewById(R.id.button2).performClick();
		a.findViewById(R.id.button3).performClick();
		idle();
		// Both buttons must be enabled again once their lists are ready.
		assertTrue(a.findViewById(R.id.button2).isEnabled() && a.findViewById(R.id.button3).isEnabled());
		pick(a, R.id.button2, "Bob");
		pick(a, R.id.button3, "Bob");
		assertEquals("Bob", field(a, R.id.editText2).getText().toString());
		// Bob appears in both lists because its album was changed to Bob above.
		assertEquals("Bob", field(a, R.id.editText3).getText().toString());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseLocaleReDecodesAFieldWithAStoredCharacterSet() throws Exception {
		// Shift_JIS bytes read as Latin-1, as mis-tagged text would appear in the library.
		String garbled = new String("日本語".getBytes("Shift_JIS"), "ISO-8859-1");
		ContentValues v = new ContentValues();
		v.put(Media.TITLE, garbled);
		v.put(Media.ALBUM, new String("北京".getBytes("GBK"), "ISO-8859-1"));
		cr.update(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id), v, null, null);
		Convert_wma_det a = open(true);
		assertEquals(garbled, field(a, R.id.editText1).getText().toString());
		// A field like that makes the character-set button appear.
		assertEquals(View.VISIBLE, a.findViewById(R.id.button5).getVisibility());
		pick(a, R.id.button5, "日本語");
		pick(a, R.id.button7, "北京");
		// Picking the decoded entries through button5 and button7 replaces title and album with
		// readable text.
		assertEquals("日本語", field(a, R.id.editText1).getText().toString());
		assertEquals("北京", field(a, R.id.editText3).getText().toString());
	}

	@Test
	public void saveUpdatesTheEntryRenamesTheFileAndReturnsToMain() {
		// With rename on and name_c 0, the new name is title, " - ", artist: New Song - Ann.wma.
		Intent i = save(true, true, 0);
		File renamed = new File(music, "New Song - Ann.wma");
		assertFalse(wma.exists());
		assertTrue(renamed.exists());
		// The old path has no row left; the entry moved with the file.
		assertNull(row(wma.getPath()));
		assertArrayEquals(new String[] {"New Song", "Ann", "First"}, row(renamed.getPath()));
		assertEquals(renamed.getPath(), i.getStringExtra("path"));
		// The category, value and order passed in come back unchanged.
		assertEquals("artist", i.getStringExtra("cate"));
		assertEquals("Ann", i.getStringExtra("dat"));
		assertEquals("2", i.getStringExtra("order"));
	}

	@Test
	public void saveWithoutRenameKeepsTheFileUnderAnAlbumNamePattern() {
		Intent i = save(false, false, 6);
		// Without rename, the entry is updated under the old path and no category is returned.
		assertArrayEquals(new String[] {"New Song", "Ann", "First"}, row(wma.getPath()));
		assertEquals(wma.getPath(), i.getStringExtra("path"));
		assertNull(i.getStringExtra("cate"));
		save(false, true, 6);
		// name_c 6 puts the album first: First - New Song.wma.
		assertTrue(new File(music, "First - New Song.wma").exists());
	}

	@Test
	public void renameThatCannotBeDoneKeepsTheFileAndUpdatesItsEntry() throws Exception {
		File other = new File(music, "New Song - Ann.wma");
		Files.write(other.toPath(), "other".getBytes());
		save(false, true, 0);
		// An existing file at the target name is left untouched, while the entry under the old
		// path still gets the new tags.
		assertEquals("other", new String(Files.readAllBytes(other.toPath())));
		assertArrayEquals(new String[] {"New Song", "Ann", "First"}, row(wma.getPath()));
		// a name longer than the file system allows
		app.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS).edit().putInt("name_c", 4).commit();
		Convert_wma_det a = open(false);
		// 300 characters, longer than a file name may be; the entry is still updated.
		field(a, R.id.editText1).setText("Long Song ".repeat(30));
		a.findViewById(R.id.button1).performClick();
		idle();
		assertEquals("Long Song ".repeat(30), row(wma.getPath())[0]);
	}
}
