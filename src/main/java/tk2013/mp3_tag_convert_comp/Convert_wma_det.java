/*
 * Shows one audio track from the media store, looked up by the id in the starting intent, and lets
 * the user edit its title, artist and album. The new values go to MyAsyncTask_wma for writing. On
 * success the callback may rebuild the file path from a naming pattern, then returns to
 * MainActivity with the new values and closes. Three buttons re-decode a field's text through each
 * charset stored in a local Record table, which is seeded once under a setup preference. Two other
 * buttons load existing artist or album names in MyAsyncTask_regist_list and show them as a pick
 * list that fills the matching field.
 */
package tk2013.mp3_tag_convert_comp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class Convert_wma_det extends Activity {

	// When true (read from the filename_check preference), the success callback replaces pathdata
	// with a name built from the edited tags before passing it to MainActivity.
	@SuppressLint("SdCardPath")
	private boolean rename = false;
	// Title, artist and album fields in that order; their text is what the save and charset
	// buttons read and what the pick dialogs overwrite.
	private TextView edittext1, edittext2, edittext3, pathtext,
			text1;
	private ContentResolver resolver;
	// Holds the Record table of charset names that the three re-decode buttons list in count
	// order.
	private SQLiteDatabase mDb;
	private Button button01, button02, button03, button05, button06,
			button07;
	// The new_ values are copied from the fields at save time, so the callback builds the path and
	// extras from what was saved. prev_name is shared by every list task, which is why those tasks
	// lock before using it.
	private String artist, album, song_title, new_title, new_artist,
			new_album, new_genre, pathdata, code, prev_name;
	// m_id is the media store row id from the intent; item_cate, item_dat and item_order are only
	// sent back to MainActivity.
	private String genre, object, m_id, item_order, item_cate, item_dat, object2,
			cate;
	// m4a comes from the intent and, when set, makes a renamed file end in m4a whatever its old
	// extension.
	private boolean m4a, setup;
	// type picks the list a MyAsyncTask_regist_list builds: 0 artists, 1 albums, 2 genres.
	private int type, m4a_c;
	// Index of the file-name pattern used on rename, read from preferences; the success callback
	// has patterns for 0 to 8.
	private int name_c;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	// Spinners shown in place of the artist and album list buttons while their task runs.
	private ProgressBar searchBar1, searchBar2, searchBar3;
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	protected static final Context context = null;
	// Artist
	private static final String[] FILLED_PROJECTION_Artist = { "_id",
			"artist", "artist_key", "number_of_albums", "number_of_tracks", };
	// Album
	private static final String[] FILLED_PROJECTION_Album = { "_id", "album",
			"album_art", "album_key", "artist", "numsongs" };
	// Genre
	private static final String[] FILLED_PROJECTION_Genres = { "_id", "name" };
	private int count;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title is removed first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_main_wma);

		edittext1 = (TextView) findViewById(R.id.editText1);
		edittext2 = (TextView) findViewById(R.id.editText2);
		edittext3 = (TextView) findViewById(R.id.editText3);
		pathtext = (TextView) findViewById(R.id.TextView02);
		text1 = (TextView) findViewById(R.id.textView1);
		button01 = (Button) findViewById(R.id.button1);
		button02 = (Button) findViewById(R.id.button2);
		button03 = (Button) findViewById(R.id.button3);
		button05 = (Button) findViewById(R.id.button5);
		button06 = (Button) findViewById(R.id.button6);
		button07 = (Button) findViewById(R.id.button7);
		searchBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		searchBar2 = (ProgressBar) findViewById(R.id.progressBar2);

		edittext1.setBackgroundColor(0xffffffff);
		edittext1.setTextColor(0xff000000);
		edittext2.setBackgroundColor(0xffffffff);
		edittext2.setTextColor(0xff000000);
		edittext3.setBackgroundColor(0xffffffff);
		edittext3.setTextColor(0xff000000);
		searchBar1.setVisibility(View.INVISIBLE);
		searchBar2.setVisibility(View.INVISIBLE);
		text1.setText(getText(R.string.caution_not_mp3));
		text1.setTextColor(0xffffffff);

		// MODE_MULTI_PROCESS makes the file be checked for changes on load, so values written by
		// another process are picked up.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,
				MODE_MULTI_PROCESS);
		rename = settings.getBoolean("filename_check", false);
		name_c = settings.getInt("name_c", 0);
		m4a_c = settings.getInt("m4a_c", 0);
		// Locale.equals compares language and country, so only a default of exactly Japanese-Japan
		// keeps the three charset buttons; Japanese with any other or no country hides them.
		if (Locale.JAPAN.equals(Locale.getDefault()) == false) {
			button05.setVisibility(View.INVISIBLE);
			button06.setVisibility(View.INVISIBLE);
			button07.setVisibility(View.INVISIBLE);
		}
		// データベースヘルパーオブジェクトを作成
		MemoOpenHelper helper = new MemoOpenHelper(getApplicationContext());

		// ヘルパーオブジェクトはデータベースへの接続を得る為に使用されます
		// データベースファイルが存在しない時にはファイルが作成されます
		try {
			// Falls back to a read-only connection when opening for writing fails; the charset
			// buttons only read, while set_up writes.
			mDb = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = helper.getReadableDatabase();
		}

		// The flag is stored only after set_up returns. Because set_up inserts without checking
		// for existing rows, every launch that finds setup false adds nine more rows.
		setup = settings.getBoolean("setup", false);
		if (setup == false) {
			// 文字コード一覧テーブルを作成
			set_up();
			// Setup済みをプリファレンスファイルに記録
			editor = settings.edit();
			editor.putBoolean("setup", true);
			editor.commit();
		}

		// The extras and their id entry are needed here, since the media query below binds id as
		// its only argument.
		Bundle extras = getIntent().getExtras();
		m_id = extras.getString("id");
		m4a = extras.getBoolean("m4a", false);
		item_cate = extras.getString("cate");
		item_dat = extras.getString("dat");
		item_order = extras.getString("order");
		resolver = this.getContentResolver();

		// Columns are read by index afterwards: 0 album, 1 artist, 2 title, 4 file path; the query
		// expects the single row matching _id.
		Cursor cursor = resolver.query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { android.provider.MediaStore.Audio.Media.ALBUM,
						android.provider.MediaStore.Audio.Media.ARTIST,
						android.provider.MediaStore.Audio.Media.TITLE,
						android.provider.MediaStore.Audio.Media._ID,
						android.provider.MediaStore.Audio.Media.DATA, },
				"_id = ?", new String[] { m_id }, null);
		// 先頭に変更
		cursor.moveToFirst();
		artist = cursor.getString(1);
		album = cursor.getString(0);
		song_title = cursor.getString(2);
		pathdata = cursor.getString(4);
		cursor.close();
		// Genre is not read from the store here and stays empty; saves also send an empty genre.
		genre = "";

		edittext1.setText(song_title);
		edittext2.setText(artist);
		edittext3.setText(album);
		pathtext.setText(pathdata);
		// Each field turns light blue while focused and goes back to the white set above when
		// focus leaves.
		edittext1.setOnFocusChangeListener(new OnFocusChangeListener() {// フォーカス獲得/喪失時
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) { // 獲得時
							edittext1.setBackgroundColor(Color
									.parseColor("#9dade0"));
						} else { // 喪失時
							edittext1.setBackgroundColor(0xffffffff);
						}
					}
				});
		edittext2.setOnFocusChangeListener(new OnFocusChangeListener() {// フォーカス獲得/喪失時
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) { // 獲得時
							edittext2.setBackgroundColor(Color
									.parseColor("#9dade0"));
						} else { // 喪失時
							edittext2.setBackgroundColor(0xffffffff);
						}
					}
				});
		edittext3.setOnFocusChangeListener(new OnFocusChangeListener() {// フォーカス獲得/喪失時
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) { // 獲得時
							edittext3.setBackgroundColor(Color
									.parseColor("#9dade0"));
						} else { // 喪失時
							edittext3.setBackgroundColor(0xffffffff);
						}
					}
				});

		// 登録ボタン

		button01.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// タイトル
				button01.setEnabled(false);
				// Snapshot of the three fields; exec_change and its callback read these fields,
				// not the views.
				new_title = edittext1.getText().toString();
				// アーティスト
				new_artist = edittext2.getText().toString();
				// アルバム
				new_album = edittext3.getText().toString();
				// ジャンル
				new_genre = "";
				MainActivity.bmFlag = true;
				exec_change();
			}
		});
		// 登録されているアーティスト
		button02.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// type must be set before the task is built, because the task copies it in a field
				// initializer at construction.
				type = 0;
				new MyAsyncTask_regist_list(getBaseContext()).execute();
				// The button is hidden and its spinner shown until onPostExecute restores both for
				// this type.
				button02.setEnabled(false);
				button02.setVisibility(View.INVISIBLE);
				searchBar1.setVisibility(View.VISIBLE);
			}
		});
		// 登録されているアルバム
		button03.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				type = 1;
				new MyAsyncTask_regist_list(getBaseContext()).execute();
				button03.setEnabled(false);
				button03.setVisibility(View.INVISIBLE);
				searchBar2.setVisibility(View.VISIBLE);
			}
		});

		// タイトルの登録文字一覧
		button05.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Only the code column is used; count sets the order, so the charsets with the
				// highest count are listed first.
				String[] projection = { "_id", // 0
						"code", // 1
						"count", // 2
				};// プロジェクション 取り出す列名のセット
				Cursor c = mDb.query("Record", projection, null,
						null, null, null,
						"count DESC", null);
				// The do-while reads the row moveToFirst landed on before any test, so at least
				// one Record row is expected; set_up seeds nine.
				c.moveToFirst();
				List<String> listItems = new ArrayList<String>();
				// Entry 0 is the text as it stands, so picking it leaves the field unchanged.
				listItems.add(edittext1.getText().toString());
				do {
					String code = c.getString(1);
					c.getString(2);
					String e_title = "";
					try {
						// ISO-8859-1 turns each char up to U+00FF into the byte of the same value,
						// undoing text that was read one byte per char; the bytes are then decoded
						// with this row's charset. For example, U+00C3 U+00A9 become bytes C3 A9,
						// which UTF-8 decodes as the single char é. Chars above U+00FF become '?'
						// first.
						e_title = new String(
								edittext1.getText().toString().getBytes(
										"iso-8859-1"), code);
					} catch (UnsupportedEncodingException e) {
						// An unknown charset name adds an empty entry rather than skipping the
						// row, so list positions still follow the cursor.
						e.printStackTrace();
					}
					listItems.add(e_title);
				} while (c.moveToNext());
				c.close();
				// object is final so the item listener can index it with the tapped position.
				final CharSequence[] object = listItems
						.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Convert_wma_det.this);
				alertDialogBuilder.setTitle(getText(R.string.title));
				alertDialogBuilder.setItems(object,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								edittext1.setText(object[which]);
							}
						});
				alertDialogBuilder.setCancelable(true);
				// アラートダイアログ(ウィンドウ)の作成
				AlertDialog ad = alertDialogBuilder.create();

				// アラートダイアログの表示
				ad.show();
			}
		});
		// アーティストの登録済み文字一覧
		button06.setOnClickListener(new OnClickListener() {
			// Same re-decoding as the title list, applied to the artist field and writing the pick
			// back there.
			public void onClick(final View v) {
				String[] projection = { "_id", // 0
						"code", // 1
						"count", // 2
				};// プロジェクション 取り出す列名のセット
				Cursor c = mDb.query("Record", projection, null,
						null, null, null,
						"count DESC", null);
				c.moveToFirst();
				List<String> listItems = new ArrayList<String>();
				listItems.add(edittext2.getText().toString());
				do {
					String code = c.getString(1);
					c.getString(2);
					String e_title = "";
					try {
						e_title = new String(
								edittext2.getText().toString().getBytes(
										"iso-8859-1"), code);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					listItems.add(e_title);
				} while (c.moveToNext());
				c.close();
				final CharSequence[] object = listItems
						.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Convert_wma_det.this);
				alertDialogBuilder.setTitle(getText(R.string.artist));

				alertDialogBuilder.setItems(object,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								edittext2.setText(object[which]);
							}
						});
				alertDialogBuilder.setCancelable(true);
				// アラートダイアログ(ウィンドウ)の作成
				AlertDialog ad = alertDialogBuilder.create();

				// アラートダイアログの表示
				ad.show();
			}
		});

		// アルバムの登録済み文字一覧
		button07.setOnClickListener(new OnClickListener() {
			// Same re-decoding as the title list, applied to the album field and writing the pick
			// back there.
			public void onClick(final View v) {
				String[] projection = { "_id", // 0
						"code", // 1
						"count", // 2
				};// プロジェクション 取り出す列名のセット
				Cursor c = mDb.query("Record", projection, null,
						null, null, null,
						"count DESC", null);
				c.moveToFirst();
				List<String> listItems = new ArrayList<String>();
				listItems.add(edittext3.getText().toString());
				do {
					String code = c.getString(1);
					c.getString(2);
					String e_title = "";
					try {
						e_title = new String(
								edittext3.getText().toString().getBytes(
										"iso-8859-1"), code);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					listItems.add(e_title);
				} while (c.moveToNext());
				c.close();
				final CharSequence[] object = listItems
						.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Convert_wma_det.this);
				alertDialogBuilder.setTitle(getText(R.string.album));
				alertDialogBuilder.setItems(object,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								edittext3.setText(object[which]);
							}
						});
				alertDialogBuilder.setCancelable(true);
				// アラートダイアログ(ウィンドウ)の作成
				AlertDialog ad = alertDialogBuilder.create();

				// アラートダイアログの表示
				ad.show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("rec", "onPause");
	}

	// Background loader for the artist, album or genre pick list. doInBackground fills object and
	// a dialog builder; onPostExecute, on the UI thread, titles and shows the dialog and restores
	// the button that started the task.
	class MyAsyncTask_regist_list extends
			AsyncTask<String, Integer, Long>implements
					SearchManager.OnCancelListener {

		final String TAG = "MyAsyncTask";
		ProgressDialog dialog;
		Context context;
		// The list type of the button that made this task, kept apart from later taps.
		final int type = Convert_wma_det.this.type;

		public MyAsyncTask_regist_list(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
		}

		/**
		 * object and alertDialogBuilder carry the results from doInBackground to onPostExecute.
		 */
		String s = null;
		CharSequence[] object = null;
		AlertDialog.Builder alertDialogBuilder = null;

		protected Long doInBackground(String... params) {
			// The base context is the same object for every task this activity makes, so locking
			// it keeps two tasks from running their loops at once over the shared prev_name.
			synchronized (context) {
				List<String> listItems = new ArrayList<String>();
				Cursor cursor;
				// Each run starts with no previous name.
				prev_name = null;
				switch (type) {
				case 0:
					// 登録されているアーティスト
					cursor = resolver
							.query(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
									FILLED_PROJECTION_Artist, null, null, "ARTIST  ASC");

					// カーソルを先頭に
					cursor.moveToFirst();
					// Only adjacent repeats are dropped, so this relies on the ASC sort.
					do {
						// Rows with a null name are skipped, yet prev_name still becomes null, so
						// the next non-null name is always added.
						if (cursor.getString(1) != null) {
							// With names A, A, B in order, the first A is added, the second
							// matches prev_name and is dropped, and B is added.
							if (!cursor.getString(1).equals(prev_name)) {
								listItems.add(cursor.getString(1));
							}
						}
						prev_name = cursor.getString(1);
					} while (cursor.moveToNext());
					object = listItems.toArray(new CharSequence[listItems
							.size()]);
					alertDialogBuilder = new AlertDialog.Builder(
							Convert_wma_det.this);
					cursor.close();
					break;
				case 1:
					// 登録されているアルバム
					cursor = resolver
							.query(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
									FILLED_PROJECTION_Album, null, null, "ALBUM  ASC");
					// 先頭に変更
					cursor.moveToFirst();
					// Same filtering as the artist case, on album names.
					do {
						if (cursor.getString(1) != null) {
							if (!cursor.getString(1).equals(prev_name)) {
								listItems.add(cursor.getString(1));
							}
						}
						prev_name = cursor.getString(1);
					} while (cursor.moveToNext());
					object = listItems.toArray(new CharSequence[listItems
							.size()]);
					alertDialogBuilder = new AlertDialog.Builder(
							Convert_wma_det.this);
					cursor.close();
					break;
				// ジャンル
				case 2:
					cursor = resolver
							.query(android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
									FILLED_PROJECTION_Genres, null, null, "NAME  ASC");
					cursor.moveToFirst();
					do {
						if (cursor.getString(1) != null) {
							if (!cursor.getString(1).equals(prev_name)) {
								// The genre id in column 0 is used to query that genre's member
								// tracks; a genre with no members is left out of the list.
								long genreId = Long.parseLong(cursor
										.getString(0));
								// 曲が登録されているジャンルのみ追加
								Cursor mcursor = resolver
										.query(android.provider.MediaStore.Audio.Genres.Members
												.getContentUri("external",
														genreId),
												new String[] { android.provider.MediaStore.Audio.Genres.Members._ID },
												null, null, null);
								if (mcursor.getCount() > 0) {
									listItems.add(cursor.getString(1));
								}
							}
						}
						prev_name = cursor.getString(1);

					} while (cursor.moveToNext());
					object = listItems.toArray(new CharSequence[listItems
							.size()]);
					alertDialogBuilder = new AlertDialog.Builder(
							Convert_wma_det.this);
					cursor.close();
					break;
				}
			}
			return 123L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
			// A cancelled task closes the whole activity, not just the list.
			finish();
		}

		@Override
		protected void onPostExecute(Long result) {
			// setTitleメソッドでタイトルを設定

			switch (type) {
			// The title comes from the type copied when this task was built, not from the
			// activity's current type.
			case 0:
				alertDialogBuilder.setTitle(getText(R.string.artist));
				break;
			case 1:
				alertDialogBuilder.setTitle(getText(R.string.album));
				break;
			case 2:
				alertDialogBuilder.setTitle(getText(R.string.genre));
				break;
			}
			alertDialogBuilder.setItems(object,
					new DialogInterface.OnClickListener() {
						// A pick writes the chosen name into the artist field for type 0 or the
						// album field for type 1.
						public void onClick(DialogInterface dialog, int which) {
							switch (type) {
							case 0:
								edittext2.setText(object[which]);
								break;
							case 1:
								edittext3.setText(object[which]);
								break;
							}
						}
					});
			alertDialogBuilder.setCancelable(true);
			// アラートダイアログ(ウィンドウ)の作成
			AlertDialog ad = alertDialogBuilder.create();
			// アラートダイアログの表示
			ad.show();
			// Undoes what the button's click did: hides its spinner and shows and re-enables the
			// button.
			switch (type) {
			case 0:
				searchBar1.setVisibility(View.INVISIBLE);
				button02.setVisibility(View.VISIBLE);
				button02.setEnabled(true);
				break;
			case 1:
				searchBar2.setVisibility(View.INVISIBLE);
				button03.setVisibility(View.VISIBLE);
				button03.setEnabled(true);
				break;
			}
		}

		public void onCancel() {
		}
	}

	@SuppressWarnings("static-access")
	private void exec_change() {

		// The task receives the settings and edited values as arguments; the ConnectHandler's two
		// methods are how it reports back, and only onPostCompleted leaves this screen.
		MyAsyncTask_wma myAsyncTask = new MyAsyncTask_wma(Convert_wma_det.this,
				rename, name_c, m4a, m4a_c, new_title, new_artist, new_album,
				new_genre, pathdata, m_id, new ConnectHandler() {
					public void onPostCompleted(String str) {
						Toast.makeText(getApplicationContext(),
								getText(R.string.edit_done), Toast.LENGTH_LONG).show();

						// Path rebuilding uses the values captured at save time plus the old
						// pathdata's folder and extension.
						if (rename) {
							// An absolute path splits with an empty first element and the file
							// name last, so indexes 1 to length-2 are the folders:
							// "/sdcard/Music/old.wma" gives "/sdcard/Music".
							String[] st = pathdata.split("/");
							String new_path = "";
							for (int i = 1; i < st.length - 1; i++) {
								new_path = new_path + "/" + st[i];
							}
							String ext;
							if (m4a) {
								ext = "m4a";
							} else {
								// The extension is the text after the last dot: "/x/a.b.wma" gives
								// "wma".
								String[] ex = pathdata.split("\\.");
								ext = ex[ex.length - 1];
							}
							// With name_c 0, Title "T" and Artist "A", the result is
							// "/sdcard/Music/T - A.wma". A name_c outside 0..8 leaves pathdata as
							// the old path.
							switch (name_c) {
							case 0:
								// タイトル - アーティスト
								pathdata = new_path + "/" + new_title + " - "
										+ new_artist + "." + ext;
								break;
							case 1:
								// アーティスト - タイトル
								pathdata = new_path + "/" + new_artist + " - "
										+ new_title + "." + ext;
								break;
							case 2:
								// タイトル (アーティスト)
								pathdata = new_path + "/" + new_title + " ("
										+ new_artist + ")." + ext;
								break;
							case 3:
								// アーティスト (タイトル)
								pathdata = new_path + "/" + new_artist + " ("
										+ new_title + ")." + ext;
								break;
							case 4:
								pathdata = new_path + "/" + new_title + "." + ext;
								break;
							case 5:
								pathdata = new_path + "/" + new_title + " - " + new_album + "." + ext;
								break;
							case 6:
								pathdata = new_path + "/" + new_album + " - " + new_title + "." + ext;
								break;
							case 7:
								pathdata = new_path + "/" + new_title + " (" + new_album + ")." + ext;
								break;
							case 8:
								pathdata = new_path + "/" + new_album + " (" + new_title + ")." + ext;
								break;
							}

						}
						// The cate, dat and order extras are echoed back only when cate arrived;
						// path and the three new values are sent either way.
						if (item_cate != null) {
							Intent intent = new Intent(
									Convert_wma_det.this,
									MainActivity.class);
							// CLEAR_TOP closes every activity above an existing MainActivity in
							// the task, so this launch does not stack a second one over this
							// screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("cate", item_cate);
							intent.putExtra("dat", item_dat);
							intent.putExtra("order", item_order);
							intent.putExtra("path", pathdata);
							intent.putExtra("new_album", new_album);
							intent.putExtra("new_artist", new_artist);
							intent.putExtra("new_title", new_title);
							startActivityForResult(intent, 0);

						} else {
							Intent intent = new Intent(
									Convert_wma_det.this,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("path", pathdata);
							intent.putExtra("new_album", new_album);
							intent.putExtra("new_artist", new_artist);
							intent.putExtra("new_title", new_title);
							startActivityForResult(intent, 0);
						}
						finish();
					}

					@Override
					public void onPostFailed(String err) {
						// On failure only a toast is shown; the screen stays open with the fields
						// as edited.
						Toast.makeText(getApplicationContext(),
								getText(R.string.edit_fail), Toast.LENGTH_LONG).show();
					}

				});

		String param = "Param1";
		myAsyncTask.execute(param);

	}

	private void set_up() {
		// IF NOT EXISTS lets the statement run again without failing when the table is already
		// there.
		String CREATE_TABLE = "create table IF NOT EXISTS Record " + "("
				+ "_id integer primary key autoincrement, "
				+ "code text,count integer ";
		CREATE_TABLE += ");";
		mDb.execSQL(CREATE_TABLE);

		// 登録ファイル
		ContentValues values = new ContentValues();
		// One ContentValues is reused: each pair of puts replaces both keys before the next
		// insert, giving nine rows of charset name with count 1. The string "1" is stored as an
		// integer through the column's integer affinity.
		values.put("code", "UTF-8");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "UTF-16");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "iso-8859-1");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "GBK");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "Shift_JIS");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "Big5");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "EUC-JP");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "EUC-KR");
		values.put("count", "1");
		mDb.insert("Record", null, values);
		values.put("code", "GB2312");
		values.put("count", "1");
		mDb.insert("Record", null, values);
	}

}
