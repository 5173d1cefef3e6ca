/*
 * Collects new tag values for a batch of audio files, shows them for confirmation, and queues one
 * conversion row per file in a local SQLite table. onCreate reads the chosen tags and a
 * slash-separated list of media IDs from the launching Intent, then load_uri turns each ID into
 * its file path and title through MediaStore. Pressing the button clears the Reserve_conv_mod3
 * table, then for each file reads its header size and lyric, picks a container code, and records
 * which playlists hold the track. It inserts one row per file and opens Now_edit_Activity. The
 * inner AsyncTask repeats the same per-file loop off the UI thread, and the Back key returns the
 * current values to Set_Convert_mp3_det.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Holds the batch selection in parallel arrays filled once by load_uri, which the insert loop and
 * confirm_rename both index by the same position.
 */
public class Editing_Activity extends Activity{

	/**
	 * Every preference in this screen, including the rename flags and the m4a setting, comes from
	 * this one SharedPreferences file.
	 */
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	/******************************
	 *	レイアウト関連
	 ******************************/

	private TextView textView1,textView2,textView3,textView4,textView5,textView6,textView7,textView8;
	private ImageView imageView;
	private Button button01;

	/******************************
	 *	一時変数等
	 ******************************/

	private String edit_list;
	private String edit_id;
	private String m_id;
	private ContentResolver resolver;
	private Bitmap image0;
	private String new_tracknum;
	private String new_album_art,new_album;
	private String new_title,new_artist,new_era,new_genre;
	private String new_image;
	private String new_lyric;
	private String pathdata;
	private File src;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Written by each BinaryInput read and copied into the row for the current file, so it must be
	 * read before the row is built.
	 */
	private int head_size;
	private MediaMetadataRetriever mmr;
	private String album_id;
	private String sd_path;

	private SQLiteDatabase mDb;
	private boolean rename;
	/**
	 * Selects one of nine filename patterns (0 to 8) in confirm_rename and is also stored in each
	 * queued row as rename_c.
	 */
	private int name_c;
	private String tar_image_uri;
	private int tar_image_per;
	private boolean tar_image_del;
	private int tar_image_type;

	/**
	 * Loaded from preferences in onCreate but not read again anywhere in this class.
	 */
	private boolean sd=false;
	private boolean folder_j=false;
	private ConnectivityManager cm;

	private String image_url_ed = null;

	private boolean del_art=false;
	private boolean del_image=false;
	/**
	 * Only m4a_c and the local m4a variable in the loops decide the code that is written.
	 */
	private int m4a_code=2;


	/**
	 * Column 0 is the playlist ID used to build member URIs and to fill plist_ids, and column 1 is
	 * the name used for sorting.
	 */
	private static final String[] FILLED_PROJECTION_Playlists = new String[] {
		Audio.Playlists._ID,		//------(0)
		Audio.Playlists.NAME		//------(1)
	};

	/******************************
	 *	UI表示用
	 ******************************/

	private String tar_artist;
	/**
	 * Each tar_ field stays null when the Intent left it empty, and null is shown as the quoted
	 * not_change text and also written to the table that way.
	 */
	private String tar_album_art;
	private String tar_album;
	private String tar_era;
	private String tar_genre;
	private String tar_image;
	private String tar_count;
	/**
	 * Sized to the number of IDs in edit_list, so a slot stays null when MediaStore returns no row
	 * for that ID.
	 */
	private String[] arrayTitle;
	private String[] arrayUri;
	private String[] arrayId;

	/**
	 * Split from edit_list, so index 0 is the empty text before the leading slash and the IDs
	 * start at index 1.
	 */
	private String[] count_div;
	/**
	 * A value above 1 turns a detected M4A file into code 3, and otherwise the code is 1.
	 */
	private int m4a_c;
	/**
	 * Rebuilt for each file as slash-joined playlist IDs that contain the track, and kept as null
	 * when no playlist matches.
	 */
	private String plist_ids="";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// MODE_MULTI_PROCESS lets other processes of the app see the same settings file.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
		editor = settings.edit();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	//キーボードが出ないようにする
		cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);


		setContentView(R.layout.set_editting);	//set_editting.xmlを参照
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView5 = (TextView) findViewById(R.id.textView5);
		textView6 = (TextView) findViewById(R.id.textView6);
		textView7 = (TextView) findViewById(R.id.textView7);	//----画像削除か表示するTextView
		textView8 = (TextView) findViewById(R.id.textView8);
		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(null);
		button01 = (Button) findViewById(R.id.button1);


		resolver = this.getContentResolver();
		MemoOpenHelper h = new MemoOpenHelper(getApplicationContext());		//データベース
		// Falls back to a read-only handle if the database can't be opened for writing, in which
		// case the later create, delete and insert calls would fail.
		try {
			mDb = h.getWritableDatabase();
		}catch (SQLiteException exception) {
			mDb = h.getReadableDatabase();
		}

		SdLog.put("ok");

		// The rename flag defaults to true and the pattern to 0, so a fresh install renames files
		// as "title - artist.ext".
		rename = settings.getBoolean("filename_check", true);
		name_c = settings.getInt("name_c", 0);
		m4a_c = settings.getInt("m4a_c", 0);
		sd = settings.getBoolean("sd_jud", false);
		folder_j = settings.getBoolean("folder_j", false);
		sd_path = settings.getString("dev_sd_path", null);
		/**********************************************
		 *******	intent からの値を取得
		 **********************************************/

		 Bundle extras1 = getIntent().getExtras();
		 // The list has the form "/12/34", with one MediaStore audio ID after each slash.
		 edit_list = extras1.getString("edit_list");


		 // Empty strings count as "no change", so only non-empty values are kept, and the genre
		 // check below repeats the same test.
		 if(extras1.getString("artist") != null && !extras1.getString("artist").equals("")) {
			 tar_artist = extras1.getString("artist");
		 }

		 if(extras1.getString("album_art") != null && !extras1.getString("album_art").equals("")) {
			 tar_album_art = extras1.getString("album_art");
		 }
		 if(extras1.getString("album") != null && !extras1.getString("album").equals("")) {
			 tar_album = extras1.getString("album");
		 }
		 // For era, the literal text "null" is treated as "no change" instead of the empty string.
		 if(extras1.getString("era") != null && !extras1.getString("era").equals("null")) {
			 tar_era = extras1.getString("era");
		 }

		 if(extras1.getString("genre") != null && !extras1.getString("genre").equals("")) {
			 tar_genre = extras1.getString("genre");
		 }
		 if(extras1.getString("genre") != null && !extras1.getString("genre").equals("")) {
			 tar_genre = extras1.getString("genre");
		 }

		//取得
		tar_image_del = extras1.getBoolean("image_del");
		// These values are passed through to each queued row as they were received, without any
		// check here.
		tar_count = extras1.getString("count");
		tar_image_uri = extras1.getString("image_uri");
		tar_image_per = extras1.getInt("image_per");
		tar_image_type = extras1.getInt("image_type");
		//-------------
		image0 = ImageCache.getImage(edit_list);

		/**********************************************
		 *******	contentView への表示
		 **********************************************/
		textView1.setText(tar_count);	//選択した数

		// Each label shows the new value, or the quoted not_change text when that tag keeps its
		// current content.
		if(tar_artist != null) {
			textView2.setText(tar_artist);
		}else {
			textView2.setText("\""+getText(R.string.not_change)+"\"");	//変更しない→"変更しない"

		}

		if(tar_album_art != null) {
			textView3.setText(tar_album_art);
		}else {
			textView3.setText("\""+getText(R.string.not_change)+"\"");	//変更しない→"変更しない"

		}


		if(tar_album != null) {
			textView4.setText(tar_album);
		}else {
			textView4.setText("\""+getText(R.string.not_change)+"\"");	//変更しない→"変更しない"

		}



		if(tar_era != null) {
			textView5.setText(tar_era);
		}else {
			textView5.setText("\""+getText(R.string.not_change)+"\"");	//変更しない→"変更しない"

		}

		if(tar_genre != null) {
			textView6.setText(tar_genre);
		}else {
			textView6.setText("\""+getText(R.string.not_change)+"\"");	//変更しない→"変更しない"

		}




		if(image0 != null) {
			imageView.setImageBitmap(image0);
		}
		// A delete request wins over a cached cover, because the blank drawable replaces whatever
		// image0 put in the view just before.
		if(extras1.getBoolean("image_del")) {
			textView7.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.blank1);
		}else {
			textView7.setVisibility(View.INVISIBLE);
		}




		// For "/12/34" the split gives ["", "12", "34"], so there are three parts and two files.
		count_div = edit_list.split("/");	//先頭は空要素


		// The arrays get one slot fewer than the split, which leaves out the empty leading part.
		arrayTitle = new String[count_div.length-1];
		arrayUri = new String[count_div.length-1];
		arrayId = new String[count_div.length-1];
		// Must run after the arrays are sized and before the button can be pressed, because the
		// insert loop reads arrayId and arrayUri.
		load_uri();
		/**********************************************
		 *******		改名の確認
		 **********************************************/

		SdLog.put("ok");
		// Since dum_rename is always true, the first branch never runs, so textView8 is hidden and
		// rename keeps the value read from preferences.
		boolean dum_rename=true;

		 if ( rename && dum_rename==false ) {
			rename = false;

		}
		else {
			textView8.setVisibility(View.GONE);
		}

		SdLog.put("ok");

		// Writes the whole queue on the UI thread, then hands over to Now_edit_Activity, which
		// works from the Reserve_conv_mod3 rows.
		button01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SdLog.put("ok");

				// Disabling the button stops a second tap from queuing the batch again while the
				// loop runs.
				button01.setEnabled(false);

				SdLog.put("ok");


				// One row describes one file: the new tags, image options, source path and media
				// ID, the container code, rename settings, playlists, and a status that starts at
				// 0.
				String CREATE_TABLE=
						"create table IF NOT EXISTS Reserve_conv_mod3 (" +
							"_id integer primary key autoincrement, " +
							"artist text," +
							"album text," +
							"album_artist text," +
							"genre text," +
							"era integer," +
							"image_del boolean," +
							"image text," +
							"pathdata text,"+
							"m_id integer,"+
							"m4acode integer,"+
							"rename boolean,"+
							"rename_c integer,"+
							"lyric text," +
							"head_size integer," +
							"plist_ids text,"+
							"status integer,"+
							"image_per integer," +
							"image_type integer," +
							"remove text"+

						");";

					mDb.execSQL(CREATE_TABLE);
					// Clearing every row first means the table holds only the current batch after
					// the loop.
					mDb.delete( "Reserve_conv_mod3", null, null );


				 /*************************/
					for(int i=0;i<arrayId.length;i++) {

						//-------ヘッダサイズと歌詞の取得------//
						BinaryInput bi = new BinaryInput();
						try {
							// If this throws, head_size and new_lyric keep the values from the
							// previous file, or their initial values for the first file.
							head_size =  BinaryInput.read(arrayUri[i], false);
							new_lyric = BinaryInput.get_lyric();

						} catch (IOException e) {
							e.printStackTrace();
						}

						// Code 0 means a plain file, 1 or 3 means M4A depending on m4a_c, and the
						// extension checks below can override it with 4 or 5.
						int m4a=0;
						try {
							// Only the first 500 characters are examined, which is enough to see
							// an ID3 header or an M4A brand near the start.
							String s = fileToString(new File(arrayUri[i]));
							if(s != null) {
								// For example, a file whose text begins "....ftypM4A " has "M4A"
								// at index 8, so it gets code 1 unless m4a_c is 2 or more.
								if(!s.startsWith("ID3")) {		//先頭からID3v2であった場合は処理しない。
									if(s.indexOf("M4A")>0 || arrayUri[i].endsWith("m4a") || arrayUri[i].endsWith("M4a") || arrayUri[i].endsWith("M4A")) {

										if(m4a_c>1)
											m4a=3;
										else
											m4a=1;
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// FLAC は 4、WMA は 5 (Convert_service が書き込み方を選ぶ)
						if(arrayUri[i].toLowerCase().endsWith(".flac")) m4a=4;
						// These extension checks come last, so they replace any M4A result, and
						// the lowercase comparison matches ".FLAC" as well.
						if(arrayUri[i].toLowerCase().endsWith(".wma")) m4a=5;


						/* -----	プレイリスト判定 -----*/
						Cursor c_plist = resolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI,
                                FILLED_PROJECTION_Playlists, null, null,
								"NAME  ASC"); // ソートの指定(この場合は「プレイリスト名の昇順」)


						// Reset for each file so that playlist IDs from one track don't carry over
						// into the next row.
						plist_ids = null;

					// Every playlist is visited, and each one's members are scanned for the
					// current track's media ID.
					if (c_plist.getCount() >=1) {
						c_plist.moveToFirst(); // 先頭に移動(必須)
						do {
							Uri uri;
							// On models whose name contains "Galaxy", the member URI is built from
							// a music_playlists path instead of the standard MediaStore helper.
							if (isGalaxy() ) {
								uri = Uri.parse("content://media/external/audio/music_playlists/" + c_plist.getString(0) +
								     		"/members");
							}else {
								uri = Audio.Playlists.Members.getContentUri("external", Long.parseLong(c_plist.getString(0)));
							}

							String[] cols = new String[] {
									 MediaStore.Audio.Playlists.Members._ID,
									 MediaStore.Audio.Playlists.Members.AUDIO_ID } ;

							Cursor cursor2 = resolver.query(uri, cols, null, null, null);
							cursor2.moveToFirst(); // 先頭に移動(必須)

							if(cursor2.getCount()>0) {
								do {

									// Compares the track's MediaStore ID with the AUDIO_ID column
									// of each playlist member.
									if(arrayId[i].equals(cursor2.getString(1))) {
										plist_ids = plist_ids+"/"+c_plist.getString(0);
									}
								}while(cursor2.moveToNext());
							}
							cursor2.close();

						} while (c_plist.moveToNext());
					}
					c_plist.close();



					 /************* データベース書き出し ****************/
					ContentValues values = new ContentValues();
					// Null tar_ values go into the row as SQL NULL, which is how each later step
					// can tell that a tag should stay as it is.
					values.put("artist", tar_artist);

					values.put("album", tar_album);

					values.put("album_artist", tar_album_art);


					values.put("genre", tar_genre);

					values.put("era", tar_era);

					values.put("head_size", head_size);

					values.put("lyric", new_lyric);


					values.put("image_del", tar_image_del);
					values.put("image", tar_image_uri);
					values.put("image_per", tar_image_per);
					values.put("image_type", tar_image_type);
					values.put("pathdata", arrayUri[i]);

					values.put("m_id", arrayId[i]);

					values.put("plist_ids", plist_ids);

					values.put("m4acode", m4a);

					// The rename flag and pattern are copied into every row, so all files in the
					// batch use the same naming rule.
					values.put("rename", rename);
					values.put("rename_c", name_c);
					// Status 0 and remove "0" mark a fresh entry that has not been processed yet.
					values.put("status", 0);
					values.put("remove", "0");

					mDb.insert("Reserve_conv_mod3", null, values);

					}

				// Started only after every row is inserted, so the next screen sees the full
				// batch.
				Intent intent = new Intent(Editing_Activity.this,Now_edit_Activity.class);
				startActivity(intent);




				SdLog.put("ok");
			}
		});

		SdLog.put("ok");

	}

	@Override
    public void onResume() {
        super.onResume();
        Log.d("rec", "onResume");

        SdLog.put("ok");
    }

	@Override
    public void onPause() {
		SdLog.put("ok");

		super.onPause();
	}

	/**
	 * Walks a view tree depth-first and clears image, progress, thumb and background drawables so
	 * their bitmaps can be released.
	 */
	public static final void cleanupView(View view) {
	    if(view instanceof ImageButton) {
	        ImageButton ib = (ImageButton)view;
	        ib.setImageDrawable(null);
	    }
	    else if(view instanceof ImageView) {
	        ImageView iv = (ImageView)view;
	        iv.setImageDrawable(null);
	    }
	    else if(view instanceof SeekBar) {
	        SeekBar sb = (SeekBar)view;
	        sb.setProgressDrawable(null);
	        sb.setThumb(null);
	    }
	    view.setBackgroundDrawable(null);
	    //ここは消さないと厳しい
	    if(view instanceof ViewGroup) {
	       ViewGroup vg = (ViewGroup)view;
	       // Recurses into every child, so calling it on a root view clears the whole hierarchy.
	       int size = vg.getChildCount();
	       for(int i = 0; i < size; i++) {
	          cleanupView(vg.getChildAt(i));
	       }
	    }
	}



	@Override
    public void onDestroy()
	{
		SdLog.put("ok");

		super.onDestroy();



	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the press (ACTION_DOWN) of Back is handled, and every other key goes to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                	// Going back reopens the detail screen with the current choices instead of
                	// simply popping this activity.
                	Intent intent0 = new Intent(Editing_Activity.this,Set_Convert_mp3_det.class);	//戻る
                	SdLog.put("ok");
                	// The same edit_list is sent back, so the previous screen can rebuild the same
                	// selection.
                	intent0.putExtra("edit_list", edit_list);
                	intent0.putExtra("artist", tar_artist);
                	SdLog.put("ok");
                	intent0.putExtra("album_artist", tar_album_art);
                	SdLog.put("ok");
                	intent0.putExtra("album", tar_album);
                	SdLog.put("ok");
                	intent0.putExtra("era", tar_era);
                	SdLog.put("ok");
                	intent0.putExtra("genre", tar_genre);
                	SdLog.put("ok");

                	intent0.putExtra("image0", tar_image);
                	SdLog.put("ok");

                	intent0.putExtra("image_del", tar_image_del);
                	SdLog.put("ok");

                	startActivity(intent0);	//次の画面を開く
                	SdLog.put("ok");
                	// finish stops this screen from remaining on the back stack beneath the
                	// reopened one.
                	finish();
                	SdLog.put("ok");

                	return true;
                default:
                    break;
            }
        }

		SdLog.put("ok");


        return super.dispatchKeyEvent(event);
    }


	/****************************************************
	 *  変換予約データをバックグラウンドで書き出す
	 ****************************************************/
	class MyAsyncTask_dist extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, so it covers the whole background
		 * write.
		 */
		ProgressDialog dialog0;
		Context context;

		/**
		 * The context must be an Activity, because ProgressDialog needs a window to show in.
		 */
		public MyAsyncTask_dist(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {


			SdLog.put("ok");

			dialog0 = new ProgressDialog(context);

			//ProgressDialogにタイトルをセットする
			dialog0.setTitle(getText(R.string.get_list));

			//ProgressDialogにメッセージをセットする
			dialog0.setMessage("Preparing.....");

			// Non-cancelable, so the user can't leave while rows are still being inserted.
			dialog0.setCancelable(false);

			dialog0.show();

		}

		@Override
		protected Long doInBackground(String... counts) {


			// Locking on the context keeps two instances of this task that share the same context
			// from writing rows at the same time.
			synchronized(context) {

				// Uses the same per-file steps as the button handler, except that it neither
				// creates nor clears the table and has no FLAC or WMA override.
				for(int i=0;i<arrayId.length;i++) {

					//-------ヘッダサイズと歌詞の取得------//
					BinaryInput bi = new BinaryInput();
					try {
						head_size =  bi.read(arrayUri[i], false);
						new_lyric = bi.get_lyric();

					} catch (IOException e) {
						e.printStackTrace();
					}

					int m4a=0;
					try {
						String s = fileToString(new File(arrayUri[i]));

						if(s != null) {
							if(!s.startsWith("ID3")) {		//先頭からID3v2であった場合は処理しない。
								if(s.indexOf("M4A")>0 || arrayUri[i].endsWith("m4a") || arrayUri[i].endsWith("M4a") || arrayUri[i].endsWith("M4A")) {

									if(m4a_c>1)
										m4a=3;
									else
										m4a=1;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}


					/* -----	プレイリスト判定 -----*/
					Cursor c_plist = resolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI,
                            FILLED_PROJECTION_Playlists, null, null,
							"NAME  ASC"); // ソートの指定(この場合は「プレイリスト名の昇順」)


					plist_ids = null;

				if (c_plist.getCount() >=1) {
					c_plist.moveToFirst(); // 先頭に移動(必須)
					do {
						Uri uri;
						if (isGalaxy() ) {
							uri = Uri.parse("content://media/external/audio/music_playlists/" + c_plist.getString(0) +
							     		"/members");
						}else {
							uri = Audio.Playlists.Members.getContentUri("external", Long.parseLong(c_plist.getString(0)));
						}

						String[] cols = new String[] {
								 MediaStore.Audio.Playlists.Members._ID,
								 MediaStore.Audio.Playlists.Members.AUDIO_ID } ;

						Cursor cursor2 = resolver.query(uri, cols, null, null, null);
						cursor2.moveToFirst(); // 先頭に移動(必須)

						if(cursor2.getCount()>0) {
							do {

								if(arrayId[i].equals(cursor2.getString(1))) {
									plist_ids = plist_ids+"/"+c_plist.getString(0);
								}
							}while(cursor2.moveToNext());
						}
						cursor2.close();

					} while (c_plist.moveToNext());
				}
				c_plist.close();




					/************* データベース書き出し ****************/
					ContentValues values = new ContentValues();
					values.put("artist", tar_artist);

					values.put("album", tar_album);

					values.put("album_artist", tar_album_art);


					values.put("genre", tar_genre);

					values.put("era", tar_era);

					values.put("head_size", head_size);

					values.put("lyric", new_lyric);



					values.put("image_del", tar_image_del);
					values.put("image", tar_image_uri);
					values.put("image_per", tar_image_per);
					values.put("image_type", tar_image_type);
					values.put("pathdata", arrayUri[i]);

					values.put("m_id", arrayId[i]);

					values.put("plist_ids", plist_ids);

					values.put("m4acode", m4a);

					values.put("rename", rename);
					values.put("rename_c", name_c);
					values.put("status", 0);
					values.put("remove", "0");

					mDb.insert("Reserve_conv_mod3", null, values);

				}
			}
		// The returned Long is a fixed value, and onPostExecute does not use it.
		return Long.valueOf(123);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Long result) {

			dialog0.dismiss();
			// Drops the reference to the cached cover once the queue is written.
			image0 = null;

			SdLog.put("ok");

			// Runs on the UI thread after all inserts, like the button handler's final step.
			Intent intent = new Intent(Editing_Activity.this,Now_edit_Activity.class);
        	startActivity(intent);
        	SdLog.put("ok");

		}

		@Override
		public void onCancel() {
		}
	}



	/**
	 * Fills arrayId, arrayUri and arrayTitle by querying MediaStore once for each ID in count_div.
	 */
	private void load_uri() {

		ContentResolver crr = this.getContentResolver();

		Cursor c = null;
		SdLog.put("ok");


		if(count_div.length > 0) {

			SdLog.put("ok");

			String where = MediaStore.Audio.Media._ID + " like ?";

			// i runs from 0 to length-2, and count_div[i+1] skips the empty first part: for ["",
			// "12", "34"] it queries "12" into slot 0 and "34" into slot 1.
			for(int i=0;i<=count_div.length-2;i++) {
				// The ID is bound as a parameter of the like clause, and with no wildcard in it
				// the match is exact.
				String[] whereVal = { count_div[i+1] };    // プレースホルダ?に入る検索キーワードを配列で記述
				c = crr.query( android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,	//DATA URI
						new String[] { MediaStore.Audio.Media._ID,
									   MediaStore.Audio.Media.DATA,
									   MediaStore.Audio.Media.TITLE },	//projection
						where,
						whereVal,
						null );
				// The cursor must be on its first row before the column reads, and a missing ID
				// leaves all three slots null.
				c.moveToFirst();
				if (c.getCount()  > 0) {
					if(c.getString(0)!=null)
						arrayId[i] = c.getString(0);
					if(c.getString(1)!=null)
						arrayUri[i] = c.getString(1);
					if(c.getString(2)!=null)
						arrayTitle[i] = c.getString(2);
				}
			}


	    }

		SdLog.put("ok");

		// Only the cursor from the last loop pass is closed here.
		c.close();

		SdLog.put("ok");


    }


	/**
	 * Returns true only when every file in the batch can take a new, unique name under the current
	 * pattern, and returns false on the first conflict or empty title.
	 */
	private boolean confirm_rename() {
	 try {

			SdLog.put("ok");

			if ( rename ) {

				SdLog.put("ok");

		    	// Accumulates each planned path so that later files can be checked against names
		    	// already taken in this batch.
		    	String total_path = "";

		    	for(int ii=0;ii<arrayUri.length;ii++) {


		    		// Supplies the current artist or album when the user left that tag unchanged,
		    		// and setDataSource failures are ignored, leaving extractMetadata to return
		    		// whatever it can.
		    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();

					try {
						mmr.setDataSource(arrayUri[ii]);
					} catch( Exception ex ){
					}

					 SdLog.put("ok");

	                 // The title always comes from MediaStore, because this screen never changes
	                 // titles.
	                 String dum_title = arrayTitle[ii];
	                 String dum_artist;
	            	 if(tar_artist==null) {
	                	 dum_artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);	//指定したキーに対応するメタデータを返す
	                 }else {
	                	 dum_artist = tar_artist;
	                 }


	            	 String dum_album;
		           	 if(tar_album==null) {
		           		dum_album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);	//指定したキーに対応するメタデータを返す
		            }else {
		           		dum_album = tar_album;
		            }


	                // A file with no title can't be named from the pattern, so it makes the whole
	                // check fail.
	                if (dum_title != null && !dum_title.equals("")) {

	            		 SdLog.put("ok");

	                	/*親ディレクトリのパスを組み立てる*/

		                String new_path_al = "";
		                // Rebuilds the parent folder by joining every part except the empty first
		                // and the file name: "/sdcard/Music/x.mp3" gives "/sdcard/Music".
		                String[] st = arrayUri[ii].split("/");
		                for(int i = 1;i < st.length - 1;i++) {
		                	new_path_al = new_path_al + "/" + st[i];
		            	}

		                // The text after the last dot is the extension, so "x.mp3" gives "mp3".
		                String[] ex = arrayUri[ii].split("\\.");    //-----拡張子----
		                String ext = ex[ex.length-1];

		                SdLog.put("ok");

			            String new_filename_def = null;

			    	  	/*****ファイル名の変更*****/
			            switch(name_c) {
							// With title "Song" and artist "A", pattern 0 gives "Song - A.mp3",
							// pattern 1 gives "A - Song.mp3", and pattern 4 gives "Song.mp3".
							case 0:
								new_filename_def = dum_title + " - " + dum_artist + "." + ext;
												break;
							case 1:
								new_filename_def = dum_artist + " - " + dum_title + "." + ext;
												break;
							case 2:
								new_filename_def = dum_title + " (" + dum_artist + ")" + "." + ext;
												break;
							case 3:
								new_filename_def = dum_artist + " (" + dum_title + ")" + "." + ext;
												break;
							case 4:
								new_filename_def = dum_title + "." + ext;
												break;
							case 5:
								new_filename_def = dum_title + " - " + dum_album + "." + ext;
												break;
							case 6:
								new_filename_def = dum_album + " - " + dum_title + "." + ext;
												break;
							case 7:
								new_filename_def = dum_title + " (" + dum_album + ")" + "." + ext;
												break;
							case 8:
								new_filename_def = dum_album + " (" + dum_title + ")" + "." + ext;
												break;

			    		}

			    		/***********変更**********/
			            Locale locale = Locale.getDefault(); //デフォルトlocaleを取得

			         // 日本語
			        if(Locale.JAPAN.equals(locale)) {
			        	// In a Japanese locale, characters not allowed in file names are replaced
			        	// with full-width lookalikes, and line breaks are removed.
			        	new_filename_def = new_filename_def.replaceAll("\r\n", "");
						new_filename_def = new_filename_def.replaceAll("\n", "");
						new_filename_def = new_filename_def.replace("/", "／");
			        	new_filename_def = new_filename_def.replaceAll("\\Q/\\E","／");
						new_filename_def = new_filename_def.replaceAll("\\Q:\\E","：");

						new_filename_def = new_filename_def.replaceAll("\\Q*\\E","＊");
						new_filename_def = new_filename_def.replaceAll("\\Q?\\E","？");
						new_filename_def = new_filename_def.replaceAll("\\Q<\\E","＜");
						new_filename_def = new_filename_def.replaceAll("\\Q>\\E","＞");
						new_filename_def = new_filename_def.replaceAll("\\Q|\\E","｜");


						SdLog.put(new_filename_def);

			        } else {
			        	// In other locales the same characters are removed rather than replaced.
			        	new_filename_def = new_filename_def.replaceAll("\r\n", "");
						new_filename_def = new_filename_def.replaceAll("\n", "");

						new_filename_def = new_filename_def.replace("/", "");
			        	new_filename_def = new_filename_def.replaceAll("\\Q/\\E","");
						new_filename_def = new_filename_def.replaceAll("\\Q:\\E","");

						new_filename_def = new_filename_def.replaceAll("\\Q*\\E","");
						new_filename_def = new_filename_def.replaceAll("\\Q?\\E","");
						new_filename_def = new_filename_def.replaceAll("\\Q<\\E","");
						new_filename_def = new_filename_def.replaceAll("\\Q>\\E","");
						new_filename_def = new_filename_def.replaceAll("\\Q|\\E","");
			        }


			            // The new file stays in the same folder as the original, and only its name
			            // changes.
			            String new_filename = new_path_al + "/" + new_filename_def;

	            		 SdLog.put(new_filename);
	            		 SdLog.put(arrayUri[ii]);

	                    // A name that differs only by letter case is treated as the existing file,
	                    // so it doesn't count as a conflict.
	                    if(arrayUri[ii].equalsIgnoreCase(new_filename)) {	//ファイル名に大文字小文字の差異しかない場合は無視
	                    	new_filename=arrayUri[ii];
	                    }

	            		File targetfile = new File(new_filename);

	            		 SdLog.put("ok");

	                    // Fails if a different file already has the target name, because renaming
	                    // onto it would collide.
	                    if(targetfile.exists() && !new_filename.equalsIgnoreCase(arrayUri[ii])) {	//---対象ファイルが存在すれば false

	                    	SdLog.put("ok");
	                        // Returns at once, and the MediaMetadataRetriever of this pass is not
	                        // released on this path.
	                        return false;
	                    }else if(total_path.contains(new_filename)) {	//---同じ名前が既に予定されていれば false

	                    	SdLog.put("ok");
	                        // The check is a substring test on the joined planned paths, so a name
	                        // contained in a longer planned path also counts as taken.
	                        return false;
	                    }else {
	                        // Paths are joined with no separator between them.
	                        total_path= total_path + new_filename;

	                        SdLog.put("ok");
	                    }
	                }else {
	                	return false;
                    }

	                mmr.release();
				}
			}

	    	 } catch (Throwable t) {throw rethrow(t);}

			 // Reached only when rename is off or every file got a unique, non-empty name.
			 return true;
			}

	/**
	 * Erasure turns the cast into a no-op, so any Throwable, checked or not, leaves the caller
	 * undeclared, and the return type lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw ((T) thrown);
	}

	/**
	 * Decodes the first 500 characters of the file with the platform default charset, so bytes are
	 * read as text, not raw values.
	 */
	public static String fileToString(File file) throws IOException {
			  BufferedReader br = null;


			  try {
				  SdLog.put("ok");
				  br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

				  StringBuffer sb = new StringBuffer();

				  // The loop always runs 500 times, and reads after end of file return -1, which
				  // is skipped, so short files give shorter strings.
				  for (int n = 0; n < 500; n++) {
					  int c = br.read();

				      if(c==-1)
				       {//end of file

				      }else {
				     	  sb.append((char) c);
				      }
				  }
				  SdLog.put("ok");
				  // Returns after the finally block below closes the reader.
				  return sb.toString();

			  } finally {
				  SdLog.put("ok");

				  // br is null only if opening the file failed, and in that case the exception
				  // propagates to the caller.
				  if (br != null) {
					  br.close();
				  }
			  }
	}

	/**
	 * Matches any Build.MODEL that contains "Galaxy" with that exact capitalization.
	 */
	public boolean isGalaxy() {
		String model = Build.MODEL;

		if (model.contains("Galaxy")) {
		        return true;
	    } else{
	        	return false;
	    }
	}
}
