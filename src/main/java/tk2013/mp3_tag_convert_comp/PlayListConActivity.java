/*
 * Shows the tracks of one media-store playlist, loaded in pages of 25. Tapping a track previews
 * it, a long press removes it, and an artist picker adds or removes tracks in bulk. onCreate reads
 * the playlist id and name from the intent and starts MyAsyncTask_s. That task queries one page of
 * members in the background and appends the rows to list_data_p and the id sets plist_au_ids and
 * plist_ar_ids. Its onPostExecute then creates or refreshes the list adapter and advances
 * page_num. Every edit goes through the playlist helpers, each of which uses isGalaxy to choose
 * between a vendor playlist URI and the standard MediaStore one. After an edit the activity
 * restarts itself with the same extras, so the list reloads from the first page.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayListConActivity extends Activity {
	/**
	 * Adapter over list_data_p. MyAsyncTask_s creates it on the first page and only notifies it on
	 * later pages.
	 */
	private ImageListAdapter il_adapter;
    private ListView listView;
	private ListView listView_1;
	private ListView listView_2;
	private ArtistListAdapter ar_adapter;
	/**
	 * Audio id of the last track started. 0 means none, which is also the initial value, so
	 * tapping the same row a second time stops it and a third tap plays it again.
	 */
	private int playingnum;
	/**
	 * Tracks from every page loaded so far. Each map has the keys id, uri, src (title), album and
	 * artist.
	 */
	private ArrayList<Map<String,Object>> list_data_p;
	private ArrayList<Map<String,Object>> list_data;
	/**
	 * Artist rows for the picker dialog, with the keys id, src (name) and count. A new list is
	 * made on each press of the add button.
	 */
	private ArrayList<Map<String,Object>> list_data_ar;
	private Button button01;
	private TextView edittext_1, edittext_3, edittext_4;
	private TextView textview1;
	private TextView textview2;
	private TextView textView_1;
	private ProgressBar searchBar;
	private ProgressBar searchBar1;
	private ProgressBar waitBar;
	private int number = 0;
	private String urlstring = null;
	private MediaPlayer mp;
	private ContentResolver resolver;
	private SQLiteDatabase mDb;
	private NotificationManager mManager;
	private String item_name = "";
	private String item_id = "";
	private boolean first = false;
	private boolean first_app = false;
	private boolean first_ord = false;
	/**
	 * Set by MyAsyncTask_s when a page returns fewer than unit rows. onPostExecute then removes
	 * the footer.
	 */
	private boolean data_end = false;
	/**
	 * Artist-picker layout inflated by the add-button handler. MyAsyncTask_ar.onPostExecute uses
	 * it as the dialog view, so it must be set before that task finishes.
	 */
	private View view1;
	private LinearLayout layout;
    private View footer;
    private Button button_10;
	private Button button_03;
	private Spinner spinner1;
	private Spinner spinner2;
	private ArrayAdapter<String> adapter1;
	private ArrayAdapter<String> adapter2;
	private ArrayAdapter<String> adapter_ord;
	private PlayListAdapter pl_adapter;
	private int posit;
	private int posit_app;
	/**
	 * Zero-based index of the next page to fetch. The query offset is page_num * unit.
	 */
	private int page_num = 0;
	private int Id;
	/**
	 * Becomes true once any track with a title has been loaded.
	 */
	private boolean play_list = false;
	private Button button1s;
	private Button button04;
	private Button button_04;
	private AlertDialog alertDialog;
    private AlertDialog play;
	/**
	 * Audio ids of loaded tracks, used to pre-check rows in the track picker and to skip re-adding
	 * them. Only pages loaded so far are included.
	 */
	private ArrayList<String> plist_au_ids;
	/**
	 * Artist names, not ids, of loaded tracks. The artist picker marks an artist with count 1 when
	 * its name is in this list.
	 */
	private ArrayList<String> plist_ar_ids;
    /**
     * Dialog size in pixels, 80% of the screen width and 60% of the height. Both values are passed
     * to the list adapters.
     */
    private int dialogWidth;
	private int dialogHeight;
	/**
	 * Column order matters: MyAsyncTask_ar reads index 0 as the id and index 1 as the artist name.
	 */
	private static final String[] FILLED_PROJECTION_Artist = {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST,
		MediaStore.Audio.Artists.ARTIST_KEY,
		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};
	private static final String[] FILLED_PROJECTION_Album = {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ALBUM_ART,
		MediaStore.Audio.Albums.ALBUM_KEY,
		MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS
	};
	private static final String[] FILLED_PROJECTION_Playlists = {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
	};
	private static final String[] FILLED_PROJECTION_Genres = {
		MediaStore.Audio.Genres._ID,
		MediaStore.Audio.Genres.NAME
	};
	private static final String[] FILLED_PROJECTION_Playlists_row = {
		MediaStore.Audio.Playlists.Members.AUDIO_ID,
		MediaStore.Audio.Playlists.Members.TITLE
	};

	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	/**
	 * Display-size setting read from the "size" preference (default 1) and passed to
	 * ImageListAdapter.
	 */
	private int size;
	private SharedPreferences settings;
	private AdView adView;
	/**
	 * Page size. Page 2, for example, gives the limit "50,25", which is rows 51 to 75.
	 */
	private int unit = 25;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	    	// The title feature must be requested before setContentView, or the framework throws.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	setContentView(R.layout.play_list_det);
	    	
	    	// Keeps the soft keyboard hidden when the screen opens.
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    	DisplayMetrics metrics = getResources().getDisplayMetrics();
	        // On a 1080×1920 screen this gives a 864×1152 dialog.
	        dialogWidth = (int)(metrics.widthPixels*0.8);
	        dialogHeight = (int)(metrics.heightPixels*0.6);
	    	// MODE_MULTI_PROCESS makes the file reread when values are written from another
	    	// process.
	    	settings = getSharedPreferences( PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS );
	        // The banner is added only while "free_comp" is false. onDestroy checks the same flag
	        // before destroying adView.
	        if (!(settings.getBoolean( "free_comp", false ))) {
	        	//広告表示
	        	adView = new AdView(this);
	        	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	        	adView.setAdSize(AdSize.BANNER);
	        	LinearLayout layout_ad = (LinearLayout)findViewById(R.id.adlayout);
	        	layout_ad.addView(adView);
	        	AdRequest adRequest = new AdRequest.Builder().build();
	        	adView.loadAd(adRequest);
	        }
	    	size = settings.getInt("size", 1);
	    	resolver = this.getContentResolver();
	    	plist_au_ids = new ArrayList<String>();
	    	plist_ar_ids = new ArrayList<String>();
	    	
	    	Intent intents = getIntent();
	    	// Both extras are required. "p_list" must be a numeric string, because it is parsed as
	    	// a long here and as an int by the edit handlers.
	    	item_name = intents.getStringExtra("p_list_name");
	    	item_id = intents.getStringExtra("p_list");
	        
	    	listView = (ListView)findViewById(R.id.listView1);
	    	button01 = (Button)findViewById(R.id.button1);
	        textview1 = (TextView)findViewById(R.id.textView1);
	        textview2 = (TextView)findViewById(R.id.textView2);
	        searchBar1 = (ProgressBar)findViewById(R.id.progressBar11); 
	        layout = (LinearLayout)findViewById(R.id.layout1);
	        footer = LayoutInflater.from(this).inflate(R.layout.footer, null, false);
	        // The footer is added before any adapter is set on the list. It is removed once the
	        // last page has loaded. It holds no track, so it takes no taps.
	        listView.addFooterView(footer, null, false);
	        button_10 = (Button)findViewById(R.id.button10);
	        searchBar = (ProgressBar)findViewById(R.id.progressBar1);
	        button_10.setText(getText(R.string.load));
	        button_10.setVisibility(View.INVISIBLE);
	        searchBar.setVisibility(View.INVISIBLE);
	        textview2.setVisibility(View.INVISIBLE);
	
	        list_data_p = new ArrayList<Map<String,Object>>();
	        list_data = new ArrayList<Map<String,Object>>();

	        textview1.setText(item_name);
	    	textview2.setText(getText(R.string.none_playlist_s));
	    	textview2.setVisibility(View.INVISIBLE);
	    	searchBar1.setVisibility(View.INVISIBLE);

            // Loads page 0 in the background. The activity itself is passed in as the task's lock
            // object and as the adapter context.
            new MyAsyncTask_s(this, Long.parseLong(item_id)).execute(urlstring);
	        mp = new MediaPlayer();
	        
	        //*********プレイリスト追加************

		    //"プレイリストに曲を追加"ボタン
		    //プレイリスト選択後、アーチストの一覧を表示

		    button01.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
			LayoutInflater inflater = LayoutInflater.from(PlayListConActivity.this);
			view1 = inflater.inflate(R.layout.search_artist, null); //ダイアログ用問い合わせフィールドのビュー取得
			listView_1 = (ListView)view1.findViewById(R.id.listView1);                    
			list_data_ar = new ArrayList<Map<String,Object>>();
			// The button stays disabled with blank text until either button of the artist dialog
			// restores it.
			button01.setEnabled(false);
			button01.setText("");
			searchBar1.setVisibility(View.VISIBLE);
			new MyAsyncTask_ar(PlayListConActivity.this.getBaseContext()).execute();

			// Registered right after the task starts. onPostExecute runs later on this same
			// thread, so the listener is in place before the dialog appears.
			listView_1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				  ListView listView = (ListView)parent;
				  Map<String,Object> map = (Map)listView.getItemAtPosition(position);
				  button01.setText(getString(R.string.add_to));
				  button01.setEnabled(true);
				  LayoutInflater inflater = LayoutInflater.from(PlayListConActivity.this);
				  View view2 = inflater.inflate(R.layout.search_audio, null); //ダイアログ用問い合わせフィールドのビュー取得
				  listView_2 = (ListView)view2.findViewById(R.id.listView1);
				  // Matches tracks whose artist text equals the tapped name. LIKE in SQLite
				  // ignores ASCII case, and any % or _ in the name would act as a wildcard.
				  String where = MediaStore.Audio.AudioColumns.ARTIST + " like ?";

				  // Columns 0 to 4 are id, file path, album, artist and title, sorted by title
				  // descending without regard to case.
				  Cursor cursor_au = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				  MediaStore.Audio.AudioColumns._ID,
				  MediaStore.Audio.AudioColumns.DATA,
				  MediaStore.Audio.AudioColumns.ALBUM,
				  MediaStore.Audio.AudioColumns.ARTIST,
				  MediaStore.Audio.AudioColumns.TITLE},
				  where,
				  new String[] {map.get("src").toString()},
				  "lower("+ MediaStore.Audio.AudioColumns.TITLE + ") DESC");

				  cursor_au.moveToFirst();

					ArrayAdapter<String> au_adapter = new ArrayAdapter<String>(
					PlayListConActivity.this.getBaseContext(),
					android.R.layout.simple_list_item_multiple_choice);
					// ids, check, data and the adapter grow only together, for rows with a
					// non-null id, so one adapter position indexes all four.
					final ArrayList<String> ids = new ArrayList<String>();
					final ArrayList<Boolean> check = new ArrayList<Boolean>();
					final ArrayList<String> data = new ArrayList<String>();

					if (cursor_au.getCount() > 0){
					  do {
					    if(cursor_au.getString(0) != null) {
					      ids.add(cursor_au.getString(0));
					      if (plist_au_ids.contains(cursor_au.getString(0))){
							check.add(true);
					      }else{
							check.add(false);
					      }
					      data.add(cursor_au.getString(1));
					      // The title is shown. The file path kept in data is what the
					      // vendor-specific add path stores.
					      au_adapter.add(cursor_au.getString(4));
					    }
					  }while(cursor_au.moveToNext());
					}
					cursor_au.close();
					listView_2.setAdapter(au_adapter);

					// Must run after setAdapter. Tracks already in the loaded playlist pages start
					// out checked.
					for (int i = 0; i < check.size(); i++){
					if (check.get(i)) listView_2.setItemChecked(i, true);
					}
					
					AlertDialog.Builder builder2 = new AlertDialog.Builder(PlayListConActivity.this)
					  .setTitle(R.string.select_audio)
					  .setIcon(null)
					  .setView(view2)
					  .setPositiveButton("OK", new DialogInterface.OnClickListener(){
						  @Override
						  public void onClick(DialogInterface dialog, int which){
							  // Holds only positions whose state was ever set. A pre-checked row
							  // the user unchecks appears as false and is removed; an untouched
							  // unchecked row has no entry and is left alone.
							  SparseBooleanArray checkedItems = listView_2.getCheckedItemPositions();
							  for (int i = 0; i < checkedItems.size(); i++){
								int position = checkedItems.keyAt(i);
								if (checkedItems.valueAt(i)){
									// Checked rows already in the playlist are skipped, so OK does
									// not add duplicates.
									if (plist_au_ids.contains(ids.get(position))){
									}else{
									// The hash argument is always 0 here; only the vendor path
									// stores it.
									addMusicToPlaylist(Integer.parseInt(item_id), 
									Integer.parseInt(ids.get(position)), data.get(position ), 0);
									}
								}else{
									removeMusicFromPlaylists(Integer.parseInt(item_id), 
									Integer.parseInt(ids.get(position)));
								}
							  }
							// Restarts this screen with the same extras, so the list and the id
							// sets are rebuilt from page 0 after the edits.
							Intent intent = new Intent(PlayListConActivity.this, PlayListConActivity.class);
							intent.putExtra("p_list_name", item_name);
							intent.putExtra("p_list", item_id);
							PlayListConActivity.this.startActivity(intent);
							PlayListConActivity.this.finish();
						  }
					  })
					  .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener(){
					   @Override
					   public void onClick(DialogInterface dialog, int which){ 
					   }
				   });
				   //AlertDialogを作成する
				   AlertDialog dialog2 = builder2.create();
				   WindowManager.LayoutParams wmlp = dialog2.getWindow().getAttributes();
				   // Centres the track dialog on screen.
				   wmlp.gravity = Gravity.CENTER; //ダイアログを画面中央に表示
				   dialog2.getWindow().setAttributes(wmlp);
				   dialog2.show(); //AlertDialogを表示
				  }
			});
			}
		    });
					
					
	        //「次]ボタン
	        //Playlistデータ表示
	        button_10.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view) {
	        	// Loads the next page. The button stays disabled until onPostExecute restores it, its
	        	// text and the spinner, so no second press loads the same page.
	        	new MyAsyncTask_s(PlayListConActivity.this.getBaseContext(), Long.parseLong(item_id)).execute(urlstring);
	            button_10.setEnabled(false);
	            button_10.setText("");
	            searchBar.setVisibility(View.VISIBLE);
	        }
	    });

	    //再生ボタン
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	        	public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id){
	                /* parentには、イベントが発生したAdapterView(今回はListView)が
	                 * viewには、タップされた項目のView
	                 * positionには、タップされた取得したViewがAdapterViewの何番目の項目か
	                 * idには、タップされた取得したViewのID
	                 */
	                 ListView listView = (ListView)parent;
	                 // The map comes from MyAsyncTask_s, and id is the audio id.
	                 Map<String,Object> map = (Map)listView.getItemAtPosition(position);
	                 // Any running preview is stopped first, so a tap on the current track ends
	                 // it.
	                 if (mp.isPlaying()) {
	                     mp.stop();
	                 }
	                 // Example: track 12 playing, tap track 12 → stop, playingnum becomes 0. Tap
	                 // it again → it differs from 0, so it restarts.
	                 if (playingnum != Integer.parseInt(map.get("id").toString())){
	                     try {
	                         // reset returns a used player to the idle state, which setDataSource
	                         // requires.
	                         mp.reset();
	                         mp.setDataSource(map.get("uri").toString());
	                         // Synchronous prepare, which blocks the UI thread until the file is
	                         // ready.
	                         mp.prepare();
	                         // Set only after prepare succeeds. If an exception is thrown,
	                         // playingnum keeps its old value.
	                         playingnum = Integer.parseInt(map.get("id").toString());
	                         mp.start();
	                         // Keeps the screen on while previewing. Completion and the Stop
	                         // button clear the flag.
	                         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                     } catch (IllegalArgumentException e) {
	                         e.printStackTrace();
	                     } catch (SecurityException e) {
	                         e.printStackTrace();
	                     } catch (IllegalStateException e) {
	                         e.printStackTrace();
	                     } catch (IOException e) {
	                         e.printStackTrace();
	                     }
	                     
	                     }else{
	                     playingnum = 0;
	                 }
	                 // Listeners are attached to the current player on every tap. After an error,
	                 // the replacement player gets them on the next tap.
	                 mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
		                 public boolean onError(MediaPlayer mp, int what, int extra){
		             //エラーが発生時
		                 mp.release();
		                 // The next tap gets a fresh player in place of the released one.
		                 PlayListConActivity.this.mp = new MediaPlayer();
		                 // Returning true marks the error as handled, so the completion listener
		                 // is not called for it.
		                 return true;
		                 }});
	                 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		                 //再生が完了した時にダイアログを閉じる
		                 public void onCompletion(MediaPlayer mp) { 
		                 // play is the dialog built below for the most recent tap.
		                 play.dismiss();
		                 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		                 }
		                 });
	                // The dialog is shown on every tap, including the tap that only stops the
	                // current track.
	                play = new AlertDialog.Builder(PlayListConActivity.this)
					.setTitle(map.get("src").toString())
					.setMessage(getText(R.string.artist)+"\n  "+map.get("artist").toString()+"\n"+
							getText(R.string.album)+"\n  "+map.get("album").toString()+"\n"+
							getText(R.string.filepath)+"\n  "+map.get("uri").toString())
							.setIcon(null)
					//AlertDialogに"停止"ボタン追加
					.setNegativeButton("Stop", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton){
					    //ボタン押下時の応答
					        mp.stop();
					        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					    }
					     })
					    .show();
	          }
	        });

	            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
				ListView listView = (ListView)parent;
				  // final because the confirmation callback below reads it.
				  final Map<String,Object> map = (Map)listView.getItemAtPosition(position);
				  if (mp.isPlaying()) {
				    mp.stop();
				  }
				  if (Integer.parseInt(map.get("id").toString()) < 0){
				  PlayListConActivity.this.finish();
				  }
				  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayListConActivity.this);
				  // アラートダイアログのタイトルを設定します
				  alertDialogBuilder.setTitle(map.get("src").toString()+getText(R.string.del_plist));
				  // アラートダイアログのメッセージを設定します
				  alertDialogBuilder.setMessage(getText(R.string.are_you));
				  // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
				  alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int which) {
				      // プレイリストから曲を削除して画面を再表示します
				      int au_id = Integer.parseInt(map.get("id").toString());
				      // Deletes every member row of this playlist with that audio id, so duplicate
				      // entries of the track go together.
				      removeMusicFromPlaylists(Integer.parseInt(item_id), au_id);
				      // Blocks the UI thread for half a second before reopening the screen.
				      SystemClock.sleep(500);
				      Intent intent = new Intent(PlayListConActivity.this, PlayListConActivity.class);
				      intent.putExtra("p_list_name", item_name);
				      intent.putExtra("p_list", item_id);
				      // Reopens this screen with the same extras, so the list reloads from page 0
				      // without the removed track.
				      startActivityForResult(intent, 0);
				      PlayListConActivity.this.finish();
				    }
				  });
				  // アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
				  alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int which) {
				      // 処理なし
				    }
				  });


				  	alertDialogBuilder.setCancelable(true);
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					// Returning true consumes the long press, so the tap listener does not fire as
					// well.
					return true;
				}
	            });

	    }
    
   	 @Override
     public void onUserLeaveHint()
     {
     }
    
    @Override
    public void onDestroy() {
 	   // Same flag as in onCreate, which decides whether adView was created.
 	   if (!(settings.getBoolean( "free_comp", false ))){
        adView.destroy();
 	   }
		il_adapter = null;
		// Stops any preview still playing and frees the player.
		mp.release();

        super.onDestroy();
		
	        // Runs after super.onDestroy and clears drawables across the whole view tree under
	        // R.id.root.
	        cleanupView(findViewById(R.id.root));
    }

		@Override
		public void onPause() {
		super.onPause();
	}

	/**
	 * Walks the tree depth-first from the given view and drops its image, progress, thumb and
	 * background drawables. The view must not be null.
	 */
	public static final void cleanupView(View view) {
	    if (view instanceof ImageButton) {
	        ImageButton ib = (ImageButton) view;
	        ib.setImageDrawable(null);
	    } else if (view instanceof ImageView) {
	        ImageView iv = (ImageView) view;
	        iv.setImageDrawable(null);
	    } else if (view instanceof SeekBar) {
	        SeekBar sb = (SeekBar) view;
	        sb.setProgressDrawable(null);
	        sb.setThumb(null);
	    }
	    view.setBackgroundDrawable(null);
	    if (view instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup) view;
	
	        // The child count is read once, before recursing into each child.
	        int size = vg.getChildCount();
	
	        for(int i = 0; i < size; i++) {
	            cleanupView(vg.getChildAt(i));
	        }
	    }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	        switch(event.getAction()) {
	        // Acts only on key-down, so one Back press opens the playlist list once. The event
	        // still goes on to super afterwards.
	        case KeyEvent.ACTION_DOWN:
	                switch(event.getKeyCode()) {
	                case KeyEvent.KEYCODE_BACK:
	                	// Opens the playlist list screen and closes this one instead of simply
	                	// going back.
	                	Intent intent = new Intent(this, PlayListActivity.class);
	    	    		startActivityForResult(intent, 0);
	    	    		
	    	    		finish();
	                        break;
	                }
	                break;
	        }
	        return super.dispatchKeyEvent(event);
	}
	
	public boolean isGalaxy()
	{
	    boolean result = false;
	    if( Build.MODEL.contains( "Galaxy" ) )
	    {
	        result = true;
	    }
	    return result;
	}
	
	/**
	 * Inserts a new playlist row. The vendor path also stores an image id and an empty thumbnail
	 * URI; the standard path stores only the name. The result is only logged.
	 */
	public void addPlaylist(String name, Uri images_uri, String thumb)
	{
	    ContentResolver contentResolver = this.getContentResolver();
	    Uri uri;
	    ContentValues contentvalues;
		if( isGalaxy() )
	    {
	        uri = Uri.parse("content://media/external/audio/music_playlists");
	        int image_index = -1;
	        if( images_uri != null )
	        {
	            // The image id is the last path segment of images_uri, or -1 when no URI is given.
	            image_index = (int)ContentUris.parseId(images_uri);
	        }
	        
	        contentvalues = new ContentValues();//テーブルの列に対応した値を設定
	        contentvalues.put("name", name);
	        contentvalues.put("images_id", image_index);
	        contentvalues.put("thumbnail_uri", "");
	    }
	    else
	    {
	        uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	        contentvalues = new ContentValues();//テーブルの列に対応した値を設定
	        contentvalues.put(MediaStore.Audio.Playlists.NAME, name);
	    }
	    Uri result_uri = contentResolver.insert(uri, contentvalues);
	    if( result_uri == null )
	    {
	        Log.d("test", "fail add playlist : "+name+", is null");
	    }
	    else
	    {
	        // parseId gives -1 when the returned URI has no last path segment, which is logged as
	        // a failure.
	        int result = (int)ContentUris.parseId(result_uri);
	        if( result == -1 )
	        {
	            Log.d("test", "fail add playlist : "+name+", "+result_uri.toString());
	        }
	        else
	        {
	            Log.d("test", "add playlist : "+name+","+result);
	        }
	    }
	}
	
	/**
	 * Renames the playlist row whose _id equals id. The literal column "name" is used on both
	 * paths.
	 */
	public void updatePlaylist(int id, String name)
	{
	    ContentResolver contentResolver = this.getContentResolver();
	    Uri uri;
	    if (isGalaxy()) {
	        uri = Uri.parse("content://media/external/audio/music_playlists");
	    }else {
	        uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	    }
	    ContentValues contentvalues = new ContentValues(1);
	    contentvalues.put("name", name);
	    String where_str = "_id = ?";
	    String[] whereargs = new String[]{Integer.toString(id)};
	    int result = contentResolver.update(uri, contentvalues, where_str, whereargs);
	    // Anything other than exactly one updated row is logged as a failure.
	    if( result != 1 )
	    {
	        Log.d("test", "fail update playlist : "+name+", "+result);
	    }
	    else
	    {
	        Log.d("test", "update playlist : "+name+", "+result);
	    }
	}
	
	/**
	 * Returns the highest play_order in the playlist, or -1 when the query returns no cursor.
	 * addMusicToPlaylist adds 1 to it, so with a maximum of 7 the new track gets play order 8.
	 */
	public int getUserListMaxPlayOrder( int playlist_id )
	{
	    int ret = -1;
	    ContentResolver contentResolver = this.getContentResolver();
	    Uri uri;
	    if( isGalaxy() )
	    {
	        uri = Uri.parse("content://media/external/audio/music_playlists/"+playlist_id+"/members");
	    }else {
	        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
	    }
	    // An SQL expression used as the projection, so the cursor has one column holding the
	    // aggregate.
	    String max_order = " max(play_order)";   // 取得したいカラムを記述
	    String[] projection = { max_order };  // カラム名をセットした配列を指定します
	    String where_str2 = "playlist_id = " + playlist_id;
	    Cursor cursor = contentResolver.query(uri, projection, where_str2, null, null);
	    if( cursor != null )
	    {
	        cursor.moveToFirst();
	        ret = cursor.getInt(0);
	        cursor.close();
	    }
	    return ret;
	}
	
	/**
	 * Returns the number of rows in the cursor, not a column value, or -1 when the query returns
	 * no cursor.
	 */
	public int getArtistCount( int playlist_id, int artist_id ){
		int ret = -1;
	    ContentResolver contentResolver = this.getContentResolver();
	    Uri uri;
	    if( isGalaxy() )
	    {
	        uri = Uri.parse("content://media/external/audio/music_playlists/"+playlist_id+"/members");
	    }else {
	        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
	    }
	    String max_order = " max(play_order)";   // 取得したいカラムを記述
	    String[] projection = { max_order };  // カラム名をセットした配列を指定します
	    String where_str2 = "playlist_id = " + playlist_id + " and artist_id = " +artist_id;
	    Cursor cursor = contentResolver.query(uri, projection, where_str2, null, null);
	    if( cursor != null )
	    {
	        cursor.moveToFirst();
	        ret = cursor.getCount();
	        cursor.close();
	    }

	    return ret;
	}

	/**
	 * Appends one track after the current highest play order. The vendor path stores the file path
	 * and hash; the standard path stores the audio id. Failures are only logged.
	 */
	public void addMusicToPlaylist(int playlist_id, int audio_id, String data, int data_hash)
	{
	    ContentResolver contentResolver = this.getContentResolver();
	    ContentValues contentvalues = new ContentValues();
	    if( contentResolver != null )
	    {
	        // Reads the current maximum and then inserts, two separate steps with no lock between
	        // them.
	        contentvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, getUserListMaxPlayOrder(playlist_id) + 1);
	        Uri uri;
	        if( isGalaxy() )
	        {
	            uri = Uri.parse("content://media/external/audio/music_playlists/"+playlist_id+"/members");
	            contentvalues.put("audio_data", data);
	            contentvalues.put("audio_data_hashcode", data_hash);
	        }else {
	            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
	            contentvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audio_id);
	        }
	        Uri result_uri = contentResolver.insert(uri, contentvalues);
	        if( result_uri == null )
	        {
	            Log.d("test", "fail add music : "+playlist_id+", "+audio_id+", is null");
	        }
	        else
	        {
	            int result = (int)ContentUris.parseId(result_uri);
	            if( result == -1 )
	            {
	                Log.d("test", "fail add music : "+playlist_id+", "+audio_id+", "+result_uri.toString());
	            }
	            else
	            {
	                Log.d("test", "add music : "+playlist_id+", "+audio_id+", "+result_uri.toString());
	            }
	        }
	    }
	}
	
	/**
	 * Deletes by audio id through the resolver field, so it works only after onCreate has set that
	 * field.
	 */
	public void removeMusicFromPlaylists(int playlist_id, int audio_id)
	{
	    Uri uri;
	    if( isGalaxy() )
	    {
	        uri = Uri.parse("content://media/external/audio/music_playlists/"+playlist_id+"/members");
	    }else {
	        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
	    }
	    String where = "audio_id=?";
	    String audioId1 = Long.toString(audio_id);
	    String[] whereVal = {audioId1};
	    // The number of deleted rows is not checked.
	    resolver.delete(uri, where, whereVal );
	}
	
    /**
     * Deletes whole playlists by id, using the same URI choice as the other helpers.
     */
    public void removePlaylists( int[] ids )
    {
        Uri uri;
        if( isGalaxy() )
        {
            uri = Uri.parse("content://media/external/audio/music_playlists");
        }
        else
        {
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }
        removeItems(uri, ids);
    }

    /**
     * Builds an IN list from ids, so {3, 9} becomes "_id IN(3, 9)". A null uri or null ids returns
     * without deleting anything.
     */
    protected void removeItems(Uri uri, int[] ids) {
        ContentResolver contentResolver = this.getContentResolver();
        if (uri == null || ids == null) {
            return;
        }
        String WHERE_ID = MediaStore.MediaColumns._ID + " IN(";
        for (int i = 0; i < ids.length; i++) {
            WHERE_ID += ids[i];
            if (i < ids.length - 1) {
                WHERE_ID += ", ";
            }
        }
        WHERE_ID += ")";
        contentResolver.delete(uri, WHERE_ID, null);
    }
	
	
/****************************************/
  // KeyValuePairクラス(Integer→Stringのkey-valuePair)
  public class KeyValuePair extends Pair<Integer, String> {
     /**
      * The key is the integer and the value is the display text.
      */
     public KeyValuePair(Integer key, String Value) {
         // 親クラスのコンストラクタを呼び出す
         super(key, Value);

     }

    /**
    * key を取得
    *
    * @return key
    */
    public Integer getKey() {
        return first; // first を返すだけ
    }

    /**
    * Value を取得
    *
     * @return Value
    */
    public String getValue() {
        return second; // second を返すだけ
    }
}

  // KeyValuePair型が入れられるArrayAdapter
  public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

    /**
     * Items are KeyValuePair objects, and the rows show each pair's value instead of its toString.
     */
    public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
        // 親クラスのコンストラクタを呼び出す
        super(context, textViewResourceId);
    }

    public KeyValuePairArrayAdapter(Context context, int textViewResourceId,
    List<KeyValuePair> values) {
        super(context, textViewResourceId, values);
    }

    /**
     * The row layout's root must be a TextView, or this cast throws.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    /// 親クラスのメソッドを使って View を取得し、
    // LayoutInflater していた View を上書きする
    TextView view = (TextView) super.getView(position, convertView, parent);

    // ListView に表示される文字列を、KeyValuePair の value に変更する
    view.setText(getItem(position).getValue());

    return view;
    }

   /**
    * Same rule as getView, for the Spinner's open list.
    */
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
   // 親クラスのメソッドを使って View を取得し、
   // LayoutInflater していた View を上書きする
   TextView view = (TextView) super
   .getDropDownView(position, convertView, parent);

   // Spinner をクリックしたときのView の文字列を、KeyValuePair の value に変更する
    view.setText(getItem(position).getValue());

    return view;
    }

    /**
    * key から position を取得する。
    */
    public int getPosition(int key){
        // Linear search that returns the first position whose key matches, or -1 when none does.
        int position = -1;
        for(int i=0;i<this.getCount();i++){
            if(getItem(i).getKey().intValue() == key){
                position=i;
                break;
            }
        }
        return position;
    }
}

/**
* AsyncTask<Param, Progress, Result>
*
* Param
* ・・・　非同期処理を行う際に必要なデータを渡すのに使う。Params[] paramsと渡せば、doInBackground()のパラメータで使える
* Progress
* ・・・　非同期処理中の進捗表示のデータをどのタイミングで渡すかの指定。publishProgress()でそのデータを渡して呼び出す
                         * Progressが表示され、onProgressUpdate()でProgressの表示更新を行う
                         * 渡されたデータはonProgressUpdateで利用される。 Result
                         * ・・・　非同期処理の最終的な結果を渡す際に利用する。doInBackground()でreturnの値を渡すとそれをonPostExecute()で受け取ることができる
                         */
    class MyAsyncTask_ar extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {

        ProgressDialog dialog;
        // ログ用のTAG
        final String TAG = "MyAsyncTask";
        /**
         * Not read by this task.
         */
        boolean empty = false;

        Context context;

        /**
        * AsyncTaskを使う場合は、同期に使うContextを渡して呼び出す。
        */
        public MyAsyncTask_ar(Context context){
            // The context is used only as the lock object in doInBackground.
            this.context = context;
        }

        /**
        * タスクの開始直後に呼ばれる。
        */
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute");
        }

        /**
        * 非同期にバックグラウンド処理を行う。 非同期にしたい処理はここに書けばOK
        * この処理が終わると、自動的にタスクの終了処理(onPostExecute)が呼ばれる
        *
        *
        */
        @Override
        protected Long doInBackground(String... params) {
            // Holds the lock on the passed context while querying, so queries from tasks given the
            // same object never overlap.
            synchronized (context) {
                // All artists, sorted by name in ascending order without regard to case.
                Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                FILLED_PROJECTION_Artist,
                null,
                null,
                "lower(" + MediaStore.Audio.Artists.ARTIST + ")" + "  ASC");

                cursor.moveToFirst();

                Map<String,Object> map = new HashMap<String,Object>();

                if (cursor.getCount() > 0){
                    do {
                    // Rows with a null id are skipped.
                    if(cursor.getString(0) != null) {
                      HashMap<String,Object> map1 = new HashMap<String,Object>();
                      map1.put("id", cursor.getString(0));
                      map1.put("src", cursor.getString(1));
                      // count 1 marks artists that already have a track among the loaded playlist
                      // pages.
                      if (plist_ar_ids.contains(cursor.getString(1))){
                      map1.put("count",1);
                      }else{
                      map1.put("count",0);
                      }
                      list_data_ar.add(map1);
                    }
                    }while(cursor.moveToNext());
                }
                cursor.close();

                    //listでmapにするときのキー
                    String[] from_template = new String[0];
                    //listでmapにするとき対応させるview
                    int[] to_template = new int[0];

                    //リストのフォーマット指定
                    ar_adapter = new ArtistListAdapter(PlayListConActivity.this.getBaseContext(), list_data_ar, R.layout.search_list_row, from_template, to_template, dialogWidth, dialogHeight);
            }

         return 123L;
        }

     /**
      *
      非同期処理の途中経過を表示したい場合などに、publishProgressメソッドを呼び出すとこのメソッドが最終的に呼ばれる。非同期処理中の表示更新を行える部分
      */
       @Override
       protected void onProgressUpdate(Integer... values) {
       Log.d(TAG, "onProgressUpdate - "+values[0]);
       }

       /**
        *非同期処理がキャンセルされた場合呼ばれる
         *
         */
       @Override
        protected void onCancelled() {
       Log.d(TAG, "onCancelled");
        }

        /**
        * ９非同期処理が終了したあとに呼ばれるメソッド。 非同期処理の最終的な結果を引数で受け取ることができる。
        * 結果のデータ型は、doInBackgroundの戻り値の型で返ってくる
        *
        */
        protected void onPostExecute(Long result) {

            //アーチスト一覧をリストに設定
        	listView_1.setAdapter(ar_adapter);

        	//Viewにレイアウトの内容で表示
        	AlertDialog.Builder builder = new AlertDialog.Builder(PlayListConActivity.this)
        	.setTitle(R.string.select_artist)
        	.setIcon(null)
        	.setView(view1)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener(){
		     @Override
		     public void onClick(DialogInterface dialog, int which){
                      // Both buttons restore button01. An artist tap does the same thing before it
                      // opens the track dialog.
                      button01.setText(getString(R.string.add_to));
                      button01.setEnabled(true);
		     }
              })
              .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialog, int which){ 
		  button01.setText(getString(R.string.add_to));
		  button01.setEnabled(true);
              }
              });
        	//AlertDialog作成
        	AlertDialog dialog = builder.create();
        	WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        	wmlp.gravity = Gravity.CENTER;//ダイアログを画面中央に表示
        	dialog.getWindow().setAttributes(wmlp);
        	dialog.show(); //AlertDialogを表示
            // Hides the spinner shown when the add button was pressed.
            searchBar1.setVisibility(View.INVISIBLE); //プログレスバー非表示

       }

        @Override
        public void onCancel() {
        }
    }



    class MyAsyncTask_s extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {

        // ログ用のTAG
        final String TAG = "MyAsyncTask";
        /**
         * Set only when page 0 returns no rows. onPostExecute then shows the empty-playlist text.
         */
        boolean empty = false;
        Cursor cursor;
        ProgressDialog dialog;
        /**
         * Rows of the current page, built in the background and appended to list_data_p on the UI
         * thread.
         */
        List<HashMap<String, Object>> result0;

        Context context;
        /**
         * Id of the playlist whose members are read.
         */
        long playlist_id;

        public MyAsyncTask_s(Context context, long playlist_id){
        this.context = context;
        this.playlist_id = playlist_id;
        }

        /**
        * タスクの開始直後に呼ばれる。
        *
        メインスレッドで処理される
        */
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute");
        }

        /**
        * ７非同期にバックグラウンド処理を行う。 非同期にしたい処理はここに書けばOK
        * この処理が終わると、自動的にタスクの終了処理(onPostExecute)が呼ばれる
        * 別スレッドで処理される
        */
        @Override
        protected Long doInBackground(String... params) {
        //プレイリストの曲を1ページ分取得
            synchronized (context) {
                // The offset is page_num * unit, so page 0 gives "0,25" and page 3 gives "75,25".
                String limit = page_num * unit+","+unit;
                Uri newuri;
                if (isGalaxy()) {
                    newuri = Uri.parse("content://media/external/audio/music_playlists/"+String.valueOf(playlist_id)+"/members");
                }else {
                    newuri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
                }
                String[] columns = new String[]{
                    MediaStore.Audio.Playlists.Members._ID,
                		MediaStore.Audio.Playlists.Members.AUDIO_ID,
                		MediaStore.Audio.Playlists.Members.ARTIST,
                		MediaStore.Audio.Playlists.Members.ALBUM,
                		MediaStore.Audio.Playlists.Members.TITLE,
                		MediaStore.Audio.Playlists.Members.DURATION,
                		MediaStore.Audio.Playlists.Members.DATA,
                		MediaStore.Audio.Playlists.Members.DATE_MODIFIED,
                		MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                		"composer"
                };
                // The limit clause is appended to the sort order, and rows come newest first by
                // member _id.
                cursor = resolver.query(newuri,
                    columns,
                    null,
                    null,
                    MediaStore.Audio.Playlists.Members._ID + " DESC limit " + limit
                );

                    result0 = new ArrayList<HashMap<String, Object>>();

                    HashMap<String, Object> map = new HashMap<String, Object>();

                    int audioidColumn ;
                    int titleColumn ;
                    int dataColumn ;
                    int albumColumn ;
                    int artistColumn ;

                    if (cursor.getCount() > 0){
                        cursor.moveToFirst();
                        // Columns are looked up by name, so their order in the columns array does
                        // not matter.
                        audioidColumn
                        = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        titleColumn
                        = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
                        dataColumn
                        = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
                        albumColumn
                        = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
                        artistColumn
                        = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()){
                            String audio_id = cursor.getString(audioidColumn);
                            String p_data = cursor.getString(dataColumn);
                            String p_title = cursor.getString(titleColumn);
                            String p_album = cursor.getString(albumColumn);
                            String p_artist = cursor.getString(artistColumn);
                            // Rows without a title are skipped, but they still count toward the
                            // page size checked below.
                            if (p_title != null){
                            	HashMap<String,Object> map1 = new HashMap<String,Object>();
                            	map1.put("id", audio_id);
                            	map1.put("uri", p_data);
                            	map1.put("src", p_title);
                            	map1.put("album", p_album);
                            	map1.put("artist", p_artist);
                            	result0.add(map1);
                            	// Ids and artists go into the shared lists used by both pickers.
                            	plist_au_ids.add(audio_id);
                            	plist_ar_ids.add(p_artist);
                            	play_list = true;
                            }
                            cursor.moveToNext();
                        }
                    } else {
                        // Only an empty first page means an empty playlist. An empty later page
                        // just ends the paging.
                        if (page_num == 0){
                            empty = true;
                        }
                    }


                // With 60 tracks, pages of 25, 25 and 10 set this on the third load. With exactly
                // 50, the third load returns 0 rows and sets it then.
                if (cursor.getCount() < unit){
                	data_end = true;
                }

            cursor.close();
            } 

            
             return 123L;
        }

        /**
        * （８）非同期処理の途中経過を表示したい場合などに、publishProgressメソッドを呼び出すとこのメソッドが最終的に呼ばれる。非同期処理中の表示更新を行える部分
        *
         *
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "onProgressUpdate - "+values[0]);
        }

        /**
         * （８）非同期処理がキャンセルされた場合呼ばれる
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "onCancelled");
        }

        /**
        * （９）非同期処理が終了したあとに呼ばれるメソッド。 非同期処理の最終的な結果を引数で受け取ることができる。
        * 結果のデータ型は、doInBackgroundの戻り値の型で返ってくる
        */
        protected void onPostExecute(Long result) {
            // list_data_p changes only here, on the UI thread, and the adapter is notified
            // afterwards.
            list_data_p.addAll(result0);
            // Later pages refresh the existing adapter and re-enable the load button. The first
            // page creates the adapter and shows the button.
            if (page_num > 0){
            il_adapter.notifyDataSetChanged();
            button_10.setEnabled(true);
            button_10.setText(getText(R.string.load));
            searchBar.setVisibility(View.INVISIBLE);
            }else{
            String[] from_template = new String[0];
            int[] to_template = new int[0];
            // Built with the context passed to this task. Later pages only append to list_data_p
            // and notify this adapter.
            il_adapter = new ImageListAdapter(context, list_data_p, R.layout.list_row, from_template, to_template, false, dialogWidth, dialogHeight,null, null, null, size, null);
            listView.setAdapter(il_adapter);
            button_10.setText(getText(R.string.load));
            button_10.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.INVISIBLE);
            }
            if (data_end){
                //footerを出さない
            	listView.removeFooterView(footer);
            }
            if (empty){
            	// Shows the empty-playlist message set in onCreate.
            	textview2.setVisibility(View.VISIBLE);
            }
            // Incremented only after a page is shown. The next task reads it as its offset; the load
            // button stays disabled until then, so no second load fetches the same page again.
            page_num = page_num + 1;
        }

        @Override
        public void onCancel() {
        }
    }

}
