package tk2013.mp3_tag_convert_comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import java.util.HashMap;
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
	private final SharedPreferences prefs = app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void firstStartGoesThroughFirstStepThenStraightToTheList() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(First_step.class.getName(), next.getComponent().getClassName());

		First_step step = Robolectric.buildActivity(First_step.class, next).setup().get();
		step.findViewById(R.id.button2).performClick();
		assertTrue(prefs.getBoolean("backup", false));
		assertEquals(5, prefs.getInt("back_num", 0));
		assertFalse(prefs.getBoolean("filename_check", true));
		assertEquals(0, prefs.getInt("name_c", -1));
		assertEquals(2, prefs.getInt("char_code", 0));
		Intent back = shadowOf(step).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		assertFalse(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void eachEntryStartsItsScreenWithItsExtras() {
		prefs.edit().putBoolean("first_step", true).commit();
		Intent in = new Intent(app, MainActivity.class).putExtra("cate", "artist").putExtra("dat", "A").putExtra("order", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		Map<String, Intent> started = new HashMap<String, Intent>();
		for (int i = 0; i < menu.size(); i++) {
			assertTrue(main.onOptionsItemSelected(menu.getItem(i)));
			Intent it = shadowOf(main).getNextStartedActivity();
			started.put(it.getComponent().getShortClassName().substring(1), it);
		}
		assertEquals(7, started.size());
		for (String s : new String[] { "Setting", "Upgrade_Activity" }) {
			Intent it = started.get(s);
			assertEquals("artist/A/2", it.getStringExtra("cate") + "/" + it.getStringExtra("dat") + "/" + it.getStringExtra("order"));
		}
		assertTrue(started.get("Select_backup_file").getBooleanExtra("back_main", false));
		assertFalse(started.get("Select_folder").getBooleanExtra("setedit", true));
		assertTrue(started.containsKey("Select_favorit") && started.containsKey("Trancelation") && started.containsKey("SetEditActivity"));
	}
}
