/*
 * Hosts the three-tab settings screen: stored preferences are read in onCreate into fields and
 * widgets, and onPause writes any changed widget values back through the shared editor. It also
 * shows library statistics from the MediaStore, manages the un_disp table of hidden folders, and
 * can email a settings report. The other buttons open sibling screens, store pages or share
 * intents. The back key returns to MainActivity with the same cate, dat and order extras this
 * screen was opened with. A stored free_comp flag hides the purchase button and lets the backup
 * count go above its first option.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Setting extends Activity {
	/**
	 * settings is opened once in onCreate, and editor is its single shared editor. Every listener
	 * and onPause write through editor and then commit, so any value put here is saved by the next
	 * commit from any of them.
	 */
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;
	/**
	 * Name of the preferences file read and written here; other screens must open the same name to
	 * see these values.
	 */
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	private TabHost host;
	private LinearLayout layout_10;
	private boolean debug = false;
	private CheckBox checkBox;
	private CheckBox checkBox2;
	private CheckBox checkBox3;
	private CheckBox checkBox10;
	private CheckBox checkBox11;
	private CheckBox checkBox100;
	private Spinner spinner_1;
	private Spinner spinner_2;
	private Spinner spinner_3;
	private Spinner spinner_4;
	private Spinner spinner_5;
	private Spinner spinner_6;
	private Spinner spinner_7;
	private Button button01;
	private Button button02;
	private Button button03;
	private Button button04;
	private Button button05;
	private Button button06;
	private Button button07;
	private Button button10;
	private Button button100;
	private Button button11;
	private Button button12;
	private Button button13;
	private Button button20;
	private Button button21;
	private Spinner spinner_100;
	public ArrayAdapter<String> adapter_name;
	private ArrayAdapter<String> adapter_enc;
	private ArrayAdapter<String> adapter_scan;
	private ArrayAdapter<String> adapter_ord;
	private ArrayAdapter<String> adapter_size;
	private ArrayAdapter<String> adapter_m4a;
	private ArrayAdapter<String> adapter_sdclass;
	private ArrayAdapter<String> adapter_backup;
	/**
	 * These hold the stored values read in onCreate. Most of them are spinner positions, so each
	 * one must stay inside its adapter's size (for example size 0..5, char_code 0..2). back_num is
	 * a count of 5, 10, 25, 50 or 100, and back_num_class is its spinner index.
	 */
	private int list_ord, name_c, m4a_c, size, char_code, regist, sd_class, back_num, back_num_class,tabs;
	private boolean list_col, filename_check, sd_jud, launch_playmode, launch_foldermode, backup;
	/**
	 * Used only in onCreate to remove an old settings.txt, then set to null; button04 declares its
	 * own local file of the same path.
	 */
	private File sendFile;
	private TextView textview01, textview02, textview03, textview04, textview12, textview13;
	private ContentResolver resolver;
	private Globals globals;
	/**
	 * Extras received from the caller; they are passed unchanged to PlayListActivity and back to
	 * MainActivity, and stay null when the intent carries no extras.
	 */
	private String item_cate, item_dat, item_order;
	/**
	 * Opened in onCreate; button21 creates and edits the un_disp table through it.
	 */
	private SQLiteDatabase mDb;
	public Calendar cal;
	PackageManager pm;
	PackageInfo packageInfo;
	public Boolean setup_r;

	/**
	 * Builds the whole screen in one pass: reads preferences, opens the database, sets up tabs,
	 * looks up widgets, fills statistics and spinners, then wires every listener. Widgets must be
	 * assigned before they are filled, and spinners must have adapters before setSelection is
	 * called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// MODE_MULTI_PROCESS is requested so that values committed by other processes of the app
		// are reloaded when this file is opened.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Activity.MODE_MULTI_PROCESS);
		editor = settings.edit();
		// Deletes any settings.txt left on external storage. Because button04 attaches the file
		// only if it exists, a report from an earlier visit is never attached unless something
		// recreates the file first.
		sendFile = new File(Environment.getExternalStorageDirectory().getPath() + "/tk_music_tag_editor/setting.txt");
		if (sendFile.exists()) {
			sendFile.delete();
		}
		sendFile = null;

		globals = (Globals) this.getApplication();
		// インテントからデータを取得
		Intent intent = getIntent();
		Bundle extas = intent.getExtras();
		// Extras are optional; without them the cate, dat and order fields stay null and tabs
		// stays 0, so the first tab is shown.
		if (extas != null) {
			item_cate = extas.getString("cate");
			item_dat = extas.getString("dat");
			item_order = extas.getString("order");
			tabs= extas.getInt("tab",0);
		}
			// The default given to each get here must match the default used in onPause's
			// comparisons. Otherwise an unchanged widget would look changed and be written.
			list_ord = settings.getInt("list_ord", 0);
			list_col = settings.getBoolean("list_col", false);
			filename_check = settings.getBoolean("filename_check", true);
			sd_jud = settings.getBoolean("sd_jud", false);
			name_c = settings.getInt("name_c", 0);
			m4a_c = settings.getInt("m4a_c", 2);
			size = settings.getInt("size", 5);
			sd_class = settings.getInt("sd_class", 0);
			debug = settings.getBoolean("debug", false);
			launch_playmode = settings.getBoolean("launch_playmode", true);
			launch_foldermode = settings.getBoolean("launch_foldermode", false);
			char_code = settings.getInt("char_code", 0);
			regist = settings.getInt("regist", 0);
			back_num = settings.getInt("back_num", 0);
			backup = settings.getBoolean("backup", false);



		// DB作成
		MemoOpenHelper h = new MemoOpenHelper(this.getApplicationContext());
		// If the database cannot be opened for writing, a read-only handle is used. In that case
		// the execSQL and delete calls in button21 depend on that handle.
		try {
			mDb = h.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = h.getReadableDatabase();
		}

		SdLog.put(String.valueOf(m4a_c));

		host = (TabHost) findViewById(R.id.tabhost);
		// TabHost を初期化
		host.setup();
		// 各Tabの設定
		TabSpec spec1 = host.newTabSpec("tab1");
		spec1.setIndicator(getText(R.string.set_tab1).toString());
		spec1.setContent(R.id.tab1);
		host.addTab(spec1);

		TabSpec spec2 = host.newTabSpec("tab2");
		spec2.setIndicator(getText(R.string.set_tab2).toString());
		spec2.setContent(R.id.tab2);
		host.addTab(spec2);

		TabSpec spec3 = host.newTabSpec("tab3");
		spec3.setIndicator(getText(R.string.set_tab3).toString());
		spec3.setContent(R.id.tab3);
		host.addTab(spec3);

		// tabs comes from the "tab" extra and is used as the tab index; it must be 0, 1 or 2
		// because only three tabs are added.
		host.setCurrentTab(tabs);

		// CheckBox取得
		layout_10 = (LinearLayout) findViewById(R.id.layout_10);
		checkBox = (CheckBox) findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
		checkBox100 = (CheckBox) findViewById(R.id.checkBox100);
		checkBox10 = (CheckBox) findViewById(R.id.checkBox10);
		checkBox11 = (CheckBox) findViewById(R.id.checkBox11);

		// spinner取得
		spinner_1 = (Spinner) findViewById(R.id.spinner1);
		spinner_2 = (Spinner) findViewById(R.id.spinner2);
		spinner_3 = (Spinner) findViewById(R.id.spinner3);
		spinner_4 = (Spinner) findViewById(R.id.spinner4);
		spinner_5 = (Spinner) findViewById(R.id.spinner5);
		spinner_6 = (Spinner) findViewById(R.id.spinner6);
		spinner_7 = (Spinner) findViewById(R.id.spinner7);
		spinner_100 = (Spinner) findViewById(R.id.spinner100);

		// Button取得
		button01 = (Button) findViewById(R.id.button1);
		button02 = (Button) findViewById(R.id.button2);
		button03 = (Button) findViewById(R.id.button3);
		button04 = (Button) findViewById(R.id.button4);
		button05 = (Button) findViewById(R.id.button5);
		button06 = (Button) findViewById(R.id.button6);
		button07 = (Button) findViewById(R.id.button7);
		button10 = (Button) findViewById(R.id.button10);
		button20 = (Button) findViewById(R.id.button20);
		button21 = (Button) findViewById(R.id.button21);
		button100 = (Button) findViewById(R.id.button100);

		textview13 = (TextView) findViewById(R.id.textView13);
		textview12 = (TextView) findViewById(R.id.textView12);

		SdLog.put("ok");

		// The chosen SD path is shown only on Lollipop and newer; without a stored
		// sd_setting_path, the "not now" text is shown instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (settings.getString("sd_setting_path",null) == null) {
				textview13.setText(getText(R.string.not_now_sdcard).toString());
			} else {
				textview13.setText(settings.getString("sd_setting_path",null));
			}
		}

		// layout_10 holds the SD settings, which are hidden on KitKat and older, matching the
		// Lollipop check above.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			layout_10.setVisibility(View.GONE);
		}


		pm = this.getPackageManager();
		packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// packageInfo stays null if the lookup above throws, so this line depends on the package
		// being found.
		textview12.setText(getText(R.string.app_ver)+"  "+ packageInfo.versionName);

		textview01 = (TextView) findViewById(R.id.textView4);
		textview02 = (TextView) findViewById(R.id.textView6);
		textview03 = (TextView) findViewById(R.id.textView8);
		textview04 = (TextView) findViewById(R.id.textView10);

		// Once free_comp is set, the purchase button and its caption are hidden but still take up
		// space, because INVISIBLE keeps the layout.
		if(settings.getBoolean("free_comp",false)){
			SdLog.put("ok");
			button03.setVisibility(View.INVISIBLE);
			textview04.setVisibility(View.INVISIBLE);
			SdLog.put("ok");
		}


		SdLog.put("ok");
		resolver = getContentResolver();
		Cursor cur2;
		// Counts MediaStore rows flagged IS_MUSIC; only the count is used, so the projection asks
		// just for _ID.
		cur2 = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.IS_MUSIC, null, null);
		textview01.setText(String.valueOf(cur2.getCount()) + " ");
		cur2.close();

		cur2 = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Artists._ID }, null, null,
				"ARTIST  ASC");
		textview02.setText(String.valueOf(cur2.getCount()) + " ");
		cur2.close();

		// Album names come back sorted ascending, so equal names are adjacent. A name is counted
		// only when it differs from the one before, which counts distinct non-null names. For
		// example, rows A, A, B, null, B give l = 2.
		cur2 = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID,
						MediaStore.Audio.Albums.ALBUM }, null, null,
				"ALBUM  ASC");
		String k0;
		int l = 0;
		if (cur2.getCount() > 0) {
			cur2.moveToFirst();
			k0 = "";
			do {
				if (cur2.getString(1) != null) {
					if (!cur2.getString(1).equals(k0)) {
						k0 = cur2.getString(1);
						l++;
					}
				}
			} while (cur2.moveToNext());
		}
		textview03.setText(String.valueOf(l) + " ");
		cur2.close();

		SdLog.put("ok");

		checkBox.setChecked(list_col);
		checkBox2.setChecked(filename_check);
		checkBox3.setChecked(sd_jud);
		// checkBox10 shows the inverse of launch_playmode: checked means play mode is off at
		// launch. onPause applies the same inversion when saving.
		checkBox10.setChecked(!launch_playmode);
		checkBox11.setChecked(launch_foldermode);
		checkBox100.setChecked(backup);

		// listbox
		adapter_ord = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_ord.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_ord.clear();
		adapter_ord.add(getText(R.string.ord_regist).toString() + " -> "
				+ getText(R.string.ord_desc).toString());
		adapter_ord.add(getText(R.string.ord_regist).toString() + " -> "
				+ getText(R.string.ord_asc).toString());
		adapter_ord.add(getText(R.string.title).toString() + " -> "
				+ getText(R.string.ord_asc).toString());
		adapter_ord.add(getText(R.string.title).toString() + " -> "
				+ getText(R.string.ord_desc).toString());
		spinner_1.setAdapter(adapter_ord);
		spinner_1.setSelection(list_ord);

		// Six layout choices; the stored default size 5 selects the last one, artwork on the left
		// with small text.
		adapter_size = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_size.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_size.clear();
		adapter_size.add(getText(R.string.large_text).toString() + " + "+ getText(R.string.art_work).toString()+"("+getText(R.string.right).toString()+")");
		adapter_size.add(getText(R.string.middle_text).toString() + " + "+ getText(R.string.art_work).toString()+"("+getText(R.string.right).toString()+")");
		adapter_size.add(getText(R.string.little_text).toString() + " + "+ getText(R.string.art_work).toString()+"("+getText(R.string.right).toString()+")");
		adapter_size.add(getText(R.string.art_work).toString() +"("+getText(R.string.left).toString()+")"+ " + "+ getText(R.string.large_text).toString());
		adapter_size.add(getText(R.string.art_work).toString() +"("+getText(R.string.left).toString()+")"+ " + "+ getText(R.string.middle_text).toString());
		adapter_size.add(getText(R.string.art_work).toString() +"("+getText(R.string.left).toString()+")"+" + "+getText(R.string.little_text).toString());
		spinner_4.setAdapter(adapter_size);
		spinner_4.setSelection(size);

		// char_code is saved as the index into these three encoding names (0 = UTF-16LE).
		adapter_enc = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_enc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_enc.clear();
		adapter_enc.add("UTF-16LE");
		adapter_enc.add("UTF-16BE");
		adapter_enc.add("UTF-8");
		spinner_5.setAdapter(adapter_enc);
		spinner_5.setSelection(char_code);

		adapter_scan = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_scan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_scan.clear();
		adapter_scan.add(getText(R.string.regist_with_scan).toString());
		adapter_scan.add(getText(R.string.regist_with_int).toString());
		spinner_6.setAdapter(adapter_scan);
		spinner_6.setSelection(regist);

		SdLog.put("ok");

		// sd_class is saved as the index into this list, so position 0 is the default class 2
		// entry.
		adapter_sdclass = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_sdclass.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_sdclass.clear();
		adapter_sdclass.add("class  2 -  2MB/sec(default)");
		adapter_sdclass.add("class  4 -  4MB/sec");
		adapter_sdclass.add("class  6 -  6MB/sec");
		adapter_sdclass.add("class 10 - 10MB/sec");
		adapter_sdclass.add("UHS speed class 1 - 10MB/sec");
		adapter_sdclass.add("UHS speed class 3 - 30MB/sec");
		spinner_7.setAdapter(adapter_sdclass);
		spinner_7.setSelection(sd_class);

		// Five backup-count options whose indexes correspond to 5, 10, 25, 50 and 100, matching
		// the two switches that convert between count and index.
		adapter_backup = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_backup.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_backup.clear();
		adapter_backup.add(getText(R.string.backup_num5).toString());
		adapter_backup.add(getText(R.string.backup_num10).toString());
		adapter_backup.add(getText(R.string.backup_num25).toString());
		adapter_backup.add(getText(R.string.backup_num50).toString());
		adapter_backup.add(getText(R.string.backup_num100).toString());
		spinner_100.setAdapter(adapter_backup);

		// Converts the stored count to a spinner index, for example back_num 25 gives index 2. Any
		// other value, including the default 0, leaves back_num_class at its initial 0, which
		// selects 5.
		switch (back_num) {
		case 5:
			back_num_class=0;
			break;

		case 10:
			back_num_class=1;
			break;

		case 25:
			back_num_class=2;
			break;

		case 50:
			back_num_class=3;
			break;

		case 100:
			back_num_class=4;
			break;
		}

		spinner_100.setSelection(back_num_class);

		SdLog.put("ok");

		// name_c is saved as the index into these nine rename formats; the order here defines each
		// saved value.
		adapter_name = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_name.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_name.clear();
		adapter_name.add(getText(R.string.title).toString()+" - "+getText(R.string.artist).toString());
		adapter_name.add(getText(R.string.artist).toString()+" - "+getText(R.string.title).toString());
		adapter_name.add(getText(R.string.title).toString()+" ("+getText(R.string.artist).toString()+")");
		adapter_name.add(getText(R.string.artist).toString()+" ("+getText(R.string.title).toString()+")");
		adapter_name.add(getText(R.string.tit_only2).toString());
		adapter_name.add(getText(R.string.title).toString()+" - "+getText(R.string.album).toString());
		adapter_name.add(getText(R.string.album).toString()+" - "+getText(R.string.title).toString());
		adapter_name.add(getText(R.string.title).toString()+" ("+getText(R.string.album).toString()+")");
		adapter_name.add(getText(R.string.album).toString()+" ("+getText(R.string.title).toString()+")");
		spinner_2.setAdapter(adapter_name);
		spinner_2.setSelection(name_c);

		// Three m4a choices; the default m4a_c of 2 selects the last one.
		adapter_m4a = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter_m4a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_m4a.clear();
		adapter_m4a.add(getText(R.string.m4a_comf).toString());
		adapter_m4a.add(getText(R.string.m4a_do).toString());
		adapter_m4a.add(getText(R.string.m4a_not).toString());
		spinner_3.setAdapter(adapter_m4a);
		spinner_3.setSelection(m4a_c);

		int sdk_i = android.os.Build.VERSION.SDK_INT;

		// The rename-format spinner is enabled only while renaming is on; checkBox2's listener
		// keeps it in step afterwards.
		if (!filename_check) {
			spinner_2.setEnabled(false);

		}

		// The backup-count spinner is enabled only while backup is on; checkBox100's listener
		// keeps it in step afterwards.
		if (!backup) {
			spinner_100.setEnabled(false);

		}

		Locale locale = Locale.getDefault();
		locale.getLanguage();

		// button06 is hidden here, so its listener below can only run if the view is made visible
		// again.
		button06.setVisibility(View.GONE);

		button11=(Button)findViewById(R.id.button2_1);
		button12=(Button)findViewById(R.id.button2_2);
		button13=(Button)findViewById(R.id.button2_3);
		String appId = "jp.naver.line.android";
		try {
			pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
			// 存在する場合
			button12.setEnabled(true);
		} catch(PackageManager.NameNotFoundException e){
			button12.setVisibility(View.GONE);
		}


		// Opens the app's store page through ACTION_VIEW. The URL is first built as a URL object,
		// which is why MalformedURLException is caught.
		button03.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				SdLog.put("ok");

				try {
					URL url_int = new URL("https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert_comp");
					String url_str = String.valueOf(url_int);
					Intent intent_int = new Intent(Intent.ACTION_VIEW,Uri.parse(url_str));
					startActivity(intent_int);
				} catch (MalformedURLException me) {
					me.printStackTrace();
				}

			}
		});
		// A long press opens a code-entry dialog. If the entered text equals the fixed string,
		// free_comp is committed as true. That takes effect on the next onCreate (purchase button
		// hidden) and right away in spinner_100's check. Returning true consumes the press, so the
		// click listener does not also fire.
		button03.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				View view = (LayoutInflater.from(Setting.this).inflate(
						R.layout.add_lyrics, null));
				final TextView text_1 = (TextView) view.findViewById(R.id.textView1);
				final TextView edittext_2 = (TextView) view.findViewById(R.id.editText2);

				text_1.setText("Please enter the \"redeem code\" that was reported to you.");

				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
					builder.setTitle("redeem code")
					.setIcon(null)
					.setView(view)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							if (edittext_2.getText().toString().equals("REDEEM_CODE_PLACEHOLDER")) {
								editor.putBoolean("free_comp", true);
								editor.commit();
								Toast.makeText(Setting.this, "ok".toString(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(Setting.this, "NG".toString(), Toast.LENGTH_SHORT).show();
							}

						}
					}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {

						}
					});
					// ダイアログを表示する
					AlertDialog dlg = builder.create();
					WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
					wmlp.gravity = Gravity.CENTER;
					dlg.getWindow().setAttributes(wmlp);
					dlg.show();
					return true;

			}
		});

		// Opens another app's store page the same way button03 does.
		button05.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					URL url_int = new URL("https://play.google.com/store/apps/details?id=tk2013.useful_clipboard");
					String url_str = String.valueOf(url_int);
					Intent intent_int = new Intent(Intent.ACTION_VIEW,Uri.parse(url_str));
					startActivity(intent_int);
				} catch (MalformedURLException me) {
					me.printStackTrace();
				}

			}
		});

		// Opens New_Trancelation and finishes this screen, which also runs onPause and saves the
		// settings.
		button06.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Setting.this,New_Trancelation.class);
				startActivity(intent);
				Setting.this.finish();

			}
		});

		// Picks the privacy page by the default locale's language code; "ja" gets one page and
		// every other language gets the other.
		button07.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage();
				Intent intent;
				if (language.equals("ja")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy-policy"));
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy-policy-eng"));
				}
				startActivity(intent);
			}
		});

		// Opens Sd_manager and finishes this screen, so settings are saved in onPause first.
		button10.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Setting.this,Sd_manager.class);
				startActivity(intent);
				Setting.this.finish();

			}
		});

		// Opens Select_un_folder and finishes this screen; that screen is where folders are added
		// to the un_disp list shown by button21.
		button20.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Setting.this,Select_un_folder.class);
				startActivity(intent);
				Setting.this.finish();
			}
		});

		// Creates un_disp if it is missing, then lists its paths in descending order. Tapping a
		// path deletes rows whose path matches it. When the table is empty no dialog or toast
		// appears.
		button21.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String CRETE_DB="create table IF NOT EXISTS un_disp (_id integer primary key autoincrement, path text);";
				mDb.execSQL(CRETE_DB);
				Cursor cur;
				String[] items = { "_id", "path" };//カラム指定
				cur = mDb.query("un_disp", items, null,null, null, null, "path DESC", null);
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					List<String> listItems = new ArrayList<String>();
					do {
						listItems.add(cur.getString(1));
					} while (cur.moveToNext());
					cur.close();
					final CharSequence[] object;
					object = listItems.toArray(new CharSequence[listItems.size()]);
					// AlertDialog.Builder の使い方
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Setting.this);
					alertDialogBuilder.setTitle(getText(R.string.un_disp));
					alertDialogBuilder.setItems(object, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The path is passed as a LIKE pattern, so '%' or '_' inside a stored path
						// act as wildcards and can match more than one row.
						mDb.delete("un_disp","path like ?",new String[] { (String) object[which] });
					}});
					alertDialogBuilder.setCancelable(true);
					// AlertDialog の作成と表示
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Toast.makeText(Setting.this, getText(R.string.un_disp_title),Toast.LENGTH_SHORT).show();
				}
			}

		});

		// Opens Select_backup_file with back_main false and finishes this screen.
		button100.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Setting.this,Select_backup_file.class);
				intent.putExtra("back_main",false);
				startActivity(intent);
				Setting.this.finish();
			}
		});

		// Each share button first commits inv = true; here a mail composer opens with the app name
		// and store link in the body.
		button11.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				editor.putBoolean("inv",true);
				editor.commit();

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, getText(R.string.app_name).toString()+"\n"+"https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert" );
				startActivity(intent);
			}
		});

		button12.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				editor.putBoolean("inv",true);
				editor.commit();

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("line://msg/text/" + getText(R.string.app_name).toString() + " https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert"));
				startActivity(intent);

			}
		});

		// Shows the store link in a dialog; the copy button puts the link on the clipboard and
		// confirms it with a long toast.
		button13.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				editor.putBoolean("inv",true);
				editor.commit();

				View dialog_view = (LayoutInflater.from(Setting.this).inflate(R.layout.dialog_key, null));
				final TextView tv = (TextView) dialog_view.findViewById(R.id.editText1);
				tv.setText("https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert");
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this).setTitle(null)
						.setIcon(null)
						.setView(dialog_view)
						.setPositiveButton(getText(R.string.copy),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								ClipboardManager cm = (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
								cm.setText("https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert");
								Toast.makeText(getBaseContext(),"https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert" + getText(R.string.is_copied),Toast.LENGTH_LONG).show();
							}
						});
				// ダイアログを表示する
				AlertDialog dlg = builder.create();
				WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
				wmlp.gravity = Gravity.CENTER;
				dlg.getWindow().setAttributes(wmlp);
				dlg.show();

			}
		});


		// checkBox and checkBox3 only log on click; their checked state is read and saved in
		// onPause.
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SdLog.put("ok");
			}
		});

		// Enables spinner_2 only while renaming is checked, the same rule onCreate applies to the
		// stored value.
		checkBox2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkbox2 = (CheckBox) v;
				boolean checked = checkbox2.isChecked();
				SdLog.put("ok");
				if (checked) {
					spinner_2.setEnabled(true);
				} else {
					spinner_2.setEnabled(false);
				}
			}
		});

		checkBox3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SdLog.put("ok");
			}
		});

		// Enables spinner_100 only while backup is checked, the same rule onCreate applies to the
		// stored value.
		checkBox100.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkbox2 = (CheckBox) v;
				boolean checked = checkbox2.isChecked();
				SdLog.put("ok");
				if (checked) {
					spinner_100.setEnabled(true);
				} else {
					spinner_100.setEnabled(false);
				}
			}
		});

		//再生リストを呼び出すボタン(onClickメソッド内に記述)
		button01.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 再生リストから音楽を選択する
				Intent intent = new Intent(Setting.this,PlayListActivity.class);
				intent.putExtra("cate", item_cate);
				intent.putExtra("dat", item_dat);
				intent.putExtra("order", item_order);
				startActivityForResult(intent, 0);
			}
		});

		// On KitKat and newer a media scan is started through Scan_service; older versions get an
		// ACTION_MEDIA_MOUNTED broadcast for the external storage root.
		button02.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					Intent intent_s = new Intent(Setting.this,Scan_service.class);
					startService(intent_s);
				}else{
					String _url = "file://" + Environment.getExternalStorageDirectory();
					Uri _uri = Uri.parse(_url);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, _uri));	//メディアスキャン
				}
    		}
		});


		// Shows an info dialog whose positive button writes a settings report and opens a mail
		// composer. The report lines are passed to Setting_output.put.
		button04.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder;
				// AlertDialog.Builder の使い方
				alertDialogBuilder = new AlertDialog.Builder(Setting.this);
				alertDialogBuilder.setTitle(getText(R.string.infomation).toString());
				alertDialogBuilder.setMessage(getText(R.string.now_develope).toString());
				alertDialogBuilder.setPositiveButton(getText(R.string.ask_me).toString(),new DialogInterface.OnClickListener() {
						@Override
					public void onClick(DialogInterface dialog, int which) {
	            	            // The report uses the field values loaded in onCreate, not the
	            	            // widgets' current positions, so changes made on this visit are
	            	            // not in it until the screen is reopened.
	            	            String app_ver="";
	            	            String andoroid_ver="";
	            	            String sdpath = "";
	            	            String sd_class_str="";
	            	            String rename = "";
	            	            String rename_format="";
	            	            String m4a_ext="";
	            	            String char_code_="";
	            	            String regist_="";

					            app_ver = packageInfo.versionName;
	            	            Setting_output.put("app_ver:" + app_ver);

								//端末
	            	            andoroid_ver =  Build.VERSION.RELEASE;
	            	            Setting_output.put("android:" + andoroid_ver);
								Setting_output.put("terminal:" + Build.MODEL);

	            	            sdpath = settings.getString("sd_setting_path","-null-");
	            	            Setting_output.put("sd_path:" + sdpath);

	            	            sd_class_str =String.valueOf(sd_class);
	            	            Setting_output.put("sd_class:" + sd_class_str);

	            	            rename = String.valueOf(filename_check);
	            	            Setting_output.put("rename:" + rename);

	            	            rename_format = String.valueOf(name_c);
	            	            Setting_output.put("rename_format:" + rename_format);

	            	            m4a_ext = String.valueOf(m4a_c);
	            	            Setting_output.put("m4a_ext:" + m4a_ext);

	            	            char_code_ = String.valueOf(char_code);
	            	            Setting_output.put("char_code:" + char_code_);

	            	            regist_ = String.valueOf(regist);
	            	            Setting_output.put("regist:" + regist_);

								File sendFile;
	            	            sendFile = new File(Environment.getExternalStorageDirectory().getPath() + "/tk_music_tag_editor/setting.txt");
	            	            Intent intent = new Intent();
	            	            SdLog.put("ok");
	            	            intent.setAction(Intent.ACTION_SENDTO);
	            	            intent.setData(Uri.parse("mailto:support@mail.example"));
	            	            intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name).toString());
	            	            intent.putExtra(Intent.EXTRA_TEXT, "");
								SdLog.put("ok");
	            	            if (sendFile.exists()) {

	            	            	SdLog.put("ok");
	            	            	intent.putExtra(Intent.EXTRA_STREAM,
	            	            		Uri.fromFile(sendFile));
	            	            	SdLog.put("ok");
	            	            	}
	            	            SdLog.put("ok");
	            	            startActivity(intent);
					}
				});
				alertDialogBuilder.setCancelable(true);
				// AlertDialog の作成と表示
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});

	  // The listeners for spinner_1 through spinner_4 do nothing; their positions are read and
	  // saved in onPause.
	  spinner_1.setOnItemSelectedListener(new OnItemSelectedListener() {
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

	  spinner_2.setOnItemSelectedListener(new OnItemSelectedListener() {
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
      });

      spinner_3.setOnItemSelectedListener(new OnItemSelectedListener() {
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
      });

      spinner_4.setOnItemSelectedListener(new OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
      });


      // Without free_comp, any position above 0 is reset to 0 with a toast. The reset fires this
      // listener again with position 0, which does nothing, so it cannot loop.
      spinner_100.setOnItemSelectedListener(new OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	  if(position > 0){
        		  if(!settings.getBoolean("free_comp",false)){
        			  spinner_100.setSelection(0);
                	  Toast.makeText(Setting.this, getText(R.string.backup_num_comp), Toast.LENGTH_SHORT).show();
        		  }
        	  }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
      });

      SdLog.put("ok");

	}

	/**
	 * Only logs; all widget state is set in onCreate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("rec", "onResume");
		SdLog.put("ok");
	}

	/**
	 * Saves settings by comparing each widget with its stored value and putting only those that
	 * differ; a single commit at the end writes them. Running in onPause means settings are saved
	 * whenever the screen is left, including the finish() calls in the button listeners.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// spinner_3's current position is logged before the saving pass.
		SdLog.put(String.valueOf(spinner_3.getSelectedItemPosition()));

		if (checkBox.isChecked() != settings.getBoolean("list_col", false)) {
			editor.putBoolean("list_col", checkBox.isChecked());

		}
		if (checkBox2.isChecked() != settings.getBoolean("filename_check", true)) {
			editor.putBoolean("filename_check", checkBox2.isChecked());

		}
		if (checkBox3.isChecked() != settings.getBoolean("sd_jud", false)) {
			editor.putBoolean("sd_jud", checkBox3.isChecked());

		}
		// The equality test is intended, because checkBox10 is the inverse of launch_playmode. For
		// example, stored true with the box checked means the user turned play mode off, so false
		// is written.
		if (checkBox10.isChecked() == settings.getBoolean("launch_playmode",true)) {
			editor.putBoolean("launch_playmode", !checkBox10.isChecked());

		}
		if (spinner_1.getSelectedItemPosition() != settings.getInt("list_ord", 0)) {
			editor.putInt("list_ord", spinner_1.getSelectedItemPosition());

		}

		if (spinner_2.getSelectedItemPosition() != settings.getInt("name_c", 0)) {
			editor.putInt("name_c", spinner_2.getSelectedItemPosition());

		}

		if (spinner_3.getSelectedItemPosition() != settings.getInt("m4a_c", 2)) {
			editor.putInt("m4a_c", spinner_3.getSelectedItemPosition());

		}

		if (spinner_4.getSelectedItemPosition() != settings.getInt("size", 5)) {
			editor.putInt("size", spinner_4.getSelectedItemPosition());

		}

		if (spinner_5.getSelectedItemPosition() != settings.getInt("char_code", 0)) {
			editor.putInt("char_code", spinner_5.getSelectedItemPosition());

		}

		if (spinner_6.getSelectedItemPosition() != settings.getInt("regist", 0)) {
			editor.putInt("regist", spinner_6.getSelectedItemPosition());

		}

		if (spinner_7.getSelectedItemPosition() != settings.getInt("sd_class", 0)) {
			editor.putInt("sd_class", spinner_7.getSelectedItemPosition());

		}

		if (checkBox100.isChecked() != settings.getBoolean("backup", false)) {
			editor.putBoolean("backup", checkBox100.isChecked());

		}

		// Besides saving launch_foldermode, the shared Globals object is updated so the running
		// process sees the new folder mode without rereading preferences.
		if (checkBox11.isChecked() != settings.getBoolean("launch_foldermode", false)) {
			editor.putBoolean("launch_foldermode", checkBox11.isChecked());
			globals.folder = checkBox11.isChecked();

		}

		// back_num is always written, converting the spinner index back to a count, for example
		// position 3 gives 50.
		switch (spinner_100.getSelectedItemPosition()) {
		case 0:
			editor.putInt("back_num", 5);
			break;

		case 1:
			editor.putInt("back_num",10);
			break;

		case 2:
			editor.putInt("back_num", 25);
			break;

		case 3:
			editor.putInt("back_num", 50);
			break;

		case 4:
			editor.putInt("back_num", 100);
			break;
		}

		    // commit writes synchronously on the UI thread, so the values are stored before the
		    // next screen reads them.
		    editor.commit();

		    SdLog.put("ok");

	}

	// キーコンフィグ

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a BACK key-down is handled: MainActivity is brought forward with CLEAR_TOP, the
		// original extras are passed, and this screen finishes; returning true consumes the key.
		// Every other key and action goes to the default dispatch.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: // BUTTON "BACK"

				Intent intent = new Intent(Setting.this, MainActivity.class);
				// MainActivityのインスタンスを再生成しない
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("cate", item_cate);
				intent.putExtra("dat", item_dat);
				intent.putExtra("order", item_order);
				startActivity(intent);
				Setting.this.finish();

				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}



	// ファイル検索
	public ArrayList<String> searchFiles(String dir_path, boolean search_subdir) {
		// Walks dir_path, descending into subfolders when search_subdir is true, and creates a
		// SingleMediaScanner for each audio file it finds.
		File dir = new File(dir_path);


		ArrayList<String> find_files = new ArrayList<String>();
		// listFiles returns null when the path is not a readable directory, so that case skips the
		// loop.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Every entry that is not a plain file is treated as a folder and is searched only
				// when search_subdir is true.
				if (!files[i].isFile()) {
					if (search_subdir) {
						ArrayList<String> sub_files = searchFiles(files[i]
								.getPath(), search_subdir);
						find_files.addAll(sub_files);
					}
				} else {
					String filename = files[i].getName();
					// matches needs the whole name to fit, so each pattern means "ends with" that
					// exact spelling. Only the three listed case forms per extension count; for
					// example "a.mP3" is skipped while "a.MP3" matches.
					if (filename.matches(".*mp3") || filename.matches(".*Mp3")
							|| filename.matches(".*MP3")
							|| filename.matches(".*m4a")
							|| filename.matches(".*M4a")
							|| filename.matches(".*M4A")
							|| filename.matches(".*wav")
							|| filename.matches(".*Wav")
							|| filename.matches(".*WAV")) {
						File fNew;
						fNew = new File(dir.getPath() + "/" + filename);
						// A new scanner is built for each matching file and no reference to it is
						// kept.
						SingleMediaScanner ms = new SingleMediaScanner(
								getApplicationContext(), fNew);
					}
				}

			}
		}
		return find_files;
	}

}
