// The app's Globals as every Robolectric run starts it, with the device's media, SD card, player and servers stand-ins installed.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import tk2013.mp3_tag_convert_comp.Globals;

public class HarnessApp extends Globals {
	@Override
	public void onCreate() {
		super.onCreate();
		// The reports of cursors that the app leaves open stay out of the runs' output.
		dalvik.system.CloseGuard.setEnabled(false);
		WebServer.start();
		// A device has an ANDROID_ID (a 64-bit hex number); Robolectric's has none.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new java.util.Random().nextLong()));
		install(new MediaLibrary(), MediaStore.AUTHORITY);
		SdCardProvider sd = new SdCardProvider(Harness.sdCard());
		sd.attachInfo(this, info(SdCardProvider.AUTHORITY, android.Manifest.permission.MANAGE_DOCUMENTS));
		install(new SdCardProvider.Door(sd), SdCardProvider.AUTHORITY);

		// The scanner's broadcast: the file of the intent's uri gets scanned.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MediaLibrary.get().scan(intent.getData().getPath());
			}
		}, filter, Context.RECEIVER_EXPORTED);

		// The player plays every existing file, given by path, file:// uri or the media library's content:// uri.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String s = ReflectionHelpers.getField(ds, "dataSource");
			Uri uri = Uri.parse(s);
			if ("file".equals(uri.getScheme())) s = uri.getPath();
			else if ("content".equals(uri.getScheme())) {
				try (Cursor c = getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
					s = c != null && c.moveToFirst() ? c.getString(0) : null;
				} catch (RuntimeException e) {
					s = null;
				}
			}
			File f = s == null ? null : new File(s);
			// Every existing file plays, with the duration TagReader reads and no preparation
			// delay; nothing is decoded, unlike a device's MediaPlayer, which fails on a file it
			// cannot decode.
			return f != null && f.isFile() ? new ShadowMediaPlayer.MediaInfo((int) new TagReader(f).durationMs(), 0) : null;
		});
	}

	private void install(ContentProvider provider, String authority) {
		provider.attachInfo(this, info(authority, null));
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	private static ProviderInfo info(String authority, String permission) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = info.writePermission = permission;
		return info;
	}
}
