/*
 * Shows a first-run screen with two ways into MainActivity. button1 goes straight there, while
 * button2 first stores a set of default preferences. Both buttons and the back key finish this
 * activity, so it does not stay on the back stack.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

public class First_step extends Activity {

	private Button button01,button02;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	private ProgressDialog dialog;

	private ContentResolver resolver;
	private CountDownLatch countDownLatch;
	private Uri treeUri;
	private String target_filename;
	private DocumentFile newFile;
	private String sd_path;
	private TextView textView1;
	private String from;
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_step);
		button01 = (Button)findViewById(R.id.button1);
		button02 = (Button)findViewById(R.id.button2);
		// MODE_MULTI_PROCESS makes the framework reload this file when other processes change it.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,Context.MODE_MULTI_PROCESS);
		editor = settings.edit();
		button01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(First_step.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		button02.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The defaults are backup on, back_num 5, filename_check off, name_c 0 and
				// char_code 2. commit writes them synchronously, so they are on disk before
				// MainActivity is started.
				editor.putBoolean("backup", true);
				editor.putInt("back_num", 5);
				editor.putBoolean("filename_check",false);
				editor.putInt("name_c",0);
				editor.putInt("char_code", 2);
				editor.commit();

				Intent intent = new Intent(First_step.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the down event is acted on, so one press of back starts MainActivity once rather
		// than once for down and once for up.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		}
		// After the redirect, the event still passes on to the framework.
		return super.dispatchKeyEvent(event);
	}

}
