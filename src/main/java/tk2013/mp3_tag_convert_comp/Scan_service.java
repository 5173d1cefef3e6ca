/*
 * Refreshes the system audio library. It removes MediaStore rows whose files are gone, then walks
 * primary external storage and an optional SD card path, handing each mp3, m4a or wav file to the
 * media scanner. onStartCommand first reads the preferences and posts a foreground notification.
 * It then purges stale rows on the calling thread and runs the directory walk in an AsyncTask.
 * When the walk ends, onPostExecute cancels the notification and stops the service. The purge and
 * the walk both depend on the settings and mNM fields, which onStartCommand sets before either
 * step runs.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Scan_service extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	private SharedPreferences settings;
	private int audio_id;

	private String path;
	private String efilename;

	private NotificationManager mNM;
	private int head_size;
	private int image_per;

	private String image_url_ed;
	private String artist_folder;
	private int image_type;
	private Context context;

	private byte[] data;
	private String image_path;
	private String file_disp;
	private long con_byte;
	private int edit_i;
	private boolean folder_j;
	public String pathdata;

	
	private Handler handler;

	private String sd_path;
	private String sd_path2;
	private String sd_path3;
	private boolean sd_jud;
	
	
	private Handler ui_handler = null;
	public int stage = 0;
	public byte[] image_bytes;
	private boolean success;
	private String new_path = "";

	private File src;
	private File src_dum;
	boolean rename;
	private boolean fail = false;
	private boolean del_art;
	
	private Bitmap image;
	private Bitmap image_def;
	String music_id;
	String album_id;
	String B_id;
	String plist_ids;
	Cursor cursor;
	boolean del_image;
	int name_c;
	private SQLiteDatabase mDb;
	private int m4a;
	private ContentResolver resolver;

	String new_filename;
	String new_era;
	String new_lyric;
	String new_album_art;
	String new_tracknum;
	String new_album;
	String new_artist;
	String new_title;
	String new_genre;

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		settings = getSharedPreferences(PREFERENCES_FILE_NAME,
				Context.MODE_MULTI_PROCESS);
	
		// Must run before the AsyncTask: it assigns mNM, which onPostExecute uses to cancel
		// notification 2.
		sendNotification();
		
		
		ContentResolver crr = getContentResolver();

		Cursor c = crr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns._ID,
						MediaStore.MediaColumns.DATA,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.YEAR },
				null,
				null,
				null);
		// The do/while reads the current row before advancing, so the cursor is placed on the
		// first row first; the count check skips an empty library.
		c.moveToFirst();
		
		// remove media entries whose files no longer exist
		if (c.getCount() > 0) {
			do {
				SdLog.put(c.getString(1));
			
				// Column 0 is the _ID and column 1 the file path, matching the projection order
				// above.
				if (c.getString(0) != null) {
					File file = new File(c.getString(1));
					boolean isExists = file.exists();
					if (!isExists) {
						// The row is deleted by its DATA path rather than its ID, so every row
						// carrying that path goes at once.
						crr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA + " = ?",new String[] {c.getString(1)});					
					}
				}
				
				
			} while (c.moveToNext());

		}
		c.close();

		// The walk runs on a background thread, off the main thread. scanFile returns before
		// scanning finishes, so callbacks can arrive after stopSelf below.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String target0 = Environment.getExternalStorageDirectory().toString();

				searchFiles(target0, true);
		
				// The SD card is walked only when the user has stored a path under
				// sd_setting_path; otherwise only primary storage is scanned.
				if (settings.getString("sd_setting_path", null) != null) {

					String target1 = settings.getString("sd_setting_path", null);


					searchFiles(target1, true);

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				SdLog.put("ok");
				mNM.cancel(2); // notification remove
				stopSelf(); // ensure to call this when service is completed
			}
		}.execute();
		// STICKY asks the system to restart the service if it is killed; the restart runs the
		// purge and walk again.
		return START_STICKY;
	}

	public void registerHandler(Handler UpdateHandler) {
		handler = UpdateHandler;
	}

	/**
	 * wait needs this object's monitor, hence synchronized; an interrupt just ends the sleep
	 * early.
	 */
	public synchronized void sleep(long msec) {
		try {
			wait(msec);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Receivers filter on the UPDATE_ACTION action and read the message and path extras.
	 */
	protected void sendBroadCast(String message, String path) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("path", path);
		broadcastIntent.setAction("UPDATE_ACTION");
		getBaseContext().sendBroadcast(broadcastIntent);

	}

	/**
	 * Recurses into directories and sends matching files to the media scanner as a side effect.
	 * The returned list holds only what the recursive calls return.
	 */
	public ArrayList<String> searchFiles(String dir_path,
			boolean search_subdir) {




		File dir = new File(dir_path);
		ArrayList<String> find_files = new ArrayList<String>();

		// listFiles yields null for an unreadable path or a non-directory, and then the empty list
		// is returned.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {

				// The patterns are matched against the whole name, so only the three listed
				// casings of each extension count. For example, song.mP3 is skipped, while a name
				// ending in mp3 with no dot, such as xmp3, is accepted.
				if (files[i].isFile()) {
					// if it is a file
					String filename = files[i].getName();
					// mp3, m4a or wav
					if (filename.matches(".*mp3") || filename.matches(".*Mp3")
							|| filename.matches(".*MP3")
							|| filename.matches(".*m4a")
							|| filename.matches(".*M4a")
							|| filename.matches(".*M4A")
							|| filename.matches(".*wav")
							|| filename.matches(".*Wav")
							|| filename.matches(".*WAV")) {

						File fNew = new File(dir.getPath() + "/" + filename); // to
																				// mediascanner
																				// refresh

						String[] paths = { fNew.getPath() };
						String[] mimeTypes = new String[1];

						BinaryInput BI = new BinaryInput();
						try {
							// head_size is a field, so if read throws, the value left from the
							// previous file decides the MIME type.
							head_size = BI.read(paths[0], true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A negative result from BinaryInput.read is treated as MPEG-4 audio; any
						// other value, wav included, is labelled audio/mp3.
						if (head_size < 0) {
							mimeTypes[0] = "audio/mp4";
						} else {
							mimeTypes[0] = "audio/mp3";
						}

						SdLog.put("ok");
						MediaScannerConnection.scanFile(
								getApplicationContext(), paths, mimeTypes,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path,
											Uri uri) {

										
										SdLog.put("ok");
										

									}
								});

					}

				} else { // not a file
					if (search_subdir) {

						String dum_name = files[i].getPath();

						// Depth counts path segments, including the empty one before the leading
						// slash. For example, /storage/emulated/0/Music splits into 5 parts, so
						// its subfolders are entered; a path with 10 or more parts is not
						// descended.
						String[] dum_name_split = dum_name.split("/");

						// limit recursion depth
						if (dum_name_split.length < 10) {
							ArrayList<String> sub_files = searchFiles(
									files[i].getPath(), search_subdir);
							find_files.addAll(sub_files);
						}

					}
				}
			}

			
			return find_files;

		}
		return find_files;

	}

	/**
	 * The same id, 2, is used for notify, startForeground and the later cancel, so all three refer
	 * to one notification.
	 */
	private void sendNotification() {
		Intent notificationIntent = new Intent(this, Scan_service.class);

		// Tapping the notification sends a start command to this service again.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());

		builder.setContentIntent(pendingIntent);

		builder.setContentTitle("Scan");

		builder.setContentText("Searching audio files....");
		builder.setSmallIcon(android.R.drawable.ic_dialog_info);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(2, builder.build());

		this.startForeground(2, builder.build());

	}

	// percent-encodes reserved characters of the path
	public static String per_enc(String pathdata2) throws IOException {

		String pathdata = pathdata2.replaceAll(Pattern.quote("%"), "%25");
		SdLog.put(pathdata);
		pathdata = pathdata.replaceAll(Pattern.quote("."), "%2E");
		SdLog.put(pathdata);
		// Slashes are never encoded, so directory separators in the path survive.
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

}
