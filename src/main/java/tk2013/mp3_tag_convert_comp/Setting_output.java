/*
 * Appends lines to tk_music_tag_editor/setting.txt on external storage, creating its folder first;
 * write errors go to SdLog.
 */
package tk2013.mp3_tag_convert_comp;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

// 問い合わせメールに添付する設定ファイル tk_music_tag_editor/setting.txt に1行追記する
public class Setting_output {

	/**
	 * Synchronized so that appends from several threads never interleave.
	 */
	public static synchronized void put(String line) {
		File file = new File(Environment.getExternalStorageDirectory(), "tk_music_tag_editor/setting.txt");
		file.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			w.write(line);
			w.write("\n");
		} catch (IOException e) {
			SdLog.put(e.toString());
		}
	}
}
