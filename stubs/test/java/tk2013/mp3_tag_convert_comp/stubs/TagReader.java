// The device's tag reader (what the media scanner and MediaMetadataRetriever read from a file), on jaudiotagger.
package tk2013.mp3_tag_convert_comp.stubs;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

final class TagReader {
	static final FieldKey TITLE = FieldKey.TITLE, ARTIST = FieldKey.ARTIST, ALBUM = FieldKey.ALBUM,
			ALBUM_ARTIST = FieldKey.ALBUM_ARTIST, COMPOSER = FieldKey.COMPOSER, GENRE = FieldKey.GENRE,
			YEAR = FieldKey.YEAR, TRACK = FieldKey.TRACK;
	private static final Logger QUIET = Logger.getLogger("org.jaudiotagger");
	static {
		QUIET.setLevel(Level.OFF);
	}
	private final File file;
	private Tag tag;
	private long duration;

	TagReader(File f) {
		file = f;
		try {
			AudioFile af = AudioFileIO.read(f);
			tag = af.getTag();
			duration = Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception | LinkageError e) {
			// An MP3 whose audio frames the reader cannot find still has its ID3 tags read.
			if (f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
				try {
					MP3File mp3 = new MP3File(f, MP3File.LOAD_IDV1TAG | MP3File.LOAD_IDV2TAG, true);
					tag = mp3.hasID3v2Tag() ? mp3.getID3v2Tag() : mp3.getID3v1Tag();
				} catch (Exception | LinkageError e2) {
					tag = null;
				}
			}
		}
	}

	String get(FieldKey key) {
		try {
			String s = tag == null ? null : tag.getFirst(key);
			return s == null || s.isEmpty() ? null : s;
		} catch (RuntimeException e) {
			return null;
		}
	}

	byte[] picture() {
		Artwork a = tag == null ? null : tag.getFirstArtwork();
		return a == null ? null : a.getBinaryData();
	}

	/** The play time in ms; when the header gives none, the file's length at 128 kbit/s. */
	long durationMs() {
		return duration > 0 ? duration : file.length() / 16;
	}

	/** The leading number of a text such as "2001-05-01" or "3/12", or null. */
	static Integer number(String s) {
		if (s == null) return null;
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
		return i == 0 ? null : Integer.valueOf(s.substring(0, Math.min(i, 9)));
	}

	/** The MIME type of an audio file name, or null when the name is no audio file's. */
	static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "mp3": return "audio/mpeg";
		case "m4a": case "mp4": return "audio/mp4";
		case "flac": return "audio/flac";
		case "wma": return "audio/x-ms-wma";
		case "wav": return "audio/x-wav";
		case "ogg": return "audio/ogg";
		default: return null;
		}
	}
}
