// The device's tag reader (what the media scanner and MediaMetadataRetriever read from a file), on jaudiotagger.
package tk2013.mp3_tag_convert_comp.stubs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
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
			// A file whose audio frames the reader cannot find still has its ID3v2 tag read.
			try {
				tag = id3v2(f);
			} catch (Exception | LinkageError e2) {
				tag = null;
			}
		}
	}

	private static Tag id3v2(File f) throws Exception {
		byte[] h = new byte[10];
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			if (r.read(h) < 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3') return null;
			byte[] b = new byte[(int) Math.min(r.length(), 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | h[9] & 0x7f))];
			r.seek(0);
			r.readFully(b);
			ByteBuffer bb = ByteBuffer.wrap(b);
			return h[3] == 2 ? new ID3v22Tag(bb, f.getName()) : h[3] == 3 ? new ID3v23Tag(bb, f.getName()) : new ID3v24Tag(bb, f.getName());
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
		// A real decoder measures the audio frames, but here a zero duration, as when the audio
		// header could not be read, becomes length/16, so a 3,200,000-byte file reports 200000 ms.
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
