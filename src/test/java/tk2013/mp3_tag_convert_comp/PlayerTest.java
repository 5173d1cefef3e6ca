/*
 * Robolectric tests of Audio_player and AudioPlay_service. They cover a player screen opened with
 * a track and its list position, the service's MediaPlayer that plays it, the notification's back,
 * next and stop buttons handled by the Remote_ services, and what happens at the end of a track or
 * of the list. Before each test, three tracks are written as zero-filled files and inserted into
 * MediaStore. One service instance serves as what bindService reaches, and each start intent the
 * activity sends is handed to that same instance by hand. As a result, the activity, the remote
 * services and the assertions all share svc.mp.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Paths of Title0 to Title2, by Artist0 to Artist2, in insertion order.
	 */
	private final String[] path = new String[3];
	private AudioPlay_service svc;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < 3; i++) path[i] = track(app.getFilesDir(), "Title" + i, "Artist" + i);
		// the running service: what bindService to AudioPlay_service reaches
		svc = Robolectric.buildService(AudioPlay_service.class).create().get();
		// Binding to AudioPlay_service yields svc's binder instead of creating another service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlay_service.class), svc.onBind(null));
	}

	private String track(File dir, String title, String artist) throws Exception {
		File f = new File(dir, title + ".mp3");
		dir.mkdirs();
		Files.write(f.toPath(), new byte[16000]);
		ContentValues v = new ContentValues();
		v.put(Media.DATA, f.getPath());
		v.put(Media.TITLE, title);
		v.put(Media.ARTIST, artist);
		v.put(Media.IS_MUSIC, 1);
		app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
		return f.getPath();
	}

	// a row of MainActivity's list (started from the launcher, titles ascending) tapped in play mode
	private Audio_player tapInMain(boolean folderMode, String folder, int row) {
		// Skips First_step, sorts titles ascending, and chooses between all tracks and only the
		// tracks of save_fold.
		app.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS).edit().putBoolean("first_step", true)
				.putInt("list_ord", 2).putBoolean("launch_foldermode", folderMode).putString("save_fold", folder).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		ListView lv = main.findViewById(R.id.listView1);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		return open(shadowOf(main).getNextStartedActivity());
	}

	// as MainActivity starts it in play mode, row n + 5 of its list (order 1: registered ascending)
	private Intent fromMain(int n) {
		return new Intent(app, Audio_player.class).putExtra("uri", path[n]).putExtra("cate", "artist").putExtra("dat", "Artist1")
				.putExtra("posit", n + 5).putExtra("order", 1).putExtra("pagenum", 0);
	}

	private Audio_player open(Intent i) {
		Audio_player a = Robolectric.buildActivity(Audio_player.class, i).setup().get();
		// Robolectric only records the start, so the recorded intent is run on the shared service
		// here.
		svc.onStartCommand(started(), 0, 1);
		return a;
	}

	// the first service started since the last call (bindService is recorded too)
	private Intent started() {
		Intent i = shadowOf(app).getNextStartedService();
		// Clearing stops a later call from returning an older recorded intent, such as the one
		// from bindService.
		shadowOf(app).clearStartedServices();
		return i;
	}

	private void assertPlaying(int n) {
		assertTrue(svc.mp.isPlaying());
		// DataSource equality shows which file svc's current player holds.
		assertEquals(DataSource.toDataSource(path[n]), shadowOf(svc.mp).getDataSource());
	}

	// a button of the player's notification, and the service it starts, run as the system runs them
	private void press(int id, Class<? extends Service> remote) {
		// Inflates the foreground notification's RemoteViews and clicks the button; the Remote_
		// service that click starts is then created and run with its intent, just as the system
		// would run it.
		shadowOf(svc).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
		Intent i = started();
		assertEquals(remote.getName(), i.getComponent().getClassName());
		Robolectric.buildService(remote, i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
	}

	private void playToEnd() {
		// Advances the looper just past the track's length, so the completion callback fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(svc.mp.getDuration() + 1));
	}

	@Test
	public void playModeOpensPlayerThatPlaysTheTrack() {
		Audio_player a = open(fromMain(1));
		assertPlaying(1);
		assertEquals("Title1", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Artist1", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		// button2 toggles between pause and play on the same track.
		a.findViewById(R.id.button2).performClick();
		assertFalse(svc.mp.isPlaying());
		a.findViewById(R.id.button2).performClick();
		assertPlaying(1);
	}

	@Test
	public void notificationButtonsMoveForwardBackAndStop() {
		open(fromMain(1));
		// Next from track 1 plays track 2, back twice returns to track 0, and stop releases the
		// player and stops the service.
		press(R.id.button3, Remote_next.class);
		assertPlaying(2);
		press(R.id.button1, Remote_back.class);
		press(R.id.button1, Remote_back.class);
		assertPlaying(0);
		press(R.id.button4, Remote_stop.class);
		assertNull(svc.mp);
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void trackEndOpensPlayerWithTheStoredPlace() {
		open(fromMain(1));
		// At the end of a track the service starts Audio_player for the next one: path[2], posit 6
		// + 1 = 7, with order and dat unchanged.
		playToEnd();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Audio_player.class.getName(), i.getComponent().getClassName());
		assertEquals(path[2], i.getStringExtra("uri"));
		assertEquals(7, i.getIntExtra("posit", 0));
		assertEquals(1, i.getIntExtra("order", 0));
		assertEquals("Artist1", i.getStringExtra("dat"));
		open(i);
		assertPlaying(2);
	}

	@Test
	public void nextAtTheLastTrackStopsAndClosesThePlayer() {
		Audio_player a = open(fromMain(2));
		// Next on the last of the three tracks releases the player and closes the screen.
		a.findViewById(R.id.button3).performClick();
		assertNull(svc.mp);
		assertTrue(a.isFinishing());
	}

	@Test
	public void queueIsMainActivitysListWithoutHiddenFoldersOrOnlyTheChosenFolder() throws Exception {
		// Title0h would sort before Title1, but its folder goes into un_disp; Title1o sorts
		// between Title1 and Title2.
		String hidden = track(new File(app.getFilesDir(), "hidden"), "Title0h", "Hidden");
		String only = track(new File(app.getFilesDir(), "only"), "Title1o", "Only");
		SQLiteDatabase db = new MemoOpenHelper(app).getWritableDatabase();
		db.execSQL("create table IF NOT EXISTS un_disp (_id integer primary key autoincrement, path text);");
		db.execSQL("insert into un_disp (path) values (?)", new Object[] { new File(hidden).getParent() });
		db.close();
		// the list: Title0, Title1, Title1o, Title2 (Title0h is hidden)
		tapInMain(false, null, 0).findViewById(R.id.button3).performClick();
		assertPlaying(1);
		playToEnd();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(only, i.getStringExtra("uri"));
		assertEquals(2, i.getIntExtra("posit", 0));

		// In folder mode on only's folder the list holds just Title1o, so next finds nothing and
		// releases the player.
		tapInMain(true, new File(only).getParent() + "/", 0);
		assertEquals(DataSource.toDataSource(only), shadowOf(svc.mp).getDataSource());
		press(R.id.button3, Remote_next.class);
		assertNull(svc.mp);
	}

	@Test
	public void endOfTheLastTrackOpensNothing() {
		open(fromMain(2));
		playToEnd();
		// No further track: nothing is started and the player is released.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(svc.mp);
	}
}
