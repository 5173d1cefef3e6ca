/*
 * Lets the user earn stars by translating words for the app, and lets them unlock a flag by
 * entering a redeem code. On start, MyAsyncTask posts the locale to a server, splits the reply
 * into id, original and title items, and shows them through MyListAdapter. Tapping an item stores
 * its id and title in the fields name and base, then asks for a translation. A long enough answer
 * starts MyAsyncTask_to, which posts name, new_trance and the device id. When that returns, it
 * adds stars to the "point" preference and restarts the activity. The fields are written on the UI
 * thread before the task that reads them starts.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Trancelation extends Activity {

	private TextView textView1;
	private Button button01;
	private ArrayList< HashMap<String, String> > list;
	private ListView lv;
	private SQLiteDatabase mDb;
	public String name;
	public String base;
	public String new_trance;
	public ProgressDialog dialog_send;
	
	/**
	 * Shared preferences hold "point" (stars earned), "free_comp" (redeem code accepted) and
	 * "free_comp_star" (enough stars).
	 */
	public SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Globals globals;

	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private boolean set_edit;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.select_word);

		// Multi-process mode lets other processes of the app read the updated flags through the
		// same preferences file.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,MODE_MULTI_PROCESS);
		editor = settings.edit();
		
	    textView1 = (TextView)findViewById(R.id.textView1);
	    button01 = (Button)findViewById(R.id.button1);
	    lv = (ListView)findViewById(R.id.listView1);

	    // The star count shown is read once here. It updates when MyAsyncTask_to restarts the
	    // activity after a submission.
	    textView1.setText("Upgrade to the full version (Except for the ad-free) when it obtained 20 stars by the following words of the translation.\n(Now you have " + String.valueOf(settings.getInt("point", 0)) + "stars)");
	    button01.setText("redeem code");
	    
	    list = new ArrayList< HashMap<String, String> >();	    
	    
	    // The list fills in asynchronously; until onPostExecute sets the adapter, the ListView is
	    // empty.
	    MyAsyncTask task = new MyAsyncTask(this);
		task.execute();
	    
	    button01.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater.from(Trancelation.this);
				View view3 = inflater.inflate(R.layout.add_lyrics, null);

				final TextView edittext_2 = (TextView)view3.findViewById(R.id.editText2);
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(Trancelation.this)
					.setTitle("redeem code")
					.setIcon(null)
					.setView(view3)
					.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// The entered text must equal this fixed code exactly, including case.
							// commit writes synchronously, so the flag is stored before the toast
							// appears.
							if(edittext_2.getText().toString().equals("REDEEM_CODE_PLACEHOLDER")){
								editor.putBoolean("free_comp", true);
								editor.commit();//確実に保存
								
								Toast.makeText(Trancelation.this, "ok", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(Trancelation.this, "NG", Toast.LENGTH_SHORT).show();
							}

						}
					})            
					.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 何もしない
						}
					});
				
				AlertDialog dialog = builder.create();
				
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
				wmlp.gravity = Gravity.CENTER;
				
				dialog.getWindow().setAttributes(wmlp);

				dialog.show();	
			}
		});
	    
	   
	    lv.setOnItemClickListener(
	    	new AdapterView.OnItemClickListener() {
	    		@SuppressWarnings({ "unchecked" })
	    	     public void onItemClick(AdapterView<?> parent, View view ,int position, long id) {
	    	        	 
	    	        	ListView listView = (ListView) parent;
	    	        	
	    	            // クリックされたアイテムを取得します
	    	            Map<String, Object> item = (Map<String, Object>) listView.getItemAtPosition(position);
	    	            
	     	    		// 選択された項目のタイトル取得
	    	    		LayoutInflater inflater = LayoutInflater.from(Trancelation.this);
	    	    		View view3 = inflater.inflate(R.layout.dialog_trance, null);
	    	    		
	    	    		final TextView textView2 = (TextView)view3.findViewById(R.id.textView2);
	    	    		final TextView textView4 = (TextView)view3.findViewById(R.id.textView4);
	    	    		final TextView textView3 = (TextView)view3.findViewById(R.id.textView3);
	    	    		final TextView edittext_2 = (TextView)view3.findViewById(R.id.editText1);
	    	    		
	    	    		// Title is shown as the word to translate, and base as its original form.
	    	    		textView2.setText(item.get("title").toString());
	    	    		textView4.setText(item.get("base").toString());
	    	    		
	    	    		// When title and base are the same there is no separate original to show,
	    	    		// so both the original text and its label are hidden.
	    	    		if(item.get("title").toString().equals(item.get("base").toString())){
	    	    			textView4.setVisibility(View.GONE);
	    	    			textView3.setVisibility(View.GONE);
	    	    		}
	    	    		
	    	    		name = item.get("id").toString();
	    	    		// The field base gets the item's title, not its "base" value. The length
	    	    		// check and the star count both use this title.
	    	    		base = item.get("title").toString();
	    				
	    	    		final Context context = Trancelation.this.getBaseContext();
	    	    		
	    	    		final AlertDialog.Builder builder = new AlertDialog.Builder(Trancelation.this)
	    	    			.setTitle(R.string.lyric)
	    					.setIcon(null)
	    					.setView(view3)
	    					.setPositiveButton("OK", 
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {

	    							//転送
	    							int limit = (int) (base.length() - base.replaceAll(" ","").length() + 1);
	    							
	    							new_trance = edittext_2.getText().toString();
	    							
	    							// The answer must be longer than 0.7 of the word count. With
	    							// limit 3, it needs 3 or more characters. Shorter answers
	    							// close the dialog without sending anything.
	    							if((new_trance.length() * 10) > (limit * 7)){
	    								// show_dialog must run first, because
	    								// MyAsyncTask_to.onPostExecute calls dismiss_dialog on the
	    								// dialog_send it creates.
	    								show_dialog();
		    							MyAsyncTask_to task_to = new MyAsyncTask_to(context);
		    							task_to.execute();	    								
	    							}

	    						}
	    					})            
	    					.setNegativeButton("Cancel",
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							// 何もしない
	    						}
	    					});
	    				
	    				AlertDialog dialog = builder.create();
	    				
	    				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
	    				wmlp.gravity = Gravity.CENTER;
	    				
	    				dialog.getWindow().setAttributes(wmlp);

	    				dialog.show();	
	    	        }
	    	    }
	    	);	        
    }
    
	/**
	 * Back on key-down opens MainActivity and closes this screen instead of returning to the
	 * previous one, and the event is consumed.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 戻るキーフック処理
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
    //単語一覧取得リクエスト
    public String doPostRequest(){
		Locale locale = Locale.getDefault();
		
        URL url = null;
        HttpURLConnection urlCon = null;
        InputStream in = null;
        String sReturn = null;
        try {
            url = new URL("http://wordshare.example/trancelation/word_list.php");
            urlCon = (HttpURLConnection)url.openConnection();
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            String postDataSample = "app=music_tag_editor&lang=" + locale.toString();
            PrintStream ps = new PrintStream(urlCon.getOutputStream());
            ps.print(postDataSample);
            ps.close();

            in = urlCon.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuffer bufStr = new StringBuffer();
            String temp = null;            
            while((temp = br.readLine()) != null){
                bufStr.append(temp);
            }           
            sReturn = bufStr.toString();
        }catch (IOException ioe) {
            Log.d(getClass().toString(), ioe.toString());
        }finally {
            try { 
                if (urlCon != null) urlCon.disconnect(); 
                if (in != null) in.close();
            }catch (IOException ioe) { ioe.printStackTrace(); }
        }
        return sReturn;
    }
    
    //送信用
    public String doPostRequest_to(){
		Locale locale = Locale.getDefault();
		
        URL url = null;
        HttpURLConnection urlCon = null;
        InputStream in = null;
        String sReturn = null;
        
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);//IDの取得
        try {
            url = new URL("http://wordshare.example/trancelation/word_edit.php");
            urlCon = (HttpURLConnection)url.openConnection();
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            String postDataSample = "app=music_tag_editor&lang=" + locale.toString() + "&name=" + URLEncoder.encode(name, "UTF-8") + "&new_trance=" + URLEncoder.encode(new_trance, "UTF-8") + "&device=" + deviceId;
            PrintStream ps = new PrintStream(urlCon.getOutputStream());
            ps.print(postDataSample);
            ps.close();

            in = urlCon.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuffer bufStr = new StringBuffer();
            String temp = null;
            while((temp = br.readLine()) != null){
                bufStr.append(temp);
            }
            
            sReturn = bufStr.toString();
        }catch (IOException ioe) {
            Log.d(getClass().toString(), ioe.toString());
        }finally {
            try {
                if (urlCon != null) urlCon.disconnect();
                if (in != null) in.close();
            }catch (IOException ioe) { ioe.printStackTrace(); }
        }

        return sReturn;
    }
    
    //単語一覧取得リクエスト
    class MyAsyncTask extends AsyncTask<String, Integer, Long>
		implements SearchManager.OnCancelListener {

    	final String TAG="MyAsyncTask";
		ProgressDialog dialog;
		Context context;

		public MyAsyncTask(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
			//プログレスダイアログを生成
			dialog = new ProgressDialog(context);
			dialog.setTitle(getText(R.string.get_list));
			dialog.setMessage("Loading data...");
			//プログレスバーの形式をスタイル型のバーに設定
			//STYLE_SPINNERは円形の、STYLE_HORIZONTALは横長の、スタイル型プログレスバーになる
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(true);
			//プログレスバーの最大値を設定
			dialog.setMax(100);
			//プログレスバーの現在値を設定
			dialog.setProgress(0);
			//プログレスダイアログを表示
			dialog.show();

			//アニメーション用スレッド生成
			new Thread(new Runnable() {
				public void run() {
					try {
						for (int i=0; i < dialog.getMax(); i++) {
							dialog.setProgress(i);
							Thread.sleep(80);
						}
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}

		//バックグラウンドで実行する処理を記述
		protected Long doInBackground(String... params) {
			//HTML取得
			
			synchronized(this){
				String src = doPostRequest();
				
				// A null reply (I/O failure) or an empty reply is retried exactly once.
				if(src == null){
					src = doPostRequest();
				}else if(src.equals("")){
					src = doPostRequest();
				}
				
				if(src != null){
					String[] result = src.split("--/item/--");

					// The last piece after the final item separator is skipped, and empty pieces
					// between separators are ignored.
					for (int i=0;i<result.length - 1;i++){
						if(!result[i].equals("")){
							//{id,base,title}
							String[] result2 = result[i].split("--//--");
	
							if(!result2[2].equals("")){
								// The star level is the title length divided by 50 in whole
								// numbers, capped at 9, and one more star than the level is drawn.
								// A 120-character title gives level 2 and "★★★".
								int star = (int) Math.ceil(result2[2].length() / 50);
								
								if(star > 9){
									star = 9;
								}
								
								String star_disp = "";
								
								for (int ii=0;ii<=star;ii++){
									star_disp = star_disp + "★";
								}
								
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("id", result2[0]);
								item.put("title", result2[2]);
								item.put("desc", star_disp);
								item.put("star", String.valueOf(star));
								item.put("base", result2[1]);
								list.add(item);
							}
						}

					}	

					SdLog.put("ok");
				}
			}
			return (long)123;
		}

		//進捗状況が更新された場合
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "onProgressUpdate - " + values[0]);
			dialog.setProgress(values[0]);
		}

		//メインスレッドで実行する処理を記述
		protected void onPostExecute(Long result) {
			// The adapter is built on the UI thread after the list has been filled, so the
			// background thread is no longer writing to it.
			MyListAdapter adapter = new MyListAdapter(getBaseContext(),list);
		
			dialog.setProgress(100);
			//プログレスダイアログを閉じる
			dialog.dismiss();
			
			//listviewに行う
			lv.setAdapter(adapter);
		}

		public void onCancel() {
			
		}

    }
    
    //送信
    class MyAsyncTask_to extends AsyncTask<String, Integer, Long>
		implements SearchManager.OnCancelListener {

    	final String TAG="MyAsyncTask";
		ProgressDialog dialog2;
		Context context;

		public MyAsyncTask_to(Context context) {
			this.context = context;
		}

		protected void onPreExecute() {

		}

		//バックグラウンドで実行する処理を記述
		protected Long doInBackground(String... params) {
			// The call runs in the background. The server's reply is not checked before
			// onPostExecute grants stars.
			synchronized(this){
				SdLog.put("ok");
				doPostRequest_to();
			}
			return (long)123;
		}

		//進捗状況が更新された場合
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "onProgressUpdate - " + values[0]);
		}

		//メインスレッドで実行する処理を記述
		protected void onPostExecute(Long result) {
			//文字数に応じてスター付与
			int point = settings.getInt("point", 0) + (int) Math.ceil(base.length() / 50) + 1;
			
			if(point > 19){
				editor.putBoolean("free_comp_star", true);
			}
			
			editor.putInt("point", point);
			editor.commit();//確実に保存
			
			// Starting a fresh instance and finishing this one reloads the word list and the star
			// text.
			Intent intent = new Intent(Trancelation.this, Trancelation.class);
			startActivity(intent);
			
			dismiss_dialog();
			
			finish();
		}

		public void onCancel() {
			
		}

    }
    
    //Dialog表示
    public void show_dialog(){
    	// Stored in a field so MyAsyncTask_to can dismiss the same dialog when the submission
    	// finishes.
    	dialog_send = new ProgressDialog(this);
    	dialog_send.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog_send.setCancelable(true);
    	dialog_send.show();
    }
    
    public void dismiss_dialog(){
    	dialog_send.dismiss();
    }
}
