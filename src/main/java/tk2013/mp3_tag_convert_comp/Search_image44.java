/*
 * Shows a Google image search for the "key" intent extra in a WebView and hands a chosen image URL
 * back to the calling activity. onCreate sets up the ad, cookies, the help button, the JavaScript
 * checkbox and a long-press listener. A long press on an image link starts ImageGetTask_s, which
 * shows a confirm dialog, downloads the image to report its size, and on OK returns the URL with
 * RESULT_OK. Back at the start of the WebView history returns RESULT_CANCELED with a null
 * "img_url". onPause finishes the activity, and onStop tears down the WebView.
 */
package tk2013.mp3_tag_convert_comp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class Search_image44 extends Activity {
	private WebView web;
	private Button button_1;
	private CheckBox checkBox;
	private ProgressBar mProgressBar;
	public static boolean bmFlag;
	/**
	 * Static, so its value outlives this instance; this class only ever sets it to false, on the
	 * back key and in onPause.
	 */
	public static boolean load_state = true;
	@SuppressWarnings("unused")
	private ArrayList<Map<String, Object>> list_data;
	private String item_key = "";
	@SuppressWarnings("unused")
	private String url_items;
	private boolean data_end = false;
	private int count;
	@SuppressWarnings("unused")
	private int page_num = 0;
	private int share_count;
	@SuppressWarnings("unused")
	private String item_key1 = "";
	@SuppressWarnings("unused")
	private String item_key2 = "";
	@SuppressWarnings("unused")
	private String item_key3 = "";
	@SuppressWarnings("unused")
	private String item_key4 = "";
	@SuppressWarnings("unused")
	private String item_key5 = "";
	@SuppressWarnings("unused")
	private String item_key6 = "";
	@SuppressWarnings("unused")
	private String item_key7 = "";
	@SuppressWarnings("unused")
	private String item_key8 = "";
	private String to_url;
	private String encodeKey;
	private TextView textView;
	/**
	 * Bounds used by ImageGetTask_s when sampling on old API levels: 30% of the screen width and
	 * 20% of its height, e.g. a 1080x1920 screen gives 324 by 384.
	 */
	private int dialogWidth;
	private int dialogHeight;

	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

private AdView adView;
	

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		dialogWidth = (int)(metrics.widthPixels*0.3);
		dialogHeight = (int)(metrics.heightPixels*0.2);
		
		// /////各種設定の取得/////////
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,
				MODE_MULTI_PROCESS);
		editor = settings.edit();
		share_count = settings.getInt("share_count", 0);

		setContentView(R.layout.img_dialog);
		
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/*****************
		 * 広告表示処理を行う
		 **********************/
		if (!settings.getBoolean("free_comp", false)) {
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout_ad = (LinearLayout) findViewById(R.id.adlayout);
			layout_ad.addView(adView);
			
			// ---- AdMob用のイベント処理 SDKのコード for Admob---- //
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		/*****************
		 * 広告表示処理を行う終了
		 **********************/

		/************* インテントの取得 ******************/
		Intent intents = getIntent();
		// 検索キーワードの取得
		this.item_key = intents.getStringExtra("key");
		this.to_url = "";
		this.web = (WebView) findViewById(R.id.webView1);
		this.mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		this.web.getSettings().setJavaScriptEnabled(true);
		this.web.setWebViewClient(new WebViewClinet());
		// Feeds the page load progress (0 to 100) into the horizontal progress bar.
		this.web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setProgress(newProgress);
			};
		});
		// キャッシュ有効化
		this.web.getSettings().setAppCacheEnabled(true);

		// キャッシュモードの設定(キャッシュがあればキャッシュを使用する)
		this.web.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Cookie有効化
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		// ヘルプボタンの設定・リスナーの処理
		this.button_1 = (Button) findViewById(R.id.button1);
		this.checkBox = (CheckBox) findViewById(R.id.checkBox1);
		this.checkBox.setChecked(false);
		// The checkbox turns JavaScript on or off for the current page only, because
		// WebViewClinet.onPageStarted resets both the setting and the checkbox on every new page.
		this.checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;

				if (checkBox.isChecked() == true) {
					web.getSettings().setJavaScriptEnabled(true);
				} else {
					web.getSettings().setJavaScriptEnabled(false);
				}
			}
		});
		// 検索キーワードのエンコード
		this.encodeKey = Uri.encode(this.item_key);
		// 他のキーワード
		this.item_key1 = intents.getStringExtra("key1");
		this.item_key2 = intents.getStringExtra("key2");
		this.item_key3 = intents.getStringExtra("key3");
		this.item_key4 = intents.getStringExtra("key4");
		this.item_key5 = intents.getStringExtra("key5");
		this.item_key6 = intents.getStringExtra("key6");
		this.item_key7 = intents.getStringExtra("key7");
		this.item_key8 = intents.getStringExtra("key8");

		// WEBクライアントを使用して画像検索を開始：
		this.web.loadUrl("http://www.google.com/search?q=" + this.encodeKey
				+ "&tbm=isch&prmd=vni&source=lnms&sa=X");
		/** ***ヘルプボタンの処理* */
		this.button_1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// カスタムレイアウトの読み込み
				LayoutInflater factory = LayoutInflater
						.from(Search_image44.this);
				final View view3 = factory.inflate(R.layout.image_help_dialog,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Search_image44.this)
						.setTitle(R.string.img_help_title)
						.setIcon(null)
						.setView(view3)
						// ダイアログボタン
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}

								});
				final AlertDialog dialog = builder.create();

				WindowManager.LayoutParams wmlp = dialog.getWindow()
						.getAttributes();
				wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER;

				dialog.getWindow().setAttributes(wmlp);

				dialog.show();
			}
		});
		/** ***長押しの処理：画像なら取得確認、それ以外はリンク先を表示* */
		this.web.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				WebView webView = (WebView) v;

				WebView.HitTestResult hr = webView.getHitTestResult();
				String dum_url;
				if (hr.getExtra() == null) {
					Toast.makeText(getBaseContext(),
							getText(R.string.img_not_yet), Toast.LENGTH_SHORT)
							.show();
				} else {
					dum_url = hr.getExtra();
					String[] dum_url_s = dum_url.split("\\.", 0);

					int s_count = dum_url_s.length;
					String ext_url, url;
					if (s_count > 1) {
						ext_url = dum_url_s[s_count - 1].toLowerCase();
						if (ext_url.matches("jpg.*")
								|| ext_url.matches("png.*")
								|| ext_url.matches("gif.*")
								|| ext_url.matches("jpeg.*")
								|| ext_url.matches("bmp.*")) {
							url = dum_url;
							ImageGetTask_s task = new ImageGetTask_s();
							task.url = url;
							task.execute(url);
						} else {
							// Same URL as the current page means the press hit nothing new; on
							// Google or gstatic pages a toast says the image can't be taken from
							// there.
							if (dum_url.equals(webView.getUrl())) {
								if (dum_url.matches(".*www.google.com.*")
										|| dum_url.matches(".*gstatic.com.*")) {
									Toast.makeText(getBaseContext(),
											getText(R.string.img_fail_g),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								webView.loadUrl(dum_url);
							}
						}
					} else {
						if (dum_url.equals(webView.getUrl())) {
							if (dum_url.matches(".*www.google.com.*")
									|| dum_url.matches(".*gstatic.com.*")) {
								Toast.makeText(getBaseContext(),
										getText(R.string.img_fail_g),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							webView.loadUrl(dum_url);
						}
					}
				}
				// Returning false does not consume the long press, so the WebView's own long-press
				// handling still runs.
				return false;
			}
		});

	}

	

	/**
	 * Back first walks the WebView history. Only when there is no page to go back to does it
	 * cancel with a null "img_url" and finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// そもそもnullの可能性もあり
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) { // バックキーでの終了はnullを返す
			Intent data = new Intent();
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();

			bundle.putString("img_url", null);
			data.putExtras(bundle);
			setResult(RESULT_CANCELED, data);

			load_state = false;
			finish();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserLeaveHint() {
		// 自分アプリ起動中にHomeキーを押した場合

	}

	/**
	 * Clears the drawables of the whole layout after the superclass teardown, so views no longer
	 * hold their images.
	 */
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
		cleanupView(findViewById(R.id.root));
	}

	/**
	 * Walks the view tree depth-first, dropping image, progress, thumb and background drawables.
	 * ImageButton is tested before ImageView because it is a subclass, though both branches clear
	 * the same drawable.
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
			for (int i = 0; i < size; ++i) {
				cleanupView(vg.getChildAt(i));
			}
		} 
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// キーワードが4文字を超える場合は著作権の注意を表示
		if (this.item_key.length() > 4) {
			Toast.makeText(getBaseContext(),
					(getText(R.string.img_copyright)).toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finishing here means that leaving the screen for any reason ends the activity. A result
	 * already set by the OK button stays in place.
	 */
	@Override
	public void onPause() {
		// 最初に広告の破棄
					
		if (!settings.getBoolean("free_comp", false)) {
			adView.destroy();
		}
		
		
		
		load_state = false;
		cleanupView(findViewById(R.id.root));
		finish();
		super.onPause();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The WebView is released once and the field nulled, so a second onStop skips this block.
		if (web != null) {
			web.stopLoading();
			web.setWebChromeClient(null);
			web.setWebViewClient(null);
			web.clearCache(true);
			web.destroy();
			web = null;
		}

	}

	/**
	 * Runs one download per long press. onPreExecute builds the confirm dialog on the UI thread,
	 * doInBackground fetches and decodes the image, and onPostExecute writes its size into the
	 * dialog's text views.
	 */
	class ImageGetTask_s extends AsyncTask<String, Void, Bitmap> {

		TextView edittext_0;
		TextView edittext_1;
		Bitmap image0 = null;
		String url;

		public ImageGetTask_s() {
		}

		@Override
		protected void onPreExecute() {
			// ダイアログの実装場所
			LayoutInflater factory = LayoutInflater.from(Search_image44.this);
			final View view2 = factory.inflate(R.layout.dialog_get_img, null);
			edittext_0 = (TextView) view2.findViewById(R.id.textView1);
			edittext_1 = (TextView) view2.findViewById(R.id.textView2);
			edittext_0.setText("Now Loading....");
			edittext_1.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					Search_image44.this)
					.setTitle(R.string.img_comf)
					.setIcon(null)
					.setView(view2)
					// ダイアログボタン
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									Intent data = new Intent();
									Bundle bundle = new Bundle();
									// url is set before the task starts. The OK button can be
									// pressed before the download ends, and it returns that url.
									bundle.putString("img_url", url);
									data.putExtras(bundle);

									setResult(RESULT_OK, data);
									Toast.makeText(getBaseContext(),
											getText(R.string.img_get),
											Toast.LENGTH_SHORT).show();
									finish();

								}

							});

			AlertDialog dialog_up = builder.create();
			// ダイアログ位置設定
			WindowManager.LayoutParams wmlp = dialog_up.getWindow()
					.getAttributes();
			wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER;
			dialog_up.getWindow().setAttributes(wmlp);
			dialog_up.show();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// Locking on the base context makes downloads started from this activity run one at a
			// time.
			synchronized (getBaseContext()) {
				try {
					url = params[0];
					if (image0 != null) {
						image0.recycle();
						image0 = null;
					}
if (image0 == null) {
	URL imageUrl = new URL(url);
	InputStream imageIs = imageUrl.openStream();
// API 11 and below decode in two passes. The first pass reads only the size, and the stream is
// closed and reopened because that pass has already consumed it.
if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	BitmapFactory.Options options = new BitmapFactory.Options();
	//一度、画像サイズを取得
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeStream(imageIs ,null,options);
	imageIs.close();
	//縦横比の同様の画像を表示しるためにサンプリング比率の計算
	if ((options.outHeight > dialogHeight)||(options.outWidth > dialogWidth)){
		float ImageHeigth0 = (float)options.outHeight;
		float ImageWidth0 = (float)options.outWidth;
		int height = Math.round(ImageHeigth0 / dialogHeight);
		int width  = Math.round(ImageWidth0 / dialogWidth);
		options.inSampleSize = Math.max(width, height);
	}
	options.inJustDecodeBounds = false;
	//画像のロード
	imageIs = imageUrl.openStream();
	image0 = BitmapFactory.decodeStream(imageIs,null,options);
}else{
	// Newer API levels decode the full image in one pass with no sampling.
	image0 = BitmapFactory.decodeStream(imageIs);
}
	
	imageIs.close();
}
					// On a bad URL or a network error both catch blocks leave bitmap null, which
					// onPostExecute reports as a failure.
					bitmap = image0;
				} catch (MalformedURLException e) {

				} catch (IOException e) {

				}
				
				return bitmap;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Reads the field image0 rather than result, then drops the field's reference so the
			// task no longer holds the bitmap.
			int height = 0;
			int width = 0;
			if (image0 != null) {
				height = image0.getHeight();
				width = image0.getWidth();
				image0 = null;
			}

			// Anything of 25 pixels or fewer counts as a failure: a null image gives 0, and a 5x5
			// image gives exactly 25. Otherwise the dialog shows the height*width and the resize
			// caution.
			if ((height * width) > 25) {

				edittext_0.setText(" "  + String.valueOf(height) + "*"
						+ String.valueOf(width));
				edittext_1.setText(getText(R.string.img_resize_caution)
						.toString());
			} else {
				Toast.makeText(getBaseContext(), getText(R.string.img_fail),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Switches JavaScript per page. Google pages run with it off and the checkbox disabled and
	 * unchecked, and other pages get it on with the checkbox enabled and checked.
	 */
	class WebViewClinet extends WebViewClient {
String loginCookie = "";
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			setProgressBarIndeterminateVisibility(true);
			// indexOf must be greater than 0, so "google" only counts after the first character,
			// which the scheme of any http URL ensures. The cookie read here is kept in
			// loginCookie.
			if(url.indexOf("google") >0) {
				view.getSettings().setJavaScriptEnabled(false);
				checkBox.setEnabled(false);
				checkBox.setChecked(false);
				CookieManager cMgr = CookieManager.getInstance();
				loginCookie = cMgr.getCookie(url);
			}else{
				view.getSettings().setJavaScriptEnabled(true);
				checkBox.setEnabled(true);
				checkBox.setChecked(true);
			}
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Skips touching the progress views once the activity is finishing, which happens here
			// after onPause.
			if (isFinishing() == false) {
				mProgressBar.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(false);
			}
		}
	}

}
