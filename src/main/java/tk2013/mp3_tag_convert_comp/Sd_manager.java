/*
 * Lets the user grant write access to a removable storage volume through the system folder picker,
 * then finds that volume's file-system path so both can be saved in shared preferences. A pick
 * arrives in onActivityResult, which only stores it. onPostResume replays it: it takes persistent
 * read/write permission, creates a uniquely named marker file in the picked tree, writes to it,
 * and starts MyAsyncTask_sd. That task looks for the folder holding the marker, first in the
 * folders of MediaStore audio paths and then by a depth-limited walk from the root, and then
 * deletes the marker. The found path is shown for confirmation, and OK saves the tree URI and the
 * path under "sd_tree" and "sd_setting_path".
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class Sd_manager extends Activity{

    // onActivityResult() の結果を一時的に保持し、onPostResume() で処理する
    private ActivityResult activityResult;

    /**
     * Request code for the tree picker; onPostResumeWithActivityResult acts only on results that
     * carry it.
     */
    public static final int REQUEST_CODE_SECONDARY_STORAGE_ACCESS_PERMISSION = 2;
    /**
     * Preferences file shared with the rest of the app. It is opened with MODE_MULTI_PROCESS and
     * holds the keys "sd_tree" and "sd_setting_path".
     */
    private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

    private ContentResolver resolver;
    private ProgressDialog dialog;

    private int page;
    /**
     * Folder path found by the background task, with a trailing slash, or "" when nothing matched.
     * It is shown in the confirmation dialog and saved on OK.
     */
    private String sd_path;
    /**
     * Caller tag from the intent extras, never null. When it is "Convert_mp3_det", leaving only
     * finishes; any other value also starts MainActivity.
     */
    private String from;

    private Button button01,button02;
    private TextView textView1;
    private ImageView imageView;

    /**
     * Tree URI of the picked folder, kept until the OK button saves it as "sd_tree".
     */
    private Uri treeUri;
    /**
     * Latch used only to block the main thread while a helper thread sleeps. A new instance is
     * created before each wait.
     */
    private CountDownLatch countDownLatch;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Marker document created in the picked tree. The background task deletes it when its search
     * ends.
     */
    private DocumentFile  newFile;

    /**
     * Marker name: the current milliseconds followed by "tk2013", for example
     * "1700000000000tk2013". It is set on each button press, and the search functions also use it
     * as a regex, which here matches only that exact name.
     */
    private String target_filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sd_manager);

        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            from = extras.getString("from", "");
        }else{
            from = "";
        }

        textView1 = (TextView)findViewById(R.id.textView1);

        button01 = (Button)findViewById(R.id.button1);
        button02 = (Button)findViewById(R.id.button2);

        imageView = (ImageView)findViewById(R.id.imageView1);

        settings = getSharedPreferences(PREFERENCES_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        editor = settings.edit();

        // On the first run both keys are seeded with "none", so other readers always find a value.
        String sd_path_str = settings.getString("sd_setting_path", null);
        if(sd_path_str == null){
            editor.putString("sd_tree", "none");
            editor.putString("sd_setting_path", "none");
            editor.commit();
        }

        textView1.setText(getText(R.string.explain_sdcard).toString());

        // The Japanese instruction image is set only when the default locale equals Locale.JAPAN.
        // Otherwise the layout's image stays.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.sdcard_permission_ja));
        }

        button01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                page = 0;

                target_filename = String.valueOf(System.currentTimeMillis()) + "tk2013";

                // The tree picker needs API 21. On older versions the button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, REQUEST_CODE_SECONDARY_STORAGE_ACCESS_PERMISSION);
                }
            }
        });

        button02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;

                // Same exit rule as the back key and the OK button: MainActivity is started unless
                // the caller was "Convert_mp3_det".
                if(!from.equals("Convert_mp3_det")){
                    intent = new Intent(
                            Sd_manager.this,
                            MainActivity.class);
                    startActivity(intent);
                }

                finish();

            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A stored picker result is processed once here and then cleared, so a later resume does
        // not repeat it.
        if (activityResult != null) {
            onPostResumeWithActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);

            // いったんデータ保持インスタンスを削除する
            activityResult = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            // Back is handled on key-down. The activity finishes, and the event is still passed to
            // the base class below.
            case KeyEvent.KEYCODE_BACK:

                if(!from.equals("Convert_mp3_det")){
                    Intent intent = new Intent(
                            this,
                            MainActivity.class);
                    startActivity(intent);
                }

                finish();
                break;
            }
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 結果を一時的に保持しておく
        activityResult = new ActivityResult(requestCode, resultCode, data);

        return;
    }

    // 本体の onPostResume() メソッドから遅い時間に呼び出される
    protected void onPostResumeWithActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker (resultCode other than RESULT_OK) and any other request code do
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SECONDARY_STORAGE_ACCESS_PERMISSION:
                    dialog = new ProgressDialog(Sd_manager.this);
                    dialog.setMessage("Setting data.....");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setCancelable(false);
                    dialog.show();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Persisting the grant lets the tree URI saved in preferences keep its
                        // read/write access later.
                        getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    try {

                        // Blocks the calling main thread for about 300 ms until the helper thread
                        // counts down. An interrupt only prints the trace and carries on.
                        countDownLatch = new CountDownLatch(1);

                        new Thread(new Runnable(){
                            public void run(){
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }

                                countDownLatch.countDown();
                            }
                        }).start();

                        countDownLatch.await();

                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }

                    this.treeUri = data.getData();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, this.treeUri);
                    // Creates the marker with MIME type "text" and the timestamped name. The
                    // provider may adjust the name it stores, so the loop below looks it up by the
                    // exact name.
                    newFile = pickedDir.createFile("text", target_filename);
                    // Looks the marker up again up to 10 times, 100 ms apart, so about one second
                    // at most. Setting search_count to 10 ends the loop early. If it is not listed
                    // by then, the created marker is kept.
                    for (int search_count = 0; search_count < 10; search_count++) {
                        try {

                            DocumentFile found = pickedDir.findFile(target_filename);

                            if(found != null){
                                newFile = found;
                                search_count = 10;
                            }else{
                                try {

                                    countDownLatch = new CountDownLatch(1);

                                    new Thread(new Runnable(){
                                        public void run(){
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e1) {
                                                e1.printStackTrace();
                                            }

                                            countDownLatch.countDown();
                                        }
                                    }).start();

                                    countDownLatch.await();

                                } catch (InterruptedException e) {

                                    e.printStackTrace();
                                }
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }

                    // Writes a short text into the marker so it exists as a real file before the
                    // scan starts.
                    try {

                        OutputStream out = getContentResolver().openOutputStream(newFile.getUri());
                        out.write("Sdcard test".getBytes());

                        out.flush();
                        ((FileOutputStream) out).getFD().sync();

                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The search runs off the main thread. The progress dialog shown above stays
                    // open until onPostExecute dismisses it.
                    MyAsyncTask_sd myAsyncTask2 = new MyAsyncTask_sd();
                    myAsyncTask2.execute();

                    break;

                default:

                    break;
            }
        }
    }

    // ArrayList<String> を返すメソッド
    public ArrayList<String> searchFiles(String dir_path, String expr, boolean search_subdir){
        // Lists one directory. Every regular file whose whole name matches expr (any file when
        // expr is null) adds the directory path plus "/", not the file name. An unreadable or
        // missing directory gives an empty list.
        File dir = new File(dir_path);
        ArrayList<String> find_files = new ArrayList<String>();
        int find_max = 1;
        int find_count = 0;
        File[] files = dir.listFiles();
        if(files != null){
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String filename = files[i].getName();
                    if (expr == null || filename.matches(expr)) {
                        find_count++;
                        find_files.add(dir.getPath() + "/");
                        if(find_count > find_max){
                            find_count = files.length;
                        }
                    }
                } else {
                    // Subdirectories are entered only when search_subdir is true and their path
                    // splits on "/" into fewer than 4 parts, for example "/storage/x" (3 parts).
                    if(search_subdir){
                        String[] sla_count = files[i].getPath().split("/");
                        if(sla_count.length < 4){
                            ArrayList<String> sub_files = searchFiles(files[i].getPath(), expr, search_subdir);
                            find_files.addAll(sub_files);
                        }
                    }
                }
            }
        }
        return find_files;
    }

    // ArrayList<String> を返すメソッド
    public ArrayList<String> searchFiles_depth(String dir_path, String expr, boolean search_subdir, int depth){
        // Works like searchFiles, but the recursion limit is the depth argument. A subdirectory is
        // entered when its path splits on "/" into at most depth parts.
        File dir = new File(dir_path);
        ArrayList<String> find_files = new ArrayList<String>();
        File[] files = dir.listFiles();
        int find_count = 0;
        if(files != null){
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String filename = files[i].getName();
                    if (expr == null || filename.matches(expr)) {
                        find_count++;
                        find_files.add(dir.getPath() + "/");
                        if(find_count > 0){
                            find_count = files.length;
                        }
                    }
                } else {
                    if(search_subdir){
                        String[] sla_count = files[i].getPath().split("/");
                        // With depth 4, "/storage/x/y" (4 parts) is entered and "/storage/x/y/z"
                        // (5 parts) is not, so files at most three folders below "/" are checked.
                        if(sla_count.length <= depth){
                            ArrayList<String> sub_files = searchFiles_depth(files[i].getPath(), expr, search_subdir, depth);
                            find_files.addAll(sub_files);
                        }
                    }
                }
            }
        }
        return find_files;
    }

    // 本体の onActivityResult() の頭に渡されるパラメータを仮退避するための内部用クラス
    private class ActivityResult {
        /**
         * Holds the three onActivityResult arguments unchanged until onPostResume replays them.
         */
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        private ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    class MyAsyncTask_sd extends AsyncTask<String, Integer, Long> implements SearchManager.OnCancelListener{
        final String TAG = "MyAsyncTask";
        String args0;
        Context context;

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute");
        }

        @Override
        protected Long doInBackground(String... params) {

            // Reset on each run, so the check after the scan only sees paths found by this run.
            sd_path = "";

            ContentResolver crr = getContentResolver();

            // Reads the file paths of all external audio files, sorted by path in descending
            // order. Only column 1 (DATA) is used below.
            Cursor c = crr.query(
                    Media.EXTERNAL_CONTENT_URI,
                    new String[]{Media._ID, Media.DATA, Media.ALBUM, Media.ARTIST, Media.TITLE, Media.YEAR},
                    null,
                    null,
                    Media.DATA + " DESC");

            c.moveToFirst();

            // An empty cursor skips the scan and goes straight to the root walk.
            if(c.getCount() > 0){

                String past_path = "";

                do {

                    if(c.getString(1) != null){

                        SdLog.put(c.getString(1));

                        String[] past_paths = null;

                        // past_path holds the previous row's search prefix. For the first row it
                        // is "", and "".split("/") gives [""].
                        if(past_path != null){
                            past_paths = past_path.split("/");
                        }

                        String[] paths = c.getString(1).split("/");
                        String fold = "";
                        for (int i = 0; i < paths.length; i++) {
                            fold = fold + paths[i] + "/";
                        }

                        int length = Math.min(past_paths.length,paths.length);
                        int same_length = 0;

                        String search = "";

                        // Builds the leading folders that this path shares with the previous
                        // prefix. same_length ends as the index of the last equal segment.
                        for (int i = 0; i < length; i++) {
                            if(past_paths[i].equals(paths[i])){
                                search = search + paths[i] + "/";
                                same_length = i;
                            }else{
                                break;
                            }
                        }

                        SdLog.put(String.valueOf(same_length));

                        if(paths.length > same_length){

                            // Adds one folder at a time below the shared part, excluding the file
                            // name, and searches each new folder without recursion. For the first
                            // row "/storage/X/Music/a.mp3", paths is ["", "storage", "X", "Music",
                            // "a.mp3"] and same_length is 0, so "/storage/", "/storage/X/" and
                            // "/storage/X/Music/" are tried in turn. The loop stops at the first
                            // folder holding the marker.
                            for (int i = 0; same_length + 1 + i < paths.length - 1; i++) {

                                search = search + paths[same_length + 1 + i] + "/";

                                SdLog.put(search);

                                try {
                                    ArrayList<String> files = searchFiles(search, target_filename, false);
                                    if(files.size() > 0){
                                        sd_path = files.get(0);
                                        break;
                                    }
                                }catch(Exception error) {
                                    continue;
                                }
                            }
                        }else{
                            try {
                                ArrayList<String> files = searchFiles(search, target_filename, false);
                                if(files.size() > 0){
                                    sd_path = files.get(0);
                                }
                            }catch(Exception error) {

                            }
                        }

                        // The next row is compared with this prefix, so folders shared with the
                        // previous path are not searched again.
                        past_path = search;
                    }

                } while(c.moveToNext());
            }

            if(sd_path.equals("")){

                SdLog.put("ok");
                // Fallback when no media folder held the marker: walks from "/" with limits of 4
                // up to 10 path parts. Setting i to 11 stops the loop at the first limit that
                // finds a folder.
                for(int i = 4; i <= 10; i = i + 1){
                    ArrayList<String> files_depth = searchFiles_depth("/", target_filename, true, i);
                    if(files_depth.size() > 0 && files_depth.get(0) != "null"){
                        sd_path = files_depth.get(0);
                        i = 11;
                    }
                }
            }

            // Removes the marker whether or not it was found. The returned 123 is only logged.
            newFile.delete();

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

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Asks the user to confirm the found path. The path is "" when no folder matched.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sd_manager.this);

            // アラートダイアログのメッセージを設定します
            alertDialogBuilder.setMessage(getText(R.string.que_sd_setting).toString() + "\n\n" + sd_path);
            // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックを設定します
            alertDialogBuilder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        // OK saves the tree URI and the path together, then leaves by the same
                        // rule as the back key.
                        public void onClick(DialogInterface dialog,
                                int which) {

                            editor.putString("sd_tree", treeUri.toString());
                            editor.putString("sd_setting_path", sd_path);
                            editor.commit();

                            Intent intent;

                            if(!from.equals("Convert_mp3_det")){
                                intent = new Intent(
                                        Sd_manager.this,
                                        MainActivity.class);
                                startActivity(intent);
                            }

                            finish();

                        }
                    });
            // アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックを設定します
            alertDialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        // Cancel saves nothing. The dialog closes and the user stays on this
                        // screen and can pick again.
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // 処理なし
                        }
                    });

            // アラートダイアログのキャンセルが可能かどうかを設定します
            alertDialogBuilder.setCancelable(false);
            // The dialog cannot be dismissed with back or an outside touch, so only OK or Cancel
            // close it.
            AlertDialog alertDialog = alertDialogBuilder.create();
            // アラートダイアログを表示します
            alertDialog.show();

        }

        @Override
        public void onCancel() {

        }

    }

}
