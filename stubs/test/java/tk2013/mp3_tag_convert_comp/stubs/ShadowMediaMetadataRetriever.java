// The device's MediaMetadataRetriever: a file's tags and embedded picture, read by the tag reader stand-in.
package tk2013.mp3_tag_convert_comp.stubs;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
	private TagReader tags;
	private File file;

	@Implementation
	protected void setDataSource(String path) {
		File f = new File(path == null ? "" : path);
		if (!f.isFile()) throw new IllegalArgumentException("setDataSource failed: " + path);
		file = f;
		tags = new TagReader(f);
	}

	@Implementation
	protected void setDataSource(Context context, Uri uri) {
		String path = uri.getPath();
		if ("content".equals(uri.getScheme())) {
			try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
				path = c != null && c.moveToFirst() ? c.getString(0) : null;
			}
		}
		setDataSource(path);
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		if (tags == null) throw new IllegalStateException("no data source");
		switch (keyCode) {
		case MediaMetadataRetriever.METADATA_KEY_TITLE: return tags.get(TagReader.TITLE);
		case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tags.get(TagReader.ARTIST);
		case MediaMetadataRetriever.METADATA_KEY_ALBUM: return tags.get(TagReader.ALBUM);
		case MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST: return tags.get(TagReader.ALBUM_ARTIST);
		case MediaMetadataRetriever.METADATA_KEY_COMPOSER: return tags.get(TagReader.COMPOSER);
		case MediaMetadataRetriever.METADATA_KEY_GENRE: return tags.get(TagReader.GENRE);
		case MediaMetadataRetriever.METADATA_KEY_YEAR: return tags.get(TagReader.YEAR);
		case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER: return tags.get(TagReader.TRACK);
		case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(tags.durationMs());
		// The MIME type comes only from the file name's extension and is null for an unknown one,
		// whereas Android reports the type of the content it parsed.
		case MediaMetadataRetriever.METADATA_KEY_MIMETYPE: return TagReader.mime(file.getName());
		// Every other key, such as METADATA_KEY_BITRATE or METADATA_KEY_HAS_AUDIO, gives null
		// here, where Android reads a value from the file.
		default: return null;
		}
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		if (tags == null) throw new IllegalStateException("no data source");
		return tags.picture();
	}
}
