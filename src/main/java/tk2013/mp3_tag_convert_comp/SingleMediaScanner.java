/*
 * Scans one file into the media library: the constructor connects, the connect callback starts the
 * scan, and completion disconnects.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// 1ファイルをメディアスキャンしてライブラリに登録する
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private final MediaScannerConnection mMs;
	private final File mFile;

	public SingleMediaScanner(Context context, File f) {
		mFile = f;
		// The application context keeps the connection free of any activity.
		mMs = new MediaScannerConnection(context.getApplicationContext(), this);
		mMs.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mMs.scanFile(mFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mMs.disconnect();
	}
}
