/*
 * Drives the app end to end from the command line. main hands the folder argument to the
 * Robolectric test Launch through a system property, runs it with JUnitCore, and exits with its
 * outcome. Launch can first fill the media library from that folder. It then follows the launcher
 * intent from screen to screen, printing each visible screen's texts and list rows through print
 * and texts. Only First_step is answered, by clicking its button2; any other screen that stays
 * open ends the walk.
 */
package tk2013.mp3_tag_convert_comp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tk2013.mp3_tag_convert_comp.stubs.Harness;

/**
 * The README's start command: mvn -q test-compile exec:java -Dexec.args=FOLDER. Puts the audio files
 * of FOLDER into the media library, starts the launcher under Robolectric, answers First_step with
 * its button2 like a user, and prints the texts of each screen that shows.
 */
public class RunApp {
	public static void main(String[] args) {
		// a system property: the test runs in Robolectric's own class loader, which has its own statics
		if (args.length > 0) System.setProperty("runapp.folder", args[0]);
		// runClasses blocks until Launch has finished and collects failures in the Result rather
		// than throwing them, so their traces are printed here.
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		// Robolectric's main-looper thread is not a daemon: exit, or exec:java waits for it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			String folder = System.getProperty("runapp.folder");
			if (folder != null) {
				if (!new File(folder).isDirectory()) throw new IllegalArgumentException("not a folder: " + folder);
				// Only entries of the array Harness.scan returns that are above zero are counted,
				// so a folder holding nothing it accepts prints 0 tracks.
				long n = Arrays.stream(Harness.scan(new File(folder).getAbsoluteFile())).filter(id -> id > 0).count();
				System.out.println("media library: " + n + " tracks scanned in from " + folder);
			}
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// At most three screens are followed, and the walk also stops as soon as a step
			// started no activity and intent is null.
			for (int i = 0; intent != null && i < 3; i++) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
				// A screen that finishes itself during setup is not printed; the intent it started
				// is followed instead, still within the three steps.
				if (activity.isFinishing()) {
					intent = shadowOf(activity).getNextStartedActivity();
					continue;
				}
				System.out.println("== " + cls.getSimpleName() + " (title: " + activity.getTitle() + ")");
				print(activity.getWindow().getDecorView());
				// Every screen other than First_step ends the walk once it has been printed.
				if (!(activity instanceof First_step)) break;
				TextView ok = activity.findViewById(R.id.button2);
				System.out.println("-- tap \"" + ok.getText() + "\"");
				ok.performClick();
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}

		private static void print(View v) {
			// An invisible or gone view hides its whole subtree, so nothing under it is printed.
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof TextView) System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
			// Rows are built from the adapter with no recycled view, so every row prints,
			// including rows off screen. The else branch below never walks an AdapterView's own
			// children.
			if (v instanceof AdapterView) {
				Adapter a = ((AdapterView<?>) v).getAdapter();
				System.out.println("list, " + (a == null ? 0 : a.getCount()) + " rows:");
				for (int i = 0; a != null && i < a.getCount(); i++) {
					StringBuilder row = new StringBuilder();
					texts(a.getView(i, null, (ViewGroup) v), row);
					System.out.println("  " + row);
				}
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
			}
		}

		private static void texts(View v, StringBuilder row) {
			// Joins every TextView text of a row depth first with " | ", without print's
			// visibility check; a row holding a title view and an artist view prints as "title |
			// artist".
			if (v instanceof TextView) row.append(row.length() > 0 ? " | " : "").append(((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), row);
		}
	}
}
