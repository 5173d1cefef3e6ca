// What tests and the start command use of the host stand-ins: scanning files in, the SD card folder, the folder picker's answer.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Harness {
	private Harness() {}

	/**
	 * Scans the files (a folder: the files under it) into the media library through the media
	 * scanner, then idles the main looper; gives the media ids of the rows, in order.
	 */
	public static long[] scan(File... files) {
		List<String> paths = new ArrayList<>();
		for (File f : files) collect(f, paths);
		long[] ids = new long[paths.size()];
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), paths.toArray(new String[0]), null,
				(path, uri) -> ids[paths.indexOf(path)] = uri == null ? -1 : Long.parseLong(uri.getLastPathSegment()));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return ids;
	}

	private static void collect(File f, List<String> paths) {
		File[] children = f.listFiles();
		if (children == null) {
			paths.add(f.getAbsolutePath());
			return;
		}
		java.util.Arrays.sort(children);
		for (File c : children) collect(c, paths);
	}

	/** The SD card's folder (the documents provider's root "XXXX-XXXX:"). */
	public static File sdCard() {
		// A folder in the host's temp directory stands for the card, which a device mounts under
		// /storage.
		return RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard0").toFile();
	}

	/** The system folder picker's answer (ACTION_OPEN_DOCUMENT_TREE) when the user picks the SD card's root. */
	public static Intent pickerAnswer() {
		return new Intent().setData(DocumentsContract.buildTreeDocumentUri(SdCardProvider.AUTHORITY, SdCardProvider.VOLUME + ":"))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
	}
}
