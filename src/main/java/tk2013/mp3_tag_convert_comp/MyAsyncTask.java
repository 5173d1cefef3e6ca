/*
 * Rewrites the tags of one audio file on a background thread and swaps the result in for the
 * original, then brings the MediaStore row up to date. doInBackground runs the whole job while
 * holding a lock on the context, so tasks sharing one context run one after another. The job
 * optionally backs up the source and trims a backup table, builds a new name from the tags, and
 * calls the writer chosen by file_mode, m4a and head_size. It then reads the output from raw.mp3
 * in the app's files folder and moves it into place, through a DocumentFile tree for a configured
 * SD card or by plain file rename. After polling for the new file, it repoints or updates the
 * MediaStore row. onPostExecute then reports the outcome to ui_handler through the moved flag.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each instance carries one edit request set in the constructor and, like any AsyncTask, can be
 * executed only once; as a dialog cancel listener it cancels itself with interrupt.
 */
public class MyAsyncTask extends AsyncTask<String, Integer, Long> implements
		DialogInterface.OnCancelListener {
	final String TAG = "MyAsyncTask";

	private Context context;
	private Handler ui_handler = null;

	/**
	 * Handed to every writer and rename call below.
	 */
	ProgressDialog dialog;
	/**
	 * When true, the file name is rebuilt from the tags using the pattern that name_c selects;
	 * name_c has patterns for 0 to 8.
	 */
	boolean rename;
	int name_c;
	String new_title;
	String new_artist;
	String new_album;
	String new_album_art;
	String new_genre;
	/**
	 * Read as "track/total": only the part before the first "/" is used, for the file name prefix
	 * and for the MediaStore track column.
	 */
	String new_tracknum;
	/**
	 * Written to the MediaStore year column only when it is neither "" nor "0".
	 */
	String new_era;
	String new_disc;
	/**
	 * Absolute path of the source file; it is split on "/", so a leading "/" leaves an empty first
	 * segment that the loops skip.
	 */
	public String pathdata;
	String music_id;
	String album_id;
	Bitmap image;
	boolean del_image;
	private boolean sd_jud;
	private String image_url_ed;
	private boolean folder_j;
	private String sd_path;
	/**
	 * For mp3 (m4a == 0), a value above 1 selects BinaryOutput_mp3 and anything else
	 * BinaryOutput_mp3_2; a value above 0 also keeps the source extension on the output.
	 */
	private int head_size;
	/**
	 * Zero sends the file to the mp3 writers and any other value to the m4a writer; when head_size
	 * is 0 or less, 0 and 1 give ".m4a", 2 keeps the source extension and 3 gives ".mp3".
	 */
	private int m4a;
	String new_lyric;
	int new_file_size;
	private boolean del_art;
	private boolean sd_edit;
	private int enc;
	private boolean trkn_add_filename;
	private boolean same_artwork;
	private boolean mod_path;
	/**
	 * 0 handles mp3/m4a and 1 handles flac/wma by extension; other values call no writer, so err
	 * stays true and nothing is moved.
	 */
	private int file_mode = 0;
	/**
	 * When true, the source is copied to a hidden folder before anything is written.
	 */
	private boolean backup;

	public MyAsyncTask(Context context_in, ProgressDialog dialog_in,
			Boolean rename_in, int name_c_in, String new_title_in,
			String new_artist_in, String new_album_in,
			String new_album_art_in, String new_genre_in,
			String new_tracknum_in, String new_era_in, String new_lyric_in,
			int enc_in, String path_in, String music_id_in, Bitmap image_in,
			String album_id_in, Boolean del_image_in, Boolean sd_jud_in,
			String image_url_ed_in, Boolean folder_j_in, String sd_path_in,
			int m4a_in, boolean del_art_in, int head_size_in,
			int new_file_size_in, boolean trkn_add_filename_in,
			boolean sd_edit_in, boolean same_artwork_in, String disc_in,
			boolean mod_path_in, int file_mode_in, boolean backup_in,
			Handler ui_handler_in) {

		context = context_in;
		ui_handler = ui_handler_in;
		dialog = dialog_in;
		rename = rename_in;
		name_c = name_c_in;
		new_title = new_title_in;
		new_artist = new_artist_in;
		new_album = new_album_in;
		new_album_art = new_album_art_in;
		new_genre = new_genre_in;
		new_tracknum = new_tracknum_in;
		new_era = new_era_in;
		new_disc = disc_in;
		pathdata = path_in;
		music_id = music_id_in;
		album_id = album_id_in;
		image = image_in;
		del_image = del_image_in;
		sd_jud = sd_jud_in;
		image_url_ed = image_url_ed_in;
		folder_j = folder_j_in;
		sd_path = sd_path_in;
		head_size = head_size_in;
		m4a = m4a_in;
		new_lyric = new_lyric_in;
		new_file_size = new_file_size_in;
		del_art = del_art_in;
		sd_edit = sd_edit_in;
		enc = enc_in;
		trkn_add_filename = trkn_add_filename_in;
		same_artwork = same_artwork_in;
		mod_path = mod_path_in;
		file_mode = file_mode_in;
		backup = backup_in;
	}

	private static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	/**
	 * Opened with MODE_MULTI_PROCESS; the keys read here are back_num, sd_setting_path and
	 * sd_tree.
	 */
	private SharedPreferences settings;
	public int stage = 0;
	/**
	 * Recreated before each pause; a helper thread counts it down after sleeping.
	 */
	private CountDownLatch countDownLatch;
	private File src;
	private File src_dum;
	private String path;
	private long con_byte;
	/**
	 * Set only after the output was moved into place; onPostExecute reads it.
	 */
	private boolean moved = false;
	/**
	 * Starts empty and gets the source's parent folder appended, which relies on doInBackground
	 * running once per instance.
	 */
	private String new_path = "";
	private boolean scan;
	/**
	 * Source file name without its last extension.
	 */
	private String efilename;
	String B_id;
	private String sd_path2;
	private String sd_path3;

	private SQLiteDatabase mDb;
	Cursor cursor;

	ProgressDialog dialog2;
	String new_filename;

	@Override
	protected void onPreExecute() {
		// runs on the main thread before doInBackground
		Log.d(TAG, "onPreExecute");
	}

	@Override
	protected Long doInBackground(String... params) {
		// Everything, including the waits and MediaStore writes, runs under this lock.
		synchronized (context) {
			scan = true;
			settings = context.getSharedPreferences(PREFERENCES_FILE_NAME,
					Context.MODE_MULTI_PROCESS);

			// Without rename or mod_path the output keeps the source's path.
			new_filename = pathdata;
			String[] st = pathdata.split("/");
			// Example: "/storage/emulated/0/Music/a.mp3" gives st = ["", "storage", "emulated",
			// "0", "Music", "a.mp3"] and new_path = "/storage/emulated/0/Music".
			for (int i = 1; i < st.length - 1; i++) {
				new_path = new_path + "/" + st[i];
			}

			// ///////////バックアップ//////////////

			if (backup) {
				// Keyed by file name alone, so files of the same name in different folders share
				// one backup path and one table row.
				String backup_path = Environment.getExternalStorageDirectory()
						.getPath() + "/.tk_music_tag_editor/" + st[st.length - 1];
				File new_backup_path = new File(backup_path);

				new_backup_path.getParentFile().mkdirs();

				Binary_Backup bu = new Binary_Backup();
				// A failed copy is only logged; the edit goes ahead without a backup.
				try {
					bu.backup(pathdata, backup_path);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// How many backups to keep, 5 when unset.
				int back_up_num = settings.getInt("back_num", 5);
				SdLog.put(String.valueOf(back_up_num));

				// データベースヘルパーオブジェクト生成
				MemoOpenHelper h = new MemoOpenHelper(context);

				// Falls back to a readable handle when a writable one cannot be opened.
				try {
					mDb = h.getWritableDatabase();
				} catch (SQLiteException e) {
					mDb = h.getReadableDatabase();
				}

				// Safe to run each time because of IF NOT EXISTS.
				String CREATE_TABLE = "create table IF NOT EXISTS backup_list (_id integer primary key autoincrement, path text not null);";
				mDb.execSQL(CREATE_TABLE);

				// Drops this path's old row so the insert below makes it the newest, highest _id
				// entry.
				mDb.delete("backup_list", "path" + " like ?",
						new String[] { backup_path });

				SdLog.put("ok");

				ContentValues values_bu = new ContentValues();

				values_bu.put("path", backup_path);
				mDb.insert("backup_list", null, values_bu);

				SdLog.put("ok");

				// Ascending _id lists the oldest backups first.
				Cursor cc0 = mDb.query("backup_list",
						new String[] { "_id", "path" }, null, null, null, null,
						"_id ASC", null);

				// Example: back_num 5 and 7 rows delete the first 2 rows and the files they name,
				// leaving the 5 newest.
				if (cc0 != null && cc0.getCount() > back_up_num) {
					cc0.moveToFirst();

					for (int over = 0; over < cc0.getCount() - back_up_num; over++) {
						// The cursor is already on row 0 for the first pass, so it advances only
						// from the second pass on.
						if (over > 0) {
							cc0.moveToNext();
						}
						File backup_del = new File(cc0.getString(1));
						if (backup_del.exists()) {
							SdLog.put(cc0.getString(1));
							backup_del.delete();
						}

						mDb.delete("backup_list", "_id" + " = ?",
								new String[] { cc0.getString(0) });
					}
				}
				cc0.close();
			}

			// ///////////バックアップ//////////////

			ContentResolver cr = context.getContentResolver();

			SdLog.put("ok");

			// Kept unchanged so the m4a cleanup below can remove rows that still hold the original
			// path.
			String scan_path = pathdata;

			// リネーム

			String new_scan_path = null;
			// Example: "a.b.mp3" splits into ["a", "b", "mp3"] and efilename becomes "a.b"; a name
			// with no dot gives "".
			String[] st3 = st[st.length - 1].split("\\.");

			efilename = "";
			for (int i = 0; i < st3.length - 1; i++) {
				if (i == 0) {
					efilename = efilename + st3[i];
				} else {
					efilename = efilename + "." + st3[i];
				}
			}

			// The extension is the text after the last dot of the whole path, e.g. "MP3" for
			// "/m/x.MP3", kept in its original case.
			String[] ex = pathdata.split("\\.");
			// 拡張子
			String ext = ex[ex.length - 1];
			SdLog.put(ext);

			if (rename) {

				String new_filename_def = null;

				// Picks how title, artist and album are combined; album patterns are 5 to 8.
				switch (name_c) {
				case 0:
					new_filename_def = new_title + " - " + new_artist;
					break;
				case 1:
					new_filename_def = new_artist + " - " + new_title;
					break;
				case 2:
					new_filename_def = new_title + " (" + new_artist + ")";
					break;
				case 3:
					new_filename_def = new_artist + " (" + new_title + ")";
					break;
				case 4:
					new_filename_def = new_title;
					break;
				case 5:
					new_filename_def = new_title + " - " + new_album;
					break;
				case 6:
					new_filename_def = new_album + " - " + new_title;
					break;
				case 7:
					new_filename_def = new_title + " (" + new_album + ")";
					break;
				case 8:
					new_filename_def = new_album + " (" + new_title + ")";
					break;
				}

				// Prefixes the track number padded to two digits: "3/12" gives "03_" and "12/12"
				// gives "12_".
				if (trkn_add_filename && new_tracknum != null) {
					String[] nums = new_tracknum.split("/");
					if (nums[0].length() < 2) {
						new_filename_def = "0" + nums[0] + "_"
								+ new_filename_def;
					} else {
						new_filename_def = nums[0] + "_" + new_filename_def;
					}
				}

				// Both branches strip line breaks and turn dots, single and double quotes into
				// "_"; under a Japanese locale the other reserved characters become full-width
				// forms instead of "_".
				Locale locale = Locale.getDefault();
				if (Locale.JAPAN.equals(locale)) {

					new_filename_def = new_filename_def
							.replaceAll("\r\n", "");
					new_filename_def = new_filename_def.replaceAll("\n", "");
					SdLog.put("ok");

					new_filename_def = new_filename_def
							.replaceAll("\\Q.\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q'\\E", "_");
					new_filename_def = new_filename_def.replaceAll("\\Q%\\E",
							"％");
					new_filename_def = new_filename_def
							.replaceAll("\\Q\"\\E", "_");
					new_filename_def = new_filename_def.replaceAll("\\Q/\\E",
							"／");
					new_filename_def = new_filename_def.replaceAll("\\Q:\\E",
							"：");
					new_filename_def = new_filename_def.replaceAll("\\Q*\\E",
							"＊");
					new_filename_def = new_filename_def.replaceAll("\\Q?\\E",
							"？");
					new_filename_def = new_filename_def.replaceAll("\\Q<\\E",
							"＜");
					new_filename_def = new_filename_def.replaceAll("\\Q>\\E",
							"＞");

					SdLog.put(new_filename_def);

				} else {
					new_filename_def = new_filename_def
							.replaceAll("\r\n", "");
					new_filename_def = new_filename_def.replaceAll("\n", "");
					new_filename_def = new_filename_def
							.replaceAll("\\Q.\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q'\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q%\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q/\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q\"\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q:\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q*\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q?\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q<\\E", "_");
					new_filename_def = new_filename_def
							.replaceAll("\\Q>\\E", "_");

				}

				// The new name keeps the source extension, while new_scan_path always ends in
				// ".mp3" and is used only for the MediaStore cleanup.
				new_filename = new_path + "/" + new_filename_def + "." + ext;
				new_scan_path = new_path + "/" + new_filename_def + ".mp3";

			}

			// Inserts an artist folder: "/m/Music/t - a.mp3" with artist "a" becomes "/m/Music/a/t
			// - a.mp3". The loop takes as many leading segments as the source path has, which
			// matches because both paths share new_path.
			if (mod_path) {

				String[] st_mod = new_filename.split("/");

				String new_mod_path = "";

				for (int i = 1; i < st.length - 1; i++) {
					new_mod_path = new_mod_path + "/" + st_mod[i];
				}

				new_filename = new_mod_path + "/" + new_artist + "/"
						+ st_mod[st_mod.length - 1];

			}

			// The writers get this folder, and the code below reads their output from raw.mp3
			// inside it.
			path = context.getFilesDir().toString();
			boolean err = true;

			// Removes a leftover raw.mp3 so an earlier run's output cannot pass the size check
			// below.
			File clean_file = new File(path + "/raw.mp3");
			if (clean_file.exists()) {
				clean_file.delete();
			}

			SdLog.put(String.valueOf(del_art));

			if (file_mode == 0) {

				switch (m4a) {
				case 0:
					SdLog.put(String.valueOf(head_size));

					if (head_size > 1) {
						BinaryOutput_mp3 bo = new BinaryOutput_mp3();
						try {
							bo.write(dialog, pathdata, head_size, new_title,
									new_artist, new_album, new_album_art,
									new_genre, new_era, new_tracknum, image,
									null, new_lyric, del_art, path,
									new_file_size, same_artwork, enc, new_disc);
							// err becomes false only when the writer returns without IOException.
							err = false;
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						BinaryOutput_mp3_2 bo2 = new BinaryOutput_mp3_2();

						try {

							bo2.write(dialog, pathdata, head_size, new_title,
									new_artist, new_album, new_album_art,
									new_genre, new_era, new_tracknum, image,
									null, new_lyric, del_art, path, enc,
									new_disc);
							err = false;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					break;

				// Any non-zero m4a value uses the m4a writer.
				default:
					BinaryOutput_m4a bo_m4a = new BinaryOutput_m4a();
					try {
						bo_m4a.write(dialog, pathdata, head_size, new_title,
								new_artist, new_album, new_album_art, new_genre,
								new_era, new_tracknum, image, null, new_lyric,
								del_art, path, same_artwork);
						err = false;
						SdLog.put("ok");
					} catch (IOException e) {
						e.printStackTrace();
						SdLog.put("ok");
					}
					break;

				}

			} else if (file_mode == 1) {

				// The writer is chosen from the source extension, ignoring case; other extensions
				// leave err true.
				if (ext.equalsIgnoreCase("flac")) {
					BinaryOutput_flac bof = new BinaryOutput_flac();
					try {
						bof.write(dialog, pathdata, head_size, new_title,
								new_artist, new_album, new_album_art, new_genre,
								new_era, new_tracknum, image, null, new_lyric,
								del_art, path, new_file_size, same_artwork, enc);
						err = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (ext.equalsIgnoreCase("wma")) {
					BinaryOutput_wma bow = new BinaryOutput_wma();
					try {
						bow.write(dialog, pathdata, head_size, new_title,
								new_artist, new_album, new_album_art, new_genre,
								new_era, new_tracknum, image, null, new_lyric,
								del_art, path, new_file_size, same_artwork, enc);
						err = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			if (!err) {

				// A missing or empty output gives 0, which skips the move and leaves moved false.
				con_byte = (new File(path + "/raw.mp3")).length();
				SdLog.put(new_filename);

				if (con_byte > 0) {
					// Drops the last extension so the right one can be added: "/m/a.b.mp3" becomes
					// "/m/a.b".
					String[] ex_m4a = new_filename.split("\\.");
					new_filename = "";
					for (int i = 0; i < ex_m4a.length - 1; i++) {
						if (i == 0) {
							new_filename = new_filename + ex_m4a[i];
						} else {
							new_filename = new_filename + "." + ex_m4a[i];
						}
					}
					SdLog.put(new_filename);

					switch (file_mode) {
					case 0:
						// Example: head_size 0 with m4a 1 gives ".m4a", while head_size 1 keeps
						// the source extension.
						if (head_size > 0) {
							new_filename = new_filename + "." + ext;
							SdLog.put(new_filename);
						} else {
							switch (m4a) {
							case 0:
								new_filename = new_filename + ".m4a";
								SdLog.put(new_filename);
								break;
							case 1:
								new_filename = new_filename + ".m4a";
								SdLog.put(new_filename);
								break;
							case 2:
								new_filename = new_filename + "." + ext;
								SdLog.put(new_filename);
								break;
							case 3:
								new_filename = new_filename + ".mp3";
								SdLog.put(new_filename);
								break;

							}

						}

						break;
					case 1:
						if (ext.equalsIgnoreCase("flac")) {
							new_filename = new_filename + ".flac";
						}
						if (ext.equalsIgnoreCase("wma")) {
							new_filename = new_filename + ".wma";
						}
						break;
					}

					SdLog.put(new_filename);

					boolean sd_mode = false;
					// err2 marks a failed first move and err3 a failed retry; the later steps run
					// unless both are set.
					boolean err2 = false;
					boolean err3 = false;

					SdLog.put("ok");
					// SD mode needs Lollipop or later and an sd_setting_path that is set, is not
					// "none", and is a case-insensitive prefix strictly shorter than pathdata.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						if (settings.getString("sd_setting_path", null) != null
								&& ! settings.getString("sd_setting_path", null).equalsIgnoreCase("none")) {
							if (pathdata.length() > settings.getString(
									"sd_setting_path", null).length()
									&& pathdata.substring(0,
											settings.getString(
													"sd_setting_path", null)
													.length()).equalsIgnoreCase(
											settings.getString(
													"sd_setting_path", null))) {
								sd_mode = true;
							}
						}
					}

					if (sd_mode) {

						// A name that differs only in case is replaced by pathdata exactly.
						if (pathdata.equalsIgnoreCase(new_filename)) {
							new_filename = pathdata;
						}

						// sd_tree holds the tree URI string used to reach the card through
						// DocumentFile.
						Uri treeUri = Uri.parse(settings.getString("sd_tree",
								null));

						DocumentFile pickedDir2 = DocumentFile.fromTreeUri(context,
								treeUri);

						// The walk starts at the tree root and follows the path below
						// sd_setting_path one segment at a time. When it reaches the last segment
						// and finds a file, it deletes that original, which leaves pickedDir2 at
						// the parent folder, where (or in whose artist folder) the new file goes.
						String target_filename = pathdata
								.substring(
										settings.getString("sd_setting_path", null)
												.length(), pathdata.length());
						
						// Example: with sd_setting_path "/storage/X" and pathdata
						// "/storage/X/Music/a.mp3", target_filename is "/Music/a.mp3" and parts is
						// ["", "Music", "a.mp3"].
						String[] parts = target_filename.split("/");
						for (int i = 0; i < parts.length; i++) {
                            DocumentFile pickedDir3 = pickedDir2.findFile(parts[i]);
                            if (pickedDir3 != null){
                            	if(i >= parts.length - 1){
                            		if(! pickedDir3.isDirectory()){
										SdLog.put("ok");
										pickedDir3.delete();
									} else {
										pickedDir2 = pickedDir3;
										SdLog.put("ok");
									}
								} else {
                            		pickedDir2 = pickedDir3;
									SdLog.put("ok");
								}
							} else {
								// When findFile misses, a case-insensitive scan of the listing is
								// tried; setting ig_i past the end stops the scan at the first
								// match.
								DocumentFile pickedDir0[] = pickedDir2.listFiles();
								for (int ig_i = 0; ig_i < pickedDir0.length; ig_i++){
									if (pickedDir0[ig_i].getName().equalsIgnoreCase(parts[i])){
										pickedDir2 = pickedDir0[ig_i];
										ig_i = pickedDir0.length + 100;
									}
								}
							}
						}

                        // Only the last segment of new_filename is used as the name; the folder
                        // comes from the walk above.
                        String[] new_parts = new_filename.split("/");
                        String new_target_filename = new_parts[new_parts.length - 1];
                        // With the artist folder on, the new file goes into that folder, made when
                        // missing, as new_filename says.
                        if (mod_path) {
                        	// new_parts[length - 2] is the artist segment that mod_path added to
                        	// new_filename.
                        	DocumentFile artist_dir = pickedDir2.findFile(new_parts[new_parts.length - 2]);
                        	pickedDir2 = artist_dir != null ? artist_dir : pickedDir2.createDirectory(new_parts[new_parts.length - 2]);
                        }
						
						// Copies raw.mp3 into pickedDir2 under the new name; on IOException the
						// same call is tried once more.
						BinaryRename_sd br_sd = new BinaryRename_sd();
						try {
							br_sd.rename(pickedDir2,
									path+"/raw.mp3",
									new_target_filename, dialog, context);

							SdLog.put("ok");
						} catch (IOException e) {
							SdLog.put("ok");
							e.printStackTrace();
							err2 = true;
						}

						if (err2) {
							try {
                                br_sd.rename(pickedDir2,
										path+"/raw.mp3",
										new_target_filename, dialog, context);

								SdLog.put("ok");
							} catch (IOException e) {
								e.printStackTrace();
								SdLog.put("ok");
								err3 = true;
							}
						}

						// Called with the raw.mp3 path under the external storage root; a failure
						// is only logged.
						BinarySync brsync = new BinarySync();
						try {
							brsync.sync(Environment.getExternalStorageDirectory()
									.getPath() + "/raw.mp3");
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {

						SdLog.put("ok");

						if (pathdata.equalsIgnoreCase(new_filename)) {
							SdLog.put("ok");
							new_filename = pathdata;
						} else {
							SdLog.put("ok");
						}

						SdLog.put("ok");

						// Creates the target file, then its parent folders in up to 30 passes,
						// stopping once the target exists.
						src = new File(new_filename);
						// 存在しないファイルか調べる
						if (!src.exists()) {
							try {
								src.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						SdLog.put(new_filename);
						int ii = 0;
						do {
							SdLog.put(new_filename);
							new File(src.getParent()).mkdirs();
							ii++;
						} while (!src.exists() && ii < 30);
						src = null;

						// Moves raw.mp3 to new_filename; on IOException the same call is tried
						// once more.
						BinaryRename br = new BinaryRename();
						try {
							br.rename(path + "/raw.mp3",
									new_filename, dialog);
						} catch (IOException e) {
							SdLog.put("ok");
							e.printStackTrace();
							err2 = true;
						}

						if (err2) {
							try {
								br.rename(path + "/raw.mp3",
										new_filename, dialog);
							} catch (IOException e) {
								SdLog.put("ok");
								e.printStackTrace();
								err3 = true;
							}
						}

						// ファイル削除: only once the new file is in under a new name (the same
						// name was overwritten). If both attempts fail, the original stays.
						if ((!err2 || !err3) && !new_filename.equals(pathdata)) {
							File rm_f = new File(pathdata);
							rm_f.delete();
						}

					}

					SdLog.put(new_filename);

					// True unless both move attempts failed.
					if (!err2 || !err3) {

						File c_src = new File(new_filename);
						SdLog.put(new_filename);

						// Polls up to 30 times, about 300 ms each, so about 9 s at most, until the
						// new file can be seen.
						int i_exist = 0;
						do {
							i_exist++;

							try {
								countDownLatch = new CountDownLatch(1);

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// run() メソッドがすべて実行された時にメインスレッドに処理が戻る
										countDownLatch.countDown();
									}
								}).start();

								// The 310 ms bound keeps each pause short even when the helper
								// thread never counts down.
								countDownLatch.await(310,
										TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							SdLog.put("ok");

						} while (!c_src.exists() && i_exist < 30);

						SdLog.put(new_filename);

						// Null tags become "" so the split and equals calls below do not throw and
						// MediaStore gets empty strings.
						if (new_artist == null) {
							new_artist = "";
						}

						if (new_album == null) {
							new_album = "";
						}
						if (new_title == null) {
							new_title = "";
						}

						if (new_era == null) {
							new_era = "";
						}

						if (new_tracknum == null) {
							new_tracknum = "";
						}

						// "3/12" gives up_tracknum[0] = "3"; "" gives [""].
						String[] up_tracknum = new_tracknum.split("/");

						// Updates the tags on the music_id row in place when the path is
						// unchanged, when there is no rename and m4a is 0 or 2, or when the poll
						// used all 30 passes.
						if (new_filename.equals(pathdata)
								|| (!rename && (m4a == 2 || m4a == 0))
								|| i_exist > 29) {
							SdLog.put("ok");

							ContentValues values = new ContentValues();

							SdLog.put(new_title);
							SdLog.put(new_artist);
							SdLog.put(new_album);
							SdLog.put(new_era);

							values.put("artist", new_artist);
							values.put("album", new_album);
							values.put("title", new_title);
							if (!new_era.equals("") && !new_era.equals("0")) {
								SdLog.put(new_era);
								values.put("year", new_era);
							}
							values.put("track", up_tracknum[0]);

							cr.update(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									values, "_id = ?", new String[] { music_id });

							SdLog.put("ok");
						} else {
							// 削除////////////////////////////////////////////////

							if (scan) {
								SdLog.put(new_filename);
								try {

									// new_scan_path is set only when renaming; rows other than
									// music_id that match the ".mp3" form of the new name are
									// removed.
									if (new_scan_path != null) {
										cr.delete(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												MediaStore.Audio.Media._ID
														+ " != ? and "
														+ MediaStore.Audio.Media.DATA
														+ " like ? escape '\\'",
												new String[] { music_id,
														like_path(new_scan_path) });
									}

									SdLog.put("ok");
									countDownLatch = new CountDownLatch(1);

									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(150);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// run() メソッドがすべて実行された時にメインスレッドに処理が戻る
											countDownLatch.countDown();
										}
									}).start();

									// Each wait lets the provider catch up before the next delete
									// or query.
									countDownLatch.await(155,
											TimeUnit.MILLISECONDS);

									// For m4a output, other rows still holding the original path
									// are removed too.
									if (new_filename.endsWith("m4a")) {

										SdLog.put("ok");

										cr.delete(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												MediaStore.Audio.Media._ID
														+ " != ? and "
														+ MediaStore.Audio.Media.DATA
														+ " like ? escape '\\'",
												new String[] { music_id,
														like_path(scan_path) });

									}

									SdLog.put("ok");
									// Removes every other row for the new path, so music_id's row
									// can take it.
									cr.delete(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											MediaStore.Audio.Media._ID
													+ " != ? and "
													+ MediaStore.Audio.Media.DATA
													+ " like ? escape '\\'", new String[] {
													music_id, like_path(new_filename) });

									SdLog.put("ok");

									countDownLatch = new CountDownLatch(1);

									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// run() メソッドがすべて実行された時にメインスレッドに処理が戻る
											countDownLatch.countDown();
										}
									}).start();

									countDownLatch.await(310,
											TimeUnit.MILLISECONDS);

									SdLog.put(new_scan_path);
									// Checks whether another row still claims the new path after
									// the deletes.
									Cursor cursor_dist = cr
											.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													new String[] { "_id" },
													MediaStore.Audio.Media.DATA
															+ " like ? escape '\\' and _id != ?",
													new String[] {
															like_path(new_filename),
															music_id }, "_id ASC");
									cursor_dist.moveToFirst();

									// With no other row left, music_id's _data is moved to the new
									// path along with the tags; otherwise only the tags change.
									if (cursor_dist.getCount() == 0) {

										ContentValues values = new ContentValues();

										SdLog.put(new_title);
										SdLog.put(new_artist);
										SdLog.put(new_album);
										values.put("_data", new_filename);

										values.put("artist", new_artist);
										values.put("album", new_album);
										values.put("title", new_title);
										if (!new_era.equals("")
												&& !new_era.equals("0")) {
											values.put("year", new_era);
										}
										values.put("track", up_tracknum[0]);

										cr.update(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												values, "_id = ?",
												new String[] { music_id });

									} else {

										ContentValues values = new ContentValues();

										SdLog.put(new_title);
										SdLog.put(new_artist);
										SdLog.put(new_album);

										values.put("artist", new_artist);
										values.put("album", new_album);
										values.put("title", new_title);
										if (!new_era.equals("")
												&& !new_era.equals("0")) {
											values.put("year", new_era);
										}
										values.put("track", up_tracknum[0]);

										cr.update(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												values, "_id = ?",
												new String[] { music_id });

									}

									countDownLatch = new CountDownLatch(1);

									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											// run() メソッドがすべて実行された時にメインスレッドに処理が戻る
											countDownLatch.countDown();
										}
									}).start();

									countDownLatch.await(310,
											TimeUnit.MILLISECONDS);

									SdLog.put("ok");

								} catch (Exception e1) {
									e1.printStackTrace();

									ContentValues values = new ContentValues();

									values.put("artist", new_artist);
									values.put("album", new_album);
									values.put("title", new_title);
									if (!new_era.equals("")
											&& !new_era.equals("0")) {
										values.put("year", new_era);
									}
									values.put("track", up_tracknum[0]);

									cr.update(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											values, "_id = ?",
											new String[] { music_id });

								}
							}
						}

						// moved is set only after the rewritten file was moved into place.
						// onPostExecute reports moved == true as http_post_success = true.
						moved = true;

						SdLog.put("ok");

						// Removes the albumart entry for this album id; Long.parseLong throws on a
						// non-numeric id.
						if (album_id != null) {
							Uri sArtworkUri = Uri
									.parse("content://media/external/audio/albumart");
							context.getContentResolver().delete(
									ContentUris.withAppendedId(sArtworkUri,
											Long.parseLong(album_id)), null,
									null);
						}
					}
				}
			}
		} // synchronized

		return 123L;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d(TAG, "onProgressUpdate - " + values[0]);
	}

	@Override
	protected void onPostExecute(Long result) {

		// Runs on the main thread; http_response is "NG" in both branches, so receivers must read
		// http_post_success.
		Message message = new Message();
		Bundle bundle = new Bundle();
		if (moved) {
			bundle.putBoolean("http_post_success", true);
			bundle.putString("http_response", "NG");
		} else {
			bundle.putBoolean("http_post_success", false);
			bundle.putString("http_response", "NG");
		}
		message.setData(bundle);
		ui_handler.sendMessage(message);

	}

	@Override
	public void onCancel(DialogInterface dialog) {

		Log.d(TAG, "Dialog onCancell... calling cancel(true)");
		// The worker is interrupted, which can cut short the latch waits in doInBackground.
		this.cancel(true);

	}

	/**
	 * Copies the file to newFileName in the same folder with one transferTo call; errors are only
	 * logged, and both channels are closed in finally.
	 */
	public void copy(File file, String newFileName) {
		FileChannel ifc = null;
		FileChannel ofc = null;

		try {
			ifc = new FileInputStream(file).getChannel();

			File outFile = new File(file.getParent(), newFileName);
			ofc = new FileOutputStream(outFile).getChannel();

			ifc.transferTo(0, ifc.size(), ofc);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ifc != null)
				try {
					ifc.close();
				} catch (IOException ignore) {
				}
			if (ofc != null)
				try {
					ofc.close();
				} catch (IOException ignore) {
				}

		}
	}
	
	public boolean isGalaxy() {
		// Case-sensitive substring test on the device model string.
		return android.os.Build.MODEL.contains("Galaxy");
	}

	/**
	 * The path as a LIKE pattern that matches only itself, ignoring case as LIKE does: \, % and _
	 * are escaped with \ (the queries name it with escape '\').
	 */
	private static String like_path(String path) {
		// Example: "/m/a_b%.mp3" becomes "/m/a\_b\%.mp3".
		return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Returns the first mount point from vold.fstab that shows up in /proc/mounts, or null when
	 * the file is missing or no entry is left. Only dev_mount and fuse_mount lines count, and the
	 * third space-separated field is taken, e.g. "/mnt/sdcard" from "dev_mount sdcard /mnt/sdcard
	 * auto". The primary external storage is dropped when it is not removable.
	 */
	private String getMount_sd() {
		String mount_sdcard = null;

		File  vold_fstab = new File("/system/etc/vold.fstab");

		if (vold_fstab.exists()) {
			List<String> mountList = new ArrayList<String>();
			Scanner scanner = null;
			try {
			    scanner = new Scanner(new FileInputStream(vold_fstab));
			    while (scanner.hasNextLine()) {
			        final String line = scanner.nextLine();
			        if (line.startsWith("dev_mount")  || line.startsWith("fuse_mount")) {
			            // Tabs become spaces first so tab-separated lines split like
			            // space-separated ones.
			            final String[] lineElements = line.replaceAll("\t", " ").split(" ");
			            final String mountPoint = lineElements[2];
			            if (!mountList.contains(mountPoint)) {
			                mountList.add(mountPoint);
			            }
			        }
			    }
			} catch (FileNotFoundException e) {
			    throw new RuntimeException(e);
			} finally {
			    if (scanner != null) {
			        scanner.close();
			    }
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
			        Environment.isExternalStorageRemovable() == false) {
			    // Internal storage is probably present
				mountList.remove(Environment.getExternalStorageDirectory().getPath());
			}
			for (int i=0; i<mountList.size(); i++) {
			    if (!isMounted(mountList.get(i))) {
			        // Decrementing i keeps the loop on the element that moved into the removed
			        // slot.
			        mountList.remove(i--);
			    }
			}
			if (mountList.size() > 0) {
				mount_sdcard = mountList.get(0);
			}
		}
		
		return mount_sdcard;
	}
	
	/**
	 * A mount point counts as mounted when any line of /proc/mounts contains it as a substring; a
	 * missing file throws RuntimeException.
	 */
	private boolean isMounted(String mountPoint) {
		boolean res = false;
		Scanner scanner = null;
		try {
		    File mounts = new File("/proc/mounts");
		    scanner = new Scanner(new FileInputStream(mounts));
		    while (scanner.hasNextLine()) {
		        final String line = scanner.nextLine();
		        if (line.contains(mountPoint)) {
		            res = true;
		            break;
		        }
		    }
		} catch (FileNotFoundException e) {
		    throw new RuntimeException(e);
		} finally {
		    if (scanner != null) {
		        scanner.close();
		    }
		}
		return res;
	}
	
	/**
	 * Puts a backslash before each listed punctuation character and before spaces, one pass per
	 * character; example: "a b.mp3" becomes "a\ b\.mp3".
	 */
	public static String path_eqsc(String pathdata2) throws IOException {

		String eq_s = pathdata2.replaceAll("\\%", "\\\\%");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\.", "\\\\.");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\ ", "\\\\ ");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\!", "\\\\!");
		SdLog.put(eq_s);
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\&", "\\\\&");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\+", "\\\\+");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\-", "\\\\-");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\:", "\\\\:");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\;", "\\\\;");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\<", "\\\\<");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\=", "\\\\=");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\>", "\\\\>");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\?", "\\\\?");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\[", "\\\\[");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\]", "\\\\]");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\^", "\\\\^");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\{", "\\\\{");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\}", "\\\\}");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\~", "\\\\~");
		SdLog.put(eq_s);
		eq_s = eq_s.replaceAll("\\|", "\\\\|");
		SdLog.put(eq_s);

		return eq_s;
	}

    /**
     * Projection for a playlist query: the playlist id and name columns.
     */
    private static final String[] FILLED_PROJECTION_Playlists = {
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.Playlists.NAME,
    };

}
