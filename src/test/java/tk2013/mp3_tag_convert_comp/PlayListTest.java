/*
 * Robolectric tests of PlayListActivity and PlayListConActivity. The first lists MediaStore
 * playlists with song counts and creates, renames and deletes them. The second shows one
 * playlist's songs with cover art, adds songs artist by artist, removes them and previews a song
 * with a MediaPlayer. Real MP3 files with ID3 tags are built in memory and scanned into the
 * library, while playlists and members go straight into MediaStore. AsyncTasks run inline and the
 * main looper is idled after each step, so pages, dialogs and artwork are in place when asserted;
 * many actions finish the screen and start it again, which next() follows.
 */
package tk2013.mp3_tag_convert_comp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore.Audio.Playlists;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import tk2013.mp3_tag_convert_comp.stubs.Harness;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	@Before
	public void setUp() {
		// Every AsyncTask's background part runs on the calling thread; only work posted back to
		// the main thread still needs idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// an MP3 with an ID3v2.3 tag (title, artist, album, and a cover when png is given), scanned into the library
	private long track(String title, String artist, byte[] png) throws IOException {
		// Frames are collected in f first, so the tag size is known before the header is written.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		for (String[] t : new String[][] {{"TIT2", title}, {"TPE1", artist}, {"TALB", "Album"}})
			frame(f, t[0], ("\0" + t[1]).getBytes(ISO_8859_1));
		if (png != null) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			// The picture frame's data is a fixed prefix followed by the PNG bytes.
			p.writeBytes("\0image/png\0\3\0".getBytes(ISO_8859_1));
			p.writeBytes(png);
			frame(f, "APIC", p.toByteArray());
		}
		int n = f.size();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The tag size is stored in four 7-bit groups, highest first: n = 300 gives 0, 0, 2, 44,
		// because 300 >> 7 is 2 and 300 & 127 is 44.
		o.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)});
		f.writeTo(o);
		for (int i = 0; i < 40; i++) o.writeBytes(Arrays.copyOf(new byte[] {-1, -5, -112, 68}, 417)); // 1 s of MPEG-1 layer III frames
		// The file is named after the title, so titles must differ within a test; the first id
		// Harness.scan returns is this file's.
		File file = new File(app.getFilesDir(), title + ".mp3");
		Files.write(file.toPath(), o.toByteArray());
		return Harness.scan(file)[0];
	}

	/**
	 * Frame header: the 4-character id, then the data length as a big-endian int, then two zero
	 * bytes, since a 6-byte buffer holding one int leaves its last two bytes zero.
	 */
	private static void frame(ByteArrayOutputStream o, String id, byte[] d) {
		o.writeBytes(id.getBytes(ISO_8859_1));
		o.writeBytes(ByteBuffer.allocate(6).putInt(d.length).array());
		o.writeBytes(d);
	}

	/**
	 * Members get play_order 1, 2, 3 and so on, in argument order; returns the new playlist id.
	 */
	private long playlist(String name, long... audio) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		long id = ContentUris.parseId(cr.insert(Playlists.EXTERNAL_CONTENT_URI, v));
		for (int i = 0; i < audio.length; i++) {
			v = new ContentValues();
			v.put("audio_id", audio[i]);
			v.put("play_order", i + 1);
			cr.insert(Playlists.Members.getContentUri("external", id), v);
		}
		return id;
	}

	/**
	 * Member audio ids sorted by play_order, the stored order of the playlist.
	 */
	private List<Long> members(long id) {
		List<Long> l = new ArrayList<>();
		try (Cursor c = cr.query(Playlists.Members.getContentUri("external", id), new String[] {"audio_id"}, null, null, "play_order")) {
			while (c.moveToNext()) l.add(c.getLong(0));
		}
		return l;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity through resume, then drains the main looper so posted work has run.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	// as Setting's button01 opens it
	private PlayListActivity openList() {
		// order is passed as a string here.
		return open(PlayListActivity.class, new Intent(app, PlayListActivity.class).putExtra("cate", "artist").putExtra("dat", "A").putExtra("order", "1"));
	}

	// as a tap on a playlist of PlayListActivity opens it
	private PlayListConActivity openPlaylist(String name, long id) {
		return open(PlayListConActivity.class, new Intent(app, PlayListConActivity.class).putExtra("p_list_name", name).putExtra("p_list", String.valueOf(id)));
	}

	// the screen that a finished screen started in its place
	private static <T extends Activity> T next(Activity a, Class<T> c) {
		assertTrue(a.isFinishing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Opens the successor with the recorded intent, so its extras carry over.
		return open(c, i);
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.listView1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// the rows the list shows: text of textView1 and textView2
	private static List<String> rows(Activity a) {
		ListView l = list(a);
		List<String> r = new ArrayList<>();
		// Footer views are left out so only data rows count; each row view is built fresh from the
		// adapter.
		for (int i = 0; i < l.getCount() - l.getFooterViewsCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			r.add(text(v, R.id.textView1) + " " + text(v, R.id.textView2));
		}
		return r;
	}

	private static AlertDialog dialog() {
		// Idles first, so a dialog shown by posted work is already the latest one.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	private static void longPress(Activity a, int row) {
		// Calls the listener directly with no view, only the row position.
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, row, row);
		idle();
	}

	/**
	 * button1 opens the name dialog; an empty or repeated name needs a second confirmation, after
	 * which the screen restarts itself.
	 */
	private static PlayListActivity create(PlayListActivity a, String name, boolean confirm) {
		a.findViewById(R.id.button1).performClick();
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.editText1)).setText(name);
		ok(d);
		if (confirm) ok(dialog());
		return next(a, PlayListActivity.class);
	}

	@Test
	public void listsPlaylistsWithSongCounts() throws Exception {
		PlayListActivity a = openList();
		// textView2 shows only while there are no playlists.
		assertEquals(View.VISIBLE, a.findViewById(R.id.textView2).getVisibility());
		assertEquals(List.of(), rows(a));
		playlist("Rock", track("t1", "Ann", null), track("t2", "Ann", null));
		playlist("Jazz");
		a = openList();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.textView2).getVisibility());
		// Each row is the name followed by the song count in parentheses; Jazz comes before Rock
		// though it was inserted after it.
		assertEquals(List.of("Jazz (0)", "Rock (2)"), rows(a));
	}

	@Test
	public void createsRenamesAndDeletesPlaylists() {
		PlayListActivity a = create(openList(), "Road", false);
		// Once confirmed, an empty name gives the my_list default name and a repeated Road gets
		// the pl_copy suffix.
		a = create(a, "", true);
		a = create(a, "Road", true);
		String my = app.getString(R.string.my_list), copy = "Road" + app.getString(R.string.pl_copy);
		assertEquals(List.of(my + " (0)", "Road (0)", copy + " (0)"), rows(a));
		// Long press on Road; item 0 renames it, with the current name prefilled.
		longPress(a, 1);
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog d = dialog();
		assertEquals("Road", text(d.getWindow().getDecorView(), R.id.editText1));
		((TextView) d.findViewById(R.id.editText1)).setText("Trip");
		ok(d);
		a = next(a, PlayListActivity.class);
		assertEquals(List.of(my + " (0)", copy + " (0)", "Trip (0)"), rows(a));
		// Row 0 is the default-named list; item 1 deletes it after a confirmation.
		longPress(a, 0);
		shadowOf(dialog()).clickOnItem(1);
		ok(dialog());
		a = next(a, PlayListActivity.class);
		assertEquals(List.of(copy + " (0)", "Trip (0)"), rows(a));
	}

	@Test
	public void loadMoreListsTheNextPage() {
		// 30 playlists, more than the 25 shown on the first page.
		for (int i = 0; i < 30; i++) playlist(String.format("p%02d", i));
		PlayListActivity a = openList();
		assertEquals(25, rows(a).size());
		View load = a.findViewById(R.id.button10);
		load.performClick();
		assertFalse(load.isEnabled()); // until the page is shown: a second press would load it again
		idle();
		assertTrue(load.isEnabled());
		List<String> r = rows(a);
		assertEquals(30, r.size());
		assertEquals("p29 (0)", r.get(29));
		// With all 30 shown, the footer is removed.
		assertEquals(0, list(a).getFooterViewsCount());
	}

	@Test
	public void tapOnAPlaylistWhileTheNextPageLoadsOpensIt() {
		for (int i = 0; i < 30; i++) playlist(String.format("p%02d", i));
		PlayListActivity a = openList();
		a.findViewById(R.id.button10).performClick();
		View row = list(a).getChildAt(1); // tapped quickly while the page loads
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			list(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, row.getTop() + row.getHeight() / 2f, 0));
		// Advancing the looper one second lets the ListView's delayed tap handling complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("p01", shadowOf(a).getNextStartedActivity().getStringExtra("p_list_name"));
	}

	@Test
	public void opensPlaylistSongsWithArtwork25APage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		long[] ids = new long[30];
		// Only s29 carries a 40x30 PNG cover, so a width of 40 proves the art came from its tag.
		for (int i = 0; i < 30; i++) ids[i] = track(String.format("s%02d", i), "Ann", i == 29 ? png.toByteArray() : null);
		playlist("Mix", ids);
		PlayListActivity l = openList();
		list(l).performItemClick(null, 0, 0);
		PlayListConActivity a = next(l, PlayListConActivity.class);
		assertEquals("Mix", text(a.getWindow().getDecorView(), R.id.textView1));
		List<String> r = rows(a);
		assertEquals(25, r.size());
		// Songs run in reverse play order: s29, last in play order, is row 0 and s00 is row 29.
		assertEquals("s29 Album", r.get(0));
		View row = list(a).getAdapter().getView(0, null, list(a));
		// The cover is applied through posted work, so idle before reading it.
		idle();
		assertEquals(40, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ImageView1)).getDrawable()).getBitmap().getWidth());
		a.findViewById(R.id.button10).performClick();
		assertFalse(a.findViewById(R.id.button10).isEnabled());
		idle();
		r = rows(a);
		assertEquals(30, r.size());
		assertEquals("s00 Album", r.get(29));
	}

	@Test
	public void addsSongsArtistByArtistAndRemovesOne() throws Exception {
		long a1 = track("a1", "Ann", null), a2 = track("a2", "Ann", null), a3 = track("a3", "Ann", null);
		track("b1", "Bob", null);
		long pl = playlist("Mix", a1, a2);
		PlayListConActivity a = openPlaylist("Mix", pl);
		a.findViewById(R.id.button1).performClick();
		ListView artists = dialog().findViewById(R.id.listView1);
		// The artist dialog lists each artist once: Ann and Bob.
		assertEquals(2, artists.getCount());
		artists.performItemClick(null, 0, 0);
		ListView songs = dialog().findViewById(R.id.listView1);
		// Ann's songs are listed a3, a2, a1, and the two already in the playlist start checked;
		// checking a3 and unchecking a1 leaves the members a2 then a3.
		assertEquals("a3", songs.getItemAtPosition(0));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(songs.isItemChecked(0), songs.isItemChecked(1), songs.isItemChecked(2)));
		songs.setItemChecked(0, true);
		songs.setItemChecked(2, false);
		ok(dialog());
		assertEquals(List.of(a2, a3), members(pl));
		a = next(a, PlayListConActivity.class);
		// Shown newest play_order first, as in the paging test.
		assertEquals(List.of("a3 Album", "a2 Album"), rows(a));
		// Long press on row 0 (a3) and confirm removes that song from the playlist.
		longPress(a, 0);
		ok(dialog());
		assertEquals(List.of(a2), members(pl));
		assertEquals(List.of("a2 Album"), rows(next(a, PlayListConActivity.class)));
	}

	@Test
	public void tapPreviewsASongTapAgainOrStopEndsIt() throws Exception {
		long s = track("s", "Ann", null);
		PlayListConActivity a = openPlaylist("Mix", playlist("Mix", s));
		// The activity's own player, read by reflection so its state can be checked.
		MediaPlayer mp = ReflectionHelpers.getField(a, "mp");
		list(a).performItemClick(null, 0, 0);
		assertTrue(mp.isPlaying());
		// The preview dialog names the file's path.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(new File(app.getFilesDir(), "s.mp3").getPath()));
		// A second tap on the playing row stops it; the dialog's negative button stops it as well.
		list(a).performItemClick(null, 0, 0);
		assertFalse(mp.isPlaying());
		list(a).performItemClick(null, 0, 0);
		assertTrue(mp.isPlaying());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(mp.isPlaying());
	}

	@Test
	public void afterAPlaybackErrorATapPlaysAndLeavingFreesThePlayer() throws Exception {
		long pl = playlist("Mix", track("s1", "Ann", null), track("s2", "Ann", null));
		ActivityController<PlayListConActivity> c = Robolectric.buildActivity(PlayListConActivity.class,
				new Intent(app, PlayListConActivity.class).putExtra("p_list_name", "Mix").putExtra("p_list", String.valueOf(pl))).setup();
		idle();
		list(c.get()).performItemClick(null, 0, 0);
		MediaPlayer mp = ReflectionHelpers.getField(c.get(), "mp");
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device: a released player throws
		// Simulates a playback error; after it, a tap on another row must still play.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		list(c.get()).performItemClick(null, 1, 1);
		// The field is read again, and the player it now holds must be playing.
		mp = ReflectionHelpers.getField(c.get(), "mp");
		assertTrue(mp.isPlaying());
		// Destroying the activity must release that player, leaving it in the END state.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
}
