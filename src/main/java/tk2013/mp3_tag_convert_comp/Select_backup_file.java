/*
 * Lists the backup files recorded in the backup_list table and lets the user restore one into the
 * public Music directory, mail it, or delete every backup. onCreate opens the database, makes sure
 * the table exists, fills the list from rows whose files still exist, and wires the list and
 * button listeners. A restore copies the file out of the hidden ".tk_music_tag_editor" folder,
 * asks the media scanner to index the copy, and may then show an interstitial ad. The "back_main"
 * extra decides where Back leads and is passed on when the screen restarts itself, while the
 * "free_comp" preference gates every ad call.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class  Select_backup_file extends Activity {
	private Button button01;
	private ListView lv;
	private TextView textView1;
	private Globals globals;
	private SQLiteDatabase mDb;//使用するデータベースの値
	/**
	 * Read from the "back_main" extra, defaulting to false; true sends Back to MainActivity, false
	 * to Setting.
	 */
	private boolean from_main;
    public SharedPreferences settings;
    public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    /**
     * Created only when "free_comp" is false and stays null otherwise, so each use is wrapped in
     * the same preference check.
     */
    private InterstitialAd mInterstitialAd;
	
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent_get = getIntent();
		Bundle bundle = intent_get.getExtras();
		from_main = bundle.getBoolean("back_main", false);		
		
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
		// A writable handle is tried first; if opening it throws SQLiteException a read-only
		// handle is used instead.
		try{
			mDb = helper.getWritableDatabase();			
		}catch(SQLiteException e){
			mDb = helper.getReadableDatabase();
		}	
		setContentView(R.layout.select_backup);
	    globals=((Globals)this.getApplication());
	    textView1 = (TextView) findViewById(R.id.textView1);
		button01 = (Button) findViewById(R.id.button1);
		lv = (ListView) findViewById(R.id.listView1);
		// The label shows the public Music directory, which is where a restored file is copied to.
		textView1.setText(getText(R.string.restore_to) + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
	    List<String> list = new ArrayList<String>();
		// Creating the table if it is absent lets the query below run on a fresh database instead
		// of failing on a missing table.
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
					Select_backup_file.this.requestNewInterstitial();
				}
		    });
		}
		
		//データベースからリストの項目を展開するメソッド
		Cursor cc0 = mDb.query(
			"backup_list",									  //検索対象テーブル
			new String[] {"_id","path"}, //フィールドのコレクション(出力対象)
			null,					//where句指定
			null,						//where句の?置換文字指定
			null,	//group by文指定
			null,						//having文指定
			"_id ASC",					//order by文指定
			null);   //limit句指定
		
		// Only rows whose stored path still exists on disk are listed, and only the last path
		// segment is shown; for example "a/b/c.bak" splits into ["a","b","c.bak"] and "c.bak" is
		// added.
		if(cc0 != null){
			if(cc0.getCount() > 0){
				cc0.moveToFirst();
				do {
					File check_back = new File(cc0.getString(1));
					if(check_back.exists()){
						String[] st = cc0.getString(1).split("/");
						list.add(st[st.length - 1]);
					}
				}while(cc0.moveToNext());
			}else{
				// The delete button is disabled only when the table has no rows at all; rows whose
				// files are gone keep it enabled even though the list is empty.
				button01.setEnabled(false);
			}
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String> (Select_backup_file.this,
	      android.R.layout.simple_list_item_1, list);
	    lv.setAdapter(adapter); 
	    
			    //リストに対する操作
		    lv.setOnItemClickListener(new ListView.OnItemClickListener(){
		     @Override	     
		     public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		      // The clicked entry is just the file name, so the restore and mail actions below
		      // rebuild full paths from it.
		      final String file_name = (String) parent.getItemAtPosition(position);
			  List<CharSequence> listItems = new ArrayList<CharSequence>();
			  listItems.add(Select_backup_file.this.getText(R.string.restore).toString());
		      listItems.add(Select_backup_file.this.getText(R.string.contact).toString());
		      CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
		      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Select_backup_file.this);
		      alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// The index follows the order the items were added: 0 is restore, 1 is
					// contact.
					switch (which) {
						case 0://復元する選択肢
							//復元機能
							Binary_Backup bu=new Binary_Backup();
                            try {
	                            // The source is rebuilt from the displayed name under
	                            // ".tk_music_tag_editor", not from the stored path, so the name
	                            // alone must identify the backup file. If the copy throws, the
	                            // trace is printed, the user is told it failed and nothing is
	                            // scanned.
	                            bu.backup(Environment.getExternalStorageDirectory().getPath() +
	                            	"/.tk_music_tag_editor/" + file_name, //コピー元ファイル
	                            	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + file_name); //コピー先ファイル
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                            Toast.makeText(getBaseContext(), getText(R.string.edit_failed), Toast.LENGTH_SHORT).show();
	                            // Breaking out of the switch here skips the media scan, the
	                            // success toast and the ad.
	                            break;
	                        }
                            //復元したファイルをメディアに登録する
                            File fNew = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + file_name);
                            // The scan broadcast asks the media scanner to index the restored copy
                            // so it appears in the device's media library.
                            Uri contentUri = Uri.fromFile(fNew);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            sendBroadcast(mediaScanIntent);
                            Toast.makeText(getBaseContext(), getText(R.string.restore_finished), Toast.LENGTH_SHORT).show();
                            //トーストを表示させてから広告を出す
                            if (!settings.getBoolean("free_comp", false)){
                    			// The ad is shown only if one has finished loading; otherwise
                    			// nothing is shown and the pending load is left as is.
                    			if (mInterstitialAd.isLoaded()){
                    				mInterstitialAd.show(); //広告表示
                    			}
                    		}
							break;
															
					    case 1://Emailで送信する選択肢
			            	// The contact dialog carries a checkbox that decides whether the
			            	// backup file is attached to the mail.
			            	View view1_back = LayoutInflater.from(Select_backup_file.this).inflate(
			            			R.layout.dialog_contact, null);
			            	final CheckBox checkBox_add = (CheckBox) view1_back.findViewById(R.id.checkBox1);
			            	
			            	AlertDialog.Builder builder = new AlertDialog.Builder(Select_backup_file.this)
			            	.setIcon(null)
			            	.setView(view1_back)
			            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int which) {
			    	                //インテントのインスタンス生成
			    	                Intent intent = new Intent();
			    	                //アクションにACTION_SENDTOを設定
			    	                intent.setAction(Intent.ACTION_SENDTO);
			    	                //宛先のメールアドレス
			    	                intent.setData(Uri.parse("mailto:support@mail.example"));
			    	                //件名の文字代入
			    	                intent.putExtra(Intent.EXTRA_SUBJECT, Select_backup_file.this.getText(R.string.app_name).toString());
			    	                //メッセージ
			    	                intent.putExtra(Intent.EXTRA_TEXT, "");
			    	                
			    	                //バックアップファイルを添付する
			    	                if(checkBox_add.isChecked()){
			                			// The attachment path is rebuilt from the same hidden
			                			// folder and file name, and the stream extra is added only
			                			// when the box is checked and the file exists.
			                			File sendFile1 = new File(Environment.getExternalStorageDirectory().getPath() + "/.tk_music_tag_editor/" + file_name);
			                			if(sendFile1.exists()){
			                				intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(sendFile1));
			                			}
			    	                }
			    	                
			    	                //Emailの起動
			    	        		startActivity(intent);
			    	        		
			    	                
			    	            }
			            	});
			
			            	AlertDialog dialog_back = builder.create();
			            	// The dialog window's attributes are changed so that it is centred on
			            	// screen before it is shown.
			            	WindowManager.LayoutParams wmlp = dialog_back.getWindow().getAttributes();
			            	wmlp.gravity = Gravity.CENTER;
			            	dialog_back.getWindow().setAttributes(wmlp);

			            	dialog_back.setCancelable(true);
			
			            	dialog_back.show();													
							break;		
					}
				}				
		      	});
		      	
		      alertDialogBuilder.setCancelable(true);
			  AlertDialog alertDialog = alertDialogBuilder.create();
			  alertDialog.show();//ダイヤログを出すメソッド
															          														          
		     }
		    });
	    
		// For each row this deletes the file at the stored path if it exists and then deletes the
		// row by its _id; afterwards the screen restarts with the same "back_main" value so the
		// list and button state are rebuilt from the now empty table.
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//全てのバックアップの情報を削除する
				Cursor ccc0 = mDb.query(
						"backup_list",									  //検索対象テーブル
						new String[] {"_id","path"}, //フィールドのコレクション(出力対象)
						null,					//where句指定
						null,						//where句の?置換文字指定
						null,	//group by文指定
						null,						//having文指定
						"_id ASC",					//order by文指定
						null);   //limit句指定
				
				if(ccc0 != null && ccc0.getCount() > 0){
					ccc0.moveToFirst();
					do {
						//バックアップファイルを削除する
						File backup_del = new File(ccc0.getString(1));
						if(backup_del.exists()){
							backup_del.delete();
						}
						//データベースから削除する
						mDb.delete("backup_list",
		            		   	   "_id = ?",
		            		   	   new String[] { ccc0.getString(0) });	
					}while(ccc0.moveToNext());
				}
				ccc0.close();//閉じる処理	
				//インテントとファイルの更新
		        Intent intent = new Intent(Select_backup_file.this,Select_backup_file.class);
		        intent.putExtra("back_main", from_main);		        
		        startActivity(intent);	
		        Select_backup_file.this.finish();
			}
	    });
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On the key-down of Back this opens MainActivity or Setting according to from_main and
		// finishes this screen, yet still hands the event to the superclass; every other key, and
		// the key-up of Back, goes straight to the superclass.
		switch(event.getAction()) {
			case KeyEvent.ACTION_DOWN:
					switch(event.getKeyCode()) {
						case KeyEvent.KEYCODE_BACK:
							if (from_main){
						         Intent intent = new Intent(this, MainActivity.class);
							     startActivity(intent);
							}else{
						         Intent intent = new Intent(this, Setting.class);
							     startActivity(intent);
							}
						     this.finish();
							return super.dispatchKeyEvent(event);
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	//広告を読み込むメソッド
	private void requestNewInterstitial(){
		// Builds a default AdRequest and loads it into mInterstitialAd; it runs once at creation
		// and again after each ad is closed, and it is reached only when "free_comp" is false, so
		// the ad object is never null here.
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
	    // Hashes ANDROID_ID with MD5 and formats the result as 32 upper-case hex digits,
	    // zero-padded on the left; a digest whose first byte is 0x00 yields a 30-digit number that
	    // "%032X" pads with two leading zeros. If MD5 is unavailable, the first 32 characters of
	    // the raw id are used instead.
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
