/*
 * Lists the files marked for deletion in the File_operation table, asks the user to confirm, and
 * deletes them in a background task that reports how many succeeded and failed. onCreate opens the
 * database, fills the cursor cc0 with every row whose operate is "1", and builds the confirmation
 * text from it. The button starts MyAsyncTask_file_del, which walks the same cc0 again from its
 * first row, so onCreate must have filled cc0 before any click. The task's worker thread writes
 * the counters, while a separate polling thread reads them to move the progress bar. When
 * free_comp is false, an interstitial ad is loaded up front and shown at most once, after the
 * summary dialog opens.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// 削除確認・削除実行画面
public class Now_move_Activity extends Activity {
	// Preferences
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	/**
	 * textView1 holds the confirmation list, and button01 starts the deletion task.
	 */
	private TextView textView1;
	private Button button01;

	private byte[] byteArray;
	private String paths;
	private int suc;
	private int all;
	private int state;
	private String mess;
	/**
	 * Only created when free_comp is false; every later use sits behind the same check.
	 */
	InterstitialAd mInterstitialAd;
	private ContentResolver resolver;
	private SQLiteDatabase mDb;
	/**
	 * Rows of (_id, file_path), newest _id first; read by onCreate for the message and again by
	 * the task for the deletion.
	 */
	private Cursor cc0;
	/**
	 * Becomes true once the interstitial has been shown, so onPostExecute never shows it twice.
	 */
	private boolean ads_load;
	private boolean editing;

	public Globals globals;

	// インスタンス作成
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;
	// Receiverのインスタンス
	private UpdateReceiver upReceiver;
	// Filterのインスタンス
	private IntentFilter intentFilter;

	// 起動時呼び出し
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoOpenHelper helper = new MemoOpenHelper(getApplicationContext());

		// If a writable handle can't be opened, a readable one is enough, because this screen only
		// queries the table.
		try {
			mDb = helper.getWritableDatabase();
		}catch (SQLiteException e) {
			mDb = helper.getReadableDatabase();
		}

		// Preferencesインスタンスを生成
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS|MODE_PRIVATE);
		// スリープ無し
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		suc = 0;
		all = 0;
		
		// インタースティシャル
		if(!settings.getBoolean("free_comp", false) == true){
			// The condition above parses as (!free_comp) == true, since ! binds before ==, so ads
			// are set up when free_comp is false or not yet saved.
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			// Create ad request
			requestNewInterstitial();
		}

		SdLog.put("ok");
		setContentView(R.layout.now_deleting);

		textView1 = (TextView) findViewById(R.id.textView1);
		button01 = (Button) findViewById(R.id.button1);

		String[] select = {
					"_id",			// 0
					"file_path",	// 1
		};
		
		// 削除対象のファイルを取得
		SdLog.put("ok");
		// Selects only rows whose operate column is "1"; the listed order and the deletion order
		// both follow _id descending.
		cc0 = mDb.query(
			"File_operation", select, "operate = ?",
            new String[] {"1"},
            null, null, "_id DESC", null
		);
		SdLog.put("ok");
		
		if (cc0 != null) {
			cc0.moveToFirst();
			int count_all = cc0.getCount();
			// The header carries the row count; each loop pass then appends only the last path
			// segment, e.g. "/storage/emulated/0/Music/a.mp3" adds "\na.mp3".
			mess = "以下の" + String.valueOf(count_all) + "曲を削除します。\nよろしいですか？\n";
			
			do {
				SdLog.put("ok");
				String[] fname = cc0.getString(1).split("/");
				mess +=  "\n" + fname[fname.length-1];
			} while(cc0.moveToNext());
			textView1.setText(mess);
		
			// 広告ロードフラグ
			ads_load = false;
			// 広告を閉じた後のリスナ
			if(!settings.getBoolean("free_comp", false) == true){
				// Requesting a fresh ad when one is closed keeps mInterstitialAd loaded for the
				// next show.
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// もう一度新しい広告を ad request
						requestNewInterstitial();
					}
				});
			}
		}

		SdLog.put("ok");
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 非同期処理を開始
				MyAsyncTask_file_del task = new MyAsyncTask_file_del(Now_move_Activity.this);
				// Each click starts a new task; all of them lock on the activity in
				// doInBackground, so their deletion loops run one after another.
				task.execute("");
			}
		});
	}

	// 終了時
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	// 再開時-レジューム
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// 停止時-ポーズ
	@Override
	public void onPause() {
		// スリープ復帰
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	
	// キーボタン押下
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles Back only on ACTION_DOWN: it opens SelectedActivity, finishes this screen and
		// returns true, so the default back handling doesn't run; every other key or action falls
		// through to the superclass.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			// 戻るボタン
			case KeyEvent.KEYCODE_BACK:
				// 選択画面に戻る
				Intent intent = new Intent(Now_move_Activity.this, SelectedActivity.class);
		        startActivity(intent);
		        finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** Request a new interstitial ad. */
	private void requestNewInterstitial() {
		// Must only run when mInterstitialAd exists, which means free_comp is false; it loads a
		// plain AdRequest built with no extra parameters.
		String android_id = getDeviceID(getBaseContext());
		try {
			byte[] sourceBytes = android_id.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5_bytes = md.digest(sourceBytes);
			String md5_string = new BigInteger(1, md5_bytes).toString(16);
		}catch (Exception e) {
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Hashes ANDROID_ID with MD5 and prints it as 32 upper-case hex digits; %032X zero-pads, so a
	 * digest starting with byte 0x0A still begins "0A". If MD5 is unavailable, the first 32
	 * characters of the raw ID are used instead.
	 */
	private String getDeviceID(Context context) {
		//ANDROID_ID は AndroidManifest.xmlなど不要
		String devID = Settings.Secure.getString(	context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(devID.getBytes(), 0, devID.length());
			devID = String.format("%032X", new BigInteger(1, md.digest()));
		}catch (NoSuchAlgorithmException e){
			devID = devID.substring(0, 32);
		}
		return devID;
	}
	
    // 非同期処理
    class MyAsyncTask_file_del extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener{
		
		// アニメーションさせるため
		private Thread thread;
		// 削除件数など
		int del_count = 0;
		/**
		 * The worker thread writes del_count (total rows), done_count (rows handled) and
		 * fail_count_sd (failures); the polling thread reads them to compute degree, the
		 * percentage shown.
		 */
		int done_count = 0;
		int fail_count_sd = 0;
		int degree = 0;
		// プログレスバー用ダイアログ
		ProgressDialog dialog;
		/**
		 * The activity itself; it is the owner of both dialogs and the lock taken in
		 * doInBackground.
		 */
		Context context;
		// コンストラクタ
		public MyAsyncTask_file_del(Context context) {
			this.context = context;
		}

		// 非同期の前に呼ばれる
		@Override
		protected void onPreExecute() {
			SdLog.put("ok");
			// プログレスバー表示ダイアログ
			dialog = new ProgressDialog(context);
			dialog.setTitle(getText(R.string.get_list));
			dialog.setMessage("Loading data.....");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(true);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
			SdLog.put("ok");

			// ダイアログのスレッド
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for(int i = 0; i < dialog.getMax(); i++){
							SdLog.put(String.valueOf(degree));
							// Example: del_count 4 and done_count 3 give floor(75.0) = 75. Before
							// doInBackground sets del_count, 0.0/0.0 is NaN, and casting
							// floor(NaN) to int gives 0.
							degree = (int)Math.floor(((double)done_count / (double)del_count) * 100);
							SdLog.put(String.valueOf(degree));
							if(degree < 100){
								i = 10;
							}
							else {
								i = 100;
							}
							
							// プログレスバーを更新
							if (dialog.isShowing())	dialog.setProgress(degree);
							
							Thread.sleep(50);
						}
					}
					catch(InterruptedException e){}
				}
			});
			// ダイアログのスレッドをスタートさせる
			thread.start();
			SdLog.put("ok");
		}

		// バックグラウンドで実行
		@Override
		protected Long doInBackground(String... params) {
			synchronized(context) {
				cc0.moveToFirst();
				
				// del_count is set here, not in the constructor, so the progress ratio only
				// becomes meaningful after this line.
				del_count = cc0.getCount();

				do {
					SdLog.put("ok");
					String del_path = cc0.getString(1);
					// sd_path picks the method for each row: java.io.File before Lollipop, or when
					// it is null, "none", or not a prefix of the path; otherwise the row goes
					// through the SAF tree saved as "sd_tree".
					String sd_path = settings.getString("sd_setting_path", null);

					// LOLLIPOP未満
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						// The probe path swaps the file name for "test" in the same folder;
						// "/storage/emulated/0/Music/a.mp3" splits with a leading "" and becomes
						// "//storage/emulated/0/Music/test", and java.io.File collapses the
						// doubled slash.
						String[] parts = del_path.split("/");
						String testpath = "";
						// 同じフォルダにテスト用のパスを作る
						for (int ii = 0; ii < parts.length; ii++)
							if(ii < parts.length - 1)
								testpath += "/" + parts[ii];
							else
								testpath += "/test"; 
						
						
				        File deleteFiles = new File(testpath); 
				        
				        // createNewFile throws IOException when the folder cannot be written, so
				        // the target is skipped and counted as failed; a false return from
				        // delete() counts as failed too. A file already named test is the user's
				        // and stays.
				        try {
				        	// テストしてみてだめなら失敗
				        	if (deleteFiles.createNewFile()) deleteFiles.delete();
				        	
					        // ファイルのフルパスでFileオブジェクト生成
					        deleteFiles = new File(del_path); 
				        	if (!deleteFiles.delete()) fail_count_sd++;
				        }
				        catch(IOException e){
				        	e.printStackTrace();
				        	fail_count_sd++;
				        }
					}
					// LOLLIPOP以上
					else {
						// With no SD root saved, Lollipop and later use the same probe-then-delete
						// steps as older releases.
						if(sd_path == null){
							String[] parts = del_path.split("/");
							String testpath = "";
							
							// 同じフォルダにテスト用のパスを作る
							for (int ii = 0; ii < parts.length; ii++)
								if(ii < parts.length - 1)
									testpath += "/" + parts[ii];
								else
									testpath += "/test"; 

							SdLog.put("ok");
					        File deleteFiles = new File(testpath); 
					        try {
					        	// テストしてみてだめなら失敗
					        	if (deleteFiles.createNewFile()) deleteFiles.delete();
					        	
						        // ファイルのフルパスでFileオブジェクト生成
					        	SdLog.put(del_path);
						        deleteFiles = new File(del_path); 
						        SdLog.put("ok");
					        	if (!deleteFiles.delete()) fail_count_sd++;
					        	SdLog.put("ok");
					        }
					        catch(IOException e){
					        	SdLog.put("ok");
								e.printStackTrace();
								fail_count_sd++;
							}
						}
						// LOLLIPOP, SDカードが設定されていない（選択されていない）
						else if(sd_path.equals("none")) {
							// "none" means no SD card was chosen, so the file is deleted directly,
							// as in the branch above.
							String[] parts = del_path.split("/");
							String testpath = "";
							
							// 同じフォルダにテスト用のパスを作る
							for (int ii = 0; ii < parts.length; ii++)
								if(ii < parts.length - 1)
									testpath += "/" + parts[ii];
								else
									testpath += "/test"; 
							
					        File deleteFiles = new File(testpath); 
					        
					        try {
					        	// テストしてみてだめなら失敗
					        	if (deleteFiles.createNewFile()) deleteFiles.delete();
					        	
						        // ファイルのフルパスでFileオブジェクト生成
						        deleteFiles = new File(del_path); 
					        	if (!deleteFiles.delete()) fail_count_sd++;
					        }
					        catch(IOException e){
								e.printStackTrace();
								fail_count_sd++;
							}
						}
						// LOLLIPOP, SDカードが設定されている（選択されている）
						else {
							// SDカード以下のパスか否か判定-違う場合
							if(!del_path.startsWith(sd_path)){
								// Paths outside the chosen SD root are ordinary storage and are
								// deleted through java.io.File.
								String[] parts = del_path.split("/");
								String testpath = "";
								// 同じフォルダにテスト用のパスを作る
								for (int ii = 0; ii < parts.length; ii++)
									if(ii < parts.length - 1)
										testpath += "/" + parts[ii];
									else
										testpath += "/test"; 
								
								SdLog.put("ok");
						        File deleteFiles = new File(testpath); 
						        try {
						        	// テストしてみてだめなら失敗
						        	if (deleteFiles.createNewFile()) deleteFiles.delete();
						        	
									// 削除
									SdLog.put(del_path);
						        	deleteFiles = new File(del_path);
						        	SdLog.put("ok");
						        	if (!deleteFiles.delete()) fail_count_sd++;
						        	SdLog.put("ok");
						        }
						        catch(IOException e){
						        	SdLog.put("ok");
									e.printStackTrace();
									fail_count_sd++;
								}
							}
							// 同じ場合
							else {
								// Get the tree URI from settings,
								// and transform into DF used in SAF.
								Uri treeUri = Uri.parse(settings.getString("sd_tree", null));
								
								// Roots the walk at the tree the user granted; each path segment
								// then descends one level through findFile.
								DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
								
								SdLog.put(del_path);
								// SDカードのパスを除いた各階層を順にたどって削除するファイルを探す
					        	try {
									// replaceFirst treats the setting as a regular expression.
									// With root "/storage/ABCD/", "/storage/ABCD/Music/a.mp3"
									// becomes ["Music", "a.mp3"]. A name not found ends the
									// search, and a directory in the last position is not
									// deleted.
									String[] parts = del_path.replaceFirst(settings.getString("sd_setting_path", null), "").split("/");
									DocumentFile delFile = null;
									for (int i = 0; i < parts.length; i++) {
										delFile = pickedDir.findFile(parts[i]);
										if(delFile != null){
											// Descends into each segment found, so after the last
											// segment pickedDir and delFile both point at the
											// target file.
											if(i < parts.length - 1 || !delFile.isDirectory())
												pickedDir = delFile;
											else {
												delFile = null;
											}
										}
										// A folder not found ends the search, so nothing outside
										// the path is deleted.
										if(delFile == null) break;
									}

									// If the search stopped early, delFile is null, and the
									// resulting exception lands in the catch below and counts as a
									// failure.
									if (!delFile.delete()) fail_count_sd++;
					        	}
					        	catch (Exception e) {
					        		fail_count_sd++;
					        	}
								SdLog.put("ok");
							}
						}
					}
					
					// Counts every row, failed or not, so the bar reaches 100 exactly when all
					// rows have been processed.
					done_count++;
	
				} while(cc0.moveToNext());
			}
			
			// onPostExecute ignores this value and builds its report from the counters instead.
			return (long) 123;
		}

		// 途中経過表示
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		//キャンセル
		@Override
		public void onCancel() {
		}
		//キャンセルされた時
		@Override
		protected void onCancelled(){}

		// 終了時（doInBackgroundの戻り）を引数に呼ばれる
		@Override
		protected void onPostExecute(Long result) {
			// ダイアログが終わってなかったら強制終了
			if (dialog != null && dialog.isShowing()) {
				// Filling the bar before dismissing covers the case where the polling thread has
				// not yet seen 100.
				dialog.setProgress(100);
				dialog.dismiss();
			}
			
			// アラートダイアログ
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			// Successes are derived as del_count minus fail_count_sd; 5 rows with 2 failures show
			// "3 / 2".
			alertDialogBuilder.setMessage(getText(R.string.edit_end).toString() 
					+ "\n\n" + getText(R.string.edit_success).toString()  + " " + String.valueOf(del_count - fail_count_sd) 
					+ " / " + getText(R.string.edit_failed).toString() + " " + String.valueOf(fail_count_sd));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	
					// ホームに戻る
					Intent intent = new Intent(Now_move_Activity.this, MainActivity.class);
			        startActivity(intent);
			        finish();
				}
			});
			// The dialog can't be cancelled, so OK, which opens MainActivity and finishes this
			// screen, is the only way out.
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			// ダイアログを表示
			alertDialog.show();
			// 広告
			if(!settings.getBoolean("free_comp", false) == true){
				// The ad is shown only if it has finished loading by the time the summary appears;
				// otherwise this run shows none.
				if (mInterstitialAd.isLoaded() == true) {
					if(ads_load == false){
						mInterstitialAd.show();
						ads_load = true;
					}
				}
			}
		}
	}
}
