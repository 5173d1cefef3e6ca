package tk2013.mp3_tag_convert_comp;

import android.app.Activity;

public class MainActivity extends Activity {
	public static boolean bmFlag;
}
