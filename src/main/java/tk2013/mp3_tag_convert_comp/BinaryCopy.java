/*
 * Copies the file at file_path into music_tag_editor/test.mp3 under the public Music directory,
 * overwriting that file each time. The whole file is held in one in-memory buffer.
 */
package tk2013.mp3_tag_convert_comp;

import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryCopy {
	
	public void read(String file_path) throws IOException{
		// The buffer length comes from available() on the freshly opened stream, and a single read
		// call fills it.
		FileInputStream is = new FileInputStream(file_path);
		// ストリームのデータを格納する変数
		byte[] buf = new byte[is.available()];
		// 書き込み用ファイル
		FileOutputStream fos=new FileOutputStream(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC) + "/music_tag_editor/test.mp3");

		try {
			// バイト型の配列に読み込み
			is.read(buf);

			try {
				// 配列に読み込んだmp3ファイルを書き込み
				fos.write(buf);
			} catch (Exception e) {
				e.printStackTrace();
			}

			fos.close();

		} finally {
			is.close();
		}
	}
}
