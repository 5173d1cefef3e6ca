/*
 * Folder browser for choosing a save directory, kept in preferences under "set_save_fold" when the
 * "setedit" extra is true and under "save_fold" otherwise. The current path comes from that
 * preference, defaulting to the external storage root plus "/", and only its non-file entries are
 * listed. Tapping an entry, or the up button, commits a new path and restarts the activity, so the
 * preference itself carries the browsing position between restarts. The confirm button saves the
 * current path, sets globals.folder, and opens SetEditActivity or MainActivity according to the
 * same extra.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Select_folder extends Activity {
	private Button button01,button02;
	private ListView lv;
	private TextView textView1;
	private String path;	
	private Globals globals;
	private SQLiteDatabase mDb;//使用するデータベースの値
	/**
	 * Chooses both the preference key that is read and written and the screen that confirm and
	 * Back return to; it is re-sent on every restart so the choice persists.
	 */
	private boolean set_edit;
    public SharedPreferences settings;
	private SharedPreferences.Editor editor;
    public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_folder);
	    globals=((Globals)this.getApplication());
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Activity.MODE_MULTI_PROCESS);	
	    editor = settings.edit();
	    //インテントのset処理
	    Intent intent_get = getIntent();
		set_edit = intent_get.getBooleanExtra("setedit", false);
		if(set_edit){
			path=settings.getString("set_save_fold",
					Environment.getExternalStorageDirectory().toString() + "/");
		}else{
			path=settings.getString("save_fold",
					Environment.getExternalStorageDirectory().toString() + "/");
		}
	    textView1 = (TextView) findViewById(R.id.textView1);
		button01 = (Button) findViewById(R.id.button1);
		button02 = (Button) findViewById(R.id.button2);
		lv = (ListView) findViewById(R.id.listView1);
		textView1.setText(getText(R.string.fold_now) + path);
		// listFiles can return null, for example when the path is not a readable directory, and
		// the list then stays empty.
		final File dir = new File(path);
		final File[] files = dir.listFiles();
		 
		 
		 List<String> list = new ArrayList<String>();
		 if (files != null){
			 for(int i=0; i<files.length;i++) {
				 // Every entry that is not a regular file is listed, so the list shows sub-folders
				 // only.
				 if (!files[i].isFile())
				 list.add(files[i].getName());
			 }
		 }
		 
		 final ArrayAdapter<String> adapter = new ArrayAdapter<String>
		   (Select_folder.this, android.R.layout.simple_list_item_1, list);
		 lv.setAdapter(adapter);
		 lv.setOnItemClickListener(new ListView.OnItemClickListener(){
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		      final String text = (String) parent.getItemAtPosition(position);
		      //保存ファイルの保存を変える処理
		      if(set_edit){
		    	  // Stored paths always end in "/", so appending the name and "/" yields the child
		    	  // folder in the same form, e.g. "/sdcard/" plus "Music" gives "/sdcard/Music/".
		    	  editor.putString("set_save_fold",path + text + "/");
		      }else{
		    	  editor.putString("save_fold",path + text + "/");
		      }
		      editor.commit();
		      Intent intent=new Intent(Select_folder.this,Select_folder.class);
		      intent.putExtra("setedit", set_edit);
		      startActivity(intent);
		      Select_folder.this.finish();
		     }
		 });
		// The current path is saved only when this button is pressed; the folder taps above also
		// save it, but they restart this screen instead of leaving.
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
			  globals.folder=true;
		      if(set_edit){
		    	  editor.putString("set_save_fold",path);
			      Intent intent = new Intent(Select_folder.this,SetEditActivity.class);
			      startActivity(intent);
		      }else{
		    	  editor.putString("save_fold",path);
			      Intent intent = new Intent(Select_folder.this,MainActivity.class);
			      startActivity(intent);
		      }
		      editor.commit();
		      Select_folder.this.finish();
			}
	    });
		
		button02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Rebuilds the path without its last segment. For "/a/b/c/" the split gives
			   // ["","a","b","c"], and the loop runs i=1..2 to produce "/a/b/". For "/" the split
			   // gives an empty array, so the result stays "/".
			   String[] paths = path.split("/");	
			   String up_path = "/";
			   for(int i = 1; i < paths.length - 1; ++i){
				   up_path += paths[i] + "/";
			   }

			   if(set_edit){
			   	   editor.putString("set_save_fold",up_path);
			   }else{
		       	   editor.putString("save_fold",up_path);
			   }
		       editor.commit();
			   Intent intent=new Intent(Select_folder.this,Select_folder.class);
			   intent.putExtra("setedit", set_edit);
			   startActivity(intent);
			   Select_folder.this.finish();
			}
	    });		
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getAction()) {
			case KeyEvent.ACTION_DOWN:
					switch(event.getKeyCode()) {
						// On the key-down of Back this returns to SetEditActivity or MainActivity
						// without saving anything, finishes, and still passes the event on.
						case KeyEvent.KEYCODE_BACK:
							if(set_edit){
						         Intent intent = new Intent(this, SetEditActivity.class);
							     startActivity(intent);
							}else{
						         Intent intent = new Intent(this, MainActivity.class);
							     startActivity(intent);
							}
						     finish();
							return super.dispatchKeyEvent(event);
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}
}
