/*
 * Lists the files queued for deletion in the File_operation table (rows with operate = 1) and,
 * once the button is pressed, deletes them in an AsyncTask while a polling thread moves a progress
 * dialog. onCreate opens the database and keeps the cursor cc0 open. The task rewinds and reuses
 * that cursor, so the rows deleted are the rows listed, in the same newest-first order. Each path
 * is deleted either with java.io.File or through the document tree stored in preferences, chosen
 * by Android version and the configured SD path. A result dialog then reports successes and
 * failures and leads back to MainActivity. An interstitial ad is loaded and shown unless the
 * free_comp preference is set.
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

public class Now_del_Activity extends Activity{

	private ContentResolver resolver;
	private UpdateReceiver upReceiver;
	private IntentFilter intentFilter;

	private SQLiteDatabase mDb;
	private Cursor cc0;

	private TextView textView1;
	private String mess;
	private String paths;

	private Button button01;

	private int suc;
	private int all;

	private int state;
	private int del_count;
	private boolean editing;

	private byte[] byteArray;

	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	public Globals globals;
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;

	private boolean ads_load;

    InterstitialAd mInterstitialAd;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// データベースのオープン
		MemoOpenHelper helper = new MemoOpenHelper(getApplicationContext());
		// Falls back to a read-only handle if the writable open fails; this screen only reads the
		// table.
		try {
			mDb = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = helper.getReadableDatabase();
		}
		// free_comp, sd_setting_path and sd_tree are all read from this preferences file.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,
				Context.MODE_MULTI_PROCESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		suc = 0;
		all = 0;

        // mInterstitialAd is only created when free_comp is false, so every later use repeats this
        // check; with free_comp true the field stays null.
        if (!settings.getBoolean("free_comp",false)){

            mInterstitialAd = new InterstitialAd(this);

            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            requestNewInterstitial();
        }

		SdLog.put("ok");
		setContentView(R.layout.now_deleting);
		textView1 = (TextView) findViewById(R.id.textView1);
		button01 = (Button) findViewById(R.id.button1);

		final String[] projection = new String[]{"_id", "file_path"};
		SdLog.put("ok");

		final String where_0 = "operate = ?";
		// The cursor is kept in a field because doInBackground walks the same rows again to delete
		// them.
		cc0 = mDb.query("File_operation", projection, where_0, new String[]{"1"}, null, null, "_id DESC", null);
		SdLog.put("ok");
        if (cc0 != null) {
			cc0.moveToFirst();
			// del_count is the total shown in the prompt, the denominator for progress, and the
			// base of the success count in the result dialog.
			del_count = cc0.getCount();
			mess = getText(R.string.del_comf1).toString() + String.valueOf(del_count) + getText(R.string.del_comf2).toString();

			do {
				SdLog.put("ok");
				// Only the last path segment is listed, e.g. "/sdcard/Music/a.mp3" shows as
				// "a.mp3".
				String[] fname = cc0.getString(1).split("/");
				mess += "\n" + fname[fname.length - 1];

			}
			while(cc0.moveToNext());

			textView1.setText(mess);

			ads_load = false;

            if (!settings.getBoolean("free_comp",false)){

                // Loads a fresh ad after each close so a later show has one ready.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        requestNewInterstitial();
                    }
                });

            }

		}
		SdLog.put("ok");

		button01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The activity is passed as the context for the dialogs and as the lock held
					// during deletion.
					new MyAsyncTask_file_del(Now_del_Activity.this).execute("");
				}
			});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onResume() {
        super.onResume();
	}

	@Override
	public void onPause() {
		// Drops the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
				// Back goes to SelectedActivity and finishes this screen; returning true consumes
				// the key so the default back handling does not also run.
				case KeyEvent.KEYCODE_BACK:
					Intent intent = new Intent(this, SelectedActivity.class);
					startActivity(intent);
					finish();
					return true;
			}

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Deletes every row of cc0 on a background thread, adding one to fail_count_sd per failed
	 * file, while done_count feeds the progress thread started in onPreExecute.
	 */
	class MyAsyncTask_file_del extends AsyncTask<String, Integer, Long>
		implements SearchManager.OnCancelListener {
		ProgressDialog dialog;
		Context context;
		private Thread thread;
        int done_count = 0;
		int fail_count_sd = 0;
		int degree = 0;

		public MyAsyncTask_file_del(Context con)
		{
			context = con;
		}

		@Override
		protected void onPreExecute()
		{
			SdLog.put("ok");
			dialog = new ProgressDialog(context);
			dialog.setTitle(getText(R.string.get_list));
			dialog.setMessage("Loading data.....");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(true);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
			SdLog.put("ok");
			// Polls done_count every 50 ms. The index is forced to 10 while degree is below 100,
			// so the loop keeps running until every file is done; at 100 it is set to 100 and the
			// loop ends. Example: 3 of 4 done gives floor(3 / 4.0 * 100) = 75.
			thread = new Thread(new Runnable() {
					public void run()
					{
						try
						{
							for (int i = 0; i < dialog.getMax(); i++) {
								SdLog.put(String.valueOf(degree));
								degree = (int)Math.floor(done_count / (double)del_count * 100);

								SdLog.put(String.valueOf(degree));
                                if (degree < 100) {
                                    i = 10;
                                } else i = 100;

								if (dialog.isShowing())
								{
									dialog.setProgress(degree);
								}

								Thread.sleep(50);
							}

						}
						catch (InterruptedException e)
						{
						}

					}
				});
			thread.start();
			SdLog.put("ok");
		}

		@Override
		protected Long doInBackground(String ... params)
		{
			// Holds the activity's monitor for the whole batch.
			synchronized (context) {

				// Rewinds cc0, which onCreate left past its last row while building the list.
				cc0.moveToFirst();

				do {
					SdLog.put("ok");
					String del_path = cc0.getString(1);

					// Read for every row; decides below between plain File deletion and the
					// document tree.
					String sd_path = settings.getString("sd_setting_path", null);


					// Before Lollipop every file is deleted directly with File.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						final String[] sp = del_path.split("/");
						// Replaces the file name with "test" in the same folder: "/a/b/c.mp3"
						// splits into "", "a", "b", "c.mp3" and becomes "//a/b/test".
						String testpath = "";
						for (int ii = 0; ii < sp.length; ii++) {
							if (ii < sp.length - 1) {
								testpath += "/" + sp[ii];
							} else {
								testpath += "/test";
							}
						}
						final File testFile = new File(testpath);
						try {
							// The probe checks that the folder is writable. An IOException here
							// counts as a failure and skips the delete, as does a failed delete. A
							// file already named test is the user's and stays.
							if (testFile.createNewFile()) testFile.delete();

							final File delFile = new File(del_path);
							if (!delFile.delete()) fail_count_sd++;

						} catch (IOException e) {
							e.printStackTrace();
							fail_count_sd++;
						}
					} else if (sd_path == null) {
						final String[] sp = del_path.split("/");
						String testpath = "";
						for (int ii = 0; ii < sp.length; ii++) {
							if (ii < sp.length - 1) {
								testpath += "/" + sp[ii];
							} else {
								testpath += "/test";
							}
						}

						SdLog.put("ok");

						final File testFile = new File(testpath);
						try {
							if (testFile.createNewFile()) testFile.delete();

							SdLog.put(del_path);
							final File delFile = new File(del_path);
							SdLog.put("ok");
							if (!delFile.delete()) fail_count_sd++;

							SdLog.put("ok");
						} catch (IOException e) {
							SdLog.put("ok");
							e.printStackTrace();
							fail_count_sd++;
						}

					} else if (sd_path.equals("none")) {
						final String[] sp = del_path.split("/");
						String testpath = "";
						for (int ii = 0; ii < sp.length; ii++) {
							if (ii < sp.length - 1) {
								testpath += "/" + sp[ii];
							} else {
								testpath += "/test";
							}
						}
						final File testFile = new File(testpath);
						try {
							if (testFile.createNewFile()) testFile.delete();

							final File delFile = new File(del_path);
							if (!delFile.delete()) fail_count_sd++;

						} catch (IOException e) {
							e.printStackTrace();
							fail_count_sd++;
						}

					} else if (!del_path.startsWith(sd_path)) {
						final String[] sp = del_path.split("/");
						String testpath = "";
						for (int ii = 0; ii < sp.length; ii++) {
							if (ii < sp.length - 1) {
								testpath += "/" + sp[ii];
							} else {
								testpath += "/test";
							}
						}

						SdLog.put("ok");

						final File testFile = new File(testpath);
						try {
							if (testFile.createNewFile()) testFile.delete();

							SdLog.put(del_path);
							final File delFile = new File(del_path);
							SdLog.put("ok");
							if (!delFile.delete()) fail_count_sd++;

							SdLog.put("ok");
						} catch (IOException e) {
							SdLog.put("ok");
							e.printStackTrace();
							fail_count_sd++;
						}

					} else {
						Uri treeUri = Uri.parse(settings.getString("sd_tree", null));                    // use the URI returned from the ACTION_OPEN_DOCUMENT_TREE intent
						DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);

						SdLog.put(del_path);

						try {
							// Strips the SD prefix and splits the rest into names, looked up one
							// level at a time from the tree root with findFile.
							final String[] sp = del_path.replaceFirst(settings.getString("sd_setting_path", null), "").split("/");
							DocumentFile delFile = null;
							// walk down the tree; a missing target ends in a failure count
							for (int ii = 0; ii < sp.length; ii++) {
								delFile = pickedDir.findFile(sp[ii]);
								if (delFile != null) {
									// Every segment before the last must be a directory; a file
									// there clears delFile so the walk stops.
									if (ii < sp.length - 1 && !delFile.isDirectory()) {
										delFile = null;
									} else {
										pickedDir = delFile;
									}
								}
								// A segment not found ends the walk, so nothing outside the path
								// is deleted.
								if (delFile == null) break;
							}
							// If a segment was not found, delFile is null here. The resulting
							// exception is caught below and counted as a failure.
							if (!delFile.delete()) fail_count_sd++;
						} catch (Exception e) {
							fail_count_sd++;
						}
						SdLog.put("ok");
					}

                    // Counted whether or not the delete worked, so progress reaches 100 even with
                    // failures.
                    done_count++;

				} while (cc0.moveToNext());

			}

			return 123L;
		}

		@Override
		protected void onProgressUpdate(Integer ... values)
		{}

		@Override
		protected void onCancelled()
		{}

		@Override
		protected void onPostExecute(Long result)
		{
			// The bar is set to 100 before dismissing, whatever the polling thread last wrote.
			if (dialog != null && dialog.isShowing())
			{
				dialog.setProgress(100);
				dialog.dismiss();
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			// Successes are del_count minus fail_count_sd, e.g. 5 queued with 1 failure shows 4 /
			// 1.
			alertDialogBuilder
				.setMessage(getText(R.string.edit_end).toString()+"\n\n"+getText(R.string.edit_success).toString()+" "+String.valueOf(del_count-fail_count_sd)+" / "+getText(R.string.edit_failed).toString()+" "+String.valueOf(fail_count_sd));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Now_del_Activity.this, MainActivity.class);
						startActivity(intent);
						finish();

					}
				});
			// Not cancelable, so OK, which goes to MainActivity, is the only way out.
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

            if (!settings.getBoolean("free_comp",false)){

                // ads_load stays true once shown, so this screen shows at most one interstitial.
                if ( mInterstitialAd.isLoaded() && !ads_load){
                    mInterstitialAd.show();
                    ads_load = true;
                }
            }
		}

		@Override
		public void onCancel()
		{
		}
	}

    /**
     * Loads the next interstitial into mInterstitialAd with an AdRequest built with no extra
     * settings.
     */
    private void requestNewInterstitial() {
        String android_id = getDeviceID(getBaseContext());
        try {
            byte[] str_bytes = android_id.getBytes("UTF-8");
            //ハッシュ値を取得するのに指定したアルゴリズムと対応したMessageDigestクラスのインスタンスを取得。
            MessageDigest md = MessageDigest.getInstance("MD5");
            //ハッシュ値(128ビットの整数値)を取得
            byte[] md5_bytes = md.digest(str_bytes);
            //16進数の文字列に変換
            String md5_chars = new BigInteger(1, md5_bytes).toString(16);
        } catch (Exception e) {
        }

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Returns the MD5 of ANDROID_ID as 32 upper-case hex digits, zero-padded by %032X; if MD5 is
     * unavailable, the first 32 characters of the raw ID are used.
     */
    private String getDeviceID(final Context context){
        // 端末固有IDの取得
        final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String md5AndroidID = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(androidID.getBytes(), 0, androidID.length());
            md5AndroidID = String.format("%032X", new BigInteger(1, messageDigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            md5AndroidID = androidID.substring(0,32);
        }
        return md5AndroidID;
    }
}
