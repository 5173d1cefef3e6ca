/*
 * Shows the device's media-store playlists in a paged list and lets the user create, rename,
 * delete and open them. onCreate reads the launch extras and preferences, adds a footer, and
 * starts MyAsyncTask for page 0. That task queries one page of playlists sorted by name, builds
 * row maps with id, name and member count, and records each name in plist_tit. Its onPostExecute
 * appends the rows to list_data, then creates or refreshes the adapter and advances page_num,
 * which the load button's later tasks use as the next offset. Create, rename and delete write
 * through the content resolver, then relaunch this activity and finish the current one so the list
 * reloads from the start. Every playlist helper picks its content URI through isGalaxy().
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
import android.provider.MediaStore.Audio.Playlists;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity whose fields are shared by the click handlers, the dialog callbacks and the inner
 * tasks; page_num, data_end, none_playlist, plist_tit and list_data carry paging state from one
 * load to the next.
 */
public class PlayListActivity extends Activity {

	/**
	 * Preferences file read in onCreate for the "size" and "list_ord" keys.
	 */
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	private static final String[] FILLED_PROJECTION_Artist = new String[] {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST,
		MediaStore.Audio.Artists.ARTIST_KEY,
		MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};
	private static final String[] FILLED_PROJECTION_Album = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ALBUM_ART,
		MediaStore.Audio.Albums.ALBUM_KEY,
		MediaStore.Audio.Albums.ARTIST,
		MediaStore.Audio.Albums.NUMBER_OF_SONGS,
	};
	/**
	 * Column order matters: doInBackground reads index 0 as the playlist id and index 1 as its
	 * name.
	 */
	private static final String[] FILLED_PROJECTION_Playlists = new String[] {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME,
	};

	private static final String[] FILLED_PROJECTION_Genres = new String[] {
		MediaStore.Audio.Genres._ID,
		MediaStore.Audio.Genres.NAME,
	};
	
	
	private static final String[] FILLED_PROJECTION_Playlists_row = new String[] {
		MediaStore.Audio.Playlists.Members.AUDIO_ID,
		MediaStore.Audio.Media.TITLE,
	};
	
	
	private int Id,dialogWidth,dialogHeight,posit,posit_app;
	private int number = 0,size,version=1;
	private String urlstring=null, album, artist, genre, song_title, S_genreId, dummy, item[];
	private StringBuffer sb;
	private String mov_url,mov_title,mov_imgurl;
	private MediaPlayer mp;
	private Button button01,button04,button_10,button1s, button_03, button_04;
	private AdView adView;
	private View footer;
	private TextView edittext_1,edittext_3,edittext_4,textview2,textView_1;

	private LinearLayout layout;
	private ListView listView, listView1;
	/**
	 * list_data backs pl_adapter for the playlist rows; list_data_p backs il_adapter in
	 * MyAsyncTask_songlist.
	 */
	private ArrayList<Map<String,Object>> list_data, list_data_p;
	private PlayListAdapter pl_adapter;
	private ImageListAdapter il_adapter;
	
	private SharedPreferences settings;
	private AlertDialog play;
	private NotificationManager mManager;
	private ProgressBar waitBar,searchBar,searchBar_s;
	
	private String pl_title, track_number;
	private StringBuilder filename;
	
	private SQLiteDatabase mDb;
	private ArrayAdapter<String> adapter1,adapter2,adapter_ord; 
	private Spinner spinner1,spinner2;
	/**
	 * Names of every playlist loaded so far, checked by the create dialog for duplicates; it only
	 * covers pages that have already been loaded.
	 */
	private ArrayList<String> plist_tit;
	private AlertDialog alertDialog;
	private ContentResolver resolver;
	
	/**
	 * Set from the launching intent's "cate", "dat" and "order" extras. doInBackground switches on
	 * item_order, but its switch has only a default branch, so every order value runs the same
	 * query.
	 */
	private String item_cate="",item_dat="";
	private int item_order=0;
	/**
	 * data_end turns true once a page returns fewer than unit rows; onPostExecute then removes the
	 * footer.
	 */
	private boolean first=false,first_app=false, first_ord=false, data_end=false;
	
	/**
	 * page_num counts finished loads, and the next query skips page_num * unit rows.
	 */
	private int page_num=0, playingnum;
	/**
	 * Set by MyAsyncTask_songlist once a member row with a title has been added; its onPostExecute
	 * builds the song adapter only then.
	 */
	private boolean play_list = false;
	/**
	 * Page size: each load asks for at most 25 playlists, and a page shorter than this marks the
	 * end of the data.
	 */
	private int unit=25;
	/**
	 * True only when the very first page comes back empty; onPostExecute then shows textview2.
	 */
	private boolean none_playlist=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.play_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Dialog size is 80% of the screen width and 60% of its height in pixels, e.g. 1080 x 1920
        // gives 864 x 1152; both values go to the list adapters.
        dialogWidth  = (int)(dm.widthPixels * 0.8);
        dialogHeight  = (int)(dm.heightPixels * 0.6);

        settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
        // "size" defaults to 1 and is passed on to ImageListAdapter by the song-list task.
        size = settings.getInt("size", 1);
        resolver =getContentResolver();

        Intent intents= getIntent();
        item_cate=intents.getStringExtra("cate");
        item_dat=intents.getStringExtra("dat");
        // The "order" extra falls back to the saved "list_ord" preference, and that falls back to
        // 0.
        item_order=intents.getIntExtra("order", settings.getInt("list_ord", 0));
        
        plist_tit = new ArrayList<String>();
       
        listView = (ListView)findViewById(R.id.listView1);
	
        button01 = (Button)findViewById(R.id.button1);
        button04 = (Button)findViewById(R.id.button4);
        
        textview2 = (TextView)findViewById(R.id.textView2);    
        layout = (LinearLayout)findViewById(R.id.layout1);
        
       
        // The footer is added before onPostExecute calls setAdapter, because older Android
        // versions reject footers added after an adapter is set. It holds no playlist, so it
        // takes no taps.
        footer = LayoutInflater.from(this).inflate(R.layout.footer, null, false);
        listView.addFooterView(footer, null, false);

        
        button_10 = (Button)findViewById(R.id.button10);
        searchBar = (ProgressBar)findViewById(R.id.progressBar1);
        
        // The load button, spinner and empty-list text stay hidden until the first page's
        // onPostExecute decides which of them to show.
        button_10.setText(getText(R.string.load));
		button_10.setVisibility(View.INVISIBLE);
		searchBar.setVisibility(View.INVISIBLE);
		textview2.setVisibility(View.INVISIBLE);
		
		list_data =  new ArrayList<Map<String,Object>>();
		
				
		// urlstring is still null here; doInBackground only logs message[0]. This first load runs
		// with page_num 0 and locks the activity itself.
		new MyAsyncTask(this).execute(urlstring);
        
        // Released in onDestroy.
        mp = new MediaPlayer();
        

        // Create-playlist button: opens a name dialog and inserts a new playlist, asking for
        // confirmation first when the name had to be adjusted.
        button01.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			
    	    	LayoutInflater factory = LayoutInflater.from(PlayListActivity.this);
    	        final View textEntryView = factory.inflate(R.layout.dialog, null);
    			textView_1 = (TextView)textEntryView.findViewById(R.id.editText1);

    			AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this)
    	        	.setTitle(R.string.playlist_add)
    	        	.setIcon(null)
    	        	.setView(textEntryView)
    	        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface dialog, int which) {

    	        			// An empty name is replaced by the my_list string. A name already in
    	        			// plist_tit gets the pl_copy suffix. Either change sets str, so the
    	        			// user must confirm before anything is inserted.
    	        			pl_title = textView_1.getText().toString();
    	        			
    	        			String str = null;
    	        			if(pl_title.equals("")){
    	        				pl_title=getText(R.string.my_list).toString();
    	        				str = getText(R.string.not_name).toString();
    	        			}
    	        			// This check runs after the empty-name default, so a defaulted name
    	        			// that already exists is also suffixed, and str is overwritten with
    	        			// the same-name message alone.
    	        			if(plist_tit.contains(pl_title)){
    	        				pl_title = pl_title+getText(R.string.pl_copy).toString();
    	        				str = getText(R.string.same_name).toString()+"\n\n"
   	        					+"\""+pl_title+getText(R.string.name_conf).toString();
    	        			}
    	
    	        			// With no adjustment the playlist is created at once.
    	        			if(str==null){
    	        				addPlaylist(pl_title, null, null);
        	        			
        	        			// After the insert the thread sleeps half a second. The activity
        	        			// then starts a fresh copy of itself and finishes, and the new
        	        			// instance queries again from page 0.
        	        			SystemClock.sleep(500);
        	        			Intent intent = new Intent(PlayListActivity.this, PlayListActivity.class);
        	        			startActivityForResult(intent,0);

        	        			PlayListActivity.this.finish();
    	        			}else{
    	        				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayListActivity.this);
    	        				alertDialogBuilder.setTitle(getText(R.string.pl_name_conf));
    	        				alertDialogBuilder.setMessage(str);
    	        				
    	        				// Confirming creates the playlist under the adjusted name and
    	        				// relaunches, just like the direct path.
    	        				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

    	        						public void onClick(DialogInterface dialog,int id) {
    	        					
    	        							addPlaylist(pl_title, null, null);
    	        	        			
    	        	        				SystemClock.sleep(500);
    	        	        				Intent intent = new Intent(PlayListActivity.this, PlayListActivity.class);
    	        	        				startActivityForResult(intent,0);
    	        	        			
    	        	        				PlayListActivity.this.finish();
    	        							}

    	        							
    	        					});
    	        				// Cancel closes the confirmation and inserts nothing.
    	        				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

    	        						public void onClick(DialogInterface dialog,int id) {
    	        							}

    	        							
    	        					});
    	        				
    	        				 alertDialogBuilder.setCancelable(true);
    	        				 alertDialog = alertDialogBuilder.create();
    	        				 alertDialog.show();
    	        	        
    	        			}
    	        			
    	        		}
    	        	})
    	        	.setNegativeButton(getText(R.string.cancel),new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface dialog, int which){}
    	        		
    	        	});
    			AlertDialog dialog_add = builder.create();

    			// The dialog window is centred both ways before it is shown.
    			WindowManager.LayoutParams wmlp = dialog_add.getWindow().getAttributes();
    			wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    			dialog_add.getWindow().setAttributes(wmlp);
    			dialog_add.show();
    		}
    	});		
		
        button_10.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			// Each press starts another load. The button is disabled, its label cleared and the
    			// spinner shown until onPostExecute restores them, so no second press loads the same
    			// page before page_num moves on.
    			new MyAsyncTask(getBaseContext()).execute(urlstring);
    			// The task above was given getBaseContext(), so, unlike the first load, it locks
    			// the base context in doInBackground.
    			button_10.setEnabled(false);
    			button_10.setText("");
    			searchBar.setVisibility(View.VISIBLE);
    		}
    	});
	
    // Row maps carry the playlist name under "src" and its id string under "id". Both are passed
    // to PlayListConActivity, and this activity finishes.
    listView.setOnItemClickListener(
			    new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		
						ListView listView = (ListView) parent;
		
						Map<String,Object> item = (Map<String, Object>) listView.getItemAtPosition(position);				
    					Intent intent = new Intent(PlayListActivity.this, PlayListConActivity.class);
    					intent.putExtra("p_list_name",(item.get("src")).toString()); 	
    					intent.putExtra("p_list", item.get("id").toString());
              			startActivity(intent);
    
    					PlayListActivity.this.finish();
    				}});
	
    
    // A long press offers two actions: index 0 renames the playlist and index 1 deletes it.
    listView.setOnItemLongClickListener(
    		new AdapterView.OnItemLongClickListener(){
    			
    		public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
			
    			ListView listView = (ListView) parent;
    			final Map<String,Object> item = (Map<String, Object>) listView.getItemAtPosition(position);
    			
    			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
    			items.add(getText(R.string.edit).toString());
    			items.add(getText(R.string.del_pl).toString());
    			final CharSequence[] array = items.toArray(new CharSequence[items.size()]);
    	
    	
    			AlertDialog.Builder alertDialogBuilderinner = new AlertDialog.Builder(PlayListActivity.this);
				alertDialogBuilderinner.setTitle(getText(R.string.edit).toString());
				alertDialogBuilderinner.setItems(array, new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog,int which) {
			
						// The row is looked up again from the parent and position captured by the
						// long-press handler; its "id" string must parse as an int, or parseInt
						// throws.
						ListView listView = (ListView) parent;
						Map<String,Object> item = (Map<String, Object>) listView.getItemAtPosition(position);	
						final int p_id = Integer.parseInt(item.get("id").toString());	
			
						switch(which) {
						case 0:
							
							LayoutInflater factory = LayoutInflater.from(PlayListActivity.this);
							final View textEntryView = factory.inflate(R.layout.dialog, null);
							
				    		textView_1 = (TextView)textEntryView.findViewById(R.id.editText1);
				    		// The name field starts with the playlist's current name.
				    		textView_1.setText((item.get("src")).toString());
				    		
				    		AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this)
					        	.setTitle(R.string.playlist_add)
					        	.setIcon(null)
					        	.setView(textEntryView)
					        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        		public void onClick(DialogInterface dialog, int which) {
					        			
					        			// The text is written as entered, with no empty-name or
					        			// duplicate handling, and the activity then relaunches as
					        			// it does after a create.
					        			updatePlaylist(p_id, textView_1.getText().toString());
							        	
								        SystemClock.sleep(500);
								        Intent intent = new Intent(PlayListActivity.this, PlayListActivity.class);
								        startActivityForResult(intent, 0);
							        	
								        PlayListActivity.this.finish();
					        		}
					        	})
					        	.setNegativeButton(getText(R.string.cancel),new DialogInterface.OnClickListener() {
					        		public void onClick(DialogInterface dialog, int which){}
					        		
					        	});
				    		AlertDialog dialog_edit = builder.create();
				    		 
				    		WindowManager.LayoutParams wmlp = dialog_edit.getWindow().getAttributes();
				    		wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				    		dialog_edit.getWindow().setAttributes(wmlp);
				    		dialog_edit.show();
				    		

							
							break;
						case 1:
				
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayListActivity.this);
							alertDialogBuilder.setTitle(getText(R.string.del_pl).toString());
				        	alertDialogBuilder.setMessage(getText(R.string.conf_del_pl).toString());
				        	alertDialogBuilder.setPositiveButton(getText(R.string.ok).toString(),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
				        		SdLog.put("ok");
				        		ContentResolver bn = PlayListActivity.this.getContentResolver();
				        		SdLog.put("ok");
				        		
				        		Uri uri = null;
				        		// The delete uses the same URI choice as updatePlaylist.
				        		if (isGalaxy()) {
				        			uri = Uri.parse("content://media/external/audio/music_playlists");
				        		} else {
				        			uri = Playlists.EXTERNAL_CONTENT_URI;
				        		}
				        		
				        		SdLog.put("ok");
				        		
				        		String s[] = new String[1];
				        		SdLog.put(uri.toString());
				        		s[0]=Integer.toString(p_id);
				        		SdLog.put(s[0]);
				        		// Removes the single row whose _id equals p_id, which is passed as
				        		// a bound selection argument.
				        		bn.delete(uri, Playlists._ID + " = ?" , s);
				    			SdLog.put("ok");
				    			// Waits one second before relaunching; an interrupt only prints
				    			// the stack trace, and the relaunch still goes ahead.
				    			try {
									Thread.sleep(1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
				    			Intent intent = new Intent(PlayListActivity.this , PlayListActivity.class);
				        		startActivityForResult(intent, 0);

				        		PlayListActivity.this.finish();
							}});
							alertDialogBuilder.setNegativeButton(getText(R.string.cancel).toString(),new DialogInterface.OnClickListener() {
        
							public void onClick(DialogInterface dialog,int which) {
							}});
        	
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
							

							break;
						}
                
					}});
		    	alertDialogBuilderinner.setCancelable(true);
				AlertDialog alertDialoginner = alertDialogBuilderinner.create();
				alertDialoginner.show();
				// Returning true consumes the long press, so the item click handler does not also
				// open the playlist.
				return true;
    	}
    });
    
    

    }

	public void onUserLeaveHint() {

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the MediaPlayer created in onCreate.
		mp.release();
		
		
	}
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	/**
	 * On a back-key press this activity finishes, and the event is still passed to the superclass.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction()==KeyEvent.ACTION_DOWN) {
		      switch (event.getKeyCode()) {
		      	case KeyEvent.KEYCODE_BACK:
		      		Intent intent_b = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                
		            PlayListActivity.this.finish();
		            break;
		      }
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	 @Override
	 public void onPause(){ 
		 super.onPause(); 
	 }
	 
	 
 	
	// Galaxy devices keep playlists under a separate content URI
	public boolean isGalaxy()
	{
	   // The match is a case-sensitive substring test on Build.MODEL; each playlist helper below
	   // branches on its result.
	   return Build.MODEL.contains("Galaxy");
	}

	/**
	 * Inserts one playlist row named pl_title. On the alternate URI it also writes images_id,
	 * which is the id parsed from uri_thr, or -1 when uri_thr is null, and an empty thumbnail_uri.
	 * A failure is only logged, never reported to the caller.
	 */
	public void addPlaylist(String pl_title, Uri uri_thr, String thr) {
		Uri uri = null;
		ContentValues fields;
		
		ContentResolver resolver = this.getContentResolver();
		
		if (isGalaxy()) {
			uri = Uri.parse("content://media/external/audio/music_playlists");
			int num = -1;
			if (uri_thr != null)
				num = (int)ContentUris.parseId(uri_thr);
			fields = new ContentValues();
			fields.put(Playlists.NAME, pl_title);
			fields.put("images_id", num);
			fields.put("thumbnail_uri", "");
		} else {
			uri = Playlists.EXTERNAL_CONTENT_URI;
			fields = new ContentValues();
			fields.put(Playlists.NAME, pl_title);
		}

		// A failure is a null result URI or a parsed id of -1.
		Uri newPlaylist = resolver.insert(uri, fields);
		int ret = -1;
		if (newPlaylist == null) {
			Log.d("test", "fail add playlist : " + pl_title + ", is null");
		} else {
			ret = (int)ContentUris.parseId(newPlaylist);
			if (ret == -1) {
				Log.d("test", "fail add playlist : " + pl_title + ", " + newPlaylist.toString());
			} else {
				Log.d("test", "add playlist : " + pl_title + "," + ret);
			}
		}
	}
	
	/**
	 * Renames the playlist whose _id equals id. Any result other than exactly one changed row is
	 * logged as a failure.
	 */
	public void updatePlaylist(int id, String pl_title) {
		Uri uri = null;
		ContentValues fields;
		ContentResolver resolver = this.getContentResolver();
		if (isGalaxy()) {
			uri = Uri.parse("content://media/external/audio/music_playlists");
		} else {
			uri = Playlists.EXTERNAL_CONTENT_URI;
		}
		SdLog.put(uri.toString());
	
		fields = new ContentValues(1);
		fields.put(Playlists.NAME,pl_title);
		String[] s = new String[1];
		s[0] = Integer.toString(id);
		SdLog.put(s[0]);
		int ret = resolver.update(uri,fields,Playlists._ID + " = ?" , s);
		if (ret != 1) {
			Log.d("test", "fail update playlist : " + pl_title + ", " + ret);
		} else {
			Log.d("test", "update playlist : " + pl_title + ", " + ret);
		}
	}

	/**
	 * Queries max(play_order) over the playlist's members. Example: play orders 1, 2 and 5 give 5,
	 * so addMusicToPlaylist writes 6. Returns -1 when the query gives no cursor.
	 */
	public int getUserListMaxPlayOrder(int playlist_id) {
		int i;
		
		ContentResolver resolver = this.getContentResolver();
		String[] columns = new String[] {" max(play_order)"};
		Uri newuri = null;
		if (isGalaxy()) {
			newuri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
		} else {
			newuri = Playlists.Members.getContentUri("external", playlist_id);
		}
		String selection = Playlists.Members.PLAYLIST_ID + " = " + playlist_id;
		Cursor cursorinner =resolver.query(newuri, columns, selection, null, null);
		
		if(cursorinner!=null){
			cursorinner.moveToFirst();
			
			i = cursorinner.getInt(0);
			cursorinner.close();
		} else i = -1;
		return i;
	}

	/**
	 * Counts the playlist's member rows through the cursor size, or returns -1 when the query
	 * gives no cursor. doInBackground stores this value as each row's "count".
	 */
	public int getUserListCount(int playlist_id) {
		int i;
		
		ContentResolver resolver = this.getContentResolver();
		String[] columns = new String[] {" audio_id"};
		Uri newuri = null;
		if (isGalaxy()) {
			newuri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
		} else {
			newuri = Playlists.Members.getContentUri("external", playlist_id);
		}
		String selection = Playlists.Members.PLAYLIST_ID + " = " + playlist_id;
		Cursor cursorinner =resolver.query(newuri, columns, selection, null, null);
		
		if(cursorinner!=null){
			cursorinner.moveToFirst();
			
			i = cursorinner.getCount();
			cursorinner.close();
		} else i = -1;
		return i;
	}
	
	/**
	 * Appends a track at the end of the playlist, with play order max + 1, or 0 when the max query
	 * returned -1. On the alternate URI the member is identified by file path and hash; otherwise
	 * it is identified by AUDIO_ID.
	 */
	public void addMusicToPlaylist(int playlist_id, int track_id, String filename, int file_hash) {
		ContentResolver resolver = this.getContentResolver();
		ContentValues fields = new ContentValues();
		if (resolver != null) {
			
			fields.put(Playlists.Members.PLAY_ORDER, (getUserListMaxPlayOrder(playlist_id)+1));
			Uri uri = null;
			if (isGalaxy()) {
				uri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
				fields.put("audio_data", filename);
				fields.put("audio_data_hashcode", file_hash);
			} else {
				uri = Playlists.Members.getContentUri("external", playlist_id);
				fields.put(Playlists.Members.AUDIO_ID, track_id);
			}
			Uri newMember = resolver.insert(uri, fields);
			if (newMember == null) {
			Log.d("test", "fail add music : " + playlist_id + ", " + track_id + ", is null");
			} else {
			int ret = (int)ContentUris.parseId(newMember);
			if (ret == -1) {
				Log.d("test", "fail add music : " + playlist_id + ", " + track_id + ", " + newMember.toString());
			} else {
				Log.d("test", "add music : " + playlist_id + ", " + track_id + ", " + newMember.toString());
			}
			}
		}
	}

	/**
	 * Deletes the members whose _id values are listed in index.
	 */
	public void removeMusicFromPlaylists(int playlist_id, int[] index) {
		Uri uri = null;
		if (isGalaxy()) {
			uri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
		} else {
			uri = Playlists.Members.getContentUri("external", playlist_id);
		}
		removeItems(uri,index);
	}

	/**
	 * Deletes the playlists whose _id values are listed in index.
	 */
	public void removePlaylists(int[] index) {
		Uri uri = null;
		if (isGalaxy()) {
			uri = Uri.parse("content://media/external/audio/music_playlists");
		} else {
			uri = Playlists.EXTERNAL_CONTENT_URI;
		}
		removeItems(uri,index);
	}

	/**
	 * Builds an IN list from the ids, e.g. {3, 7, 9} gives "_id IN(3, 7, 9)", and deletes the
	 * matching rows. When uri or index is null, nothing is deleted.
	 */
	protected void removeItems(Uri uri, int[] index) {
		ContentResolver resolver = this.getContentResolver();
		if (uri != null && index != null) {
			String of = new String("_id IN(");
			for (int i = 0; i < index.length; ++i) {
				of += index[i];
				if (i < (index.length - 1)) of += ", ";
			}
			of += ")";
			resolver.delete(uri, of, null);
		}
	}
	
	 
	/**
	 * Pair of an Integer key and its String label.
	 */
	public class KeyValuePair extends Pair<Integer, String> {
		public KeyValuePair(Integer f, String s) {
			super(f, s);
		}

		public Integer getKey() {
			return first;
		}

		public String getValue() {
			return second;
		}
	}

	/**
	 * Array adapter that displays only each pair's label, in both the closed view and the
	 * drop-down view.
	 */
	public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {
			
		public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
			
		public KeyValuePairArrayAdapter(Context context, int textViewResourceId,
				List<KeyValuePair> objects) {
			
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView)super.getView(position, convertView, parent);
			v.setText(getItem(position).getValue());
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView)super.getDropDownView(position, convertView, parent);
			v.setText(getItem(position).getValue());
			return v;
		}	
		
		/**
		 * Returns the first position whose key equals key, or -1. Example: keys [4, 9, 9] and key
		 * 9 give 1.
		 */
		public int getPosition(int key) {
			int index = -1;
			for (int i = 0; i < getCount(); ++i) {
				if (getItem(i).getKey().intValue() == key) {
					index = i;
					break;
				}
			}
			return index;
		}
	}
	

	/**
	 * Loads playlists into rows on a background thread. onPostExecute then appends them to
	 * list_data, updates the list and the load button, and it moves page_num on by one.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {

		final String TAG = "MyAsyncTask";
		ProgressDialog dialog;
		Context context;
		/**
		 * Buffer for this task's rows. It is filled on the background thread and merged into
		 * list_data only in onPostExecute.
		 */
		ArrayList<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
		
		
		public MyAsyncTask(Context context) {

			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");

		}
		
		@Override
		protected Long doInBackground(String... message) {
			
			// Loads that share the same context object run one at a time, because each appends to
			// plist_tit.
			synchronized (context) {
	
				Log.d(TAG, "doInBackground - " + message[0]);
						
						// Builds the LIMIT window as offset,count. Example: page_num 2 with unit
						// 25 gives "50,25", which skips 50 rows and takes the next 25.
						String count = String.valueOf(page_num * unit) + "," + String.valueOf(unit); 
						 
								switch(item_order){
								
								default:
									
									ContentResolver bn = context.getContentResolver();
									Uri thisUri = null;
									if (isGalaxy()) {
										thisUri = Uri.parse("content://media/external/audio/music_playlists");
									} else {
										thisUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
									}
									// Rows come back sorted by name in ascending order, one page window at a time.
									Cursor cursor_buf =resolver.query(thisUri, FILLED_PROJECTION_Playlists, null, null, "NAME  ASC limit " + count);
							
									HashMap< String , Object > item_ ;
							
									// An empty page ends paging; when it is the first page, it
									// also flags that no playlists exist.
									if(cursor_buf.getCount()<1){
										if (page_num == 0) none_playlist = true;
										data_end = true;
									}else{

										cursor_buf.moveToFirst();	
										int count_ = cursor_buf.getCount();	


										if (count_ > 0) {
											do{
												// Rows with a null id are skipped. Every kept row
												// costs one more query in getUserListCount.
												if(cursor_buf.getString(0)!= null){
										
													item_ = new HashMap< String , Object >();
													item_.put("id",cursor_buf.getString(0));
													item_.put("src",cursor_buf.getString(1));
													item_.put("count", String.valueOf(getUserListCount(Integer.parseInt(cursor_buf.getString(0)))));
										
													// Names are collected on the background thread, and
													// the create dialog reads them later on the main
													// thread.
													plist_tit.add(cursor_buf.getString(1));
													rows.add(item_);
							
												
												}
											}while(cursor_buf.moveToNext());	
										}
										// A short page marks the end. When the last page holds
										// exactly 25 rows, data_end is set only by the next load,
										// which returns no rows.
										if (cursor_buf.getCount() < unit) data_end = true;
									}
									cursor_buf.close();
									break;
							}
		
			}
			return 123L;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.d(TAG, "onProgressUpdate - " + progress[0]);
		}
		
		@Override
		protected void onCancelled() {
			Log.d(TAG, "onCancelled");
		}
		@Override
		protected void onPostExecute(Long result) {
			
			// The rows are added to the adapter's list here, on the main thread.
			list_data.addAll(rows);
			// Only the first page creates the adapter over list_data. Later pages notify it, restore the
			// button and its label and hide the spinner.
			if (page_num > 0) {
				// Later pages only refresh the existing adapter and re-enable the load button.
				pl_adapter.notifyDataSetChanged();
				button_10.setEnabled(true);
				button_10.setText(getText(R.string.load));
				searchBar.setVisibility(View.INVISIBLE);
			} else {

				
				String[] from_template = new String[] {};
				int[] to_template = new int[] {};
				// The first page creates the adapter over list_data itself, so later appends show
				// up after notifyDataSetChanged.
				pl_adapter = new PlayListAdapter(
						context, list_data,
						R.layout.playlist_row,
						from_template,
						to_template,
						dialogWidth,
						dialogHeight);

				listView.setAdapter(pl_adapter);
				button_10.setText(getText(R.string.load));
				button_10.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.INVISIBLE);
			}			
			
			listView.requestFocus();
			
			// The footer is removed once there is nothing more to load.
			if (data_end) listView.removeFooterView(footer);
			if(none_playlist) textview2.setVisibility(View.VISIBLE);
			
			// page_num is incremented after the branch above, so that branch sees 0 only on the
			// first completion.
			page_num ++;
			
		
		}
		
		
		public void onCancel() {

	    }
				
	}	
	
		/**
		 * Loads every member of playlist_id into list_data_p and shows them in listView1.
		 * list_data_p, listView1, searchBar_s and button1s must already be set before execute,
		 * because the task uses them directly.
		 */
		class MyAsyncTask_songlist extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {

			final String TAG = "MyAsyncTask";
			ProgressDialog dialog;
			Context context;
			long playlist_id;		
			
			
			public MyAsyncTask_songlist(Context context, long playlist_id) {

				this.context = context;
				this.playlist_id = playlist_id;
			}

			@Override
			protected void onPreExecute() {
				Log.d(TAG, "onPreExecute");
	
			}
			
			@Override
			protected Long doInBackground(String... message) {
				
				synchronized (context) {
					
					Uri newuri = null;
					if (isGalaxy()) {
						newuri = Uri.parse("content://media/external/audio/music_playlists/" + String.valueOf(playlist_id) + "/members");
					} else {
						// Both URI forms address the members of the single playlist given by
						// playlist_id.
						newuri = Playlists.Members.getContentUri("external", playlist_id);
					}
						String[] columns= new String[]{Playlists.Members._ID, Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.ARTIST, 
								MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, 
								MediaStore.Audio.Media.DATE_MODIFIED, Playlists.Members.PLAY_ORDER, MediaStore.Audio.Media.COMPOSER};
							
						Cursor cursorinner =resolver.query(newuri, columns, null, null, null);
						if(cursorinner != null){
							cursorinner.moveToFirst();
							String p_id;	
							String p_title,p_data,p_album,p_artist;
							HashMap<String , Object> item_;
										
							// Column indexes are looked up by name, so they do not depend on the
							// order of the projection.
							int audioidColumn = cursorinner.getColumnIndex(Playlists.Members.AUDIO_ID);
							int titleColumn = cursorinner.getColumnIndex(MediaStore.Audio.Media.TITLE);
							int dataColumn = cursorinner.getColumnIndex(MediaStore.Audio.Media.DATA);
							int albumColumn = cursorinner.getColumnIndex(MediaStore.Audio.Media.ALBUM);
							int artistColumn = cursorinner.getColumnIndex(MediaStore.Audio.Media.ARTIST);

							cursorinner.moveToFirst();
										
							// Walks every member row; rows with a null title are skipped and do
							// not set play_list.
							while (cursorinner.isAfterLast() == false) {
								p_id = cursorinner.getString(audioidColumn);
								p_data = cursorinner.getString(dataColumn);
										
								p_title = cursorinner.getString(titleColumn);
								p_album = cursorinner.getString(albumColumn);
								p_artist = cursorinner.getString(artistColumn);
								item_ = new HashMap<String, Object>() ;
								
								if(p_title != null){
									item_.put("id", p_id);
									item_.put("uri", p_data);
									item_.put("src", p_title);
									item_.put("album", p_album);
									item_.put("artist", p_artist);
									list_data_p.add(item_);
									play_list=true;
								}
								cursorinner.moveToNext();
							}
							
							cursorinner.close();
						}
				
				
				}
				return 123L;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				Log.d(TAG, "onProgressUpdate - " + progress[0]);
			}
			
			@Override
			protected void onCancelled() {
				Log.d(TAG, "onCancelled");
			}
			@Override
			protected void onPostExecute(Long result) {
			
				// The song adapter is built only when at least one row was added. The spinner is
				// hidden and button1s is shown in either case.
				if(play_list){	
		
					String[] from_template = new String[] {};
					int[] to_template = new int[] {};
					il_adapter = new ImageListAdapter(
							context, list_data_p,
							R.layout.list_row,
							from_template,
							to_template,
							false,
							dialogWidth,
							dialogHeight,
							null,
							null,
							null,
							size,
							null);
					
					listView1.setAdapter(il_adapter);
					listView1.requestFocus();						
					
					
				}
				searchBar_s.setVisibility(View.INVISIBLE);
					
					button1s.setVisibility(View.VISIBLE);
			}
			
			
			public void onCancel() {

		    }
					
		}

}
