/*
 * Works through a queue of pending tag edits kept in the local table Reserve_conv_mod3, taking one
 * row per run on a single worker thread and starting itself again while rows with attempts left
 * remain. For each row it merges the current tags from the media store and the file with the
 * values the row requests, and has a format-specific writer produce raw.mp3 in the app's external
 * files directory. It then moves that file over the original or to a renamed path, going through
 * the document tree for paths under the configured SD card prefix, and updates, rescans and polls
 * the media store until the new tags show. Progress and results go out as UPDATE_ACTION
 * broadcasts. Per-row state lives in instance fields that the steps of onStartCommand fill in
 * order, and the countDownLatch field is shared between the worker and short helper threads that
 * time its pauses; playlist helpers and two static path-escaping helpers complete the class.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Now_editing Activity Background convert
 */
public class Convert_service extends Service {

    /**
     * Name of the shared preferences file that supplies char_code, backup, back_num,
     * sd_setting_path, sd_tree and sd_class. It is opened with MODE_MULTI_PROCESS, so each run
     * reads values written by other processes.
     */
    private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    Cursor cursor;
    /**
     * The background decode thread writes this field and the worker thread polls it.
     */
    private volatile Bitmap image;
    boolean del_image;
    String B_id;
    private Handler ui_handler = null;
    private Handler handler;
    public int stage = 0;
    /**
     * Loaded at the start of each run; the SD card checks read sd_setting_path from it again each
     * time rather than keeping a copy.
     */
    private SharedPreferences settings;
    /**
     * True only when the picture to write is the one already embedded in the file. It keeps the
     * album's art file from being deleted and is passed to every writer except BinaryOutput_mp3_2.
     */
    private boolean same_artwork;
    public byte[] image_bytes;
    /**
     * Character code choice from the char_code preference, 0 when unset; it is handed to the
     * BinaryOutput_mp3, BinaryOutput_mp3_2, flac and wma writers but not to the m4a writer.
     */
    int enc;
    /**
     * Number of read attempts allowed on a file under the SD card prefix, derived from its size
     * and the card class; it also scales the first pause before those reads.
     */
    private int max_count;
    /**
     * Picture decoded from image_path by the background thread. When it is still null at the end
     * of a row, image is cleared so no picture carries over to the next row.
     */
    private Bitmap image_def;
    private int image_type;
    /**
     * Counts rows handled in this run; the picture file is decoded only while it is 1, and it
     * feeds the progress numbers.
     */
    private int edit_i;
    /**
     * Number of media store rows matching is_music, taken at the start of the run and compared
     * against the current count during the tag poll.
     */
    private int d_count;
    String new_era;
    /**
     * Writer selector from the m4acode column: 0 picks one of the BinaryOutput_mp3 classes, 4
     * BinaryOutput_flac, 5 BinaryOutput_wma, and any other value BinaryOutput_m4a.
     */
    private int m4a;
    /**
     * File name without its last extension; for song.live.mp3 it is song.live.
     */
    private String efilename;
    /**
     * Playlist ids text from the row, passed back unchanged in the result broadcast.
     */
    String plist_ids;
    private String image_url_ed;
    private String edit_era;
    private String artist_folder;
    private String sd_path;
    /**
     * Original absolute path of the file being edited, from the pathdata column; the backup, the
     * extension check and the SD card prefix test all work on it.
     */
    public String pathdata;
    /**
     * Target path: the original path, or the same directory with a new name when renaming produces
     * one.
     */
    String new_filename;
    /**
     * Directory part of pathdata with a leading slash, rebuilt for each row; the renamed file is
     * placed here.
     */
    private String new_path = "";
    /**
     * Name shown in broadcasts: the original file name, or the new one when renaming.
     */
    private String file_disp;
    String album_id;
    /**
     * Value from the head_size column: -1 fails the row without writing; for m4acode 0 a value
     * above 1 selects BinaryOutput_mp3 and any other value BinaryOutput_mp3_2. Every writer
     * receives it.
     */
    private int head_size;
    private int ii;
    /**
     * Rename pattern 0 to 8 from the rename_c column, used only when rename is set.
     */
    int name_c;
    boolean rename;
    /**
     * App-specific external files directory; every writer is given it and leaves raw.mp3 there for
     * the move step.
     */
    private String path;
    private boolean moved = false;
    private File src_dum;
    String new_artist;
    private File src;
    String new_album;
    String new_title;
    private boolean sd_jud;
    private String mime;
    private SQLiteDatabase mDb;
    String new_tracknum;
    String new_lyric;
    private ContentResolver resolver;
    /**
     * When set, the writers are told to drop the picture and image is forced to null; it comes
     * from image_del or is forced by remove.
     */
    private boolean del_art;
    private String edit_org_id;
    /**
     * Path of a picture file chosen for the edit; it is decoded for the first row of a run and
     * deleted once no rows with attempts remain.
     */
    private String image_path;
    /**
     * Starts true for each row and turns false on a decode, read, write or move failure. The
     * decode thread writes it too, hence volatile, and it chooses between the success and failure
     * messages.
     */
    private volatile boolean success;
    private String edit_path;
    String new_disc;
    String new_album_art;
    /**
     * Picture bytes embedded in the original file, read before the new tags are merged; decoded as
     * the picture to keep when no new picture is given.
     */
    private byte[] data;
    private int image_per;
    private boolean update;
    private int audio_id;
    /**
     * Count for the latch in the tag poll. One helper thread counts it down once, so with any
     * value above 1 each wait would run to its 1010 ms timeout.
     */
    private int LOOP_COUNT = 1;
    private Globals globals;
    /**
     * Each pause makes a new latch here, starts a thread that sleeps and counts it down, then
     * awaits with a timeout a little above the sleep. A helper counts down whatever latch the
     * field holds when it wakes, so a new latch must not be made while an earlier helper is still
     * sleeping; MyCount also counts down this field.
     */
    private CountDownLatch countDownLatch;
    /**
     * Size in bytes of the raw.mp3 produced by the writer, read just before the move.
     */
    private long con_byte;
    private boolean folder_j;
    /**
     * Set when the remove column is 1: every text tag, the disc value and the picture are cleared
     * instead of written.
     */
    private boolean remove;
    String new_genre;
    private Context context;
    /**
     * The edits run here, one start after the other, so onStartCommand returns at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Sends an UPDATE_ACTION broadcast carrying the message and five optional strings. Receivers
     * tell the kinds apart by the message text, such as the --//-- prefix for the total count;
     * unused extras are sent as null.
     */
    protected void sendBroadCast(String message, String path, String org_id, String new_path, String plst, String era) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", message);
        broadcastIntent.putExtra("path", path);
        broadcastIntent.putExtra("org_id", org_id);
        broadcastIntent.putExtra("new_path", new_path);
        broadcastIntent.putExtra("plst", plst);
        broadcastIntent.putExtra("era", era);
        broadcastIntent.setAction("UPDATE_ACTION");
        getBaseContext().sendBroadcast(broadcastIntent);
    }

    /**
     * The service is only started, never bound; returning null refuses clients that try to bind.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    //Service started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // WakeLock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Like every Service callback, this method runs on the main thread, so the edit itself,
        // with its sleeps and waits, runs on the worker thread. It holds a partial wake lock that
        // the worker releases when the edit is done.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dont sleep");
        wl.acquire();

        SdLog.put("ok");

        // Only API 17 and later run in the foreground. The notification id is this start's startId
        // and tapping it opens Now_edit_Activity; earlier releases do the same work as a plain
        // started service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Intent notificationIntent = new Intent(this, Now_edit_Activity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getText(R.string.now_editing))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
            startForeground(startId, notification);
        }
        // Fields such as image, success and the new_ values are set again at the top of the task
        // or of each row, because the same instance runs later starts in turn on this worker.
        worker.execute(() -> {
        image = null;

        // Falls back to a readable handle when the writable one cannot be opened; the status
        // updates below need the writable one.
        MemoOpenHelper h = new MemoOpenHelper(getApplicationContext());
        try {
            mDb = h.getWritableDatabase();
        } catch(SQLiteException e) {
            mDb = h.getReadableDatabase();
        }
        resolver = getApplicationContext().getContentResolver();
        globals = (Globals) getApplication();
        settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS);
        enc = settings.getInt("char_code", 0);
        // Reference count of music rows for the tag poll near the end of the row.
        d_count = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, "is_music", null, null).getCount();

        //Edit Request
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                "album_artist",
                "genre",
                "era",
                "image_del",
                "image",
                "pathdata",
                "m_id",
                "m4acode",
                "rename",
                "rename_c",
                "lyric",
                "head_size",
                "plist_ids",
                "status",
                "image_per",
                "image_type",
                "remove"};
        // where_0 with 9 selects finished rows, which carry status 10; where_1 with 3 selects rows
        // that still have attempts.
        String where_0 = "status > ?";
        String where_1 = "status < ?";
        // count_all counts every row, finished or not, and goes out as --//-- followed by the
        // number, for example --//--5.
        int count_all = mDb.query("Reserve_conv_mod3", projection, null, null, null, null, "_id DESC", null).getCount();
        sendBroadCast("--//--" + String.valueOf(count_all), null, null, null, null, null);

        int count_done = mDb.query("Reserve_conv_mod3", projection, where_0, new String[]{"9"}, null, null, "_id DESC", null).getCount();
        // The limit 0,1 lets cc hold at most one row, so each run edits a single row and the check
        // at the end starts the next run. edit_i is therefore 1, and the progress line reads
        // count_done plus 1: with 2 of 5 rows finished it shows (3/5).
        int con = 1;
        String limit = String.valueOf(0) + "," + String.valueOf(con);

        // Only rows with attempts left (status below 3) are candidates, newest _id first, as in
        // the restart check below. A status of 10 marks a finished row, whether it succeeded or
        // failed.
        Cursor cc = mDb.query("Reserve_conv_mod3", projection, where_1, new String[]{"3"}, null, null, "_id DESC", limit);
        if (cc != null) {
            if (cc.getCount() > 0) {
                cc.moveToFirst();
                SdLog.put("ok");
                edit_i = 0;
                do {
                    success = true;
                    edit_i = edit_i + 1;
                    SdLog.put("ok");
                    // Column 16 is status; a value that is not a number makes the parse throw.
                    int status = Integer.parseInt(cc.getString(16));
                    // The status is an attempt counter. It is raised and saved before any work
                    // starts, so a row can be taken up at most three times (0 to 1, 1 to 2, 2 to
                    // 3). A row with a status from 3 to 9 is not selected.
                    if (status < 3) {
                        ContentValues values_start = new ContentValues();
                        status = status + 1;
                        values_start.put("status", String.valueOf(status));
                        mDb.update("Reserve_conv_mod3", values_start, "_id = ?", new String[]{cc.getString(0)});
                        //進捗状況を通知する
                        sendBroadCast("" + getText(R.string.now_editing).toString() + "(" + String.valueOf(edit_i + count_done) + "/" + String.valueOf(count_all) + ")" + "\n", null, null, null, null, null);

                        // Columns 7, 17 and 18 hold the picture path, image_per and image_type.
                        image_path = cc.getString(7);
                        image_per = Integer.parseInt(cc.getString(17));
                        image_type = Integer.parseInt(cc.getString(18));
                        // A null path, the text null, or a path of six characters or fewer all
                        // mean no new picture; in those cases the embedded picture is decoded
                        // later instead.
                        if (image_path != null && !image_path.equals("null") && edit_i == 1 && image_path.length() > 6) {

                            // Decoding runs on its own thread while the worker reads tags and
                            // makes the backup; the worker only waits for image when the picture
                            // is chosen.
                            new Thread(null, new Runnable() {
                                public void run() {
                                    try {
                                        image_def = BitmapFactory.decodeFile(image_path, null);
                                        // A missing or unreadable picture fails the row.
                                        if (image_def == null) success = false;
                                        image = image_def;
                                    } catch (IllegalStateException e) {
                                        success = false;
                                        e.printStackTrace();
                                    }
                                }
                            }
                                    , "Convert_service"
                            ).start();

                        }

                        // Column 8 is the file path and column 9 the media store id, used for the
                        // lookup below and for the final media store update.
                        pathdata = cc.getString(8);
                        String m_id = cc.getString(9);
                        SdLog.put(pathdata);
                        // Title, artist, album, album id and MIME type come from the media store
                        // row with that id; when no row matches, these fields are not assigned
                        // here.
                        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Audio.Media.ALBUM,
                                        MediaStore.Audio.Media.ARTIST,
                                        MediaStore.Audio.Media.TITLE,
                                        MediaStore.Audio.Media._ID,
                                        MediaStore.Audio.Media.DATA,
                                        MediaStore.Audio.Media.ALBUM_ID,
                                        MediaStore.Audio.AudioColumns.MIME_TYPE,

                                }, MediaStore.Audio.Media._ID + " = ?",
                                new String[]{m_id}, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                // The title is taken only from here; neither the file tags nor the
                                // reserved row replace it.
                                new_title = cursor.getString(2);
                                new_artist = cursor.getString(1);
                                new_album = cursor.getString(0);
                                album_id = cursor.getString(5);
                                mime = cursor.getString(6);
                            }
                            cursor.close();
                        }
                        SdLog.put("ok");
                        String[] subQueryCols = new String[1];
                        subQueryCols[0] = BaseColumns._ID;
                        String[] subWhereVal = new String[1];
                        subWhereVal[0] = m_id;
                        SdLog.put("ok");

                        // The text after the last dot of the whole path decides the format,
                        // compared without case; mp3, m4a, mp4, mpeg4, flac and wma take the
                        // editing branch.
                        String[] ex_ = pathdata.split("\\.");
                        String ends = ex_[ex_.length - 1];

                        // Column 19 is the remove flag; only the text 1 turns it on.
                        if (cc.getString(19).equals("1")) {
                            remove = true;
                        } else {
                            remove = false;
                        }

                        // With the backup preference on, a copy goes to the .tk_music_tag_editor
                        // folder under external storage, named by the original file name; a failed
                        // copy is only logged and the edit goes on.
                        if (settings.getBoolean("backup", false)) {
                            String[] st_b = pathdata.split("/");
                            String backup_path = Environment.getExternalStorageDirectory().getPath() + "/.tk_music_tag_editor/" + st_b[st_b.length - 1];
                            new File(backup_path).getParentFile().mkdirs();
                            Binary_Backup bu = new Binary_Backup();
                            try {
                                bu.backup(pathdata, backup_path);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            int back_up_num = settings.getInt("back_num", 5);
                            SdLog.put(String.valueOf(back_up_num));
                            // backup_list records backup paths in insertion order; the table is
                            // created on first use.
                            String CREATE_TABLE = "create table IF NOT EXISTS backup_list ("
                                    + "_id integer primary key autoincrement, "
                                    + "path text not null"
                                    + ");";
                            mDb.execSQL(CREATE_TABLE);


                            // Removing any earlier row for the same path before inserting makes a
                            // repeated backup the newest entry, so it is pruned last.
                            mDb.delete("backup_list", "path like ?", new String[]{backup_path});
                            SdLog.put("ok");
                            ContentValues values_bu = new ContentValues();
                            values_bu.put("path", backup_path);
                            mDb.insert("backup_list", null, values_bu);

                            // Rows are read oldest first. When there are more than back_num, 5 by
                            // default, the files of the oldest surplus entries are deleted: with 5
                            // allowed and 7 rows, the first 2 files go.
                            Cursor cc_b = mDb.query("backup_list", new String[]{"_id", "path"}, null, null, null, null, "_id ASC", null);
                            if (cc_b != null) {
                                if (cc_b.getCount() > back_up_num) {
                                    cc_b.moveToFirst();

                                    for (int over = 0; over < cc_b.getCount() - back_up_num; over++) {
                                        if (over > 0) {
                                            cc_b.moveToNext();
                                        }

                                        File backup_del = new File(cc_b.getString(1));
                                        if (backup_del.exists()) {
                                            SdLog.put(cc_b.getString(1));
                                            backup_del.delete();
                                        }

                                    }

                                    mDb.delete("backup_list", "_id = ?", new String[]{cc_b.getString(0)});
                                }

                                cc_b.close();
                            }

                        }

                        if (ends.equalsIgnoreCase("mp3") || ends.equalsIgnoreCase("m4a") || ends.equalsIgnoreCase("mp4") || ends.equalsIgnoreCase("mpeg4") || ends.equalsIgnoreCase("flac") || ends.equalsIgnoreCase("wma")) {
                            SdLog.put("mp3");

                            // Tags the file may lack start as empty strings, so a missing tag is
                            // written as empty rather than carried over from the previous row.
                            new_album_art = "";
                            new_genre = "";
                            new_era = "";
                            new_tracknum = "";

                            new BinaryInput();
                            try {
                                // Non-empty tags read from the file replace the media store
                                // values. Any exception here, such as an unreadable file, fails
                                // the row, but the merge below still runs.
                                src = new File(pathdata);

                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(pathdata);

                                BinaryInput.read(pathdata, true);

                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).equals("")) {
                                    new_artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                }
                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).equals("")) {
                                    new_album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                }
                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST).equals("")) {
                                    new_album_art = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                                }
                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE).equals("")) {
                                    new_genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                                }
                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR).equals("")) {
                                    new_era = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                                }
                                if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null && !mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER).equals("")) {
                                    new_tracknum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                                }
                                BinaryInput.get_type();


                                // The embedded picture is fetched before release; it stays null
                                // when the file has none.
                                data = mmr.getEmbeddedPicture();
                                mmr.release();

                            } catch (Exception e) {
                                success = false;
                                e.printStackTrace();
                            }

                            // Non-null values in columns 1 to 5 replace artist, album, album
                            // artist, genre and year, and the marker xxxx-delete-xxxx sets that
                            // tag to null. A null column keeps the value merged so far.
                            if (cc.getString(1) != null) {
                                if (cc.getString(1).equals("xxxx-delete-xxxx")) {
                                    new_artist = null;
                                } else {
                                    new_artist = cc.getString(1);
                                }
                            }
                            if (cc.getString(2) != null) {
                                if (cc.getString(2).equals("xxxx-delete-xxxx")) {
                                    new_album = null;
                                } else {
                                    new_album = cc.getString(2);
                                }
                            }
                            if (cc.getString(3) != null) {
                                if (cc.getString(3).equals("xxxx-delete-xxxx")) {
                                    new_album_art = null;
                                } else {
                                    new_album_art = cc.getString(3);
                                }
                            }
                            if (cc.getString(4) != null) {
                                if (cc.getString(4).equals("xxxx-delete-xxxx")) {
                                    new_genre = null;
                                } else {
                                    new_genre = cc.getString(4);
                                }
                            }
                            if (cc.getString(5) != null) {
                                if (cc.getString(5).equals("xxxx-delete-xxxx")) {
                                    new_era = null;
                                } else {
                                    new_era = cc.getString(5);
                                }
                            }
                            // Reset for each row and set true only when the embedded picture is
                            // decoded to be written back.
                            same_artwork = false;
                            del_art = cc.getString(6).equals("1");
                            // Picture choice: image_del 1 clears it; a usable new picture path
                            // waits for the decode thread; otherwise the embedded picture, if any,
                            // is decoded and marked as the same artwork. An image already set
                            // before this point is kept.
                            if (cc.getString(6).equals("1")) {
                                image = null;
                            } else if (image == null) {
                                if (image_path != null) {
                                    if (image_path.length() > 6) {

                                        // Wait until the background decode has set the image
                                        do {
                                            // The loop exits once the decode thread has assigned
                                            // a non-null bitmap, or once the row has failed. Each
                                            // pass is a roughly 300 ms pause made from a helper
                                            // thread and a latch.
                                            countDownLatch = new CountDownLatch(1);
                                            Thread thread = new Thread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        Thread.sleep(300);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    countDownLatch.countDown();
                                                }

                                            });
                                            thread.start();
                                            try {
                                                countDownLatch.await(1010, TimeUnit.MILLISECONDS);
                                            } catch (InterruptedException e1) {
                                                e1.printStackTrace();
                                            }

                                        } while (image == null && success);
                                    } else {
                                        if (data != null) {
                                            same_artwork = true;
                                            image = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                                        } else {
                                            image = null;
                                        }
                                    }
                                } else {
                                    if (data != null) {
                                        same_artwork = true;

                                        image = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                                    } else {
                                        image = null;
                                    }
                                }
                            }
                            // Column 13 is the lyric and column 14 head_size; head_size -1 skips
                            // all writing and the row ends as failed.
                            new_lyric = cc.getString(13);
                            head_size = Integer.parseInt(cc.getString(14));
                            String[] st_fail = pathdata.split("/");
                            file_disp = st_fail[st_fail.length - 1];
                            if (head_size != -1) {

                                if (cc.getString(11).equals("1")) {
                                    rename = true;
                                } else {
                                    rename = false;
                                }
                                // Columns 11, 12, 10 and 15 give the rename flag, the rename
                                // pattern, m4acode and the playlist ids.
                                name_c = Integer.parseInt(cc.getString(12));
                                m4a = Integer.parseInt(cc.getString(10));

                                plist_ids = cc.getString(15);


                                // When a different picture will be written, the album's art file
                                // listed in the media store is deleted. album_id becomes null when
                                // the album is missing or the artwork is unchanged.
                                if (album_id != null) {
                                    String[] FILLED_PROJECTION_Albums = new String[]{

                                            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,

                                    };
                                    SdLog.put("ok");
                                    String subWhere2 = BaseColumns._ID + " like ?";
                                    String[] subWhereVal2 = new String[1];
                                    subWhereVal2[0] = album_id;
                                    SdLog.put("ok");
                                    Cursor ccc = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, FILLED_PROJECTION_Albums,
                                            subWhere2, subWhereVal2, null);

                                    if (ccc != null) {
                                        ccc.moveToFirst();
                                        if (ccc.getCount() > 0 && !same_artwork) {
                                            if (ccc.getString(2) != null) {
                                                // A pause of about 300 ms follows the delete, made
                                                // with the latch and a helper thread.
                                                new File(ccc.getString(2)).delete();
                                                SdLog.put(ccc.getString(2));
                                                try {
                                                    countDownLatch = new CountDownLatch(1);
                                                    Thread thread = new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(300);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            countDownLatch.countDown();
                                                        }

                                                    });
                                                    thread.start();
                                                    countDownLatch.await(310, TimeUnit.MILLISECONDS);
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        } else {
                                            SdLog.put("ok");
                                            album_id = null;
                                        }
                                        ccc.close();

                                        SdLog.put("ok");
                                    }


                                }

                                // Joining parts 1 to length-2 gives the directory:
                                // /storage/emulated/0/Music/a.mp3 yields
                                // /storage/emulated/0/Music. Part 0 is the empty string before the
                                // leading slash.
                                new_filename = pathdata;
                                String[] st = pathdata.split("/");

                                file_disp = st[st.length - 1];

                                new_path = "";
                                int i;
                                for (i = 1; i < st.length - 1; i++) {
                                    new_path = new_path + "/" + st[i];
                                }

                                // Joining every dot-separated part but the last keeps dots inside
                                // the name: a.b.mp3 gives a.b, and a name with no dot gives an
                                // empty string.
                                String[] ste = st[st.length - 1].split("\\.");
                                efilename = "";
                                for (int i_name = 0; i_name < ste.length - 1; i_name++) {
                                    if (i_name == 0) {
                                        efilename = efilename + ste[i_name];
                                    } else {
                                        efilename = efilename + "." + ste[i_name];
                                    }
                                }

                                //For renamed pathname
                                String[] ex = pathdata.split("\\.");
                                // ext is the text after the last dot of the full path, the same as
                                // ends, and is appended to every renamed file name.
                                i = ex.length;
                                String ext = ex[i - 1];

                                // Creates the target directory when it is missing; an exception
                                // from mkdirs marks the row failed.
                                File appDir = new File(new_path);
                                if (!appDir.exists()) {
                                    try {
                                        appDir.mkdirs();
                                    } catch (Exception e) {
                                        success = false;
                                    }
                                }
                                SdLog.put("ok");

                                new_filename = "";
                                // Without renaming, the target is the original path rebuilt from
                                // its parts, so the writer's output replaces the file in place.
                                new_filename = new_path + "/" + st[st.length - 1];

                                if (rename) {
                                    String new_filename_def = null;
                                    // The patterns use the merged title, artist and album. With
                                    // title Song, artist Band, album Live and ext mp3: 0 gives
                                    // Song - Band.mp3, 1 Band - Song.mp3, 2 Song (Band).mp3, 4
                                    // Song.mp3, 6 Live - Song.mp3. A null tag appears as the text
                                    // null.
                                    switch (name_c) {
                                        case 0:
                                            new_filename_def = new_title + " - " + new_artist + "." + ext;
                                            break;
                                        case 1:
                                            new_filename_def = new_artist + " - " + new_title + "." + ext;
                                            break;
                                        case 2:
                                            new_filename_def = new_title + " (" + new_artist + ")." + ext;
                                            break;
                                        case 3:
                                            new_filename_def = new_artist + " (" + new_title + ")." + ext;
                                            break;
                                        case 4:
                                            new_filename_def = new_title + "." + ext;
                                            break;
                                        case 5:
                                            new_filename_def = new_title + " - " + new_album + "." + ext;
                                            break;
                                        case 6:
                                            new_filename_def = new_album + " - " + new_title + "." + ext;
                                            break;
                                        case 7:
                                            new_filename_def = new_title + " (" + new_album + ")." + ext;
                                            break;
                                        case 8:
                                            new_filename_def = new_album + " (" + new_title + ")." + ext;
                                            break;
                                    }
                                    // Line breaks are removed and characters not allowed in file
                                    // names are replaced. With a Japanese default locale most
                                    // become full-width forms while quotes become underscores; in
                                    // any other locale all become underscores. A/B: C gives A／B： C
                                    // or A_B_ C.
                                    String language = Locale.getDefault().getLanguage(); // コード取得
                                    if (language.equals("ja")) {
                                        new_filename_def = new_filename_def.replaceAll("\r\n", "");
                                        new_filename_def = new_filename_def.replaceAll("\n", "");
                                        SdLog.put("ok");
                                        new_filename_def = new_filename_def.replaceAll("\\Q'\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q%\\E", "％");
                                        new_filename_def = new_filename_def.replaceAll("\\Q\"\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q/\\E", "／");
                                        new_filename_def = new_filename_def.replaceAll("\\Q:\\E", "：");
                                        new_filename_def = new_filename_def.replaceAll("\\Q*\\E", "＊");
                                        new_filename_def = new_filename_def.replaceAll("\\Q?\\E", "？");
                                        new_filename_def = new_filename_def.replaceAll("\\Q<\\E", "＜");
                                        new_filename_def = new_filename_def.replaceAll("\\Q>\\E", "＞");
                                        SdLog.put(new_filename_def);
                                    } else {
                                        new_filename_def = new_filename_def.replaceAll("\r\n", "");
                                        new_filename_def = new_filename_def.replaceAll("\n", "");
                                        new_filename_def = new_filename_def.replaceAll("\\Q'\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q%\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q/\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q\"\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q:\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q*\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q?\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q<\\E", "_");
                                        new_filename_def = new_filename_def.replaceAll("\\Q>\\E", "_");
                                    }
                                    file_disp = new_filename_def;
                                    // The new name goes in the original directory. A name
                                    // differing only in case counts as unchanged and the original
                                    // path is kept, so the original file is not deleted after the
                                    // move.
                                    new_filename = new_path + "/" + new_filename_def;

                                    if (pathdata.equalsIgnoreCase(new_filename)) {
                                        new_filename = pathdata;
                                    }
                                }



                                // Announces the displayed name and the target path before the
                                // write begins.
                                sendBroadCast(file_disp, new_filename, null, null, null, null);
                                SdLog.put("start");
                                path = getExternalFilesDir(null).toString();

                                // skip is passed as the disc value on a normal edit; remove passes
                                // null and clears every tag and the picture.
                                new_disc = "skip";
                                if (remove) {
                                    new_title = null;
                                    new_artist = null;
                                    new_album = null;
                                    new_album_art = null;
                                    new_genre = null;
                                    new_era = null;
                                    new_tracknum = null;
                                    new_lyric = null;
                                    new_disc = null;
                                    del_art = true;
                                }
                                // Removing the picture also drops the cached image for the
                                // original path.
                                if (del_art) {
                                    image = null;
                                    ImageCache.remove(pathdata);
                                }

                                // err stays 1 unless a writer returns normally. A raw.mp3 left
                                // from an earlier row is deleted first, so the move does not pick
                                // up old output.
                                int err = 1;
                                File clean_file = new File(path + "/raw.mp3");
                                if (clean_file.exists()) {
                                    clean_file.delete();
                                }
                                // Every writer gets the original path, the merged tags, the
                                // picture and the output directory; an IOException from any of
                                // them fails the row.
                                switch (m4a) {
                                    case 0:
                                        if (head_size > 1) {
                                            BinaryOutput_mp3 bo = new BinaryOutput_mp3();
                                            try {
                                                bo.write(null, pathdata, head_size, new_title, new_artist, new_album, new_album_art,
                                                        new_genre, new_era, new_tracknum, image, image_bytes, new_lyric, del_art, path, -1, same_artwork, enc, new_disc);
                                                err = 0;
                                            } catch (IOException e2) {
                                                success = false;
                                                e2.printStackTrace();
                                            }
                                        } else {
                                            BinaryOutput_mp3_2 bo = new BinaryOutput_mp3_2();
                                            try {
                                                bo.write(null, pathdata, head_size, new_title, new_artist, new_album, new_album_art,
                                                        new_genre, new_era, new_tracknum, image, image_bytes, new_lyric, del_art, path, enc, new_disc);
                                                err = 0;
                                            } catch (IOException e3) {
                                                success = false;
                                                e3.printStackTrace();
                                            }
                                        }
                                        break;
                                    case 4:
                                        SdLog.put("start");
                                        BinaryOutput_flac bof = new BinaryOutput_flac();
                                        try {
                                            bof.write(null, pathdata, head_size, new_title, new_artist, new_album, new_album_art,
                                                    new_genre, new_era, new_tracknum, image, null, new_lyric, del_art, path, 0, same_artwork, enc);
                                            err = 0;
                                        } catch (IOException e) {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        SdLog.put("start");
                                        break;
                                    case 5:
                                        SdLog.put("start");
                                        BinaryOutput_wma bow = new BinaryOutput_wma();
                                        try {
                                            bow.write(null, pathdata, head_size, new_title, new_artist, new_album, new_album_art,
                                                    new_genre, new_era, new_tracknum, image, null, new_lyric, del_art, path, 0, same_artwork, enc);
                                            err = 0;
                                        } catch (IOException e) {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        SdLog.put("start");
                                        break;
                                    default:
                                        BinaryOutput_m4a bo = new BinaryOutput_m4a();
                                        try {
                                            bo.write(null, pathdata, head_size, new_title, new_artist, new_album, new_album_art,
                                                    new_genre, new_era, new_tracknum, image, image_bytes, new_lyric, del_art, path, same_artwork);
                                            err = 0;
                                        } catch (IOException e) {
                                            success = false;
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                                SdLog.put(String.valueOf(success));


                                // On the success path the new file is moved in, the media store
                                // row is updated, SD card writes are waited for, and the file is
                                // rescanned and polled before the result is reported. A failure
                                // before this point skips all of it.
                                if (success) {
                                    if (err == 0) {
                                        File rawSrc = new File(path + "/raw.mp3");
                                        con_byte = rawSrc.length();
                                        SdLog.put("ok");

                                        boolean sd_mode = false;
                                        boolean rename_first_ok = true;
                                        boolean rename_second_ok = true;

                                        SdLog.put("ok");
                                        // sd_mode holds only on API 21 and later when pathdata is
                                        // longer than sd_setting_path and starts with it, ignoring
                                        // case; such files are changed through the document tree
                                        // stored as sd_tree rather than with File calls.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            if (settings.getString("sd_setting_path", null) != null) {
                                                if (pathdata.length() > settings.getString("sd_setting_path", null).length() && pathdata.substring(0, settings.getString("sd_setting_path", null).length()).equalsIgnoreCase(settings.getString("sd_setting_path", null)))
                                                    sd_mode = true;
                                            }
                                        }
                                        SdLog.put("ok");
                                        if (sd_mode) {
                                            // SDcard Access

                                            Uri treeUri = Uri.parse(settings.getString("sd_tree", null));
                                            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);


                                            // The path below the SD prefix is split and walked
                                            // from the tree root. With prefix /storage/sd and path
                                            // /storage/sd/Music/a.mp3 the parts are an empty
                                            // string, Music and a.mp3; folders are entered in turn
                                            // and the final file is deleted, leaving pickedDir on
                                            // its folder.
                                            String target_filename = pathdata.substring(settings.getString("sd_setting_path", null).length(), pathdata.length());
                                            String[] parts = target_filename.split("/");
                                            for (int ii = 0; ii < parts.length; ii++) {
                                                SdLog.put(parts[ii]);
                                                DocumentFile delFile = pickedDir.findFile(parts[ii]);
                                                if (delFile != null) {
                                                    SdLog.put(delFile.getUri().toString());
                                                    if (ii >= (parts.length - 1) && !delFile.isDirectory()) {
                                                        // Last part is the file itself
                                                        SdLog.put("ok");
                                                        delFile.delete();
                                                    } else {

                                                        SdLog.put("ok");
                                                        pickedDir = delFile;
                                                    }
                                                } else {

                                                    // When findFile returns nothing, the folder's
                                                    // children are compared ignoring case and the first
                                                    // match is entered; setting ig_i past the end stops
                                                    // the scan. No match leaves pickedDir where it was.
                                                    DocumentFile[] delFile0 = pickedDir.listFiles();
                                                    for (int ig_i = 0; ig_i < delFile0.length; ig_i++) {
                                                        if (delFile0[ig_i].getName().equalsIgnoreCase(parts[ii])) {
                                                            pickedDir = delFile0[ig_i];
                                                            ig_i = delFile0.length + 100;
                                                        }
                                                    }
                                                }
                                            }
                                            SdLog.put(target_filename);
                                            BinaryRename_sd_set br_sd;
                                            // Only the last part of the target path is used, so
                                            // the new file lands in the folder reached by the walk
                                            // under its new name.
                                            String[] new_parts = new_filename.split("/");
                                            String new_target_filename = new_parts[new_parts.length - 1];
                                            SdLog.put(new_target_filename);
                                            br_sd = new BinaryRename_sd_set();
                                            try {
                                                // BinaryRename_sd_set receives the folder, raw.mp3
                                                // and the new name. An IOException triggers one
                                                // retry, and rename_second_ok records whether that
                                                // retry worked; it stays true when no retry was
                                                // needed.
                                                br_sd.rename(pickedDir, path + "/raw.mp3", new_target_filename, null, this);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                rename_first_ok = false;
                                            }
                                            if (!rename_first_ok) {
                                                try {
                                                    br_sd.rename(pickedDir, path + "/raw.mp3", new_target_filename, null, this);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    rename_second_ok = false;
                                                }
                                            }
                                            // BinarySync runs on raw.mp3 in the external storage
                                            // root after the SD move, whatever the rename outcome.
                                            BinarySync brsync = new BinarySync();
                                            try {
                                                brsync.sync(Environment.getExternalStorageDirectory().getPath() + "/raw.mp3");
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        } else {
                                            // Normal
                                            SdLog.put("ok");
                                            // mkdirs on the parent repeats until the target file
                                            // exists or 30 calls have been made; with an unchanged
                                            // name the file already exists and one call is made.
                                            src = new File(new_filename);
                                            int ii = 0;
                                            do {
                                                src.getParentFile().mkdirs();
                                                ii++;
                                            } while (!src.exists() && ii < 30);
                                            src = null;

                                            BinaryRename br;
                                            br = new BinaryRename();
                                            try {
                                                // BinaryRename moves raw.mp3 to the target path,
                                                // with one retry on IOException.
                                                br.rename(path + "/raw.mp3", new_filename, null);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                rename_first_ok = false;
                                            }
                                            SdLog.put("ok");
                                            if (!rename_first_ok) {
                                                try {
                                                    br.rename(path + "/raw.mp3", new_filename, null);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    rename_second_ok = false;
                                                }
                                            }
                                            // The original file is deleted only once the temp file
                                            // has been moved in under a new name; the same name was
                                            // overwritten. If both attempts fail, it stays as it was.
                                            if ((rename_first_ok || rename_second_ok) && !new_filename.equals(pathdata)) {
                                                File src_ = new File(pathdata);
                                                src_.delete();
                                            }
                                        }
                                        SdLog.put("ok");
                                        // Artist, album and year are written to the media store
                                        // row for m_id only after the file is in place.
                                        if (rename_first_ok || rename_second_ok) {

                                            File c_src = new File(new_filename);
                                            SdLog.put(new_filename);
                                            ContentValues values = new ContentValues();

                                            // Null tags, from the delete marker or remove, are
                                            // stored as empty strings; a year that is empty or 0
                                            // is left out of the update.
                                            if (new_artist == null) {
                                                new_artist = "";
                                            }
                                            if (new_album == null) {
                                                new_album = "";
                                            }
                                            if (new_era == null) {
                                                new_era = "";
                                            }
                                            values.put(MediaStore.Audio.Media.ARTIST, new_artist);
                                            values.put(MediaStore.Audio.Media.ALBUM, new_album);
                                            if (!new_era.equals("") && !new_era.equals("0")) {
                                                values.put(MediaStore.Audio.Media.YEAR, new_era);
                                            }
                                            try {

                                                // After the update the worker waits in steps of
                                                // about 300 ms until the target path exists; an
                                                // exception ends the wait without failing the row.
                                                resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                        values, MediaStore.Audio.Media._ID + " = ?",
                                                        new String[]{m_id});
                                                do {
                                                    countDownLatch = new CountDownLatch(1);
                                                    Thread thread = new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(300);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            countDownLatch.countDown();
                                                        }

                                                    });
                                                    thread.start();
                                                    try {
                                                        countDownLatch.await(310, TimeUnit.MILLISECONDS);
                                                    } catch (InterruptedException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                } while (!c_src.exists());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            moved = true;
                                        } else {
                                            // Neither attempt moved the new file in: the row failed.
                                            success = false;
                                        }
                                    }
                                    SdLog.put("ok");
                                    //SD_CARD_SPEC
                                    if (new_filename.startsWith(settings.getString("sd_setting_path", "none"))) {
                                        final File ffNew = new File(new_filename);
                                        int sd_class = settings.getInt("sd_class", 0);
                                        int sd_speed = 2;
                                        // sd_class 0 to 5 maps to a speed factor of 2, 4, 6, 10,
                                        // 10 and 30; any other class keeps 2.
                                        switch (sd_class) {
                                            case 0:
                                                sd_speed = 2;
                                                break;
                                            case 1:
                                                sd_speed = 4;
                                                break;
                                            case 2:
                                                sd_speed = 6;
                                                break;
                                            case 3:
                                                sd_speed = 10;
                                                break;
                                            case 4:
                                                sd_speed = 10;
                                                break;
                                            case 5:
                                                sd_speed = 30;
                                                break;
                                        }
                                        // The divisions are on whole numbers: a 30,000,000 byte
                                        // file at factor 2 gives 15,000,000, then 15,000, then 15,
                                        // times 6 is 90 attempts. A result under 10, such as 0 for
                                        // a 5,000,000 byte file at factor 10, is raised to 10.
                                        max_count = (int) Math.ceil((ffNew.length() / sd_speed) / 1000 / 1000 * 6);
                                        if (max_count < 10) {
                                            max_count = 10;
                                        }
                                        // The first pause is max_count times 100 ms, capped at
                                        // 3500 ms, so 10 attempts wait 1 s and 90 wait 3.5 s; the
                                        // await timeout is 10 ms above the uncapped figure.
                                        countDownLatch = new CountDownLatch(1);
                                        Thread get_message_thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (max_count * 100 < 3500) {
                                                        Thread.sleep(max_count * 100);
                                                    } else {
                                                        Thread.sleep(3500);
                                                    }

                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                countDownLatch.countDown();

                                            }
                                        });
                                        get_message_thread.start();
                                        try {
                                            countDownLatch.await(max_count * 100 + 10, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Retry reading the written file until it becomes readable
                                        int read_count = 0;
                                        // A successful open sets read_count to max_count and ends
                                        // the loop after one pass. Each failure adds 1 and sleeps
                                        // read_count times 100 ms, capped at 3500 ms, so with
                                        // max_count 10 the loop gives up after 10 failures and
                                        // about 5.5 s of sleeping.
                                        do {
                                            SdLog.put("ok");
                                            MediaMetadataRetriever mmr0 = new MediaMetadataRetriever();
                                            try {
                                                mmr0.setDataSource(new_filename);
                                                byte[] data = mmr0.getEmbeddedPicture();
                                                if (data != null) {
                                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                                    options.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeByteArray(data, 0, data.length, options);

                                                    if (options.outHeight > 70 || options.outWidth > 70) {
                                                        int height = Math.round((float) 70 / (float) options.outHeight);
                                                        int width = Math.round((float) 70 / (float) options.outWidth);
                                                        options.inSampleSize = Math.max(width, height);
                                                    }
                                                    options.inJustDecodeBounds = false;

                                                    data = mmr0.getEmbeddedPicture();
                                                    // The cache entry for the target path is set from
                                                    // image, not from the bytes read back.
                                                    ImageCache.setImage(new_filename, image);
                                                }
                                                read_count = max_count;
                                            } catch (Exception e) {
                                                read_count++;
                                                try {
                                                    if (read_count * 100 < 3500) {
                                                        Thread.sleep(read_count * 100);
                                                    } else {
                                                        Thread.sleep(3500);
                                                    }
                                                    SdLog.put("ok");
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                    SdLog.put("ok");
                                                }
                                            }
                                            try {
                                                mmr0.release();
                                            } catch (IOException e) {
                                                SdLog.put(e.toString());
                                            }
                                        } while (read_count < max_count);
                                    }
                                    // Any cached image for the target path is dropped, whether or
                                    // not the SD read-back ran.
                                    ImageCache.remove(new_filename);
                                    String[] paths = {
                                            new_filename
                                    };
                                    // The MIME type is the one read from the media store at the
                                    // start of the row, passed to scanFile with the target path.
                                    String[] mimeTypes = {
                                            mime
                                    };
                                    SdLog.put(new_filename);

                                    edit_path = new_filename;
                                    edit_era = new_era;

                                    update = false;
                                    // For an SD card path the document tree is walked again down
                                    // to the original file and the URI found is logged; nothing in
                                    // the tree changes here.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        if (settings.getString("sd_setting_path", null) != null && !settings.getString("sd_setting_path", null).equalsIgnoreCase("none")) {
                                            if (pathdata.length() > settings.getString("sd_setting_path", null).length() && pathdata.substring(0, settings.getString("sd_setting_path", null).length()).equalsIgnoreCase(settings.getString("sd_setting_path", null))) {

                                                Uri treeUri = Uri.parse(settings.getString("sd_tree", null));
                                                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                                                SdLog.put(pathdata);
                                                DocumentFile delFile = null;
                                                String target_filename = pathdata.substring(settings.getString("sd_setting_path", null).length(), pathdata.length());
                                                String[] parts = target_filename.split("/");
                                                for (int ii = 0; ii < parts.length; ii++) {
                                                    delFile = pickedDir.findFile(parts[ii]);
                                                    SdLog.put(parts[ii]);
                                                    if (delFile != null) {
                                                        SdLog.put("ok");
                                                        if (ii < (parts.length - 1) || delFile.isDirectory()) {
                                                            SdLog.put("ok");
                                                            pickedDir = delFile;
                                                        }
                                                    } else {

                                                        DocumentFile[] delFile0 = pickedDir.listFiles();
                                                        for (int ig_i = 0; ig_i < delFile0.length; ig_i++) {
                                                            if (delFile0[ig_i].getName().equalsIgnoreCase(parts[ii])) {
                                                                pickedDir = delFile0[ig_i];
                                                                ig_i = delFile0.length + 100;
                                                            }
                                                        }
                                                    }
                                                }
                                                SdLog.put("ok");
                                                if (delFile != null) {
                                                    SdLog.put(delFile.getUri().toString());
                                                }
                                            }
                                        }
                                    }
                                    SdLog.put(new_filename);
                                    // Asks the scanner to read the target path; the poll below
                                    // then checks the media store for the new tags.
                                    MediaScannerConnection.scanFile(getApplicationContext(),
                                            new String[]{new_filename}, mimeTypes, null);
                                    String[] st_u = new_filename.split("/");

                                    String[] ste_u = st_u[st_u.length - 1].split("\\.");
                                    String efilename = "";
                                    for (int i_name = 0; i_name < ste_u.length - 1; i_name++) {
                                        if (i_name == 0) {
                                            efilename = efilename + ste_u[i_name];
                                        } else {
                                            efilename = efilename + "." + ste_u[i_name];
                                        }
                                    }
                                    // i_update counts poll passes against max_loop 9; a tag match
                                    // sets it to 19 to leave at once. Each pass first waits about
                                    // one second.
                                    Cursor mcursor = null;
                                    int i_update = 0;
                                    int max_loop = 9;
                                    // Poll the media store until it reflects the new tags
                                    do {
                                        SdLog.put(String.valueOf(System.currentTimeMillis()));
                                        countDownLatch = new CountDownLatch(LOOP_COUNT);
                                        Thread get_message_thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    Thread.sleep(1000);

                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                countDownLatch.countDown();
                                            }
                                        });
                                        get_message_thread.start();

                                        try {
                                            countDownLatch.await(1010, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        SdLog.put(String.valueOf(System.currentTimeMillis()));
                                        // Null tags compare as empty strings in the match rules
                                        // below.
                                        if (new_title == null) {
                                            new_title = "";
                                        }

                                        if (new_album == null) {
                                            new_album = "";
                                        }
                                        if (new_artist == null) {
                                            new_artist = "";
                                        }
                                        // The row is found by its DATA path, newest id first; a
                                        // failing query leaves mcursor null and that pass does
                                        // nothing more.
                                        String where = MediaStore.Audio.Media.DATA + " like ?";
                                        String[] whereVal = new String[1];
                                        whereVal[0] = new_filename;
                                        SdLog.put("ok");
                                        try {
                                            mcursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    new String[]{
                                                            MediaStore.Audio.Media._ID,
                                                            MediaStore.Audio.Media.DATA,
                                                            MediaStore.Audio.Media.ALBUM,
                                                            MediaStore.Audio.Media.ARTIST,
                                                            MediaStore.Audio.Media.TITLE,
                                                            MediaStore.Audio.Media.ALBUM_ID,
                                                            MediaStore.Audio.AudioColumns.ARTIST_ID
                                                    }, where,
                                                    whereVal, MediaStore.Audio.Media._ID
                                                    + " DESC");
                                        } catch (Exception e) {
                                        }
                                        SdLog.put("ok");
                                        if (mcursor != null) {
                                            Cursor ddcursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    new String[]{
                                                            MediaStore.Audio.Media._ID}, "is_music", null, null);
                                            // When the number of music rows equals d_count, the
                                            // row's tags are compared; otherwise a scan broadcast
                                            // is sent. Either way the pass counts toward the
                                            // limit.
                                            if (d_count == ddcursor.getCount()) {
                                                i_update = i_update + 1;
                                                if (mcursor.getCount() > 0) {
                                                    mcursor.moveToFirst();

                                                    // The title must match ignoring case, plus the album
                                                    // and artist whichever of them is not empty: with
                                                    // album Live and an empty artist, title and album
                                                    // must match.
                                                    if (!new_album.equals("") && !new_artist.equals("")) {
                                                        if (mcursor.getString(4).equalsIgnoreCase(new_title) && mcursor.getString(2).equalsIgnoreCase(new_album) && mcursor.getString(3).equalsIgnoreCase(new_artist)) {
                                                            i_update = max_loop + 10;
                                                        }
                                                    }
                                                    if (!new_album.equals("") && new_artist.equals("")) {
                                                        if (mcursor.getString(4).equalsIgnoreCase(new_title) && mcursor.getString(2).equalsIgnoreCase(new_album)) {
                                                            i_update = max_loop + 10;
                                                        }
                                                    }
                                                    if (new_album.equals("") && !new_artist.equals("")) {
                                                        if (mcursor.getString(4).equalsIgnoreCase(new_title) && mcursor.getString(3).equalsIgnoreCase(new_artist)) {
                                                            i_update = max_loop + 10;
                                                        }
                                                    }
                                                    if (new_album.equals("") && new_artist.equals("")) {
                                                        if (mcursor.getString(4).equalsIgnoreCase(new_title)) {
                                                            i_update = max_loop + 10;
                                                        }
                                                    }
                                                }
                                                // While unmatched, a scan broadcast is also sent on
                                                // the passes where i_update is 1, 3, 6 or 9.
                                                if (i_update == 1 || i_update % 3 == 0) {
                                                    Uri contentUri = Uri.fromFile(new File(new_filename));
                                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                                    sendBroadcast(mediaScanIntent);
                                                }


                                                mcursor.close();
                                                mcursor = null;
                                            } else {
                                                Uri contentUri = Uri.fromFile(new File(new_filename));
                                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                                sendBroadcast(mediaScanIntent);
                                                i_update = i_update + 1;
                                            }


                                        }

                                    } while (i_update < max_loop);
                                    // One more scan broadcast goes out whatever the poll found.
                                    Uri contentUri = Uri.fromFile(new File(new_filename));
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                    sendBroadcast(mediaScanIntent);

                                    SdLog.put("ok");
                                    SdLog.put(edit_org_id);
                                    // The success message (the failure message when the file could
                                    // not be moved in) carries edit_org_id, the final path, the
                                    // playlist ids and the year, so the receiver can update its
                                    // own records.
                                    sendBroadCast("\n" + getText(success ? R.string.edit_success : R.string.edit_failed).toString() + "\n\n", null, edit_org_id, new_filename, plist_ids, new_era);
                                } else {
                                    // When the write or read failed, the name and target are sent
                                    // again, followed by the failure message.
                                    sendBroadCast(file_disp, new_filename, null, null, null, null);
                                    sendBroadCast("\n" + getText(R.string.edit_failed).toString() + "\n\n", null, null, null, null, null);
                                }
                                if (image_def == null) {
                                    image = null;
                                }

                                // Status 10 marks the row finished whatever the outcome. continue
                                // goes to cc.moveToNext, which ends the loop because cc holds one
                                // row.
                                ContentValues values_end = new ContentValues();
                                values_end.put("status", 10);
                                mDb.update("Reserve_conv_mod3", values_end, "_id = ?", new String[]{cc.getString(0)});
                                SdLog.put("ok");
                                continue;

                            } else {
                                // head_size -1 closes the row as failed with no write.
                                ContentValues values_end = new ContentValues();
                                values_end.put("status", 10);
                                mDb.update("Reserve_conv_mod3", values_end, "_id = ?", new String[]{cc.getString(0)});
                                sendBroadCast(file_disp + "\n" + getText(R.string.edit_failed).toString() + "\n\n", null, null, null, null, null);

                            }
                        } else {
                            // Other extensions get no write. The row is closed as failed, so it is
                            // not taken up again.
                            SdLog.put("wave");
                            ContentValues values_end = new ContentValues();
                            values_end.put("status", 10);
                            mDb.update("Reserve_conv_mod3", values_end, "_id = ?", new String[]{cc.getString(0)});
                            sendBroadCast(pathdata + "\n" + getText(R.string.edit_failed).toString() + "\n\n", null, null, null, null, null);
                        }

                    }

                } while (cc.moveToNext());
            }
            cc.close();
        }
        // Clears the static picture held by Now_edit_Activity once this run's row is done.
        Now_edit_Activity.image0 = null;

        // The restart check uses status < 3, as the selection above. Rows that have used up their
        // attempts do not keep the service restarting. startService on a running service
        // delivers another onStartCommand to the same instance.
        Cursor ccc = mDb.query("Reserve_conv_mod3", projection, where_1, new String[]{"3"}, null, null, "_id DESC", limit);
        if (ccc != null) {
            if (ccc.getCount() > 0) {

                // Rows with attempts left start another run, which the worker queues after this
                // one.
                Intent intent_s = new Intent(this, Convert_service.class);
                startService(intent_s);
            } else {
                // With nothing left, the end message goes out and the picture file at image_path,
                // the last row's value, is deleted.
                sendBroadCast(getText(R.string.edit_end).toString(), null, null, null, null, null);
                if (image_path != null) {
                    new File(image_path.toString()).delete();
                }

            }
            ccc.close();
        }
        SdLog.put("ok");
        data = null;


        wl.release();
        });
        // After the process is killed the system may restart the service with a null intent, and
        // this method never reads the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An edit under way still finishes.
        worker.shutdown();
    }

    /**
     * Keeps the given handler in the handler field; nothing is posted to it here.
     */
    public void registerHandler(Handler UpdateHandler) {
        handler = UpdateHandler;
    }

    /**
     * Blocks the caller for up to msec on this service's monitor; a notify on the service ends it
     * early and an interrupt returns without notice.
     */
    public synchronized void sleep(long msec) {
        try {
            wait(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Countdown timer whose finish counts down the countDownLatch field as it is at that moment;
     * ticks only log. As a CountDownTimer its callbacks run on the looper of the thread that
     * created it.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            SdLog.put("ok");
        }

        @Override
        public void onFinish() {
            SdLog.put("ok");
            countDownLatch.countDown();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            SdLog.put("ok");
        }
    }

    /**
     * True when Build.MODEL contains the literal text, with case; each playlist method below uses
     * it to choose between the music_playlists tables and the standard MediaStore playlists.
     */
    public boolean isGalaxy() {
        return Build.MODEL.contains("Galaxy");
    }

    //-------------------------------------------------------------
    // プレイリストを作成する
    //
    // @param  name			プレイリスト名
    // @param  images_uri	サムネイルURIを持つ場合はそのURI, 無い場合はnull
    //-------------------------------------------------------------
    public void addPlaylist(String name, Uri images_uri, String thumb)
    {
        ContentResolver			contentResolver = getContentResolver();
        Uri						uri;
        ContentValues			cv;

        // ギャラクシーのみ拡張したデータベースを使う
        if(isGalaxy() == true){
            uri = Uri.parse("content://media/external/audio/music_playlists");

            // images_id is the id parsed from images_uri, or -1 when none is given; thumbnail_uri
            // is stored empty and thumb is not stored.
            int				 image_id = -1;
            if(images_uri != null){
                image_id = (int)ContentUris.parseId(images_uri);
            }

            cv = new ContentValues();
            cv.put("name", name);
            cv.put("images_id", image_id);
            cv.put("thumbnail_uri", "");
        }else{
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

            cv = new ContentValues();
            cv.put(MediaStore.Audio.Playlists.NAME, name);
        }

        // The outcome is only logged: a null URI or an id of -1 counts as failure.
        Uri result_uri = contentResolver.insert(uri, cv);
        if(result_uri == null){
            Log.d("test", "fail add playlist : " + name + ", is null");
        }else{
            int result = (int)ContentUris.parseId(result_uri);

            if(result == -1)
                Log.d("test", "fail add playlist : " + name + ", " + result_uri.toString());
            else
                Log.d("test", "add playlist : " + name + "," + result);
        }
    }

    //-------------------------------------------------------------
    // プレイリストを更新する
    //
    // @param  id			プレイリストid
    // @param  name			プレイリスト名
    //-------------------------------------------------------------
    public void updatePlaylist(int id, String name)
    {
        ContentResolver			contentResolver = getContentResolver();
        Uri						uri;

        // ギャラクシーのみ拡張したデータベースを使う
        if(isGalaxy() == true){
            uri = Uri.parse("content://media/external/audio/music_playlists");
        }else{
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }

        // Only the name column changes, on the table chosen by isGalaxy.
        ContentValues cv = new ContentValues(1);
        cv.put(MediaStore.Audio.PlaylistsColumns.NAME, name);

        String[] whereArgs = new String[]{java.lang.Integer.toString(id)};

        // Exactly one updated row counts as success; any other count is logged and nothing is
        // thrown.
        int result = contentResolver.update(uri, cv, "_id = ?", whereArgs);
        if(result != 1)			// データベースの更新に失敗
            Log.d("test", "fail update playlist : " + name + ", " + result);
        else
            Log.d("test", "update playlist : " + name + ", " + result);
    }


    //-------------------------------------------------------------
    // ユーザープレイリストの最大order数を取得する
    //
    // @param  playlist_id	プレイリストid
    //
    // @return  再生順の最大数
    //-------------------------------------------------------------
    public int getUserListMaxPlayOrder(int playlist_id)
    {
        // Returns the largest play_order in the playlist, or -1 when the query gives no cursor;
        // addMusicToPlaylist adds 1 to it for the next entry.
        int					ret = -1;
        ContentResolver		contentResolver = getContentResolver();
        Uri					uri;

        // ギャラクシーのみ拡張したデータベースを使う
        if(isGalaxy() == true){
            uri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
        }else{
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
        }

        // The projection is one aggregate, so the first row's first column holds the largest
        // play_order.
        String[] projection = new String[]{" max(play_order)"};
        String s = "playlist_id" + " = " + playlist_id;

        Cursor cursor = contentResolver.query(uri, projection, s, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
        }

        return ret;
    }

    //-------------------------------------------------------------
    // ユーザープレイリストの特定アーティストのカウント取得する
    //
    // @param  playlist_id	プレイリストid
    // @param  artist_id	アーティストid
    //
    // @return  データ数
    //-------------------------------------------------------------
    public int getArtistCount(int playlist_id, int artist_id)
    {
        // Runs the same aggregate filtered by artist_id and returns the number of cursor rows
        // rather than the aggregate value; -1 when no cursor comes back.
        int					ret = -1;
        ContentResolver		contentResolver = getContentResolver();
        Uri					uri;

        // ギャラクシーのみ拡張したデータベースを使う
        if(isGalaxy() == true){
            uri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");
        }else{
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
        }

        String[] projection = new String[]{" max(play_order)"};
        String s = "playlist_id" + " = " + playlist_id
                + " and artist_id" + " = " + artist_id;

        Cursor cursor = contentResolver.query(uri, projection, s, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }


    //-------------------------------------------------------------
    // プレイリストに曲を加える
    //
    // @param  playlist_id	プレイリストid
    // @param  audio_id		オーディオid
    // @param  data			パス名
    // @param  data_hash	オーディオパス名ハッシュ
    //-------------------------------------------------------------
    public void addMusicToPlaylist(int playlist_id, int audio_id, String data, int data_hash)
    {
        ContentResolver			contentResolver = getContentResolver();
        Uri						uri;
        ContentValues			cv = new ContentValues();

        if(contentResolver != null){
            // The new member goes after the current last one: with a largest play_order of 4 it
            // gets 5.
            cv.put("play_order", getUserListMaxPlayOrder(playlist_id) + 1);

            // ギャラクシーのみ拡張したデータベースを使う
            if(isGalaxy() == true){
                // The extended table takes the file path and its hash instead of the audio id.
                uri = Uri.parse("content://media/external/audio/music_playlists/" + playlist_id + "/members");

                // Data
                cv.put("audio_data", data);

                // Data hash
                cv.put("audio_data_hashcode", data_hash);
            }else{
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);

                // Audio id
                cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audio_id);
            }

            // Failures are only logged, as in addPlaylist.
            Uri result_uri = contentResolver.insert(uri, cv);

            if(result_uri == null)
                Log.d("test", "fail add music : " + playlist_id + ", " + audio_id + ", is null");
            else{
                int result_int = (int)ContentUris.parseId(result_uri);
                if(result_int == -1)
                    Log.d("test", "fail add music : " + playlist_id + ", " + audio_id + ", " + result_uri.toString());
                else
                    Log.d("test", "add music : " + playlist_id + ", " + audio_id + ", " + result_uri.toString());
            }
        }
    }

    //-------------------------------------------------------------
    // プレイリストを削除する
    // 		ids - 中にプレイリストidの整数配列
    //-------------------------------------------------------------
    public void removePlaylists(int[] ids)
    {
        // Picks the same table as the other playlist methods and deletes the given playlist ids in
        // one call.
        Uri		uri;

        // ギャラクシーのみ拡張したデータベースを使う
        if(isGalaxy() == true){
            uri = Uri.parse("content://media/external/audio/music_playlists");
        }else{
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }

        removeItems(uri, ids);
    }
    //-------------------------------------------------------------
    // 指定されたURIの指定されたIDのプレイリスト項目を削除する
    // idsはプレイリストidの配列
    //-------------------------------------------------------------
    protected void removeItems(Uri uri, int[] ids)
    {
        ContentResolver contentResolver = getContentResolver();

        // Null arguments return without a query.
        if(uri == null || ids == null)
            return;

        //IDs arrays to remove, make WHERE section.
        //"_id IN(id1, id2, id3, ...)"
        String s = "_id IN(";
        // Builds the id list: ids 3, 7 and 9 give _id IN(3, 7, 9), and an empty array gives _id
        // IN().
        for(int i = 0; i < ids.length; i++) {
            s += ids[i];
            if(i < ids.length - 1)
                s += ", ";
        }
        s += ")";

        // The ids go into the where text directly with no selection arguments; as ints they add
        // only digits and minus signs.
        contentResolver.delete(uri, s, null);
    }

    /**
     * Returns pathdata with the space and each listed punctuation mark replaced by its percent
     * code; slashes are left alone and each step is logged.
     */
    public static String per_enc(String pathdata) throws IOException {
        // % is replaced first so the percent signs added by later steps are not encoded again: a
        // b.mp3 becomes a%20b%2Emp3, and 50% becomes 50%25.
        pathdata = pathdata.replaceAll(Pattern.quote("%"), "%25");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("."), "%2E");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(" "), "%20");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("!"), "%21");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("#"), "%23");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("$"), "%24");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("&"), "%26");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("("), "%28");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(")"), "%29");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("*"), "%2A");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("+"), "%2B");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(","), "%2C");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("-"), "%2D");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(":"), "%3A");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(";"), "%3B");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("<"), "%3C");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("="), "%3D");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote(">"), "%3E");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("?"), "%3F");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("@"), "%40");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("["), "%5B");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("]"), "%5D");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("^"), "%5E");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("{"), "%7B");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("}"), "%7D");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll(Pattern.quote("~"), "%7E");
        SdLog.put(pathdata);

        return pathdata;
    }

    /**
     * Returns pathdata with a backslash before each listed character, so a b.mp3 becomes a\
     * b\.mp3; each step is logged.
     */
    public static String path_eqsc(String pathdata) throws IOException {

        // The backslash itself is not in the list, so an existing backslash passes through
        // unchanged.
        pathdata = pathdata.replaceAll("\\%", "\\\\%");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\.", "\\\\.");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\ ", "\\\\ ");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\!", "\\\\!");
        SdLog.put(pathdata);
        SdLog.put(pathdata);
        // The first replacement writes back a plain & because the escaped replacement text yields
        // the character itself; the second inserts the backslash, so R&B becomes R\&B.
        pathdata = pathdata.replaceAll(Pattern.quote("&"), "\\&");
        pathdata = pathdata.replaceAll("\\&", "\\\\&");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\+", "\\\\+");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\-", "\\\\-");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\:", "\\\\:");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\;", "\\\\;");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\<", "\\\\<");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\=", "\\\\=");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\>", "\\\\>");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\?", "\\\\?");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\[", "\\\\[");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\]", "\\\\]");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\^", "\\\\^");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\{", "\\\\{");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\}", "\\\\}");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\~", "\\\\~");
        SdLog.put(pathdata);
        pathdata = pathdata.replaceAll("\\|", "\\\\|");
        SdLog.put(pathdata);

        return pathdata;
    }


}
