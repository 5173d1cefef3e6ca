/*
 * Runs the screens that reach the network under Robolectric and checks what they hand back. This
 * covers picture addresses and saved files from Search_image, suggested tags from Search_sugest,
 * and points plus the free_comp_star reward for translations sent from Trancelation. Results
 * arrive from background work, so each step waits with waitFor, which keeps idling the main looper
 * until a condition holds. Dialogs are compared with the one shown before the action, to be sure a
 * new one appeared. prefs is the app's own store and is read to see what the screens record.
 */
package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's servers and the web: artwork search, tag suggestions, translating for stars. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same file and mode as the app, so point, share_count and the free_comp keys the
	 * screens write are visible here.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences("PreferencesFile", Context.MODE_MULTI_PROCESS);

	/**
	 * Polls up to 400 times at 20 ms, about 8 seconds, idling the main looper each time so results
	 * posted back to the main thread are delivered. If done is still false at the end, the assert
	 * fails the test instead of letting it hang.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Idling runs whatever the click posted to the main thread before the caller reads the
	 * activity result.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.view.View view) {
		return ((TextView) view).getText().toString();
	}

	/** Opens Search_image as Set_Convert_mp3_det does, long-presses the picture in the page's second row. */
	private AlertDialog pressSecondPicture(Search_image[] screen) throws InterruptedException {
		Intent in = new Intent(ctx, Search_image.class).putExtra("key", "The Examples Weather Songs").putExtra("search_for", 0);
		screen[0] = Robolectric.buildActivity(Search_image.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) screen[0].findViewById(R.id.webView1);
		// The down event at x 50, y 250 places the long click that follows; the expected 300*400
		// size belongs to the picture found there.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 250, 0));
		// The previous dialog is kept so waitFor can tell when the long press, which needs
		// background work, has produced a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		web.performLongClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label reads 300*400 for the picture that artworkFromTheWeb later decodes as 400 wide
		// and 300 high once saved.
		assertEquals(" 300*400", text(dialog.findViewById(R.id.textView1)));
		return dialog;
	}

	@Test
	public void artworkFromTheWeb() throws Exception {
		Search_image[] screen = new Search_image[1];
		// The positive button returns RESULT_OK with the picture's address as img_url.
		press(pressSecondPicture(screen), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(screen[0]).getResultCode());
		assertEquals("http://img.app-server.example/art/live_hall.png", shadowOf(screen[0]).getResultIntent().getStringExtra("img_url"));

		// The public Pictures folder is created before the negative button saves. Its result
		// carries the same address plus img_uri, a file path that decodes below.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		press(pressSecondPicture(screen), AlertDialog.BUTTON_NEGATIVE);
		Intent result = shadowOf(screen[0]).getResultIntent();
		assertEquals("http://img.app-server.example/art/live_hall.png", result.getStringExtra("img_url"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the bounds are decoded, which is enough to check the saved file is the 400×300
		// picture.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(result.getStringExtra("img_uri"), size);
		assertEquals(400, size.outWidth);
		assertEquals(300, size.outHeight);
	}

	/** A key other than Back leaves the search open; save-as after a failed download returns the address alone. */
	@Test
	public void otherKeyAndFailedDownload() throws Exception {
		Intent in = new Intent(ctx, Search_image.class).putExtra("key", "Blue Sky").putExtra("search_for", 0);
		Search_image screen = Robolectric.buildActivity(Search_image.class, in).setup().get();
		// onKeyDown is called directly; a volume key must leave the screen open.
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(screen.isFinishing());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.new ImageGetTask_s().execute("http://img.app-server.example/art/gone.jpg");   // as a long press does
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// With the download failed, the negative button still returns the address but sets no
		// img_uri.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("http://img.app-server.example/art/gone.jpg", shadowOf(screen).getResultIntent().getStringExtra("img_url"));
		assertNull(shadowOf(screen).getResultIntent().getStringExtra("img_uri"));
	}

	/** Opens Search_sugest with the keys Set_Convert_mp3_det sends (artist, album, album artist, genre); its list's titles. */
	private String suggest(Search_sugest[] screen, String artist, String genre) throws InterruptedException {
		Intent in = new Intent(ctx, Search_sugest.class).putExtra("key1", artist).putExtra("key2", "")
				.putExtra("key3", "").putExtra("key4", genre);
		screen[0] = Robolectric.buildActivity(Search_sugest.class, in).setup().get();
		ListView list = (ListView) screen[0].findViewById(R.id.listView1);
		// The adapter is set only once the lookup has finished, so its presence marks the end of
		// the wait.
		waitFor(() -> list.getAdapter() != null);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, and each title is followed by ";", so an
			// empty list gives "".
			titles.append(text(list.getAdapter().getView(i, null, list).findViewById(R.id.textView1))).append(";");
		}
		return titles.toString();
	}

	@Test
	public void tagSuggestions() throws Exception {
		Search_sugest[] screen = new Search_sugest[1];
		assertEquals("Night Train;", suggest(screen, "Sample Trio", ""));
		assertEquals("Blue Sky (Live);", suggest(screen, "The Examples", "rock"));
		// textView1 is hidden when there are results; the "Nobody Known" lookup below shows it
		// when there are none.
		assertEquals(View.INVISIBLE, screen[0].findViewById(R.id.textView1).getVisibility());
		int shared = prefs.getInt("share_count", 0);

		ListView list = (ListView) screen[0].findViewById(R.id.listView1);
		// Clicking row 0 returns its title, artist, album, year, genre, track and picture address
		// as extras, with RESULT_OK.
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(screen[0]).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen[0]).getResultCode());
		assertEquals("Blue Sky (Live)|The Examples|Live at the Hall|2004|Rock|11|http://img.app-server.example/art/live_hall.png",
				String.join("|", result.getStringExtra("title"), result.getStringExtra("artist"), result.getStringExtra("album"),
						result.getStringExtra("era"), result.getStringExtra("genre"), result.getStringExtra("track"),
						result.getStringExtra("img_url")));

		assertEquals("", suggest(screen, "Nobody Known", ""));
		assertEquals(View.VISIBLE, screen[0].findViewById(R.id.textView1).getVisibility());
		// share_count is unchanged by the three lookups and the picked suggestion.
		assertEquals(shared, prefs.getInt("share_count", 0));
	}

	/** Taps a word in Trancelation, types the translation and presses OK; returns the word dialog. */
	private AlertDialog translate(Trancelation screen, int row, String translation) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// The list is filled from the network, so it must hold its three words before a row is
		// clicked.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With a null translation the dialog is only opened, so the caller can read what it shows.
		if (translation != null) {
			((TextView) dialog.findViewById(R.id.editText1)).setText(translation);
			press(dialog, AlertDialog.BUTTON_POSITIVE);
		}
		return dialog;
	}

	private Trancelation next(Activity from) throws InterruptedException {
		// An accepted translation starts a new Trancelation once the send completes. Waiting with
		// peek leaves the intent queued for the getNextStartedActivity call below.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Trancelation.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Trancelation.class, intent).setup().get();
	}

	private void wrongCode(Activity screen) {
		((android.widget.Button) screen.findViewById(R.id.button1)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.editText2)).setText("WRONG-CODE");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("NG", ShadowToast.getTextOfLatestToast());
		// Neither reward key may exist after a wrong code, not even as false.
		assertFalse(prefs.contains("free_comp") || prefs.contains("free_comp_star"));
	}

	@Test
	public void translateForStars() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.button6).performClick();   // button06: hidden, still wired
		Intent opened = shadowOf(setting).getNextStartedActivity();
		assertEquals(New_Trancelation.class.getName(), opened.getComponent().getClassName());
		New_Trancelation hub = Robolectric.buildActivity(New_Trancelation.class, opened).setup().get();
		wrongCode(hub);
		hub.findViewById(R.id.button2).performClick();
		Trancelation screen = next(hub);
		wrongCode(screen);

		// Points start at 17 so each reward below can be counted.
		prefs.edit().putInt("point", 17).commit();
		translate(screen, 1, "Edit");                       // 8 words want more than 5.6 letters: not sent
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first gives a send its chance to start the next screen; the null shows none did.
		assertNull(shadowOf(screen).peekNextStartedActivity());
		translate(screen, 1, "Editer les tags");
		screen = next(screen);
		// One accepted translation added one point, from 17 to 18, and brought no star reward yet.
		assertEquals(18, prefs.getInt("point", 0));
		assertFalse(prefs.getBoolean("free_comp_star", false));

		AlertDialog shown = translate(screen, 1, null);     // the server now lists the stored translation
		assertEquals("Editer les tags", text(shown.findViewById(R.id.textView4)));
		shown.dismiss();
		// This long translation raises the points past 19, at least two more than the 18 before,
		// and sets free_comp_star while free_comp stays absent.
		translate(screen, 2, "Le fichier n'a pas pu etre ecrit. Verifiez la carte SD et l'espace libre, puis recommencez.");
		next(screen);
		assertTrue(prefs.getInt("point", 0) > 19);
		assertTrue(prefs.getBoolean("free_comp_star", false));
		assertFalse(prefs.contains("free_comp"));
	}
}
