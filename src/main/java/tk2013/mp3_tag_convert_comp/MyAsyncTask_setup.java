/*
 * Builds a local G_Record table that pairs each MediaStore audio id with the genre read from the
 * file's own tags. onPreExecute shows a progress dialog on the UI thread. doInBackground opens the
 * database, creates the table if it is absent and walks every external audio row. onPostExecute
 * then sends a fixed Bundle to the handler given to the constructor and dismisses the dialog.
 * Cancelling from the dialog cancels the task and empties G_Record.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

public class MyAsyncTask_setup extends  AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener{
	   final String TAG = "MyAsyncTask";
	   Context context;
		ProgressDialog dialog;
		ProgressDialog dialog2;
		  public int stage = 0;
		  private Handler ui_handler = null;
		  /**
		   * Opened in doInBackground and used again by onCancel to clear the table.
		   */
		  private SQLiteDatabase mDb;
		  private SharedPreferences.Editor editor;
	        String pathdata;
			 String new_title;
			 String new_artist;
			 String new_album;
			 String new_genre;
			 String music_id;
		public MyAsyncTask_setup(Context context, Handler handler) {
			super();
			this.context = context;
			ui_handler = handler;
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
			dialog= new ProgressDialog(context); 
			dialog.setMessage(context.getText(R.string.set_up).toString());
			dialog.show();
		}
		private int count;
@Override
protected Long doInBackground(String... params) {
	// データベースオープン
			MemoOpenHelper h = new MemoOpenHelper(context);
 			try{
 				mDb = h.getWritableDatabase();
 			}catch(SQLiteException e){
 				// If the writable open throws, the read-only handle is used, and the create and
 				// insert calls below then run against it.
 				mDb = h.getReadableDatabase();
 			}
			// データベーステーブル作成
			String CREATE_TABLE = "create table IF NOT EXISTS G_Record (_id integer primary key autoincrement, music_id integer,genre text );";
			mDb.execSQL(CREATE_TABLE);
	ContentResolver cr = context.getContentResolver();
	// The column order fixes the indexes read below: 3 is _ID and 4 is DATA.
	final String[] items = {
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,};
	// Rows come back in ascending _ID order, so inserts follow MediaStore id order.
	Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, items, null, null, MediaStore.Audio.Media._ID + " ASC");
	if (cursor.moveToFirst()) {
do{
	// The test is a case-sensitive search for ".mp3" anywhere after the first character.
	// "/sdcard/a.mp3" passes, while "/sdcard/a.MP3" is skipped.
	if( cursor.getString(4).indexOf(".mp3") > 0){
	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	mmr.setDataSource(cursor.getString(4));
	ContentValues values = new ContentValues();
	values.put("music_id", cursor.getString(3));
	// extractMetadata gives null when the file has no genre tag, so the row may be stored with a
	// null genre.
	values.put("genre", mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
	mDb.insert("G_Record", "null", values);
	}
	
}while( cursor.moveToNext());
	}
	// The fixed result is only logged by onPostExecute.
	return 123L;
}
		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "onProgressUpdate - " + values[0]);
		}
		@Override
		protected void onPostExecute(Long result) {
			Log.d(TAG, "onPostExecute - " + result);
		       Message message = new Message();
		        Bundle bundle01 = new Bundle();
		        // The same keys and values are sent on every run, whatever the scan found.
		        bundle01.putBoolean("http_post_success", true);
		        bundle01.putString("http_response", "NG");
		        message.setData(bundle01);
		        ui_handler.sendMessage(message);
		        dialog.dismiss();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG, "Dialog onCancell... calling cancel(true)");
			// The rows already inserted are deleted after the cancel request.
			this.cancel(true);
		// データベーステーブル全削除
		String DELETE_TABLE = "delete from G_Record;";
			mDb.execSQL(DELETE_TABLE);
		}
}
