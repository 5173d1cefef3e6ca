/*
 * Shows live progress of a tag-conversion batch run by Convert_service. onCreate starts the
 * service and registers an UpdateReceiver for "UPDATE_ACTION" that hands each update to
 * updateHandler as a Bundle with "message" and "path" strings. The handler appends log text,
 * counts successes, takes the total from a "--//--" message and, on the edit_end message, stops
 * the service and shows a summary dialog. state counts updates and turns -1 at the end, which is
 * what lets the back key leave; collected paths go to MainActivity as the "paths" extra. Unless
 * free_comp is set, an interstitial may show on updates and on resume, gated by ads_load.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Now_edit_Activity extends Activity {

    private ContentResolver resolver;
    private UpdateReceiver upReceiver;
    private IntentFilter intentFilter;

    private SQLiteDatabase mDb;
    private TextView textView1;
    private String mess;
    private String paths;
    private boolean end;

    private byte[] byteArray;

    public static Bitmap image0;

    private int suc;
    private int all;

    private int state;
    private boolean editing;

    private ProgressBar progressBar1;
    private ScrollView scrollView;

    public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    public Globals globals;
    public SharedPreferences settings;
    public SharedPreferences.Editor editor;

    private boolean ads_load;

    InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        end = false;
        SdLog.put("ok");
        settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // The editor is kept to write batch_time when the batch ends.
        editor = settings.edit();
        // データベースのオープン
        MemoOpenHelper helper = new MemoOpenHelper(getApplicationContext());
        try {
            mDb = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            mDb = helper.getReadableDatabase();
        }

        resolver = getApplicationContext().getContentResolver();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        suc = 0;
        all = 0;

        if (!settings.getBoolean("free_comp",false)){

            mInterstitialAd = new InterstitialAd(this);

            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            requestNewInterstitial();
        }

        setContentView(R.layout.now_editing);

        // editing stays true until the end message; onDestroy uses it to stop a service still
        // running.
        editing = true;
        Intent intent_s = new Intent(this, Convert_service.class);
        startService(intent_s);

        upReceiver = new UpdateReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_ACTION");
        // Registered here and unregistered in onDestroy; through the handler attached next,
        // service broadcasts reach the UI thread.
        registerReceiver(upReceiver, intentFilter);
        upReceiver.registerHandler(updateHandler);

        textView1 = (TextView) findViewById(R.id.textView1);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);

        // Hidden until the first update arrives, when state becomes 1.
        progressBar1.setVisibility(ProgressBar.INVISIBLE);

        mess = "";
        paths = "";
        // 0 means no update yet; the handler adds one per message and sets -1 at the end.
        state = 0;

        ads_load = false;

        if (!settings.getBoolean("free_comp",false)){

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });

        }
        SdLog.put("ok");
    }

    @Override
    public void onDestroy() {
        if (editing) {
            Intent intent_s = new Intent(getBaseContext(), Convert_service.class);
            stopService(intent_s);
        }
        unregisterReceiver(upReceiver);
        super.onDestroy();
        System.gc();
    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any update can show a loaded interstitial if none has been shown since ads_load was
            // last cleared.
            if (!settings.getBoolean("free_comp",false)){
                if ( mInterstitialAd.isLoaded() && !ads_load){
                    mInterstitialAd.show();
                    ads_load = true;
                }
            }
            state++;
            String message_s;
            Bundle bundle = msg.getData();
            message_s = bundle.getString("message");
            String path = bundle.getString("path");
            // Paths are concatenated as received and later passed to MainActivity as the "paths"
            // extra.
            if (path != null ) {
                paths += path;
            }
            if (message_s != null) {

                // The end is recognised by an exact match with the localized edit_end text, so
                // only that exact message finishes the batch.
                if (message_s.equals(getText(R.string.edit_end).toString())) {
                    progressBar1.setVisibility(ProgressBar.INVISIBLE);
                    Intent intent_s = new Intent(getBaseContext(), Convert_service.class);
                    stopService(intent_s);
                    editing = false;
                    System.gc();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Now_edit_Activity.this);
                    alertDialogBuilder
                            .setMessage(getText(R.string.edit_end).toString() + "\n\n" + getText(R.string.edit_success).toString() + " " + String.valueOf(suc) + " / " + getText(R.string.edit_failed).toString() + " " + String.valueOf(all - suc));
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Now_edit_Activity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("paths", paths);
                            startActivity(intent);
                            finish();

                        }
                    });
                    // The neutral button only closes the dialog so the log can be read; it sets
                    // end so back can still leave.
                    alertDialogBuilder.setNeutralButton(getText(R.string.ver_conf), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            end = true;
                        }
                    });
                    alertDialogBuilder.setCancelable(false);
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                    // A negative state lets the back key leave at once.
                    state = -1;
                    editor.putLong("batch_time", System.currentTimeMillis());
                    editor.commit();

                } else if (message_s.startsWith("--//--")) {
                    // The total is taken only once: "--//--12" splits into "" and "12", so all
                    // becomes 12.
                    if (all == 0) {
                        String[] parts = message_s.split("--//--");
                        all = Integer.parseInt(parts[1]);
                    }

                } else {
                    // Success lines start with a newline and the edit_success text; suc % 20 == 1
                    // clears ads_load at 1, 21, 41 and so on, so another interstitial may show.
                    if (message_s.startsWith("\n" + getText(R.string.edit_success).toString())) {
                        suc++;
                        if (suc % 20 == 1) {
                            ads_load = false;
                        }
                    }
                    mess += message_s;
                    SdLog.put(message_s);

                }
            }
            textView1.setText(mess);
            if (state == 1) {
                progressBar1.setVisibility(ProgressBar.VISIBLE);
            }
            // Posted so the scroll runs after the new text has been laid out.
            scrollView.post(new Runnable() {
                @Override public void run() {
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this screen can also show a loaded interstitial.
        if (!settings.getBoolean("free_comp",false)){
            if ( mInterstitialAd.isLoaded() && !ads_load){
                mInterstitialAd.show();
                ads_load = true;
            }
        }
    }

    @Override
    public void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // After the end, back returns to MainActivity with the collected paths;
                    // CLEAR_TOP removes activities above an existing MainActivity in the task.
                    if (state < 0) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("paths", paths);
                        startActivity(intent);
                        finish();
                        return true;
                    }else{
                        if (end) {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("paths", paths);
                            startActivity(intent);
                            finish();
                        }
                        // While editing, returning false without calling super keeps the normal
                        // back action from running, so back is ignored.
                        return false;
                    }
            }

        }
        return super.dispatchKeyEvent(event);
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
     * Returns the MD5 of ANDROID_ID as 32 upper-case hex digits, falling back to the first 32
     * characters of the raw ID if MD5 is unavailable.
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
