/*
 * Writes edited title, artist and album into one MediaStore audio entry, and can rename the file
 * first. doInBackground builds the new name from the folder of pathdata, the tags and the pattern
 * chosen by name_c. It renames only inside the same folder and only when no other file holds that
 * name. It then polls MediaStore until it finds the entry's _ID, and updates the three tag columns
 * by that id. onPreExecute and onPostExecute show and dismiss a dialog and send a fixed Bundle to
 * the handler.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class MyAsyncTask_wma extends  AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener{
	   final String TAG = "MyAsyncTask";
	   Context context;
		ProgressDialog dialog;
		ProgressDialog dialog2;
		  public int stage = 0;
		  private Handler ui_handler = null;
			private String old_pathdata;
		    private File src;
	  		 String new_filename;
			  int name_c;
			  boolean rename;
			  boolean m4a;
			  int m4a_c;
			 String new_title;
			 String new_artist;
			 String new_album;
			 String new_genre;
		        String pathdata;
		        String music_id;
		        Cursor cursor;
		/**
		 * rename and m4a are auto-unboxed into the boolean fields. m4a forces the "m4a" extension,
		 * and name_c picks one of nine file-name patterns.
		 */
		public MyAsyncTask_wma(Context context,Boolean rename,int name_c,Boolean m4a,int m4a_c, String title,String artist,String album,String genre,String pathdata,String music_id, Handler handler) {
			super();
			this.context = context;
			ui_handler = handler;
			this.rename = rename;
			this.name_c = name_c;
			this.new_title = title;
			this.new_artist = artist;
			this.new_album = album;
			this.new_genre = "J-POP";
			this.pathdata = pathdata;
			this.music_id = music_id;
			this.m4a = m4a;
			this.m4a_c = m4a_c;
		}
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
			dialog= new ProgressDialog(context); 
			dialog.setMessage(context.getText(R.string.writing).toString());
			dialog.show();
		}
@Override
protected Long doInBackground(String... params) {
	// Locking on the shared context means tasks built with the same context run this body one at a
	// time.
	synchronized(context){	
		
		// For "/sdcard/Music/a.mp3" the split gives "", "sdcard", "Music", "a.mp3". The loop skips
		// the leading empty part and the file name, which yields "/sdcard/Music".
		String[] st =pathdata.split("/");
		String new_path ="";
		for(int i=1;i<=st.length-2;i++){
			new_path +="/"+st[i];
		}
		String ext = "";
		if(m4a){
			ext = "m4a";
		}else{
			// The extension is the text after the last dot, so "a.b.mp3" gives "mp3". A path with
			// no dot yields the whole path.
			String[] ex = pathdata.split("\\.");
			ext = ex[ex.length-1];
		}
		// With title "Song", artist "Band" and name_c 0, the new name is "/sdcard/Music/Song -
		// Band.mp3". Values outside 0 to 8 assign nothing.
		switch (name_c) {
		case 0:
			new_filename = new_path+"/"+new_title+" - "+new_artist+"."+ext;
			break;
		case 1:
			new_filename = new_path+"/"+new_artist+" - "+new_title+"."+ext;
			break;
		case 2:
			new_filename = new_path+"/"+new_title+" ("+new_artist+")."+ext;
			break;
		case 3:
			new_filename = new_path+"/"+new_artist+" ("+new_title+")."+ext;
			break;
		case 4:
			new_filename = new_path+"/"+new_title+"."+ext;
			break;
		case 5:
			new_filename = new_path+"/"+new_title+" - "+new_album+"."+ext;
			break;
		case 6:
			new_filename = new_path+"/"+new_album+" - "+new_title+"."+ext;
			break;
		case 7:
			new_filename = new_path+"/"+new_title+" ("+new_album+")."+ext;
			break;
		case 8:
			new_filename = new_path+"/"+new_album+" ("+new_title+")."+ext;
			break;
		}
		src = new File(pathdata);
		File fNew = new File(new_filename);
		old_pathdata = pathdata;
		// A tag containing "/" would place the target in another folder; that case turns renaming
		// off, and only the tags are updated.
		if(rename && !isInSameFolder(src, fNew)){
			rename = false;
		}
		if(rename){
			if(!pathdata.equals(new_filename)){
				// An existing file of the new name is not replaced. When the rename fails the file
				// keeps its name and its entry is updated in place.
				if((!fNew.exists() || new_filename.equalsIgnoreCase(pathdata)) && src.renameTo(fNew)){
					//データベースから古いファイルの登録を削除
				ContentResolver cr = context.getContentResolver();
				// The row for the old path is removed, so MediaStore does not keep an entry for a
				// file that no longer exists.
				int delete_ID = cr.delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + " = ?",
							new String[] {old_pathdata});
					// From here pathdata names the renamed file, and the polling query below looks
					// it up.
					pathdata = new_filename;
				}else{
					rename = false;
				}
			}
		}
		ContentResolver cr;
		if(rename){
			//new 登録を
				SingleMediaScanner sms = new SingleMediaScanner(context, fNew);
				// Polls without delay until a row with a positive _ID appears for the new path.
				while(true){
					cr = context.getContentResolver();
					cursor = cr.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Audio.Media._ID },
			MediaStore.Audio.Media.DATA +" = ?",
			new String[] { pathdata },
			null);
					// Empty until the scanner has indexed the new file.
					if(cursor.moveToFirst() && Integer.parseInt(cursor.getString(0)) > 0){
						 music_id = cursor.getString(0);
						break;	
					}
					cursor.close();
				}
		}else{
			// Without a rename, the existing entry is looked up by its unchanged path, and the
			// loop repeats until a positive _ID is read.
			while(true){
				cr = context.getContentResolver();
				cursor = cr.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		new String[] { MediaStore.Audio.Media._ID },
		MediaStore.Audio.Media.DATA +" = ?",
		new String[] { old_pathdata },
		null);
				cursor.moveToFirst();
				if(Integer.parseInt(cursor.getString(0)) > 0){
					 music_id = cursor.getString(0);
					break;	
				}
			
			}
		}
		// Closes the cursor of whichever loop broke out.
		cursor.close();
		ContentValues values = new ContentValues();//新しく変更値を設定する。
		values.put(MediaStore.Audio.Media.TITLE, new_title);
		values.put(MediaStore.Audio.Media.ARTIST, new_artist);
		values.put(MediaStore.Audio.Media.ALBUM, new_album);
		// The update is keyed by the _ID found above, so it also reaches a freshly scanned entry;
		// genre is not written.
		cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?",new String[] { music_id });
	}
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
		        bundle01.putBoolean("http_post_success", true);
		        bundle01.putString("http_response", "NG");
		        message.setData(bundle01);
		        ui_handler.sendMessage(message);
		        dialog.dismiss();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG, "Dialog onCancell... calling cancel(true)");
			this.cancel(true);
		}
		/**
		 * Canonical paths resolve "." and ".." and links before the parents are compared. An
		 * IOException or a missing parent returns false, which disables the rename.
		 */
		private static boolean isInSameFolder(File original, File target) {
			try {
				File originalParent = original.getCanonicalFile().getParentFile();
				File targetParent = target.getCanonicalFile().getParentFile();
				return originalParent != null && originalParent.equals(targetParent);
			} catch (IOException e) {
				return false;
			}
		}
}
