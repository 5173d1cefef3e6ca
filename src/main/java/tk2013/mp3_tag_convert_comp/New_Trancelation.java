/*
 * Activity that takes an unlock code from the user and holds the network calls used for a
 * translation word list. onCreate wires two buttons: the first opens a dialog whose OK compares
 * the input with two codes and sets flags in shared preferences, and the second moves to
 * Trancelation. doPostRequest and doPostRequest_to POST form data and return the response body, or
 * null on an I/O failure. MyAsyncTask_to sends name and new_trance in the background, then awards
 * points from the length of base, restarts this activity and finishes.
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
import android.widget.Button;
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
import java.util.Locale;

public class New_Trancelation extends Activity {

	private TextView textView1;
	private Button button01;
	private Button button02;
	private Globals globals;
    private SQLiteDatabase mDb;
	public ProgressDialog dialog_send;
	private boolean set_edit;
	public SharedPreferences settings;
	/**
	 * new_trance, name and base are read by MyAsyncTask_to, so they must be assigned before it
	 * runs; a null base fails in its onPostExecute.
	 */
	public String new_trance;
	public String name;
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private SharedPreferences.Editor editor;
	public String base;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.new_trancelation);
	    	 // MODE_MULTI_PROCESS makes the preferences reload changes written by other processes
	    	 // on this platform.
	    	 settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
			editor = settings.edit();
			textView1 = (TextView)findViewById(R.id.textView1);
			button01 = (Button)findViewById(R.id.button1);
			button02 = (Button)findViewById(R.id.button2);
			button01.setText("Code to add functionality");
		    // ボタン１をクリックした場合
			button01.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					LayoutInflater mInflater = LayoutInflater.from(New_Trancelation.this);

					// レイアウトを読み込む
					final View view1 = mInflater.inflate(R.layout.add_lyrics, null);
					final TextView edittext_2 = (TextView) view1.findViewById(R.id.editText2);
					final TextView emp = (TextView) view1.findViewById(R.id.textView1);

					// Hides the layout's label, so the dialog shows only the input field.
					emp.setVisibility(View.GONE);

					AlertDialog.Builder builder = new AlertDialog.Builder(New_Trancelation.this)
							.setTitle("Code to add functionality")
							.setIcon(null)
							.setView(view1)

							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {

										// Input is matched with String.equals, so case and
										// surrounding spaces must match exactly.
										String password = "UNLOCK_CODE_1_PLACEHOLDER";
										String password_2 = "UNLOCK_CODE_2_PLACEHOLDER";
											String in =edittext_2.getText().toString();
											
											if(in.equals(password)){
												// commit writes synchronously, so the flag is stored
												// before the toast appears.
												editor.putBoolean("free_comp", true);
												 editor.commit();
												Toast.makeText(New_Trancelation.this,"ok", Toast.LENGTH_SHORT).show();


											}else if(in.equals(password_2)&&settings.getString("new_trancelation", "").length()>100){
												editor.putBoolean("free_comp_star", true);
												 editor.commit();
													Toast.makeText(New_Trancelation.this,"ok", Toast.LENGTH_SHORT).show();


											}else{
												Toast.makeText(New_Trancelation.this,"NG", Toast.LENGTH_SHORT).show();
											}
										}
									})

							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									});

					AlertDialog dialog = builder.create();
		    		// The gravity is set on the window attributes before show, so the dialog opens
		    		// centred.
		    		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		    		wmlp.gravity  = Gravity.CENTER;
		    		dialog.getWindow().setAttributes(wmlp);

					dialog.show();

				}

			});
			button02.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(New_Trancelation.this, Trancelation.class);
			        startActivity(intent);
			        // Finishing here keeps this screen off the back stack after moving to
			        // Trancelation.
			        New_Trancelation.this.finish();
				}
			});
	 }
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Only ACTION_DOWN is handled. Returning true for the back key stops super from also
			// finishing the activity, and every other key goes to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:		     
					Intent intent = new Intent(this, Setting.class);
				    startActivity(intent);
				    finish();
	
						return true;
				default:
					break;
				}
			}
			return super.dispatchKeyEvent(event);
		}
	   
		
		
	    /**
	     * Posts "app=music_tag_editor&lang=" plus the default locale, for example "ja_JP". On this
	     * platform the network call must not run on the main thread.
	     */
	    public String doPostRequest() {
	    	String sReturn = null;
	    	Locale locale = Locale.getDefault();


	    	HttpURLConnection urlCon = null;
	    	InputStream in = null;
	    	try {
	    		// URL生成
	    		URL url = new URL("http://translation.example/trancelation/word_list.php");
	    		// HttpURLConnection生成
	    		urlCon = (HttpURLConnection) url.openConnection();
	    		// Methodの設定
	    		urlCon.setRequestMethod("POST");
	    		// post送信の準備
	    		urlCon.setDoOutput(true);

	    		// 送信内容の設定
	    		String postDataSample = "app="+"music_tag_editor"+"&lang="+locale.toString();

	    		// 送信
	    		PrintStream ps = new PrintStream(urlCon.getOutputStream());
	    		ps.print(postDataSample);
	    		// Closing the stream ends the request body before the response is read.
	    		ps.close();

	    		// HttpRequestの取得
	    		in = urlCon.getInputStream();
	    		// 読み込み
	    		BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    		String temp;
	    		StringBuffer bufStr = new StringBuffer();

	    		// readLine strips line breaks, so a response of "a", newline, "b" comes back as
	    		// "ab".
	    		while ((temp = br.readLine()) != null) {
	    			bufStr.append(temp);
	    		}
	    		sReturn =  bufStr.toString();

	    	} catch (IOException ioe) {
	    		// On any IOException the error is logged and null is returned.
	    		Log.d(getClass().toString(), ioe.toString());
	    	} finally {
	    		// HttpRequestの破棄
	    		try {
	    			if (urlCon != null) urlCon.disconnect();
	    			if (in != null) in.close();
	    		} catch (IOException ioe) {
	    			ioe.printStackTrace();
	    		}
	    	}

	    	return sReturn;
	    }
		
	    public String doPostRequest_to() {
	    	String sReturn = null;
	    	Locale locale = Locale.getDefault();
	    	// ANDROID_ID is appended without URL encoding, unlike name and new_trance.
	    	String deviceId = Settings.Secure.getString(getContentResolver(),
	    			Settings.Secure.ANDROID_ID);


	    	HttpURLConnection urlCon = null;
	    	InputStream in = null;
	    	// name and new_trance pass through String.valueOf before UTF-8 URL encoding, so a null
	    	// field is sent as the text "null".
	    	try {
	    		// URL生成
	    		URL url = new URL("http://translation.example/trancelation/word_edit.php");
	    		// HttpURLConnection生成
	    		urlCon = (HttpURLConnection) url.openConnection();
	    		// Methodの設定
	    		urlCon.setRequestMethod("POST");
	    		// post送信の準備
	    		urlCon.setDoOutput(true);

	    		// 送信内容の設定
	    		String postDataSample = "app="+"music_tag_editor"+"&lang="+locale.toString()+"&name="+URLEncoder.encode(String.valueOf(name), "UTF-8")+"&new_trance="+URLEncoder.encode(String.valueOf(new_trance), "UTF-8")+"&device="+deviceId;

	    		// 送信
	    		PrintStream ps = new PrintStream(urlCon.getOutputStream());
	    		ps.print(postDataSample);
	    		ps.close();

	    		// HttpRequestの取得
	    		in = urlCon.getInputStream();
	    		// 読み込み
	    		BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    		String temp;
	    		StringBuffer bufStr = new StringBuffer();

	    		while ((temp = br.readLine()) != null) {
	    			bufStr.append(temp);
	    		}
	    		sReturn =  bufStr.toString();

	    	} catch (IOException ioe) {
	    		Log.d(getClass().toString(), ioe.toString());
	    	} finally {
	    		// HttpRequestの破棄
	    		try {
	    			if (urlCon != null) urlCon.disconnect();
	    			if (in != null) in.close();
	    		} catch (IOException ioe) {
	    			ioe.printStackTrace();
	    		}
	    	}

	    	return sReturn;
	    }
		
		 /**
		  * The task reads the outer activity's settings, editor and base, and calls its
		  * doPostRequest_to and dismiss_dialog.
		  */
		 class MyAsyncTask_to extends  AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener{
			   final String TAG = "MyAsyncTask";
			   Context context;
				ProgressDialog dialog2;


			   
			public MyAsyncTask_to(Context context) {
				super();
				this.context = context;
			}
			@Override
			protected void onPreExecute() {
			}
	@Override
	protected Long doInBackground(String... params) {
				// The lock is this task instance, so separate instances do not wait on each other.
				synchronized(this){
					SdLog.put("ok");
					String res = doPostRequest_to();
				}
			return 123L;
	}
			@Override
			protected void onProgressUpdate(Integer... values) {
				Log.d(TAG, "onProgressUpdate - " + values[0]);
			}
	@Override
	protected void onPostExecute(Long result) {	
		// base.length()/50 is integer division, so Math.ceil changes nothing. A length of 120
		// gives 2, plus 1 adds 3 points.
		int point = settings.getInt("point", 0) + (int)Math.ceil(base.length()/50)+1;
// The flag is set once the running total reaches 20; it is never cleared here.
if(point > 19 ){
	editor.putBoolean("free_comp_star", true);
}
editor.putInt("point", point);
 editor.commit();
	    			  // A fresh instance of this activity is started before the old one finishes.
	    			  // dismiss_dialog needs show_dialog to have run first, or dialog_send is
	    			  // null.
	    			  Intent intent = new Intent(New_Trancelation.this, New_Trancelation.class);
				      startActivity(intent);  
	    			dismiss_dialog();
	    			New_Trancelation.this.finish();
			}
			@Override
			public void onCancel() {
			}

	}
		 /**
		  * Shows a cancelable spinner. The same field is later dismissed by dismiss_dialog, so
		  * calling this twice leaves the first dialog open.
		  */
		 public void show_dialog(){
				// Please wait, processing..
				 dialog_send= new ProgressDialog(this); 
				 dialog_send.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				 dialog_send.setCancelable(true);
				 dialog_send.show();
		 }
		 public void dismiss_dialog(){
			 dialog_send.dismiss();
		 }
}
