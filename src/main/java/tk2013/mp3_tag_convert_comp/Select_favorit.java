/*
 * Shows the saved favourites from favorit_list, listing each src label in _id order, and lets the
 * user rename or delete an entry through a dialog. While the cursor is read, the labels go into
 * the adapter list and the uri values go into favorits_uri at the same index, so a clicked
 * position selects the matching uri. Updates and deletes are keyed by that uri, after which the
 * screen restarts itself to reload the list. Back always returns to MainActivity, and interstitial
 * ads are created, reloaded after each close and shown only when the "free_comp" preference is
 * false.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class  Select_favorit extends Activity {
	private ListView lv;
	private Globals globals;
	private SQLiteDatabase mDb;//使用するデータベースの値
	/**
	 * Parallel to the adapter list: index i holds the uri of the row shown at list position i. It
	 * stays null when the table is empty, but then there is no item to click.
	 */
	private String[] favorits_uri;
    public SharedPreferences settings;
    public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    private InterstitialAd mInterstitialAd;
	
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    
		//設定ファイルを開く
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Activity.MODE_MULTI_PROCESS);
		//有料広告無しの場合は広告を出す処理
		if (!settings.getBoolean("free_comp", false)){
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			requestNewInterstitial();
		}
		//データベースつなげる処理
		MemoOpenHelper helper = new MemoOpenHelper(this);
		// A writable database is tried first; if that throws SQLiteException a read-only handle is
		// used, and the update and delete below need the writable one.
		try{
			mDb = helper.getWritableDatabase();			
		}catch(SQLiteException e){
			mDb = helper.getReadableDatabase();
		}			
		setContentView(R.layout.select_favorit);
	    globals=((Globals)this.getApplication());
		lv = (ListView) findViewById(R.id.listView1);
	    List<String> list = new ArrayList<String>();
		final String CREATE_TABLE = "create table IF NOT EXISTS" +
				" backup_list (_id integer primary key autoincrement, " +
				"path text not null);";	
		mDb.execSQL(CREATE_TABLE);
		SdLog.put("ok");
		//広告が閉じられたら次の広告を読み込む
		if (!settings.getBoolean("free_comp", false)){
			mInterstitialAd.setAdListener(new AdListener(){	
				@Override
				public void onAdClosed(){
					Select_favorit.this.requestNewInterstitial();
				}
		    });
		}
		
		//データベースからリストの項目を展開するメソッド
		Cursor cc0 = mDb.query(
				"favorit_list",									  //検索対象テーブル
				new String[] {"_id","src","uri"}, //フィールドのコレクション(出力対象)
				null,					//where句指定
				null,						//where句の?置換文字指定
				null,	//group by文指定
				null,						//having文指定
				"_id ASC",					//order by文指定
				null);   //limit句指定
		
		if(cc0 != null){
			SdLog.put("ok");
			if(cc0.getCount() > 0){
				// The array is sized from the row count, so the counter below can never run past
				// its end while the cursor is walked once.
				favorits_uri =new String[cc0.getCount()];
				cc0.moveToFirst();
				int favorit_i=0;
				SdLog.put("ok");
				do {
					list.add(cc0.getString(1));
					favorits_uri[favorit_i]=cc0.getString(2);
					++favorit_i;
					SdLog.put("ok");
				}while(cc0.moveToNext());
			}
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String> (Select_favorit.this,
	      android.R.layout.simple_list_item_1, list);
	    lv.setAdapter(adapter); 
	    
		//リストに対する操作
	    lv.setOnItemClickListener(new ListView.OnItemClickListener(){
	     @Override
	     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	      final String file_name = (String) parent.getItemAtPosition(position);
	      final View view3 = LayoutInflater.from(Select_favorit.this).inflate(
					R.layout.dialog_favorit, null);
	      // The dialog puts the current label into an editable field and the uri into a plain text
	      // view; only the label can be changed.
	      final TextView edittext_0 = (TextView) view3.findViewById(R.id.editText1);
	      final TextView textview_1 = (TextView) view3.findViewById(R.id.TextView1);
	      edittext_0.setText(file_name);
	      textview_1.setText(favorits_uri[position]);
	      edittext_0.setFocusableInTouchMode(true);
	      // The uri is captured here because the button listeners run later and need to know which
	      // row to change.
	      final String target = favorits_uri[position]; 
		  
		  AlertDialog.Builder builder = new AlertDialog.Builder(Select_favorit.this).setTitle(R.string.search)
		  .setIcon(null).setView(view3)
		  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						//更新する処理
						ContentValues values = new ContentValues();
						// The new label is taken from the field exactly as typed, empty text
						// included.
						values.put("src",edittext_0.getText().toString());
						// Only the row with exactly this uri is changed. The same applies to the
						// delete below.
						mDb.update("favorit_list", values, "uri = ?", new String[]{ target });
				        // Restarting the activity rereads the table so the list shows the new
				        // label; no extras are needed because this screen reads none.
				        Intent intent=new Intent(Select_favorit.this,Select_favorit.class);
						startActivity(intent);
						Select_favorit.this.finish();
					}
		  })
		  .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				    //削除処理
				    mDb.delete("favorit_list",
		            		"uri = ?",
		            		new String[] { target });	
			        //アクティビティの更新
		        	Intent intent=new Intent(Select_favorit.this,Select_favorit.class);
					startActivity(intent);
					Select_favorit.this.finish();
			    }
		  })
		  .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {	      
	          }
		  });
	      
		  AlertDialog dialog_up = builder.create();
		  WindowManager.LayoutParams wmlp = dialog_up.getWindow().getAttributes();
		  wmlp.gravity = Gravity.CENTER;
		  dialog_up.getWindow().setAttributes(wmlp);
		  dialog_up.show();
										          														          
	     }
	    });
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getAction()) {
			case KeyEvent.ACTION_DOWN:
					switch(event.getKeyCode()) {
						case KeyEvent.KEYCODE_BACK:
					         // On the key-down of Back this opens MainActivity and finishes, then
					         // still passes the event on; any other key goes to the superclass.
					         Intent intent = new Intent(this, MainActivity.class);
						     startActivity(intent);
						     this.finish();
							return super.dispatchKeyEvent(event);
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	//広告を読み込むメソッド
	private void requestNewInterstitial(){
		String deviceId = getDeviceID(this.getBaseContext());
		try {
			byte[] bytes = deviceId.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes2 = md5.digest(bytes);
			String result = new BigInteger(1, bytes2).toString(16);
		} catch (Exception e) {
		}
		AdRequest adRequest = new AdRequest.Builder()
        .build();

		mInterstitialAd.loadAd(adRequest); // 広告のリクエストを行う
	}

	//デバイスidを取得するメソッド
	private String getDeviceID(Context context)
	{
	    // Returns the MD5 of ANDROID_ID as 32 zero-padded upper-case hex digits, or the first 32
	    // characters of the raw id if MD5 is missing.
	    String myAndroidDeviceId = null;
	    String android_id = Settings.Secure.getString(context.getContentResolver(),  
	            Settings.Secure.ANDROID_ID);  

	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        if (null != md) {
	            md.update(android_id.getBytes(), 0, android_id.length());
	            myAndroidDeviceId = String.format("%032X", new BigInteger(1, md.digest()));
	        }
	    }
	    catch (NoSuchAlgorithmException e) {
	        myAndroidDeviceId = android_id.substring(0, 32);
	    }

	    return myAndroidDeviceId;
	}
}
