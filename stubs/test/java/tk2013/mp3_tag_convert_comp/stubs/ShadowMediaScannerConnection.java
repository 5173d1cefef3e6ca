// The device's media scanner service behind MediaScannerConnection: scans files into the media library stand-in.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
	private MediaScannerConnectionClient client;
	private boolean connected;

	@Implementation
	protected void __constructor__(Context context, MediaScannerConnectionClient client) {
		this.client = client;
	}

	@Implementation
	protected void connect() {
		if (connected) return;
		connected = true;
		// The client hears of the connection at once, inside connect(), where Android tells it
		// later, once the service is bound; mimeType is ignored in both scanFile forms.
		if (client != null) client.onMediaScannerConnected();
	}

	@Implementation
	protected void disconnect() {
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void scanFile(String path, String mimeType) {
		if (!connected) throw new IllegalStateException("not connected to MediaScannerService");
		Uri uri = MediaLibrary.get().scan(path);
		if (client != null) client.onScanCompleted(path, uri);
	}

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri = MediaLibrary.get().scan(path);
			if (callback != null) callback.onScanCompleted(path, uri);
		}
	}
}
