/*
 * Shows an image search for the text passed in the launching Intent inside a WebView and returns
 * the picked image to the caller through setResult. onCreate loads one of three search pages,
 * chosen by the search_for extra, and wires the buttons, spinner, checkbox and long-press handler.
 * WebViewClinet records each page URL in now_url, which the long-press handler reads to choose
 * between refusing a target and starting an ImageGetTask_s download. That task decodes the bitmap
 * off the UI thread and then opens a dialog whose buttons return the image URL, and optionally a
 * saved JPEG path, before finishing. The new_img_search flag is persisted in SharedPreferences and
 * decides whether JavaScript stays on and whether the page client interferes with it.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Search_image extends Activity {
	
	public static boolean bmFlag = false;
	/**
	 * Static, so it is shared by every instance; this class only ever writes false to it, on
	 * back-key exit and in onPause.
	 */
	public static boolean load_state = true;

	private WebView web;
	/**
	 * Raw search text from the "key" extra; URLs never use it directly, only its encoded form in
	 * encodeKey.
	 */
	private String item_key = "";
	/**
	 * Uri.encode output of item_key, so a key such as "a b" becomes "a%20b" before it is appended
	 * to a query string.
	 */
	private String encodeKey;
	private TextView textView;
	
	private ProgressBar mProgressBar;

	private String url_items;
	/**
	 * Index from the "search_for" extra: 0, 1 and 2 each load a different search site and hide
	 * layout_1, while any other value loads nothing and leaves the size spinner row visible.
	 */
	private int search_for;
	private Spinner spinner_1;
	private LinearLayout layout_1;
	
	private Button button_1;
	private Button button_2;
	private CheckBox checkBox;
	
	/**
	 * Target width and height for the sampled bitmap decode on older devices, set to 30% and 20%
	 * of the screen in onCreate.
	 */
	private int dialogWidth;
	private int dialogHeight;
	/**
	 * Set true in onCreate so the spinner's first onItemSelected call, fired when the adapter is
	 * attached, is ignored instead of reloading the page.
	 */
	private boolean first;
	
	private String item_key1 = "";
	private String item_key2 = "";
	private String item_key3 = "";
	private String item_key4 = "";
	private String item_key5 = "";
	private String item_key6 = "";
	private String item_key7 = "";
	private String item_key8 = "";
	
	private ArrayList<Map<String,Object>> list_data;
	private ArrayAdapter<String> adapter;
	
	private int count;
	/**
	 * URL of the last page whose load started, written by WebViewClinet.onPageStarted and read by
	 * the long-press handler.
	 */
	private String now_url;
	private String to_url;

	private int page_num=0;
	private AdView adView;	
	/**
	 * The editor is created once and kept, so the button_2 handler can write new_img_search back
	 * into the same preferences file.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor; 
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	
	private int share_count;
	/**
	 * Persisted page mode: when true JavaScript stays enabled and WebViewClinet leaves settings
	 * alone; below API 21 it is forced false for this session without being saved.
	 */
	private boolean new_img_search; 

	/**
	 * Builds the whole screen; every listener it installs reads fields set here, so the order of
	 * the steps matters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		first = true;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 screen gives a 324 by 384 pixel target for image sampling.
		dialogWidth = (int) (metrics.widthPixels * 0.3);
		dialogHeight = (int) (metrics.heightPixels * 0.2);
		
		//reading from sharedpreferences
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,ContextWrapper.MODE_MULTI_PROCESS);
		editor = settings.edit();
		share_count=settings.getInt("share_count", 0);
		// Defaults to true, so a first launch starts in the new mode.
		new_img_search=settings.getBoolean("new_img_search", true);
		
		//レイアウト
		setContentView(R.layout.img_dialog);
		// The keyboard stays hidden, keeping the page area free when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//広告コード　非商用ならコメントアウト
		if (settings.getBoolean("free_comp",false)==false){
			// The banner is only created when "free_comp" is false, and onPause checks the same
			// flag before destroying it.
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.BANNER);
			LinearLayout layout_ad = (LinearLayout) findViewById(R.id.adlayout);
			layout_ad.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		// Intent取得	
		Intent intents = this.getIntent();
		item_key=intents.getStringExtra("key");
		// Defaults to 0 when the extra is absent, which selects the first search site.
		search_for=intents.getIntExtra("search_for", 0);
		to_url="";
		
		// Webview初期化	
		web=(WebView) findViewById(R.id.webView1);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		//for LOLLIPOP
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 this lets plain-http images load inside https result pages.
			web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClinet());
		// Drives the horizontal progress bar with the 0 to 100 value the WebView reports.
		web.setWebChromeClient(new WebChromeClient() {
			 public void onProgressChanged(WebView view, int newProgress) {
				 super.onProgressChanged(view, newProgress);
	  
				 mProgressBar.setProgress(newProgress);
			}
		});
		web.getSettings().setAppCacheEnabled(true);
		// Cached copies are used even when stale, and the network is only used on a cache miss.
		web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Cookies are accepted and synced so that search sessions persist between page loads.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		
		//その他初期化
		layout_1=(LinearLayout) findViewById(R.id.layout1);
		button_1=(Button)findViewById(R.id.button1);
		button_2=(Button)findViewById(R.id.button2);
		spinner_1=(Spinner)findViewById(R.id.spinner1);
		checkBox=(CheckBox)findViewById(R.id.checkBox1);
		// The checkbox directly controls JavaScript; in old mode WebViewClinet may overwrite both
		// the checkbox and the setting on each page start.
		checkBox.setChecked(false);
		
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)v;
				boolean checked = checkBox.isChecked();
				if(checked){
					web.getSettings().setJavaScriptEnabled(true);
				}else{
					web.getSettings().setJavaScriptEnabled(false);
				}
			}
			
		});
		
		//API21未満なら新デザインボタン消去
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			// On these versions the mode toggle is hidden and only the old mode is used.
			button_2.setVisibility(View.GONE);
			new_img_search = false;
		}
		
	    //デザイン処理
		if(new_img_search){
			// The button label names the other mode, which is the one a tap switches to.
			button_2.setText(getText(R.string.img_old_v));
			web.getSettings().setJavaScriptEnabled(true);
			checkBox.setEnabled(true);
			checkBox.setChecked(true);
		}else{
			button_2.setText(getText(R.string.img_new_v));
		}
		
		encodeKey=Uri.encode(item_key);
		// The numbered key extras are read here and stored in their fields.
		item_key1=intents.getStringExtra("key1");
		item_key2=intents.getStringExtra("key2");
		item_key3=intents.getStringExtra("key3");
		item_key4=intents.getStringExtra("key4");
		item_key5=intents.getStringExtra("key5");
		item_key6=intents.getStringExtra("key6");
		item_key7=intents.getStringExtra("key7");
		item_key8=intents.getStringExtra("key8");
		
		// 選択肢に応じてサイト遷移
		switch (search_for) {
		// Each site loads with its own query string built from encodeKey, and only the default
		// branch keeps the size spinner visible.
		case 0:
			web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X");
			layout_1.setVisibility(View.GONE);
			break;
		case 1:
			web.loadUrl("http://image.search.yahoo.co.jp/search?ei=UTF-8&p=" + encodeKey
										+ "&oq=" + encodeKey + "&device=yahoo_smartphone&fr=top_smf");
			layout_1.setVisibility(View.GONE);
			break;
		case 2:
			web.loadUrl("http://image.baidu.com/search/wiseala?tn=wiseala&ie=utf8&from=index&fmpage=index&pos=top&active=1&word=" + encodeKey);
			layout_1.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	
		//for old Google
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.clear();	

		adapter.add("---");
		adapter.add("320*320");
		adapter.add("400*400");
		adapter.add("500*500");
		adapter.add("600*600");
		adapter.add("700*700");
		adapter.add("800*800");
		adapter.add("900*900");
		spinner_1.setAdapter(adapter); 
		
		// Shows a help dialog built from a layout; its OK button only closes it.
		button_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			LayoutInflater factory = LayoutInflater.from(Search_image.this);
			View view3 = factory.inflate(R.layout.image_help_dialog, null);
				
		    AlertDialog.Builder builder3 =
		    new AlertDialog.Builder(Search_image.this)
		        .setTitle(R.string.img_help_title)
				.setIcon(null)
				.setView(view3)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() { // OK ボタン

		            @Override
		            public void onClick(DialogInterface dialog, int which) {

		            }
		        });
		    
		    final AlertDialog dialog = builder3.create();
		    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		    // Both flags are CENTER, so the dialog is centred on the screen.
		    wmlp.gravity = Gravity.CENTER|Gravity.CENTER;
		    
		    dialog.getWindow().setAttributes(wmlp);
		    dialog.show();
			}
		});	
		
		// Flips the page mode, saves it at once with commit, updates the label and checkbox, then
		// reloads the first site's search page.
		button_2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(new_img_search){
						new_img_search=false;	
						web.getSettings().setJavaScriptEnabled(false);
					}else{
						new_img_search=true;	
						web.getSettings().setJavaScriptEnabled(true);
					}
					//for shared_preferences
					editor.putBoolean("new_img_search", new_img_search);
					editor.commit();
					
					if(new_img_search){
						button_2.setText(getText(R.string.img_old_v));
						checkBox.setEnabled(true);
						checkBox.setChecked(true);
					}else{
						button_2.setText(getText(R.string.img_new_v));
					}
					
					web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X");
					// History is cleared so the back key does not return to pages loaded in the
					// other mode.
					web.clearHistory();
					
				}
			});	
				
		spinner_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	  
		    	  // Swallows the automatic first selection, so only later user choices trigger a
		    	  // load.
		    	  if(first){
		    		  first=false;
		    	  }else{
					 // Each position reloads the first site's search with an exact-size filter;
					 // for example position 3 appends "isz:ex,iszw:500,iszh:500" for 500 by 500
					 // images.
					 switch (position){		    	  
			    	  case 0:
							web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X");
				    		  break;
				      case 1:
							web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:320,iszh:320");
				    		  break;
				      case 2:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:400,iszh:400");
				    		  break;
				      case 3:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:500,iszh:500");
				    		  break;
				      case 4:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:600,iszh:600");
				    		  break;
				      case 5:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:700,iszh:700");
				    		  break;
				      case 6:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:800,iszh:800");
				    		  break;
				      case 7:
				    		  web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X" + "&tbs=isz:ex,iszw:900,iszh:900");
				    		  break;
				      default:
				    	  break;
				    	}  	  
		    	  }

		      }
              @Override
              public void onNothingSelected(AdapterView<?> arg0) {
              }

		});    
	
		//Webview LongTap
		web.setOnLongClickListener(new View.OnLongClickListener() {
			
			// The hit test extra holds the URL of the pressed image or link, or null when nothing
			// usable was pressed.
			@Override
			public boolean onLongClick(View view) {
				String dum_url;
				String[] dum_url_s;
				String ext_url;
				int s_count;
				
				WebView webView=(WebView) view; 
				WebView.HitTestResult hr = webView.getHitTestResult();
				
				if(hr.getExtra()==null){
					Toast.makeText(getBaseContext(),getText(R.string.img_not_yet), Toast.LENGTH_SHORT).show();
				}else{
					dum_url=hr.getExtra();
					dum_url_s=dum_url.split("\\.",0);
					s_count=dum_url_s.length;
					SdLog.put(dum_url);
					if(s_count>1){
						ext_url=dum_url_s[s_count-1].toLowerCase();
						if(ext_url.matches("jpg.*")||ext_url.matches("png.*")||ext_url.matches("gif.*")||ext_url.matches("jpeg.*")||ext_url.matches("bmp.*")){
							ImageGetTask_s task = new ImageGetTask_s();
							task.execute(dum_url);	
						}else if((now_url.contains("google"))&&(dum_url.length()>255)){
							Toast.makeText(getBaseContext(),getText(R.string.please_img_select), Toast.LENGTH_SHORT).show();
						}else{
							SdLog.put(dum_url);
							ImageGetTask_s task = new ImageGetTask_s();
							task.execute(dum_url);						
						}
					}else if((now_url.contains("www.google"))&&(dum_url.length()>255)){
						Toast.makeText(getBaseContext(),getText(R.string.please_img_select), Toast.LENGTH_SHORT).show();
					}else{
						ImageGetTask_s task = new ImageGetTask_s();
						task.execute(dum_url);
					}
				}
				// Returning false lets the WebView's own long-press handling still run.
				return false;
			}
		});	
		
			
	}
	// ここまでonCreate	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and only on the first page does it leave with
		// RESULT_CANCELED and a null "img_url".
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_BACK){
			//まずはBundle に検索結果を格納 戻って無いからnullおくる 
			Intent data = new Intent();
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putString("img_url", null);
			data.putExtras(bundle);
			setResult(RESULT_CANCELED, data);
			load_state = false;
			finish();
		}
		// After finish() has been called, the key event still reaches the default handler.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onUserLeaveHint() {
	}

	/**
	 * After the activity is torn down, the drawables of the view tree are cleared.
	 */
	@Override
	public void onDestroy() {
		System.gc();
		
		super.onDestroy();
		cleanupView(findViewById(R.id.root));
	}

	//for garbage collection
	public static final void cleanupView(View view) {
	    
		// Drops image, progress and thumb drawables so that their bitmaps can be released, then
		// clears every view's background.
		if(view instanceof ImageButton){
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
	 	}else if(view instanceof ImageView){
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
	 	}else if(view instanceof SeekBar){
	 		SeekBar sb = (SeekBar) view;
	 		sb.setProgressDrawable(null);
	 		sb.setThumb(null);
	 	}
	    
	    view.setBackgroundDrawable(null);
	    
	    // Recurses depth first, so every descendant of the given root is cleared.
	    if(view instanceof ViewGroup){
	        ViewGroup vg = (ViewGroup)view;
	        int size = vg.getChildCount();
	        
	        for(int i = 0; i < size; ++i) {
	            cleanupView(vg.getChildAt(i));
	        }
	    }
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(item_key.length()>4){
			//一応警告
			Toast.makeText(getBaseContext(),getText(R.string.img_copyright).toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause(){
		// The ad view only exists when "free_comp" is false, so the same test guards this destroy.
		if(settings.getBoolean("free_comp",false)==false){
			adView.destroy();//安全にやるには、これはポーズではなく、destroyでやるべきぽい
		}
		load_state = false;
		cleanupView(findViewById(R.id.root));
		// Pausing always ends the screen, so leaving the app does not bring back this search
		// later.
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
		
		// The null check lets this teardown run only once; after destroy() the WebView must not be
		// used again.
		if (web != null){
			web.stopLoading();
			web.setWebChromeClient(null);
			web.setWebViewClient(null);
			web.clearCache(true);
			web.destroy();
			web = null;
		}
	}
	
	
	/**
	 * In old mode, pages whose URL has "google" after its first character get JavaScript turned
	 * off and the checkbox locked, and their cookie is remembered; other pages get JavaScript back
	 * and the remembered cookie set on them.
	 */
	class WebViewClinet extends WebViewClient {
		
		String loginCookie="";
		
		public WebViewClinet(){}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SdLog.put(url);
			now_url=url;
			
			mProgressBar.setVisibility(View.VISIBLE);
			setProgressBarIndeterminateVisibility(true);
			
			if(new_img_search!=true){
				if(url.indexOf("google")>0){
					view.getSettings().setJavaScriptEnabled(false);
					checkBox.setEnabled(false);
					checkBox.setChecked(false);
					
					CookieManager cMgr=CookieManager.getInstance();
					loginCookie = cMgr.getCookie(url);
				}else{
					view.getSettings().setJavaScriptEnabled(true);
					checkBox.setEnabled(true);
					checkBox.setChecked(true);
					
					CookieManager cMgr=CookieManager.getInstance();
					cMgr.setCookie(url,loginCookie);
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Views are only touched while the activity is not finishing.
			if(!isFinishing()){
                mProgressBar.setVisibility(View.GONE);
                setProgressBarIndeterminateVisibility(false);
			}
		}
	}

    // DownLoad的なもの
    class ImageGetTask_s extends AsyncTask<String, Void, Bitmap> {
        /**
         * Download URL, stored in doInBackground and later returned by both dialog buttons as
         * "img_url".
         */
        String url;
		TextView edittext_0;
		TextView edittext_1;
        /**
         * Holds the decoded bitmap between doInBackground and onPostExecute, which reads its size.
         */
        Bitmap image0 = null;

        public ImageGetTask_s() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Locking on the base context makes downloads from several tasks run one at a time.
            synchronized (Search_image.this.getBaseContext())
            {
                try {
                    url = params[0];
                        if (image0 != null) {
                            image0.recycle();
                            image0 = null;
                        }

                        if (image0 == null) {
                            URL imageUrl = new URL(url);
                            InputStream imageIs = imageUrl.openStream();

                            // Bitmapの読み込みと余分なメモリ解放
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
                            	image0 = BitmapFactory.decodeStream(imageIs,null,null);
                            }else{

                            	BitmapFactory.Options options = new BitmapFactory.Options();
                            	options.inJustDecodeBounds = true;
                            	BitmapFactory.decodeStream(imageIs,null,options);
                	    	
                            	imageIs.close();
                            	// Example: a 1600 by 1200 image with a 324 by 384 target gives
                            	// ratios round(4.94)=5 and round(3.125)=3, so inSampleSize is 5.
                            	if (options.outHeight > dialogHeight || options.outWidth > dialogWidth) {
                            		final int heightRatio = Math.round(( float )options.outHeight / ( float )dialogHeight);
                            		final int widthRatio = Math.round(( float )options.outWidth / ( float )dialogWidth);
                            		options.inSampleSize = Math.max(widthRatio, heightRatio);
                            	}
                	    	
                            	options.inJustDecodeBounds = false;
                            	// The first stream was consumed by the bounds pass, so the URL is
                            	// opened again for the real decode.
                            	imageIs = imageUrl.openStream();
                            	image0 = BitmapFactory.decodeStream(imageIs,null,options);
                            }
                            imageIs.close();
                        }
                        // On a malformed URL or an I/O error the exception is swallowed and null
                        // is returned.
                        bitmap = image0;
                    } catch (MalformedURLException e) {
                    } catch (IOException e) {
                    }

            }
            
            return bitmap;

        }

        @Override
        protected void onPostExecute(final Bitmap result) {

            // Width and height stay 0 when no bitmap was decoded, which the area check below
            // treats as failure.
            int width=0;
            int height=0;
            
			if(image0 != null){
				height=image0.getHeight();
				width=image0.getWidth();
			}
			
    		LayoutInflater factory = LayoutInflater.from(Search_image.this);
    		final View view2 = factory.inflate(R.layout.dialog_get_img, null);
    		
    		edittext_0 = (TextView) view2.findViewById(R.id.textView1);
    		edittext_1= (TextView) view2.findViewById(R.id.textView2);

			// Placeholder text, replaced by the size once the dialog has been shown.
			edittext_0.setText("Now Loading....");
			edittext_1.setText("");
    		
    		AlertDialog.Builder builder =
    				new AlertDialog.Builder(Search_image.this)
    				.setTitle(R.string.img_comf)
    				.setIcon(null)
    				.setView(view2)
    				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

    		            @Override
    		            public void onClick(DialogInterface dialog, int which) {
	    		            //Bundle に検索結果を格納
	    		            Intent data = new Intent();
	    		            Bundle bundle = new Bundle();
	    		            // OK returns only the URL, so the caller has to fetch the image
	    		            // itself.
	    		            bundle.putString("img_url", url);
	    		            data.putExtras(bundle);
	    		            setResult(RESULT_OK, data);
	    		            finish();
    		            }
    				})
    				.setNegativeButton(getText(R.string.save_as), new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {

    						Date mDate = new Date();
    						SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
    						// The name comes from the current time to the second, with a ".jpg"
    						// extension, inside the public Pictures directory.
    						String fileName = fileNameDate.format(mDate) + ".jpg";
    						String image_uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + fileName;

    						try {
    							// A failed download has nothing to save.
    							if (result == null) throw new IOException("no image");
    							FileOutputStream out = new FileOutputStream(image_uri);
	    		            	// The image is always written as JPEG at quality 100, whatever
	    		            	// format the source was.
	    		            	result.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    		            	out.flush();
	    		            	out.close();
    						} catch (IOException e) {
    							e.printStackTrace();
    							// On failure the path is set to null, so the caller still gets the
    							// URL but no file.
    							image_uri = null;
    						}	    		            

    						//Bundle に検索結果を格納
    						Intent data = new Intent();
    						Bundle bundle = new Bundle();
    						bundle.putString("img_url", url);
    						// The saved path, when the file was written, is returned alongside the URL.
    						bundle.putString("img_uri", image_uri);
    						data.putExtras(bundle);
    						setResult(RESULT_OK, data);
    						finish();
    					}
    				});
			
		    final AlertDialog dialog = builder.create();
		    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		    wmlp.gravity = Gravity.CENTER|Gravity.CENTER;
		    dialog.getWindow().setAttributes(wmlp);
		    dialog.show();
			
			// An area above 25 pixels counts as a successful load; a 5 by 5 image (25) or a failed
			// download (0) only shows the failure toast, while the dialog stays open.
			if((height*width)>25){
				 edittext_0.setText(" "+String.valueOf(height)+"*"+String.valueOf(width));
				 edittext_1.setText(getText(R.string.img_resize_caution).toString());
			}else{
				Toast.makeText(getBaseContext(),getText(R.string.img_fail), Toast.LENGTH_SHORT).show();
			}
			
            // The reference is dropped so the task no longer holds the bitmap once the dialog owns
            // the result.
            image0 = null;
            
        }

    }
	

}
