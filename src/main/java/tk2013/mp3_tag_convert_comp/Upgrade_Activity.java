/*
 * Shows an upgrade screen with three ways to share the app's store link: an email draft, a
 * messaging-app link, and a dialog that shows the link and copies it to the clipboard. Each share
 * action first saves a boolean "inv" flag in shared preferences. The category, data and order
 * extras from the starting intent are kept so that Back can reopen MainActivity with the same
 * values. An inner AsyncTask posts the device's Android ID to a server in the background and does
 * not use the reply.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Locale;

public class Upgrade_Activity extends Activity {

	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private SharedPreferences settings;
    private SharedPreferences.Editor editor;
	private Button button01,button02,button03,button04;
	private TextView edittext01;
	/**
	 * deviceId is read once in onCreate and is the only value the background task posts.
	 */
	private String deviceId,key;
	/**
	 * These are copied from the starting intent's extras and handed back unchanged to MainActivity
	 * when Back is pressed.
	 */
	private String item_cate,item_dat,item_order;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
        
        deviceId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
        settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
		editor = settings.edit();
		
		// The starting intent must carry extras; if getExtras returns null, the getString calls
		// below throw.
		Bundle bundle = this.getIntent().getExtras();
		item_cate = bundle.getString("cate");
		item_dat = bundle.getString("dat");
		item_order = bundle.getString("order");

        button01 =(Button)findViewById(R.id.button1);
        button02 =(Button)findViewById(R.id.button2);
        button03 =(Button)findViewById(R.id.button3);
        
        // The button starts disabled and is enabled only if the package lookup below succeeds.
        button02.setEnabled(false);
        
        // Sharing via LINE is only offered when the LINE app is installed
        String packageName = "jp.naver.line.android";
        try {
        	getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        	button02.setEnabled(true);
        }catch(PackageManager.NameNotFoundException e){
        }
        

        button01.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          		// Every share button sets "inv" to true and uses commit, which writes
          		// synchronously, so the flag is stored before the next app takes over.
          		editor.putBoolean("inv", true);
        		editor.commit();
        		Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO); 
				// A bare mailto: URI with ACTION_SENDTO limits the chooser to email apps and
				// leaves the recipient empty; the body is the app name, a newline, then the store
				// link.
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, getText(R.string.app_name).toString() + "\n" + "https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert");
				startActivity(intent);
          }
        });
        button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		editor.putBoolean("inv", true);
            		editor.commit();
            		Intent intent = new Intent();
            		intent.setAction(Intent.ACTION_VIEW); 
            		// The app name and store link, separated by a space, are placed directly in
            		// the URI path after msg/text/.
            		intent.setData(Uri.parse("line://msg/text/" + getText(R.string.app_name).toString() + " https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert"));
            		startActivity(intent);
            }
          });
        button03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		editor.putBoolean("inv", true);
            		editor.commit();
            		// The layout is inflated with no parent because the dialog supplies its own
            		// container; edittext01 is reassigned on each click.
            		View keyview = LayoutInflater.from(Upgrade_Activity.this).inflate(R.layout.dialog_key, null);
					edittext01 = (TextView)keyview.findViewById(R.id.editText1);
					edittext01.setText("https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert");
					AlertDialog.Builder keyBuilder = new AlertDialog.Builder(Upgrade_Activity.this)
					.setTitle(null)
					.setIcon(null)
					.setView(keyview)
					.setPositiveButton(getText(R.string.copy), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText("https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert");
							 
							Toast.makeText(getBaseContext(),
								"https://play.google.com/store/apps/details?id=tk2013.mp3_tag_convert" + getText(R.string.is_copied), Toast.LENGTH_LONG).show();
						}
					});
					AlertDialog keyDialog = keyBuilder.create();
					// The dialog window's gravity is set to center before show, so it is not
					// placed by the theme's default position.
					WindowManager.LayoutParams wmlp = keyDialog.getWindow().getAttributes();
					wmlp.gravity = Gravity.CENTER;
					keyDialog.getWindow().setAttributes(wmlp);
					keyDialog.show();
            }
          });


	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d("rec", "onResume");
	}
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	// Only the key-down event is intercepted; returning true consumes it, and finish closes
    	// this screen.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch (event.getKeyCode()) {
    		case KeyEvent.KEYCODE_BACK:
				{
					Intent intent = new Intent(this,MainActivity.class);
					// ActivityStackのクリア！
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("cate", item_cate);
					intent.putExtra("dat", item_dat);
					intent.putExtra("order",item_order);
					startActivityForResult(intent, 0);
					finish();
					return true;
				}
    		}
    	}
    	// Every other key, and any non-down action, gets the default handling.
    	return super.dispatchKeyEvent(event);
    }
    
    /**
     * Background task whose string parameters are not read; doInBackground posts the device ID and
     * always returns 123, which onPostExecute only logs.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener {
        final String TAG = "MyAsyncTask";
        Context context;
        
        ProgressDialog dialog;

        public MyAsyncTask(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute(){
            Log.d(TAG, "onPreExecute");
        }

        @Override
        protected Long doInBackground(String... params){
            // The lock is the Context passed to the constructor, so tasks built with the same
            // context run their requests one at a time.
            synchronized (context) {
                StringBuffer bufStr;
                String postData, sURL = "http://upgrade-keys.example/key_write.php", temp, sReturn = "";
                final Locale locale = Locale.getDefault();

                PrintStream ps;
                BufferedReader br;
                HttpURLConnection urlCon = null;
                InputStream is = null;

                try {
                    URL url = new URL(sURL);
                    urlCon = (HttpURLConnection) url.openConnection();
                    urlCon.setRequestMethod("POST");
                    urlCon.setDoOutput(true);

                    // The form body has a single device_id field; the value is appended as is.
                    postData = "device_id=" + deviceId;
                    ps = new PrintStream(urlCon.getOutputStream());
                    ps.print(postData);
                    // Closing the print stream finishes the request body before getInputStream
                    // sends the request and waits for the response.
                    ps.close();

                    // Read the response body line by line
                    is = urlCon.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    bufStr = new StringBuffer();
                    // readLine strips line endings, so lines join with no separator: a reply
                    // "ok\nDONE" becomes "okDONE".
                    while ((temp = br.readLine()) != null) {
                        bufStr.append(temp);
                    }
                    sReturn = bufStr.toString();
                } catch (IOException ioe) {
                    Log.d(this.getClass().toString(), ioe.toString());
                } finally {
                    try {
                        if (urlCon != null) urlCon.disconnect();
                        if (is != null) is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            // The value is the same whether the request succeeded or failed, and the response text
            // in sReturn is discarded.
            return 123L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "onProgressUpdate - " + values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "onCancelled");
        }
        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "onPostExecute - " + result);
        }

        @Override
        public void onCancel() {
        }

        /**
         * Posts the single field app=music_tag_editor to sUrl and returns the response lines
         * joined together, or an empty string if any IOException occurs.
         */
        public String doGetRequest(String sUrl) {
            String postData, temp, sReturn = "";
            final Locale locale = Locale.getDefault();

            PrintStream ps;
            BufferedReader br;
            HttpURLConnection urlCon = null;
            InputStream is = null;

            try {
                URL url = new URL(sUrl);
                urlCon = (HttpURLConnection) url.openConnection();
                urlCon.setRequestMethod("POST");
                urlCon.setDoOutput(true);

                postData = "app=music_tag_editor";

                ps = new PrintStream(urlCon.getOutputStream());
                ps.print(postData);
                ps.close();

                // Read the response body line by line
                is = urlCon.getInputStream();

                br = new BufferedReader(new InputStreamReader(is));

                StringBuffer bufStr = new StringBuffer();

                while ((temp = br.readLine()) != null) {
                    bufStr.append(temp);
                }

                // sReturn is assigned only after the whole body has been read, so a failure while
                // reading returns an empty string rather than a partial reply.
                sReturn = bufStr.toString();
            } catch (IOException ioe) {
            	Log.d(this.getClass().toString(), ioe.toString());
            }finally {
                try {
                    if (urlCon != null) urlCon.disconnect();
                    if (is != null) is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
             }
            
            return sReturn;
        }
    }
}
