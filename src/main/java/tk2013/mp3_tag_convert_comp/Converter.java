/*
 * Drains the Reserve_wav_mp3 table when the service is started. It reads each row's pathdata
 * newest first, deletes that row, and derives an output path ending in .mp3 plus a command-line
 * argument array for it. The database handle comes from MemoOpenHelper.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;

// サービスクラス
public class Converter extends Service{

	private SQLiteDatabase mDb;
	private String pathdata,c_filename;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {

		// DBを開く
		MemoOpenHelper h = new MemoOpenHelper(getApplicationContext());
		// If opening for writing throws, the helper is asked for a readable handle instead.
		try {
			mDb = h.getWritableDatabase();
		} catch (SQLiteException e) {
			mDb = h.getReadableDatabase();

		}

		SdLog.put("ok");

		String[] projection = new String[] { "_id", "pathdata"};
		SdLog.put("ok");
		// The null selection returns every row, and the _id DESC order puts the newest first.
		Cursor cc0 = mDb.query("Reserve_wav_mp3", projection, null, null, null, null,"_id DESC"	, null);
		SdLog.put("ok");
		if(cc0!=null){
			SdLog.put(String.valueOf(cc0.getCount()));
			if (cc0.getCount()>0) {
				SdLog.put("ok");
				cc0.moveToFirst();
				SdLog.put("ok");
				while (true) {
					// Each pass reads the path of its own row.
					String pathdata = cc0.getString(1);
					SdLog.put(pathdata);
					// The path is bound as the LIKE argument, so the row is removed as soon as it
					// has been read.
					mDb.delete("Reserve_wav_mp3", "pathdata like ?", new String[]{pathdata});
					// Split takes a regex, hence the escaped dot. Everything before the last dot
					// is rejoined and the extension swapped: "/sdcard/a.b.wav" becomes
					// "/sdcard/a", "b", "wav", then "/sdcard/a.b" and finally "/sdcard/a.b.mp3".
					String[] ste = pathdata.split("\\.");
					c_filename = "";
					for (int i_name = 0; i_name < ste.length-1; i_name++) {
						if (i_name == 0) {
							c_filename += ste[i_name];
						} else {
							c_filename += ("." + ste[i_name]);
						}
					}
					c_filename+=".mp3";
					SdLog.put(c_filename);

					String args[] = {"--preset","standard","-q","0","-m","s",pathdata,c_filename};

					// moveToNext returns false past the last row, which is the loop's only exit.
					if(cc0.moveToNext()==false){
						SdLog.put("ok");
						break;
					}
				}
			}
		}
		SdLog.put("ok");

		// This return value lets the system recreate the service after it is killed, without
		// promising another onStartCommand call.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// When this service ends, MainActivity is brought to the front. A service has no task of
		// its own, so the activity starts in a new one.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
