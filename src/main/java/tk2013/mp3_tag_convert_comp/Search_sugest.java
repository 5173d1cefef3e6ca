/*
 * Dialog-style activity that fetches tag suggestions (title, artist, album, era, track, genre,
 * image URL) for four search keys from the launching Intent and hands the chosen one back to the
 * caller. onCreate percent-encodes the keys and starts the inner MyAsyncTask. Its doInBackground
 * GETs the search URL and parses the reply into result0, and onPostExecute appends that to
 * list_data, which backs the list adapter. A row tap returns its fields with RESULT_OK; Back
 * returns RESULT_CANCELED with a null img_url. The static load_state is set true when loading
 * starts and false on pause or when a result is returned.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Search_sugest extends Activity {


	private static final String QUERY_URL = "http://app-server.example/search.php";

	/**
	 * Created once, on the first completed load (page_num 0); later loads only call
	 * notifyDataSetChanged on it.
	 */
	private SearchListAdapter img_adapter;
	private ArrayAdapter<String> adapter;
	/**
	 * Backing list shared with img_adapter; onPostExecute appends rows to it, so the adapter must
	 * keep this same instance.
	 */
	private ArrayList<Map<String, Object>> list_data;
	private ListView listView;
	private TextView textView;
	/**
	 * Number of items parsed by the last load; a value of 0 after the first load makes textView
	 * visible.
	 */
	private int count;

	private SQLiteDatabase mDb;
	private NotificationManager mManager;
	/**
	 * Persisted counter read from SharedPreferences in onCreate and raised by one, then committed,
	 * each time the first load returns at least one item.
	 */
	private int share_count;

	/**
	 * Both sizes come from the screen in onCreate (30% of width, 20% of height) and are passed to
	 * SearchListAdapter.
	 */
	private int dialogHeight;
	private int dialogWidth;




	/**
	 * Replaced in onCreate by the Intent extras key1 to key4, so the empty defaults hold only
	 * until then.
	 */
	private String item_key1 = "";
	private String item_key2 = "";
	private String item_key3 = "";
	private String item_key4 = "";

	private boolean data_end = false;
	/**
	 * Count of completed loads; 0 selects the first-load path that shows the progress dialog and
	 * builds the adapter.
	 */
	private int page_num = 0;

	/**
	 * Percent-encoded copies of the keys, used to build the GET query string; doPostRequest sends
	 * the raw item_key values instead.
	 */
	private String encodeKey1;
	private String encodeKey2;
	private String encodeKey3;
	private String encodeKey4;

	public static boolean bmFlag;

	/**
	 * Static, so it is shared by every instance; true from the start of a load until the activity
	 * pauses or returns a result.
	 */
	public static boolean load_state = true;

	/**
	 * Rebuilt on every doInBackground run and read by onPostExecute, which runs after it on the UI
	 * thread.
	 */
	private List<HashMap<String, Object>> result0;

	private AdView adView;

	private Globals globals;

	// 設定のプリファレンスファイル名
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	// SharedPreferencesのインスタンス
	private SharedPreferences settings;

	// SharedPreferencesのエディタ
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		globals = (Globals) getApplication();

		// ダイアログのサイズを取得
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example a 1080 x 1920 px screen gives a width of 324 and a height of 384; the casts
		// drop any fraction.
		this.dialogWidth = (int) (metrics.widthPixels * 0.3);
		this.dialogHeight = (int) (metrics.heightPixels * 0.2);

		// SharedPreferencesの読み込み
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,
				Activity.MODE_MULTI_PROCESS);
		// One editor is kept for the activity's life and reused by onPostExecute to commit
		// share_count.
		editor = settings.edit();

		this.share_count = settings.getInt("share_count", 0);

		setContentView(R.layout.sugest_dialog);

		// Keeps the soft keyboard closed while the dialog is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		this.adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);

		LinearLayout layout_ad = (LinearLayout) findViewById(R.id.adlayout);
		// The sugest_dialog layout must contain adlayout, or addView is called on null.
		layout_ad.addView(adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		Intent intents = getIntent();

		this.item_key1 = intents.getStringExtra("key1");
		this.item_key2 = intents.getStringExtra("key2");
		this.item_key3 = intents.getStringExtra("key3");
		this.item_key4 = intents.getStringExtra("key4");

		this.listView = (ListView) findViewById(R.id.listView1);

		this.textView = (TextView) findViewById(R.id.textView1);
		// Hidden until the first load finishes with no items.
		this.textView.setVisibility(View.INVISIBLE);

		this.list_data = new ArrayList<Map<String, Object>>();

		this.encodeKey1 = Uri.encode(this.item_key1);
		this.encodeKey2 = Uri.encode(this.item_key2);
		this.encodeKey3 = Uri.encode(this.item_key3);
		this.encodeKey4 = Uri.encode(this.item_key4);

		// Globals are reset and load_state set before the task starts, so both are in place when
		// results arrive; the task gets this activity as its dialog context and as its lock.
		globals.GlobalsAllInit();
		Search_sugest.load_state = true;
		new MyAsyncTask(this).execute();

		this.listView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ListView listView = (ListView) parent;

						// Rows come from list_data, and every parsed map holds all seven keys read
						// below, so the toString calls find a value for each.
						Map<String, Object> map = (Map<String, Object>) listView
								.getItemAtPosition(position);

						Intent data = new Intent();
						Bundle bundle = new Bundle();

						bundle.putString("title", map.get("title").toString());
						bundle.putString("artist", map.get("artist").toString());
						bundle.putString("album", map.get("album").toString());
						bundle.putString("era", map.get("era").toString());
						bundle.putString("genre", map.get("genre").toString());
						bundle.putString("track", map.get("track").toString());
						// The image URL travels back under the key img_url, the same key the Back
						// path sets to null.
						bundle.putString("img_url", map.get("unescapedUrl")
								.toString());

						data.putExtras(bundle);

						setResult(RESULT_OK, data);

						// Cleared before finish so other code reading load_state sees that loading
						// is over.
						Search_sugest.load_state = false;

						finish();
						return;

					}
				});

	}

	@Override
	public void onUserLeaveHint() {

		return;

	}

	@Override
	public void onDestroy() {
		// The image cache is cleared before the view tree is released; cleanupView runs after
		// super.onDestroy on the root view.
		System.gc();
		ImageCache.clearCache();

		super.onDestroy();
		cleanupView(findViewById(R.id.root));

	}

	/**
	 * Walks the view tree depth first and drops image, progress, thumb and background drawables.
	 * The view must not be null, because setBackgroundDrawable is called on every view visited.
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
			int size = vg.getChildCount();

			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}

		}
	}

	/**
	 * Only a Back key press is handled here. The event is still passed to super, so the default
	 * Back handling runs after the result is set.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/* キーダウンのイベント */
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				Intent data = new Intent();
				Bundle bundle = new Bundle();

				// A null img_url lets the caller tell a cancel apart from a chosen row.
				bundle.putString("img_url", null);

				data.putExtras(bundle);

				setResult(RESULT_CANCELED, data);

				Search_sugest.load_state = false;
				finish();

				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onRestart() {
		super.onRestart();

		return;

	}

	@Override
	public void onPause() {

		// Pausing counts as leaving the search, so load_state is cleared and cached images are
		// released even if the activity later resumes.
		Search_sugest.load_state = false;
		ImageCache.clearCache();

		super.onPause();
		return;

	}

	@Override
	protected void onStart() {
		super.onStart();
		return;

	}

	@Override
	protected void onStop() {
		super.onStop();

		return;

	}

	@Override
	protected void onResume() {
		super.onResume();

		return;
	}

	/**
	 * Background loader tied to the enclosing activity. onPreExecute shows a timed progress dialog
	 * on the first load. doInBackground fetches and parses the suggestions into result0 while
	 * holding the activity as a lock. onPostExecute merges them into list_data and updates or
	 * creates the adapter, then advances page_num.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Long> implements
			SearchManager.OnCancelListener {
		final String TAG = "MyAsyncTask";
		Context context;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");

			// Only the first load (page_num 0) gets a dialog; dialog stays null on later loads.
			if (Search_sugest.this.page_num <= 0) {
				this.dialog = new ProgressDialog(this.context);

				this.dialog.setTitle(getText(R.string.get_list));
				this.dialog.setMessage("Loading data...");
				this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.dialog.setCancelable(true);
				this.dialog.setMax(100);
				this.dialog.setProgress(0);
				this.dialog.show();
				// The bar is driven by time, not by the request: one step every 80 ms fills 100
				// steps in about 8 seconds, and onPostExecute jumps it to 100 and dismisses it
				// whenever the data arrives.
				new Thread(new Runnable() {
					public void run() {
						try {
							for (int i = 0; i < MyAsyncTask.this.dialog
									.getMax(); i++) {
								MyAsyncTask.this.dialog.setProgress(i);
								Thread.sleep(100 - 20);
							}
							return;
						} catch (InterruptedException e) {
						}
					}
				}).start();
			}

		}

		@Override
		protected Long doInBackground(String... params) {

			// UIスレッドのコンテキスト
			synchronized (this.context) {

				String res;

				// ＊＊＊バックグラウンドでの処理内容＊＊＊

				res = doGetRequest(QUERY_URL + "?key1=" + encodeKey1 + "&key2=" + encodeKey2
						+ "&key3=" + encodeKey3 + "&key4=" + encodeKey4);
				// 通信エラー時は結果なしとして扱う
				if (res == null) {
					// doGetRequest returns null on any exception; treating that as an empty body
					// yields zero items and the "no result" text.
					res = "";
				}

				Search_sugest.this.count = 0;

				Search_sugest.this.result0 = new ArrayList<HashMap<String, Object>>();

				// Items end with "--/item/--". For example
				// "A--//--B--//--C--//--1999--//--3--//--Pop--//--U--/item/--\r\n" splits into the
				// item and a trailing "\r\n". The loop below stops before the last piece, so the
				// text after the final separator is never parsed.
				String[] result = res.split("--/item/--");

				for (int i = 0; i < result.length - 1; i++) {

					if (result[i].equals("")) {
						continue;

					}
					// Fields are positional: title, artist, album, era, track, genre, image URL.
					// Items with fewer than 7 fields are skipped, and fields beyond the seventh
					// are ignored.
					String[] result2 = result[i].split("--//--");
					if (result2.length < 7) {
						continue;
					}
					HashMap<String, Object> map = new HashMap<String, Object>();

					map.put("type", "sugest");

					map.put("title", result2[0]);

					map.put("artist", result2[1]);

					map.put("album", result2[2]);

					map.put("era", result2[3]);

					map.put("track", result2[4]);

					map.put("genre", result2[5]);

					map.put("unescapedUrl", result2[6]);

					Search_sugest.this.result0.add(map);

					// count ends equal to the number of maps added to result0.
					Search_sugest.this.count = Search_sugest.this.count + 1;

				}

			}
			return 123L; // 123 は成功時の return 用の値
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "onProgressUpdate - " + values[0]);
			this.dialog.setProgress(values[0]);

		}

		@Override
		protected void onPostExecute(Long result) {
			// Rows are appended before the branch so both the new adapter and notifyDataSetChanged
			// see them.
			Search_sugest.this.list_data
					.addAll(Search_sugest.this.result0);

			// Only the first load builds the adapter; after that the same adapter is told its data
			// grew.
			if (Search_sugest.this.page_num > 0) {

				Search_sugest.this.img_adapter.notifyDataSetChanged();

			} else {
				this.dialog.setProgress(100);

				this.dialog.dismiss();
				// Empty from/to arrays are passed, so no columns are mapped through these arrays.
				String[] from_template = new String[] {};
				int[] to_template = new int[] {};

				Search_sugest.this.img_adapter = new SearchListAdapter(
						Search_sugest.this
								.getBaseContext(),
						Search_sugest.this.list_data,
						R.layout.img_list_row, from_template, to_template,
						Search_sugest.this.dialogWidth,
						Search_sugest.this.dialogHeight);
				Search_sugest.this.listView
						.setAdapter(Search_sugest.this.img_adapter);

				// With no items the "no result" text is shown; otherwise a notice is toasted and
				// share_count is saved with a synchronous commit.
				if (Search_sugest.this.count < 1) {
					Search_sugest.this.textView
							.setVisibility(View.VISIBLE);
				} else {
					Toast toast = Toast
							.makeText(
									Search_sugest.this
											.getBaseContext(),
									Search_sugest.this.getText(
											R.string.img_copyright).toString(),
									Toast.LENGTH_LONG);
					toast.show();
					Search_sugest.this.share_count = Search_sugest.this.share_count + 1;

					// 設定内容をコミットする
					Search_sugest.this.editor.putInt("share_count",
							Search_sugest.this.share_count);
					Search_sugest.this.editor.commit();

				}

			}
			// Incremented after every completed load, so any later execute takes the notify path
			// and shows no dialog.
			Search_sugest.this.page_num = Search_sugest.this.page_num + 1;

		}

		@Override
		public void onCancel() {

		}

		/**
		 * Posts the raw keys plus device_id from preferences ("default" when unset) and returns
		 * the UTF-8 body, or null after an IOException; the client is shut down after either
		 * outcome.
		 */
		public String doPostRequest() {

			String sReturn=null;
			HttpClient client=new DefaultHttpClient();
			HttpPost post=new HttpPost(QUERY_URL);
		
			ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();
			value.add(new BasicNameValuePair("key1",item_key1));
			value.add(new BasicNameValuePair("key2",item_key2));
			value.add(new BasicNameValuePair("key3",item_key3));
			value.add(new BasicNameValuePair("key4",item_key4));
			value.add(new BasicNameValuePair("device_id",settings.getString("dev_id", "default")));
		
			try{
				post.setEntity(new UrlEncodedFormEntity(value, "UTF-8"));
			
				HttpResponse response = client.execute(post);
				sReturn=EntityUtils.toString(response.getEntity(), "UTF-8");
			
			}catch(IOException e){
				e.printStackTrace();
			}
		
		
			client.getConnectionManager().shutdown();
		
			return sReturn;
			
		}

		/**
		 * 指定したURLにGETでアクセスしてHTMLを取得する
		 * 
		 * @param sUrl
		 *            アクセス先のURL
		 * @return sUrlにアクセスして取得したHTML
		 */
		public String doGetRequest(String sUrl) {

			// 5 s to connect, and the socket read timeout set below is 10 s.
			int TIMEOUT_MILLISEC = 5000; // = 5 seconds
			// 戻り値
			String sReturn = "";

			// get対象のURL
			HttpGet httpGetObj = new HttpGet(sUrl);

			HttpClient httpClientObj = new DefaultHttpClient();

			// パラメータ設定
			HttpParams httpParamsObj = httpClientObj.getParams();

			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;

			HttpConnectionParams.setConnectionTimeout(httpParamsObj,
					TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

			// useragent設定
			String sUserAgent = "hogehoge testHttp ua";
			// The user agent is set through the legacy parameter key "http.useragent".
			httpParamsObj.setParameter("http.useragent", sUserAgent);

			try {
				// httpでGET
				HttpResponse httpResponseObj = httpClientObj
						.execute(httpGetObj);

				// 400未満が返ってくればOK
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {

					// 読み込み処理
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					// No charset is given, so the body is decoded with the platform default
					// charset.
					inputStreamReaderObj = new InputStreamReader(
							inpurStreamObj);
					bufferedReaderObj = new BufferedReader(
							inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					String sLine;
					while ((sLine = bufferedReaderObj.readLine()) != null) {
						// readLine strips line endings and each line gets "\r\n" back, so a
						// non-empty body always ends with "\r\n".
						stringBuilderObj.append(sLine + "\r\n");
					}

					// A status of 400 or more skips this and returns "", which the caller parses
					// as zero items.
					sReturn = stringBuilderObj.toString();

				}
			} catch (Exception e) {
				// Any failure during the request or the read returns null instead of partial text.
				sReturn = null;

			} finally {
				// A failure while closing also turns the result into null, even when the body was
				// read in full.
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inpurStreamObj != null) {
						inpurStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e) {
					sReturn = null;
				}
			}

			return sReturn;

		}
	}

}
