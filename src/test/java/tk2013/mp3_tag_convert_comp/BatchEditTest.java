/*
 * Robolectric tests that drive batch edit and batch delete the way a user would. They go from
 * folder choice through SetEditActivity, SelectedActivity and the form to the progress or delete
 * screen and its end dialog. They then check the rewritten files, media-store rows, backups and
 * summary counts. Each screen is built from the intent the previous one started, and
 * Convert_service is driven by hand, one start at a time. A few tests call the MP3 and M4A readers
 * and writers directly and inspect the raw bytes.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import tk2013.mp3_tag_convert_comp.stubs.Harness;

@RunWith(RobolectricTestRunner.class)
public class BatchEditTest {
	/**
	 * Kept in a field so the logger, and the level set on it, cannot be garbage collected.
	 */
	private static final java.util.logging.Logger JAT = java.util.logging.Logger.getLogger("org.jaudiotagger");
	private Application app;
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		JAT.setLevel(java.util.logging.Level.OFF);
		// The same preferences file the app reads; tests change settings here before opening a
		// screen.
		prefs = app.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS);
		dir = new File(Environment.getExternalStorageDirectory(), "Music/batch");
		dir.mkdirs();
		// Renaming is off unless a test turns it on.
		prefs.edit().putBoolean("filename_check", false).commit();
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() runs create, start and resume, so the returned activity has its views and
		// listeners ready.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private <T extends Activity> T next(Activity from, Class<T> c) {
		// Follows the intent the previous screen started and fails if it targets another class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return start(c, intent);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each round so
		// runOnUiThread posts from worker threads get to run.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check makes a timeout fail the test instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	private File track(String name, byte[] data) throws Exception {
		File f = TestFiles.write(new File(dir, name), data);
		// Scanning gives the file a media-store row, which the list screens and id() look up.
		Harness.scan(f);
		return f;
	}

	private String id(File f) {
		try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data = ?", new String[]{f.getPath()}, null)) {
			// Null when the path has no media-store row.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** SetEditActivity on the folder, every listed track ticked. */
	private SetEditActivity tickAll() {
		prefs.edit().putString("set_save_fold", dir.getPath() + "/").commit();
		SetEditActivity se = start(SetEditActivity.class, new Intent());
		ListView lv = se.findViewById(R.id.listView1);
		// Each item click ticks one row, so every listed track ends up in the edit list.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) shadowOf(lv).performItemClick(i);
		return se;
	}

	/** Ticked tracks -> SelectedActivity -> Set_Convert_mp3_det. */
	private Set_Convert_mp3_det form() {
		SetEditActivity se = tickAll();
		se.findViewById(R.id.button2).performClick();
		SelectedActivity sel = next(se, SelectedActivity.class);
		sel.findViewById(R.id.button1).performClick();
		return next(sel, Set_Convert_mp3_det.class);
	}

	/** Confirms in Editing_Activity, runs Convert_service as Android would (each start on its worker); the end dialog is then showing. */
	private Now_edit_Activity runBatch(Set_Convert_mp3_det form) throws Exception {
		form.findViewById(R.id.button3).performClick();
		Editing_Activity ea = next(form, Editing_Activity.class);
		ea.findViewById(R.id.button1).performClick();
		Now_edit_Activity ne = next(ea, Now_edit_Activity.class);
		ServiceController<Convert_service> service = null;
		Intent intent;
		// Each pass waits for a pending service start or a dialog, and stops when no start is
		// pending, since the end dialog is then up. id doubles as the startId, rising by one per
		// start, and a 30th start fails the test.
		for (int id = 1; ; id++) {
			waitFor(() -> shadowOf(app).peekNextStartedService() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
			if ((intent = shadowOf(app).getNextStartedService()) == null) break;
			assertTrue("the service keeps restarting", id < 30);
			assertEquals(Convert_service.class.getName(), intent.getComponent().getClassName());
			// The service is created once, and every later start reuses that instance, as with a
			// running service.
			if (service == null) service = Robolectric.buildService(Convert_service.class, intent).create();
			service.withIntent(intent).startCommand(0, id);
		}
		// Lets the service's last posts run so the dialog and progress text are current.
		shadowOf(Looper.getMainLooper()).idle();
		return ne;
	}

	private static String endMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** OK on the end dialog: the intent it starts. */
	private static Intent clickOk(Activity a) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String counts(int ok, int failed) {
		Context c = RuntimeEnvironment.getApplication();
		// Rebuilds the summary line from the app's strings; counts(5, 0) gives the success label,
		// " 5 / ", the failure label and " 0".
		return c.getText(R.string.edit_success) + " " + ok + " / " + c.getText(R.string.edit_failed) + " " + failed;
	}

	private static boolean contains(byte[] hay, byte[] needle) {
		return indexOf(hay, needle) >= 0;
	}

	private static int indexOf(byte[] hay, byte[] needle) {
		outer:
		for (int i = 0; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The MP4 boxes from..to as " name[ children]" (containers opened, meta after its version and flags), "!" where one overruns. */
	private static String boxes(byte[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from, n; i < to; i += n) {
			// A box starts with its size as a 4-byte big-endian int, then its 4-byte name; size 0
			// means the box runs to the end of the range.
			n = ByteBuffer.wrap(b, i, 4).getInt();
			if (n == 0) n = to - i;
			// Fewer than 8 bytes cannot hold a header and past to would overrun the parent, so the
			// walk ends with "!". For example, a 16-byte ftyp at 0 adds " ftyp" and the walk moves
			// on to 16.
			if (n < 8 || n > to - i) return s + "!";
			String name = new String(b, i + 4, 4, StandardCharsets.ISO_8859_1);
			s.append(' ').append(name);
			// Listed containers are opened recursively; meta has 4 bytes of version and flags
			// after its header, hence 12 instead of 8.
			if ("moov trak mdia minf stbl udta meta ilst".contains(name)) s.append('[').append(boxes(b, i + (name.equals("meta") ? 12 : 8), i + n)).append(']');
		}
		return s.toString();
	}

	private static Tag tag(File f) throws Exception {
		return AudioFileIO.read(f).getTag();
	}

	@Test
	public void selectFolderSetsTheSetEditFolderAndTapsTickTracks() throws Exception {
		File sub = new File(dir, "sub");
		File a = track("sub/a.mp3", TestFiles.mp3("A", "X", null));
		track("sub/b.mp3", TestFiles.mp3("B", "X", null));
		track("sub/deeper/c.mp3", TestFiles.mp3("C", "X", null));
		prefs.edit().putString("set_save_fold", dir.getPath() + "/").commit();
		// Opened as the set-edit picker; row 0 enters the subfolder and button1 confirms it.
		Select_folder sf = start(Select_folder.class, new Intent().putExtra("setedit", true));
		ListView lv = sf.findViewById(R.id.listView1);
		shadowOf(lv).performItemClick(0);
		sf = next(sf, Select_folder.class);
		sf.findViewById(R.id.button1).performClick();
		assertEquals(sub.getPath() + "/", prefs.getString("set_save_fold", null));
		// The ordinary save folder must stay as it was; the default makes an absent key count as
		// unchanged.
		assertEquals(dir.getPath() + "/", prefs.getString("save_fold", dir.getPath() + "/"));

		SetEditActivity se = next(sf, SetEditActivity.class);
		assertTrue(((TextView) se.findViewById(R.id.textView1)).getText().toString().endsWith(sub.getPath() + "/"));
		lv = se.findViewById(R.id.listView1);
		// Only the two files directly in sub are listed, not deeper/c.mp3.
		assertEquals(2, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(1);
		// Row 0 is ticked, row 1 ticked, then row 0 unticked, leaving only b's id in the "/id/"
		// list.
		shadowOf(lv).performItemClick(0);
		Globals globals = (Globals) app;
		String id_b = id(new File(sub, "b.mp3"));
		assertEquals("/" + id_b + "/", globals.edit_list);
		assertFalse(globals.edit_list.contains("/" + id(a) + "/"));

		se.findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(se).getNextStartedActivity();
		assertEquals(Select_folder.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("setedit", false));
	}

	@Test
	public void batchEditRewritesEveryFormatInTheCharCodeWithArtworkAndRename() throws Exception {
		byte[] old_art = TestFiles.jpeg(0xff0000);
		File[] src = {track("Ta.mp3", TestFiles.mp3("Ta", "Old", old_art)), track("b.mp3", TestFiles.mp3(null, null, null)),
				track("Tc.m4a", TestFiles.m4a("Tc", "Old", null)), track("Td.flac", TestFiles.flac("Td", "Old", null)), track("e.wma", TestFiles.wma("Te", "Old"))};
		String[] ids = new String[5];
		for (int i = 0; i < 5; i++) ids[i] = id(src[i]);
		File cover = TestFiles.write(new File(app.getCacheDir(), "web.jpg"), TestFiles.jpeg(0x00ff00));
		// name_c 4: the title is the name, so only e.wma gets a new one
		prefs.edit().putInt("char_code", 1).putBoolean("filename_check", true).putInt("name_c", 4).commit();

		Set_Convert_mp3_det form = form();
		assertEquals("5", ((TextView) form.findViewById(R.id.textView1)).getText().toString());
		((EditText) form.findViewById(R.id.editText4)).setText("1999");
		form.findViewById(R.id.button2).performClick();
		Intent sugest = shadowOf(form).getNextStartedActivity();
		assertEquals(Search_sugest.class.getName(), sugest.getComponent().getClassName());
		// Title and track are in the result, but the form has no fields for them; img_url is a
		// file: URI, so load_art takes the URL branch.
		shadowOf(form).receiveResult(sugest, Activity.RESULT_OK, new Intent().putExtra("title", "t").putExtra("artist", "歌手")
				.putExtra("album", "アルバム").putExtra("era", "").putExtra("genre", "Rock").putExtra("track", "1").putExtra("img_url", cover.toURI().toString()));
		ImageView preview = form.findViewById(R.id.imageView1);
		// The picture is copied and decoded on a worker thread, so the preview appears only after
		// polling.
		waitFor(() -> preview.getDrawable() != null);
		assertEquals("1999", ((EditText) form.findViewById(R.id.editText4)).getText().toString());

		Now_edit_Activity ne = runBatch(form);
		assertTrue(endMessage().contains(counts(5, 0)));
		String progress = ((TextView) ne.findViewById(R.id.textView1)).getText().toString();
		// The progress line must show the fifth of five tracks under its new name.
		assertTrue(progress, progress.contains(app.getText(R.string.now_editing) + "(5/5)") && progress.contains("Te.wma"));
		File[] out = {src[0], src[1], src[2], src[3], new File(dir, "Te.wma")};
		assertFalse(src[4].exists());
		for (int i = 0; i < 5; i++) {
			String name = out[i].getName();
			Tag t = tag(out[i]);
			assertEquals(name, "歌手", t.getFirst(FieldKey.ARTIST));
			assertEquals(name, "アルバム", t.getFirst(FieldKey.ALBUM));
			assertEquals(name, "1999", t.getFirst(FieldKey.YEAR));
			assertEquals(name, "Rock", t.getFirst(FieldKey.GENRE));
			assertNotNull(name, t.getFirstArtwork());
			// Rows are updated in place: the same ids carry the new artist, the renamed file's row
			// included.
			try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"artist"}, "_id = ?", new String[]{ids[i]}, null)) {
				assertTrue(name, c.moveToFirst());
				assertEquals(name, "歌手", c.getString(0));
			}
		}
		// the WMA header counts the extended content object it gained: four objects and one
		assertEquals(5, Files.readAllBytes(out[4].toPath())[24]);
		// char_code 1: ID3v2.3 text frames in UTF-16BE (encoding byte 02), in the tagged and the bare MP3
		byte[] tpe1 = TestFiles.cat("TPE1".getBytes(), TestFiles.be(5), new byte[]{0, 0, 2}, "歌手".getBytes(StandardCharsets.UTF_16BE));
		for (int i = 0; i < 2; i++) {
			byte[] mp3 = Files.readAllBytes(out[i].toPath());
			// Both MP3s, the untagged one included, must now start with an ID3 header of version
			// 3.
			assertTrue(contains(mp3, tpe1) && mp3[0] == 'I' && mp3[3] == 3);
			// The old red cover must be gone.
			assertFalse(contains(mp3, old_art));
		}

		Intent main = clickOk(ne);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The main screen gets the processed paths, including the renamed one, and the list must
		// not begin with "null".
		assertTrue(main.getStringExtra("paths").contains(out[4].getPath()) && !main.getStringExtra("paths").startsWith("null"));
	}

	@Test
	public void aPictureGoneBeforeTheRunFailsTheTrack() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no bitmap
		byte[] before = TestFiles.mp3("Ta", "A", TestFiles.jpeg(0xff0000));
		File mp3 = track("a.mp3", before);
		File cover = TestFiles.write(new File(app.getCacheDir(), "web.jpg"), TestFiles.jpeg(0x00ff00));
		Set_Convert_mp3_det form = form();
		form.findViewById(R.id.button2).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("img_url", cover.toURI().toString()));
		ImageView preview = form.findViewById(R.id.imageView1);
		waitFor(() -> preview.getDrawable() != null);
		// Deleting the cache file after the preview shows leaves the form pointing at a missing
		// picture.
		new File(app.getCacheDir(), "set_art.jpg").delete();
		runBatch(form);
		assertTrue(endMessage().contains(counts(0, 1)));
		// The failed track is left byte for byte as it was.
		assertArrayEquals(before, Files.readAllBytes(mp3.toPath()));
	}

	@Test
	public void theProgressScreenStopsListeningWhenDestroyed() {
		Robolectric.buildActivity(Now_edit_Activity.class).setup().destroy();
		// After destroy, no receiver for UPDATE_ACTION may remain registered.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("UPDATE_ACTION")));
	}

	@Test
	public void mp3ReaderSkipsAnExtendedHeaderAndByteOrderMarksAndTheWriterStopsAtTheBody() throws Exception {
		// ID3v2.3, flags: extended header (6 bytes) and experimental; a UTF-16 title with its BOM
		byte[] frames = TestFiles.cat(TestFiles.be(6), new byte[6], TestFiles.id3Frame("TIT2", TestFiles.cat(new byte[]{1, (byte) 0xff, (byte) 0xfe},
				"Tä".getBytes(StandardCharsets.UTF_16LE))), TestFiles.id3Frame("TPE1", TestFiles.cat(new byte[1], TestFiles.s("A"))));
		// The header is "ID3", version 3, revision 0, flags 0x60 (extended header and experimental
		// bits), then a syncsafe size. Its last byte alone holds the length, which works only
		// while the frames stay under 128 bytes.
		File f = TestFiles.write(new File(dir, "x.mp3"), TestFiles.cat(TestFiles.s("ID3"), new byte[]{3, 0, 0x60, 0, 0, 0, (byte) frames.length}, frames, TestFiles.mpeg()));
		BinaryInput.read(f.getPath(), false);
		// The title decodes correctly only if both the extended header and the FF FE byte-order
		// mark are skipped.
		assertEquals("Tä", BinaryInput.get_title());
		// a size cap past the end of the body writes only the bytes read
		byte[] src = TestFiles.mp3("Ta", "A", null), body = TestFiles.mpeg();
		String path = app.getFilesDir().getPath();
		new BinaryOutput_mp3().write(null, TestFiles.write(new File(dir, "y.mp3"), src).getPath(), src.length - body.length, "New", null, null, null,
				null, null, null, null, null, null, false, path, body.length + 1000, false, 2, null);
		byte[] raw = Files.readAllBytes(new File(path, "raw.mp3").toPath());
		// The tail of raw.mp3 must be exactly the body, with nothing added for the 1000 bytes of
		// cap beyond it.
		assertArrayEquals(body, Arrays.copyOfRange(raw, raw.length - body.length, raw.length));
	}

	@Test
	public void backupsFirstKeepingBackNumAndArtworkRemoved() throws Exception {
		byte[] art = TestFiles.jpeg(0xff0000);
		File[] src = {track("a.mp3", TestFiles.mp3("Ta", "A", art)), track("c.m4a", TestFiles.m4a("Tc", "A", art)), track("d.flac", TestFiles.flac("Td", "A", art))};
		byte[][] before = new byte[3][];
		for (int i = 0; i < 3; i++) before[i] = Files.readAllBytes(src[i].toPath());
		// Backups are on with room for two, so the third of three tracks must push the oldest
		// backup out.
		prefs.edit().putBoolean("backup", true).putInt("back_num", 2).commit();

		Set_Convert_mp3_det form = form();
		((EditText) form.findViewById(R.id.editText5)).setText("Jazz");
		// Ticks the delete-artwork box, so the run removes the embedded pictures.
		form.findViewById(R.id.checkBox1).performClick();
		runBatch(form);
		assertTrue(endMessage().contains(counts(3, 0)));
		assertEquals("Jazz", tag(src[0]).getFirst(FieldKey.GENRE));
		for (File f : src) assertNull(f.getName(), tag(f).getFirstArtwork());
		// the newest reservation (the last ticked, d.flac) runs first, so its backup is the oldest and gives way
		File backups = new File(Environment.getExternalStorageDirectory(), ".tk_music_tag_editor");
		assertFalse(new File(backups, "d.flac").exists());
		assertArrayEquals(before[0], Files.readAllBytes(new File(backups, "a.mp3").toPath()));
		assertArrayEquals(before[1], Files.readAllBytes(new File(backups, "c.m4a").toPath()));
		Cursor c = new MemoOpenHelper(app).getReadableDatabase().query("backup_list", new String[]{"path"}, null, null, null, null, "_id");
		// The backup list keeps exactly back_num entries.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void m4aWriterShiftsEveryTracksChunksAndKeepsMoovMetaAndAnMdatToTheEnd() throws Exception {
		File in = TestFiles.write(new File(dir, "two.m4a"), TestFiles.m4aTwoTracks()), outDir = new File(dir, "out");
		// Writes the two-track M4A with a title and genre straight to outDir, without going
		// through the screens.
		new BinaryOutput_m4a().write(null, in.getPath(), 0, "T", null, null, null, "Pop", null, null, null, null, null, false, outDir.getPath(), false);
		byte[] out = Files.readAllBytes(new File(outDir, "raw.mp3").toPath());
		// Both tracks must keep their chunk tables, the tags must go into udta/meta/ilst, and mdat
		// must stay last, behind the rewritten moov.
		assertEquals(" ftyp moov[ trak[ mdia[ minf[ stbl[ stco]]]] trak[ mdia[ minf[ stbl[ co64]]]] meta[ hdlr ID32]"
				+ " udta[ meta[ hdlr ilst[ \u00a9nam \u00a9gen]]]] mdat", boxes(out, 0, out.length));
		int stco = indexOf(out, "stco".getBytes()), co64 = indexOf(out, "co64".getBytes());
		// indexOf finds the box name, so the first offset lies 12 bytes on, past 4 bytes of
		// version and flags and 4 of entry count. It must still point at the first track's AAAA
		// data.
		assertEquals("AAAA", new String(out, ByteBuffer.wrap(out, stco + 12, 4).getInt(), 4, StandardCharsets.ISO_8859_1));
		// co64 holds 8-byte offsets, read as a long; the second track's BBBB data must be
		// reachable through it too.
		assertEquals("BBBB", new String(out, (int) ByteBuffer.wrap(out, co64 + 12, 8).getLong(), 4, StandardCharsets.ISO_8859_1));
		assertEquals("BBBB", new String(out, out.length - 4, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aTrackItCannotWriteCountsAsFailed() throws Exception {
		File mp3 = track("Ta.mp3", TestFiles.mp3("Ta", "A", null));
		// An Ogg page header followed by zeros, and a two-byte "ID" file; neither may be written.
		File ogg = track("b.ogg", TestFiles.cat("OggS".getBytes(), new byte[64]));
		File tiny = track("c.mp3", "ID".getBytes());
		// renamed by its title to Tc.wma, the name of a folder there
		File wma = track("d.wma", TestFiles.wma("Tc", "A"));
		new File(dir, "Tc.wma").mkdir();
		prefs.edit().putBoolean("filename_check", true).putInt("name_c", 4).commit();
		Set_Convert_mp3_det form = form();
		((EditText) form.findViewById(R.id.editText1)).setText("New");
		runBatch(form);
		// One success and three failures, and none of the failed files is removed or moved.
		assertTrue(endMessage().contains(counts(1, 3)));
		assertEquals("New", tag(mp3).getFirst(FieldKey.ARTIST));
		assertTrue(ogg.exists() && tiny.exists() && wma.exists());
	}

	@Test
	public void deleteRemovesTheTickedFiles() throws Exception {
		File[] src = {track("a.mp3", TestFiles.mp3("Ta", "A", null)), track("b.mp3", TestFiles.mp3("Tb", "A", null))};
		// A file in the same folder that is not a track must survive the delete.
		File mine = TestFiles.write(new File(dir, "test"), "the user's".getBytes());
		SetEditActivity se = tickAll();
		se.findViewById(R.id.button2).performClick();
		SelectedActivity sel = next(se, SelectedActivity.class);
		assertEquals(2, ((ListView) sel.findViewById(R.id.listView1)).getAdapter().getCount());
		sel.findViewById(R.id.button2).performClick();
		Now_del_Activity del = next(sel, Now_del_Activity.class);
		String list = ((TextView) del.findViewById(R.id.textView1)).getText().toString();
		assertTrue(list, list.contains("a.mp3") && list.contains("b.mp3"));
		del.findViewById(R.id.button1).performClick();
		// Waits until the progress dialog has given way to the end dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertFalse(src[0].exists() || src[1].exists());
		assertTrue(mine.exists());
		assertTrue(endMessage().contains(counts(2, 0)));
		assertEquals(MainActivity.class.getName(), clickOk(del).getComponent().getClassName());
	}

	@Test
	public void deleteOnTheSdCardFailsWhenTheFolderIsGoneAndKeepsAFileOfTheSameName() throws Exception {
		File sd = Harness.sdCard(), sub = new File(sd, "sub"), other = TestFiles.write(new File(sd, "a.mp3"), TestFiles.mp3("Tx", "B", null));
		dir = sub;
		track("a.mp3", TestFiles.mp3("Ta", "A", null));
		prefs.edit().putString("sd_setting_path", sd + "/").putString("sd_tree", Harness.pickerAnswer().getData().toString()).commit();
		SetEditActivity se = tickAll();
		se.findViewById(R.id.button2).performClick();
		SelectedActivity sel = next(se, SelectedActivity.class);
		sel.findViewById(R.id.button2).performClick();
		Now_del_Activity del = next(sel, Now_del_Activity.class);
		// The folder vanishes after the confirm screen opens, so the delete runs against a stale
		// path.
		assertTrue(sub.renameTo(new File(sd, "renamed")));
		del.findViewById(R.id.button1).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(endMessage().contains(counts(0, 1)));
		// A file of the same name in the card's root must not be deleted instead.
		assertTrue(other.exists());
	}

	@Test
	public void searchTermsWithRegexCharactersAreHighlightedAsTyped() {
		java.util.Map<String, Object> row = java.util.Map.of("id", "", "src", "Song (US$)", "artist", "A\\B", "album", "LP", "uri", "");
		// The search terms are a dollar sign, a backslash and an open parenthesis, all regex
		// metacharacters; the row must still show its text unchanged.
		android.view.View v = new SetEditListAdapter(app, java.util.List.of(row), R.layout.sete_list_row, new String[0], new int[0], false, 100, 100, "$", "\\", "(", 1).getView(0, null, null);
		assertEquals("Song (US$)", ((TextView) v.findViewById(R.id.textView1)).getText().toString());
		assertEquals("A\\B", ((TextView) v.findViewById(R.id.textView3)).getText().toString());
	}
}
