/*
 * Builds small audio files in memory, byte by byte, for tests that read and rewrite tags. Each
 * format is assembled from length-prefixed pieces joined with cat: be gives big-endian 32-bit
 * fields, le gives little-endian fields of any width, s gives latin-1 text and u16 gives
 * zero-terminated UTF-16LE text. mp3, flac, m4a and wma put a title and artist in front of a few
 * bytes of audio; all but wma can also carry a JPEG cover from jpeg. write stores any result on
 * disk, creating its parent folders. The m4a builders run twice, so that chunk offsets can point
 * past a header whose size is only known after the first build.
 */
package tk2013.mp3_tag_convert_comp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** Small valid audio files (a few frames, latin-1 title and artist, optional cover) for the tests. */
final class TestFiles {
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static byte[] be(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }
	/**
	 * Writes the lowest byte first: le(0x0102, 2) gives {2, 1}, and any bits above 8*n are
	 * dropped.
	 */
	static byte[] le(long v, int n) { byte[] b = new byte[n]; for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i)); return b; }
	static byte[] s(String t) { return t.getBytes(StandardCharsets.ISO_8859_1); }
	/**
	 * The terminator is part of the bytes, so u16("Hi") is 6 bytes long.
	 */
	static byte[] u16(String t) { return (t + "\0").getBytes(StandardCharsets.UTF_16LE); }

	static byte[] jpeg(int rgb) throws IOException {
		// An 8×8 picture with one pixel set from rgb, matching the 8×8 size that flac's PICTURE
		// block declares.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static File write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** MPEG-1 layer III, 128 kbit/s, 44.1 kHz: four 417-byte frames. */
	static byte[] mpeg() {
		// 417 bytes is one frame at 128 kbit/s and 44.1 kHz without padding: 144 × 128000 / 44100
		// = 417.9, rounded down. Only each frame's 4-byte header is set; the rest stays zero.
		byte[] b = new byte[417 * 4];
		for (int i = 0; i < b.length; i += 417) { b[i] = (byte) 0xff; b[i + 1] = (byte) 0xfb; b[i + 2] = (byte) 0x90; b[i + 3] = 0x64; }
		return b;
	}

	/**
	 * An ID3v2.3 frame: a 4-character id, the body size as a plain big-endian int (not syncsafe),
	 * two zero flag bytes, then the body.
	 */
	static byte[] id3Frame(String id, byte[] body) { return cat(s(id), be(body.length), new byte[2], body); }

	/** An MP3 with an ID3v2.3 tag (latin-1 text, APIC if cover != null), or a bare MP3 when title == null. */
	static byte[] mp3(String title, String artist, byte[] cover) {
		if (title == null) return mpeg();
		// Each text body starts with a zero encoding byte for latin-1. The APIC body is the
		// encoding byte, the MIME type and its zero terminator, picture type 3, and an empty
		// description's terminator, followed by the image.
		byte[] frames = cat(id3Frame("TIT2", cat(new byte[1], s(title))), id3Frame("TPE1", cat(new byte[1], s(artist))),
				cover == null ? new byte[0] : id3Frame("APIC", cat(new byte[1], s("image/jpeg"), new byte[]{0, 3, 0}, cover)));
		int n = frames.length;
		// The tag size is syncsafe, 7 bits per byte: 300 bytes of frames become 0, 0, 2, 44, since
		// 300 >> 7 = 2 and 300 & 127 = 44. The bytes 3, 0, 0 before it are the version, revision
		// and flags.
		return cat(s("ID3"), new byte[]{3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)}, frames, mpeg());
	}

	static byte[] flacBlock(int type, boolean last, byte[] body) {
		// The header byte holds the last-block bit 0x80 plus the type, followed by the body length
		// as 24 bits big-endian, so a body must stay below 16 MiB.
		return cat(new byte[]{(byte) ((last ? 0x80 : 0) | type), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length}, body);
	}

	/** fLaC, STREAMINFO, VORBIS_COMMENT, PICTURE if cover != null, then frame bytes. */
	static byte[] flac(String title, String artist, byte[] cover) {
		// This is STREAMINFO's 64-bit field. It holds sample rate 44100 at bit 44, channels minus
		// one (1, so two) at bit 41, and bits per sample minus one (15, so 16) at bit 36. The low
		// bits give 44100 total samples, one second of audio.
		long packed = (44100L << 44) | (1L << 41) | (15L << 36) | 44100L;
		byte[] info = cat(new byte[]{16, 0, 16, 0, 0, 0, 0, 0, 0, 0}, ByteBuffer.allocate(8).putLong(packed).array(), new byte[16]);
		byte[] t = s("TITLE=" + title), a = s("ARTIST=" + artist);
		// Vorbis comments use little-endian length prefixes: the vendor "test", a count of 2, then
		// each KEY=value entry.
		byte[] vc = cat(le(4, 4), s("test"), le(2, 4), le(t.length, 4), t, le(a.length, 4), a);
		// PICTURE fields are big-endian: picture type 3, MIME length 10 for "image/jpeg", an empty
		// description, 8×8 at 24 bits, no palette, then the image length and bytes.
		byte[] pic = cover == null ? null : cat(be(3), be(10), s("image/jpeg"), be(0), be(8), be(8), be(24), be(0), be(cover.length), cover);
		byte[] audio = new byte[256];
		audio[0] = (byte) 0xff; audio[1] = (byte) 0xf8;
		// VORBIS_COMMENT carries the last-block flag only when there is no picture; otherwise
		// PICTURE carries it.
		return cat(s("fLaC"), flacBlock(0, false, info), flacBlock(4, pic == null, vc), pic == null ? new byte[0] : flacBlock(6, true, pic), audio);
	}

	/**
	 * An MP4 box: a big-endian size that counts its own 8-byte header, then the 4-character type
	 * and the joined body.
	 */
	static byte[] box(String type, byte[]... body) { byte[] b = cat(body); return cat(be(b.length + 8), s(type), b); }

	static byte[] item(String name, int type, byte[] value) {
		// An ilst entry wraps a data box holding the 32-bit type code passed in (1 for the text
		// items, 13 for covr below), four zero bytes, then the value.
		return box(name, box("data", be(type), new byte[4], value));
	}

	/** ftyp M4A, moov (one AAC track, udta/meta/ilst with ©nam, ©ART and covr if cover != null), mdat. */
	static byte[] m4a(String title, String artist, byte[] cover) {
		byte[] ilst = box("ilst", item("\u00a9nam", 1, s(title)), item("\u00a9ART", 1, s(artist)),
				cover == null ? new byte[0] : item("covr", 13, cover));
		byte[] meta = box("meta", new byte[4], box("hdlr", new byte[8], s("mdirappl"), new byte[9]), ilst);
		byte[] mvhd = box("mvhd", new byte[12], be(44100), be(44100), be(0x10000), new byte[]{1, 0}, new byte[10], new byte[36], new byte[24], be(2));
		byte[] mdhd = box("mdhd", new byte[12], be(44100), be(44100), new byte[4]);
		byte[] esds = box("esds", new byte[4], new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 1, (byte) 0xf4, 0, 0, 1, (byte) 0xf4, 0, 5, 2, 0x12, 0x10, 6, 1, 2});
		byte[] mp4a = box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16}, new byte[4], be(44100 << 16), esds);
		byte[] stsd = box("stsd", new byte[4], be(1), mp4a);
		byte[] mdat = box("mdat", new byte[64]);
		// stco points at mdat's data; it is fixed up below once moov's size is known
		byte[] stbl0 = box("stbl", stsd, box("stts", new byte[4], be(0)), box("stsc", new byte[4], be(0)), box("stsz", new byte[8], be(0)), box("stco", new byte[4], be(1), be(0)));
		byte[] ftyp = box("ftyp", s("M4A "), be(0), s("M4A mp42isom"));
		// Pass 0 builds moov with a zero chunk offset only to learn its length. off is then where
		// mdat's data starts: after ftyp, moov and mdat's 8-byte header. The stco value is a fixed
		// 4 bytes, so moov is the same length in pass 1 and off still holds when the file is
		// returned.
		for (int pass = 0; ; pass++) {
			byte[] trak = box("trak", box("mdia", mdhd, box("hdlr", new byte[8], s("soun"), new byte[13]), box("minf", box("smhd", new byte[8]), stbl0)));
			byte[] moov = box("moov", mvhd, trak, box("udta", meta));
			int off = ftyp.length + moov.length + 8;
			if (pass == 1) return cat(ftyp, moov, mdat);
			byte[] stco = box("stco", new byte[4], be(1), be(off));
			stbl0 = box("stbl", stsd, box("stts", new byte[4], be(0)), box("stsc", new byte[4], be(0)), box("stsz", new byte[8], be(0)), stco);
		}
	}

	/** ftyp, moov (a track with stco, one with co64, a meta holding an ID32 tag, udta/meta/ilst), then an mdat of size 0
	 *  (to the end of the file) whose data is the first track's chunk "AAAA" and the second's "BBBB". */
	static byte[] m4aTwoTracks() {
		// moov starts empty, so pass 0's offsets are too small. Pass 1 uses pass 0's moov length,
		// which equals its own because every offset has a fixed width.
		byte[] ftyp = box("ftyp", s("M4A "), be(0), s("M4A mp42isom")), moov = new byte[0];
		for (int pass = 0; pass < 2; pass++) {
			// a is the offset of "AAAA", just past mdat's 8-byte header. The co64 entry is a + 68,
			// past "AAAA" and the 64 zero bytes, where "BBBB" begins; its high 32 bits are 0.
			int a = ftyp.length + moov.length + 8;
			moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", new byte[4], be(1), be(a)))))),
					box("trak", box("mdia", box("minf", box("stbl", box("co64", new byte[4], be(1), be(0), be(a + 68)))))),
					box("meta", new byte[4], box("hdlr", new byte[8], s("ID32"), new byte[13]), box("ID32", new byte[4], new byte[]{0x15, (byte) 0xc7}, s("ID3"), new byte[]{3, 0, 0, 0, 0, 0, 0})),
					box("udta", box("meta", new byte[4], box("hdlr", new byte[8], s("mdirappl"), new byte[9]), box("ilst", item("\u00a9nam", 1, s("Old"))))));
		}
		// An mdat size of 0 makes the box run to the end of the file, so its length is never
		// computed.
		return cat(ftyp, moov, be(0), s("mdat"), s("AAAA"), new byte[64], s("BBBB"));
	}

	static byte[] guid(String hex) {
		// ASF GUIDs as written in files: the byte string given here
		byte[] b = new byte[16];
		// Takes two hex digits per byte, in the order written, with no byte swapping; the string
		// must hold at least 32 hex digits.
		for (int i = 0; i < 16; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * An ASF object: a 16-byte GUID, then a little-endian 64-bit size that counts those 24 header
	 * bytes plus the body.
	 */
	static byte[] asfObj(String guidHex, byte[]... body) { byte[] b = cat(body); return cat(guid(guidHex), le(b.length + 24, 8), b); }

	/** ASF header (file properties, one audio stream, content description), then a data object. */
	static byte[] wma(String title, String artist) {
		byte[] t = u16(title), a = u16(artist);
		// The content description holds five 16-bit byte lengths (title, author, then three empty
		// fields), each length including its terminator, followed by the two strings.
		byte[] cd = asfObj("3326B2758E66CF11A6D900AA0062CE6C", le(t.length, 2), le(a.length, 2), le(0, 2), le(0, 2), le(0, 2), t, a);
		byte[] data = asfObj("3626B2758E66CF11A6D900AA0062CE6C", new byte[16], le(0, 8), new byte[]{1, 1}, new byte[64]);
		// The two 10_000_000 durations are one second in ASF's 100-nanosecond units. 64 is given
		// as both packet sizes, the size of the single packet in data, and the last field is
		// 128000 bit/s.
		byte[] fp = asfObj("A1DCAB8C47A9CF118EE400C00C205365", new byte[16], le(0, 8), le(0, 8), le(0, 8),
				le(10_000_000L, 8), le(10_000_000L, 8), le(0, 8), le(2, 4), le(64, 4), le(64, 4), le(128000, 4));
		// The 16000 average bytes per second is the 128000 bit/s of the file properties divided by
		// 8, for 2 channels at 44100 Hz.
		byte[] wfx = cat(le(0x161, 2), le(2, 2), le(44100, 4), le(16000, 4), le(64, 2), le(16, 2), le(0, 2));
		byte[] sp = asfObj("9107DCB7B7A9CF118EE600C00C205365", guid("409E69F84D5BCF11A8FD00805F5C442B"), guid("50CDC3BF8F61CF118BB200AA00B4E220"),
				le(0, 8), le(wfx.length, 4), le(0, 4), le(1, 2), le(0, 4), wfx);
		byte[] ext = asfObj("B503BF5F2EA9CF118EE300C00C205365", guid("11D2D3ABBAA9CF118EE600C00C205365"), le(6, 2), le(0, 4));
		byte[] objs = cat(fp, sp, ext, cd);
		// The header object's size counts its own 30 bytes (24, plus a 4-byte object count and two
		// reserved bytes) and the four objects fp, sp, ext and cd; le(4, 4) is that count.
		byte[] header = cat(guid("3026B2758E66CF11A6D900AA0062CE6C"), le(objs.length + 30, 8), le(4, 4), new byte[]{1, 2}, objs);
		return cat(header, data);
	}
}
