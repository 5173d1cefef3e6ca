/*
 * Builds a new MP3 file, dst_path/raw.mp3, that holds a freshly built ID3v2.3 tag followed by the
 * bytes of the source file. write encodes each supplied field through convert (text frames),
 * convert_pic (APIC picture) or convert_lyric (USLT lyrics). It adds up their lengths and packs
 * them in a fixed order into one buffer. It then writes the ten-byte header with a synchsafe size,
 * and after that the frames. The source body is streamed in chunks of a million bytes. A final
 * chunk that ends in a 128-byte block starting with "TAG" has that block cut off, and the optional
 * progress dialog is updated after each chunk.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class BinaryOutput_mp3_2 {

	public void write(ProgressDialog progdia, String src_path, int hd_size,
			String edit_title, String edit_artist, String edit_album,
			String edit_album_artist, String edit_genre, String edit_era,
			String edit_track, Bitmap edit_image, byte[] edit_image_data,
			String edit_lyric, boolean del_art, String dst_path, int enc_code,
			String disc) throws IOException {

		FileInputStream in = new FileInputStream(src_path);
		// The file size is used only to scale the progress value.
		double fsize = (double) in.available();
		double degree;

		// When only a Bitmap is given, it is re-encoded as JPEG at quality 100 so that convert_pic
		// has bytes to embed.
		if (edit_image != null && edit_image_data == null) {
			ByteArrayOutputStream ba_outps = new ByteArrayOutputStream();
			edit_image.compress(Bitmap.CompressFormat.JPEG, 100, ba_outps);
			edit_image_data = ba_outps.toByteArray();
		}
		// The destination directory is created if it is missing. The output name is always
		// raw.mp3, so an earlier output in that directory is overwritten.
		File applicationDir = new File(dst_path + "/");
		if (!applicationDir.exists()) {
			try {
				applicationDir.mkdirs();
			} catch (Exception r) {
			}
		}
		SdLog.put("ok");

		FileOutputStream out = new FileOutputStream(dst_path + "/raw.mp3");
		SdLog.put("ok");
		try {
			SdLog.put("ok");
			SdLog.put("ok");

			// tag_byte must equal the exact total of all frames added, because the buffer is sized
			// from it. The conditions in this sizing pass and in the packing pass below must stay
			// identical, or put overflows or leaves zero padding.
			int tag_byte = 0;
			byte[] tag_byte_title;
			byte[] tag_byte_artist;
			byte[] tag_byte_album;
			byte[] tag_byte_album_artist;
			byte[] tag_byte_genre;
			byte[] tag_byte_era;
			byte[] tag_byte_track;
			byte[] tag_byte_disc;
			byte[] tag_byte_pic;
			byte[] tag_byte_lyric;

			tag_byte_title = null;
			tag_byte_artist = null;
			tag_byte_album = null;
			tag_byte_album_artist = null;
			tag_byte_genre = null;
			tag_byte_era = null;
			tag_byte_track = null;
			tag_byte_disc = null;
			tag_byte_pic = null;
			tag_byte_lyric = null;
			if (edit_title != null && !edit_title.equals("")) {
				tag_byte_title = this.convert("title", edit_title, enc_code);
				tag_byte += tag_byte_title.length;
			}
			if (edit_artist != null && !edit_artist.equals("")) {
				tag_byte_artist = this.convert("artist", edit_artist, enc_code);
				tag_byte += tag_byte_artist.length;
			}
			if (edit_album != null && !edit_album.equals("")) {
				tag_byte_album = this.convert("album", edit_album, enc_code);
				tag_byte += tag_byte_album.length;
			}
			if (edit_album_artist != null && !edit_album_artist.equals("")) {
				tag_byte_album_artist = this.convert("album_art",
						edit_album_artist, enc_code);
				tag_byte += tag_byte_album_artist.length;
			}
			if (edit_genre != null && !edit_genre.equals("")) {
				tag_byte_genre = this.convert("genre", edit_genre, enc_code);
				tag_byte += tag_byte_genre.length;
			}
			// The year is cut to four characters, so "12345" becomes "1234". An empty year becomes
			// null, and no TYER frame is written.
			if (edit_era != null) {
				if (edit_era.length() > 4) {
					edit_era = edit_era.substring(0, 4);
				}
				if (edit_era.length() == 0) {
					edit_era = null;
				}
			}
			if (edit_era != null) {
				tag_byte_era = this.convert("year", edit_era, enc_code);
				tag_byte += tag_byte_era.length;
			}
			if (edit_track != null && !edit_track.equals("")) {
				tag_byte_track = this.convert("track", String.valueOf(edit_track), enc_code);
				tag_byte += tag_byte_track.length;
			}
			// The value "skip" suppresses the TPOS frame, just as null or empty does.
			if (disc != null && !disc.equals("") && !disc.equals("skip")) {
				tag_byte_disc = this.convert("disc", disc, enc_code);
				tag_byte += tag_byte_disc.length;
			}
			// The picture frame depends on edit_image, not on edit_image_data. Bytes passed
			// without a Bitmap are ignored.
			if (del_art == false && edit_image != null) {
				tag_byte_pic = this.convert_pic(edit_image_data);
				tag_byte += tag_byte_pic.length;
			}
			// The value "none" suppresses the lyrics frame.
			if (edit_lyric != null && edit_lyric.length() > 0
					&& !edit_lyric.equals("none")) {
				tag_byte_lyric = this.convert_lyric(edit_lyric, enc_code);
				tag_byte += tag_byte_lyric.length;
			}
			// タグの基本情報の設定
			ByteBuffer byteBuf_editframe = ByteBuffer.allocate(tag_byte);

			// Frames are appended in the same order they were sized above, so the buffer ends
			// exactly full.
			if (tag_byte_title != null) {
				byteBuf_editframe.put(tag_byte_title);
			}
			if (tag_byte_artist != null) {
				byteBuf_editframe.put(tag_byte_artist);
			}
			if (tag_byte_album != null) {
				byteBuf_editframe.put(tag_byte_album);
			}
			if (tag_byte_album_artist != null) {
				byteBuf_editframe.put(tag_byte_album_artist);
			}
			if (tag_byte_genre != null) {
				byteBuf_editframe.put(tag_byte_genre);
			}
			if (tag_byte_era != null) {
				byteBuf_editframe.put(tag_byte_era);
			}
			if (tag_byte_track != null) {
				byteBuf_editframe.put(tag_byte_track);
			}
			if (tag_byte_disc != null) {
				byteBuf_editframe.put(tag_byte_disc);
			}
			if (del_art == false && edit_image != null) {
				byteBuf_editframe.put(tag_byte_pic);
			}
			if (edit_lyric != null && edit_lyric.length() > 0
					&& !edit_lyric.equals("none")) {
				byteBuf_editframe.put(tag_byte_lyric);
			}
			SdLog.put("ok");

			// タグの内部フレームは別メソッドで生成
			byte[] bt1 = byteBuf_editframe.array();

			// タグサイズを 7 ビットずつに分けた synchsafe 形式にする
			String size;

			// The size is split into 7-bit groups taken from the right of its binary string. For
			// example, 300 is 100101100: s1 = 0101100 = 44 and s2 = 10 = 2, giving bytes 0,0,2,44,
			// which decode as 2*128+44 = 300. Sizes of 28 bits or more match no branch and leave
			// all four groups at zero.
			size = Integer.toBinaryString(bt1.length);
			int s1 = 0;
			int s2 = 0;
			int s3 = 0;
			int s4 = 0;
			if (size.length() < 8) {
				s1 = Integer.parseInt(size.substring(0, size.length()), 2);
			}
			if (size.length() >= 8 && size.length() < 15) {
				s1 = Integer.parseInt(
						size.substring(size.length() - 7, size.length()), 2);
				s2 = Integer.parseInt(size.substring(0, size.length() - 7), 2);
			}

			if (size.length() >= 15 && size.length() < 22) {
				s1 = Integer.parseInt(
						size.substring(size.length() - 7, size.length()), 2);
				s2 = Integer.parseInt(
						size.substring(size.length() - 14, size.length() - 7),
						2);
				s3 = Integer.parseInt(size.substring(0, size.length() - 14), 2);
			}
			if (size.length() >= 22 && size.length() < 29) {
				s1 = Integer.parseInt(
						size.substring(size.length() - 7, size.length()), 2);
				s2 = Integer.parseInt(
						size.substring(size.length() - 14, size.length() - 7),
						2);
				s3 = Integer.parseInt(
						size.substring(size.length() - 21, size.length() - 14),
						2);
				s4 = Integer.parseInt(size.substring(0, size.length() - 21), 2);
			}

			// The tag size written next counts only the frames, not this ten-byte header.
			byte[] b1 = { (byte) 73, (byte) 68, (byte) 51 }; // ID3
			byte[] b2 = { (byte) 3 }; // タグバージョン
			byte[] b3 = { (byte) 0 };
			// タグサイズ
			byte b4_byte[] = new byte[4];
			b4_byte[0] = (byte) s4;
			b4_byte[1] = (byte) s3;
			b4_byte[2] = (byte) s2;
			b4_byte[3] = (byte) s1;
			try {
				// バイナリデータを出力ファイルに出力
				out.write(b1);// ID3
				out.write(b2);// ver 2.3
				out.write(b3);// rev 0
				out.write(b3);// flag 0
				out.write(b4_byte); // タグバイト数
				// ----------ID3v2.3ヘッダ部分出力完了です==
				out.write(bt1);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			// エンコード完了
			// 音源部分を書き出し

			int buf = 1024 * 1000;
			// A whole chunk is exactly buf bytes long. Only a shorter read, meaning the last
			// chunk, is checked for a trailing ID3v1 block.
			byte buf_body[] = new byte[buf];
			int len_body_read;
			int ii = 0;

			while ((len_body_read = in.read(buf_body)) != -1) {
				try {
					// If the last 128 bytes of a short final chunk start with "TAG", those 128
					// bytes are left out of the copy. A block that spans two chunks is copied
					// unchanged.
					if (len_body_read < buf && len_body_read >= 128) {
						SdLog.put(String.valueOf(len_body_read));
						String idv1 = new String(Arrays.copyOfRange(buf_body,
								len_body_read - 128, len_body_read - (125)));
						SdLog.put(idv1);
						if (idv1.equals("TAG")) {
							SdLog.put("ok");
							len_body_read = len_body_read - 128; // 余計なデータを読まない様に
						}
					}
					out.write(buf_body, 0, len_body_read);
					// ii grows by the full buffer size whatever the read returned. With fsize =
					// 4,000,000, after the first chunk degree = 1000*100/(4000*2) = 12.5, which
					// rounds to 13. This formula tops out near 50 rather than 100.
					ii += buf;
					degree = (ii / 1000) * 100 / ((fsize / 1000) * 2);
					if (progdia != null) {
						progdia.setProgress((int) Math.round(degree));
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}

			// Flushing and syncing the descriptor before close ensures the bytes reach storage
			// before write returns.
			out.flush();
			out.getFD().sync();
			out.close();

		} finally {
			in.close();
		}
	}

	/**
	 * Returns one complete text frame: the four-character ID, a four-byte size, two zero flag
	 * bytes, the encoding prefix, and the text. An unrecognised flag leaves edit_frame null, and
	 * getBytes then throws a NullPointerException.
	 */
	public byte[] convert(String flag, String args, int enc_code)
			throws IOException {
		String edit_frame = null;
		if (flag.equals("title")) {
			edit_frame = "TIT2";
		}
		if (flag.equals("artist")) {
			edit_frame = "TPE1";
		}
		if (flag.equals("album")) {
			edit_frame = "TALB";
		}
		if (flag.equals("album_art")) {
			edit_frame = "TPE2";
		}
		if (flag.equals("genre")) {
			edit_frame = "TCON";
		}
		if (flag.equals("year")) {
			edit_frame = "TYER";
		}
		if (flag.equals("track")) {
			edit_frame = "TRCK";
		}
		if (flag.equals("disc")) {
			edit_frame = "TPOS";
		}
		SdLog.put("ok");
		byte[] frame_bytes = edit_frame.getBytes();
		byte[] null_bytes = new byte[1];

		// enc_code 0 writes encoding byte 1 followed by the byte-order mark FF FE, which is three
		// prefix bytes. enc_code 1 writes byte 2, and 2 or any other value writes byte 3. Each of
		// those is one prefix byte, and enc_length counts these bytes.
		byte[] UTF16LE_bytes = { (byte) 1, (byte) 255, (byte) 254 };
		byte[] UTF16BE_bytes = { (byte) 2 };
		byte[] UTF8_bytes = { (byte) 3 };

		SdLog.put("ok");
		byte[] raw_bytes;
		int enc_length;
		// Newlines are removed from text frames. Lyrics keep them.
		String checkstr2 = args.replace("\n", "");
		switch (enc_code) {
		case 0:
			raw_bytes = checkstr2.getBytes("UTF-16LE");
			enc_length = 3;
			break;
		case 1:
			raw_bytes = checkstr2.getBytes("UTF-16BE");
			enc_length = 1;
			break;
		case 2:
			raw_bytes = checkstr2.getBytes("UTF-8");
			enc_length = 1;
			break;
		default:
			raw_bytes = checkstr2.getBytes("UTF-8");
			enc_length = 1;
			break;
		}
		// The frame size is written as four plain big-endian bytes, not in synchsafe form. For
		// example, "Hi" in UTF-8 gives 2+1 = 3, so the size bytes are 00 00 00 03.
		int char_n = raw_bytes.length + enc_length;
		int n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		int n2 = (int) Math.floor(char_n / (256 * 256)) - (n1 * 256 * 256 * 256);
		int n3 = (int) Math.floor(char_n / (256)) - (n1 * 256 * 256 * 256)
				- (n2 * 256 * 256);
		int n4 = char_n - (n1 * 256 * 256 * 256) - (n2 * 256 * 256)
				- (n3 * 256);

		byte[] num_bytes = new byte[4];
		num_bytes[0] = (byte) n1;
		num_bytes[1] = (byte) n2;
		num_bytes[2] = (byte) n3;
		num_bytes[3] = (byte) n4;

		int n;
		// The ten header bytes plus char_n fill this buffer exactly, so array() returns the frame
		// with no padding.
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		for (n = 0; n < 2; n++) {
			byteBuf.put(null_bytes);
		}
		SdLog.put("ok");
		switch (enc_code) {
		case 0:
			byteBuf.put(UTF16LE_bytes);
			break;
		case 1:
			byteBuf.put(UTF16BE_bytes);
			break;
		case 2:
			byteBuf.put(UTF8_bytes);
			break;
		default:
			SdLog.put("ok");
			byteBuf.put(UTF8_bytes);
			break;
		}
		SdLog.put("ok");
		byteBuf.put(raw_bytes);
		SdLog.put("ok");
		byte[] c = byteBuf.array();
		SdLog.put("ok");
		return c;
	}

	/**
	 * Packs the image bytes into an APIC frame with picture type 0 and an empty description.
	 */
	public byte[] convert_pic(byte[] edit_image_data) throws IOException {
		String edit_frame = "APIC";
		byte[] frame_bytes = edit_frame.getBytes();
		// MIME タイプ "image/jpeg" を含む固定部分
		byte[] flag_mime_bytes = new byte[14];
		// The 14-byte block covers the two frame flag bytes at 0-1, a zero text-encoding byte at
		// 2, the MIME characters at 3-12 and a zero terminator at 13. Together with the type and
		// description bytes, the body is exactly raw+14, which is char_n.
		flag_mime_bytes[3] = (byte) 105;
		flag_mime_bytes[4] = (byte) 109;
		flag_mime_bytes[5] = (byte) 97;
		flag_mime_bytes[6] = (byte) 103;
		flag_mime_bytes[7] = (byte) 101;
		flag_mime_bytes[8] = (byte) 47;
		flag_mime_bytes[9] = (byte) 106;
		flag_mime_bytes[10] = (byte) 112;
		flag_mime_bytes[11] = (byte) 101;
		flag_mime_bytes[12] = (byte) 103;

		byte[] pic_type_bytes = new byte[1];
		byte[] desc_bytes = new byte[1];

		byte[] raw_bytes = edit_image_data;
		int char_n = raw_bytes.length + flag_mime_bytes.length;

		int n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		int n2 = (int) Math.floor(char_n / (256 * 256)) - (n1 * 256 * 256 * 256);
		int n3 = (int) Math.floor(char_n / (256)) - (n1 * 256 * 256 * 256)
				- (n2 * 256 * 256);
		int n4 = char_n - (n1 * 256 * 256 * 256) - (n2 * 256 * 256)
				- (n3 * 256);

		byte[] num_bytes = { (byte) n1, (byte) n2, (byte) n3, (byte) n4 };

		// 4+4+14+1+1+raw = char_n+10, so the buffer is filled exactly.
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		byteBuf.put(flag_mime_bytes);
		byteBuf.put(pic_type_bytes);
		byteBuf.put(desc_bytes);
		byteBuf.put(raw_bytes);
		return byteBuf.array();
	}

	public byte[] convert_lyric(String args, int enc_code) throws IOException {
		String edit_frame = "USLT";
		String lang = null;
		Locale locale = Locale.getDefault();
		// Only a default locale equal to Locale.JAPAN gives "jpn". Every other locale gives "eng".
		if (Locale.JAPAN.equals(locale)) {
			lang = "jpn";
		} else {
			lang = "eng";
		}
		byte[] frame_bytes = edit_frame.getBytes();
		// These two zero bytes are the frame flags.
		byte[] null_bytes = new byte[2];

		byte[] UTF16LE_bytes = { (byte) 1 };
		byte[] UTF16BE_bytes = { (byte) 2 };
		byte[] UTF8_bytes = { (byte) 3 };

		byte[] lang_bytes = lang.getBytes("US-ASCII");

		// For UTF-16, the empty content descriptor ends in 00 00, and FF FE is then the byte-order
		// mark for the lyric text. For UTF-8, a single 00 ends the descriptor.
		byte[] UTF16LE_comm_bytes = { (byte) 0, (byte) 0, (byte) 255,
				(byte) 254 };
		byte[] UTF8_comm_bytes = { (byte) 0 };

		byte[] raw_bytes;
		int enc_length;

		// enc_code 0 and 1 both produce UTF-16LE text with encoding byte 1. The prefix is 1
		// encoding byte, 3 language bytes and the descriptor bytes: 8 bytes for UTF-16 and 5 for
		// UTF-8.
		switch (enc_code) {
		case 0:
			raw_bytes = args.getBytes("UTF-16LE");
			enc_length = 8;
			break;
		case 1:
			raw_bytes = args.getBytes("UTF-16LE");
			enc_length = 8;
			break;
		case 2:
			raw_bytes = args.getBytes("UTF-8");
			enc_length = 5;
			break;
		default:
			raw_bytes = args.getBytes("UTF-8");
			enc_length = 5;
			break;
		}
		// For example, "ab" in UTF-8 gives 2+5 = 7. The buffer then holds 17 bytes and is filled
		// exactly.
		int char_n = raw_bytes.length + enc_length;
		int n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		int n2 = (int) Math.floor(char_n / (256 * 256)) - (n1 * 256 * 256 * 256);
		int n3 = (int) Math.floor(char_n / (256)) - (n1 * 256 * 256 * 256)
				- (n2 * 256 * 256);
		int n4 = char_n - (n1 * 256 * 256 * 256) - (n2 * 256 * 256)
				- (n3 * 256);

		byte[] num_bytes = new byte[4];
		num_bytes[0] = (byte) n1;
		num_bytes[1] = (byte) n2;
		num_bytes[2] = (byte) n3;
		num_bytes[3] = (byte) n4;

		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		byteBuf.put(null_bytes);
		switch (enc_code) {
		case 0:
			byteBuf.put(UTF16LE_bytes);
			break;
		case 1:
			byteBuf.put(UTF16LE_bytes);
			break;
		case 2:
			byteBuf.put(UTF8_bytes);
			break;
		default:
			byteBuf.put(UTF8_bytes);
			break;
		}
		byteBuf.put(lang_bytes);
		switch (enc_code) {
		case 0:
			byteBuf.put(UTF16LE_comm_bytes);
			break;
		case 1:
			byteBuf.put(UTF16LE_comm_bytes);
			break;
		case 2:
			byteBuf.put(UTF8_comm_bytes);
			break;
		default:
			byteBuf.put(UTF8_comm_bytes);
			break;
		}
		byteBuf.put(raw_bytes);
		return byteBuf.array();
	}
}
