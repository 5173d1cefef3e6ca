/*
 * Writes a copy of an MP4-style box file to raw.mp3 in the output directory, with new tag metadata
 * and the media data copied unchanged. write first builds the new ilst items with convert and
 * convert_pic, then walks the top-level boxes. moov is read whole and rebuilt through udta, meta
 * and ilst, and any of these that is missing is created. A meta directly under moov has its ID32
 * child replaced by a tag built with convert_id3, convert_pic_id3 and convert_lyric_id3, and other
 * non-empty boxes are streamed through. Because moov can change size, find_stco finds each stco or
 * co64 table in the rebuilt moov so its chunk offsets can be shifted, and check_box bounds every
 * parsed size against its parent.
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

/**
 * Has no fields, so every method works only on its arguments and one instance can serve any number
 * of calls.
 */
public class BinaryOutput_m4a {
	/**
	 * Reads the input as a run of top-level boxes, each starting with a 4-byte big-endian size and
	 * a 4-byte name, and writes them to output_dir_path/raw.mp3 in the same order. All new items
	 * are built and joined before any box is read, so the moov rebuild can insert them wherever
	 * ilst sits or has to be created. progress may be null. The input stream is closed in the
	 * finally block.
	 */
	public void write(ProgressDialog progress, String input_path, int hd_size, String set_title, String set_artist, String set_album, String set_album_artist, String set_genre, String set_era, String set_trkn, Bitmap set_album_art_bm,byte[] set_album_art, String set_lyric, boolean set_album_delete_flg, String output_dir_path, boolean same_artwork) throws IOException {
		FileInputStream in = new FileInputStream(input_path);
		// available() on a freshly opened FileInputStream is taken as the file length: it caps
		// every top-level box size and is the base of the progress percentage.
		double fsize = in.available();
		// Holds one top-level box header, with the size in bytes 0-3 and the name in bytes 4-7; it
		// is reused for each box and written out as read ahead of a copied body.
		byte[] data = new byte[8];
		int base_head_size = 0;
		// Accumulators for the rebuilt moov. data_1 collects moov children, data_2 the children of
		// udta (or of a top-level meta while that one is rebuilt), and data_3 the children of
		// meta. Each grows by reallocating and appending, so null means nothing has been appended
		// yet.
		byte[] data_1 = null;
		byte[] data_2 = null;
		byte[] data_3 = null;
		// A bitmap alone is turned into JPEG bytes at quality 100. When bytes are passed as well
		// they are used as they are, and the bitmap only serves as the sign that artwork exists.
		if (set_album_art_bm != null&&set_album_art==null) {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			set_album_art_bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			set_album_art = baos.toByteArray();
		}
		File output_dir = new File(output_dir_path + "/");
		// If mkdirs fails, whether by returning false or by an exception that is swallowed here,
		// the FileOutputStream below throws FileNotFoundException for the missing directory.
		if (!output_dir.exists()) {
			try {
				output_dir.mkdirs();
			} catch (Exception e) {

			}
		}
		// The output name is fixed, so each call overwrites raw.mp3 in that directory.
		FileOutputStream fos = new FileOutputStream(output_dir_path + "/raw.mp3");

		try {
			String box_name_0;
			String box_name_1;
			String box_name_2;
			String box_name_3;
			String box_name_4;
			int len_body_read = 0;
			int box_size_0 = 0;
			int box_size_1 = 0;
			int box_size_2 = 0;
			int box_size_3 = 0;
			int box_size_4 = 0;
			// edit_delt is the amount added to every chunk offset. later turns true once an mdat
			// has been copied, and from then on a moov rebuild no longer moves any media data.
			int edit_delt = 0;
			int byte_count = 0;
			int stco = 0;
			int stco_size = 0;
			int est = 0;
			byte[] byte_frame_title = null;
			byte[] byte_frame_artist = null;
			byte[] byte_frame_album = null;
			byte[] byte_frame_album_art = null;
			byte[] byte_frame_genre = null;
			byte[] byte_frame_era = null;
			byte[] byte_frame_cover = null;
			byte[] byte_frame_lyric = null;
			byte[] byte_frame_trkn = null;
			// data_0 ends up as the complete rebuilt moov box, header included. data_4 collects
			// the items of the ilst being rebuilt, and data_edit holds all new items in their
			// fixed order.
			byte[] data_0 = null;
			byte[] buf_body = null;
			byte[] data_edit = null;
			byte[] data_4 = null;
			boolean later = false;
			// The *_end flags record that udta, meta and ilst were found and rebuilt, so the code
			// after each loop knows whether to create that level. read_end stops the top-level
			// loop after a zero-size box.
			boolean udta_end = false;
			boolean meta_end = false;
			boolean ilst_end = false;
			boolean read_end = false;
			String temp;
			String temp0;
			// Each non-empty value becomes one ilst item, and its length is added to byte_count,
			// which later sizes the joining buffer exactly.
			if (set_title != null && !set_title.equals("")) {
				byte_frame_title = convert("title", set_title);
				byte_count += byte_frame_title.length;
			}
			if (set_artist != null && !set_artist.equals("")) {
				byte_frame_artist = convert("artist", set_artist);
				byte_count += byte_frame_artist.length;
			}
			if (set_album != null && !set_album.equals("")) {
				byte_frame_album = convert("album", set_album);
				byte_count += byte_frame_album.length;
			}
			if (set_album_artist != null && !set_album_artist.equals("")) {
				byte_frame_album_art = convert("album_art", set_album_artist);
				byte_count += byte_frame_album_art.length;
			}
			// A null or empty genre is not skipped: an item holding the literal text none is
			// written instead, so data_edit always contains a genre item.
			if (set_genre != null && set_genre.length() > 0) {
				byte_frame_genre = convert("genre", set_genre);
				byte_count += byte_frame_genre.length;
			} else {
				byte_frame_genre = convert("genre", "none");
				byte_count += byte_frame_genre.length;
			}
			// keep only the digits of the year, at most four
			if (set_era != null) {
				temp = "";
				for (int i_s = 0; i_s < set_era.length(); i_s++) {
					temp0 = set_era.substring(i_s, i_s + 1);
					if (temp0.equals("0") || temp0.equals("1") || temp0.equals("2") || temp0.equals("3") || temp0.equals("4") || temp0.equals("5") || temp0.equals("6") || temp0.equals("7") || temp0.equals("8") || temp0.equals("9")) {
						temp = temp + temp0;
					}
				}
				set_era = temp;
				// Example: "c. 1999-2001" keeps 19992001, which is cut to 1999. A value with no
				// digits becomes null, so no year item is built.
				if (set_era.length() > 4) {
					set_era = set_era.substring(0, 4);
				}
				if (set_era.length() == 0) {
					set_era = null;
				}
			}
			if (set_era != null && !set_era.equals("")) {
				byte_frame_era = convert("year", set_era);
				byte_count += byte_frame_era.length;
			}
			// keep only digits and "/" of the track number
			if (set_trkn != null) {
				SdLog.put(set_trkn);
				temp = "";
				for (int i_s = 0; i_s < set_trkn.length(); i_s++) {
					temp0 = set_trkn.substring(i_s, i_s + 1);
					if (temp0.equals("0") || temp0.equals("1") || temp0.equals("2") || temp0.equals("3") || temp0.equals("4") || temp0.equals("5") || temp0.equals("6") || temp0.equals("7") || temp0.equals("8") || temp0.equals("9") || temp0.equals("/")) {
						temp = temp + temp0;
					}
				}
				set_trkn = temp;
				SdLog.put(set_trkn);
				// Example: "Track 3 of 12" keeps 312 because spaces and letters are removed, while
				// "3/12" stays as it is. A value left empty becomes null, which the ID32 branch
				// also reads.
				if (set_trkn.length() > 0) {
					byte_frame_trkn = convert("trkn", set_trkn);
					byte_count += byte_frame_trkn.length;
				} else {
					set_trkn = null;
				}
			}
			SdLog.put("ok");
			// The cover item is built only when artwork is neither being deleted nor marked the
			// same as before. With same_artwork the existing cover item survives the ilst filter
			// instead. With no bitmap and same_artwork false, the old cover is dropped and nothing
			// replaces it.
			if (!set_album_delete_flg && set_album_art_bm != null && !same_artwork) {
				byte_frame_cover = convert_pic(set_album_art);
				byte_count += byte_frame_cover.length;
			}
			SdLog.put("ok");
			// Lyrics spelled none are treated as absent.
			if (set_lyric != null && set_lyric.length() > 0 && !set_lyric.equals("none") && !set_lyric.equals("")) {
				byte_frame_lyric = convert("lyric", set_lyric);
				byte_count += byte_frame_lyric.length;
			}
			// The buffer is exactly byte_count long, so each put below must use the same condition
			// as the matching count above. A mismatch overflows the buffer or leaves zeros at its
			// end.
			ByteBuffer byteBuf_editframe = ByteBuffer.allocate(byte_count);
			SdLog.put("ok");
			// Items go in a fixed order: title, artist, album, album artist, genre, year, track,
			// cover, lyric. data_edit keeps this order wherever it is later inserted.
			if (byte_frame_title != null) {
				byteBuf_editframe.put(byte_frame_title);
			}
			if (byte_frame_artist != null) {
				byteBuf_editframe.put(byte_frame_artist);
			}
			if (byte_frame_album != null) {
				byteBuf_editframe.put(byte_frame_album);
			}
			if (byte_frame_album_art != null) {
				byteBuf_editframe.put(byte_frame_album_art);
			}
			if (byte_frame_genre != null) {
				byteBuf_editframe.put(byte_frame_genre);
			}
			if (byte_frame_era != null) {
				byteBuf_editframe.put(byte_frame_era);
			}
			// set_trkn is non-null whenever byte_frame_trkn is, because the item is built only
			// from a non-empty filtered value.
			if (byte_frame_trkn != null && !set_trkn.equals("")) {
				byteBuf_editframe.put(byte_frame_trkn);
			}
			SdLog.put("ok");
			if (!set_album_delete_flg && set_album_art_bm != null && !same_artwork) {
				byteBuf_editframe.put(byte_frame_cover);
			}
			if (set_lyric != null && set_lyric.length() > 0 && !set_lyric.equals("none") && !set_lyric.equals("")) {
				byteBuf_editframe.put(byte_frame_lyric);
			}
			SdLog.put("ok");
			// array() returns the backing array, which is full because the puts above fill exactly
			// byte_count bytes.
			data_edit = byteBuf_editframe.array();
			SdLog.put("ok");
			// Each pass reads one 8-byte header, and -1 ends the loop at end of file. The read
			// comes before read_end is tested, so after a zero-size box one more header is
			// consumed without being processed.
			while ((len_body_read = in.read(data)) != -1 && !read_end) {
				SdLog.put("ok");
				box_size_0 = data[0] * 256 * 256 * 256 + data[1] * 256 * 256 + data[2] * 256 + data[3];
				box_name_0 = new String(Arrays.copyOfRange(data, 4, 8));
				StringBuilder size_0 = new StringBuilder();
				size_0.append(String.format("%02x", data[0]));
				size_0.append(String.format("%02x", data[1]));
				size_0.append(String.format("%02x", data[2]));
				size_0.append(String.format("%02x", data[3]));
				long hex = Long.parseLong(size_0.toString(), 16);
				// The size is rebuilt as eight hex digits and parsed. %02x prints a byte as
				// unsigned, so 00 00 12 34 gives 00001234, which is 4660. A first byte of 0x80 or
				// more gives a value past Integer.MAX_VALUE, and parseInt throws
				// NumberFormatException.
				box_size_0 = Integer.parseInt(size_0.toString(), 16);
				// A size of zero means the box runs to the end of the file, so it is the last box
				// processed.
				if (box_size_0 == 0) {
					read_end = true;
				}
				// Any non-zero size, and a moov of any size, must lie between 8 (the header alone)
				// and the file length, so a zero-size moov throws.
				if ((box_size_0 != 0 || box_name_0.equals("moov")) && (box_size_0 < 8 || box_size_0 > fsize)) {
					throw new IOException("invalid box size");
				}
				SdLog.put(String.valueOf(box_size_0));
				// moov is held in memory whole. Its children are walked at offsets counted from
				// the end of its header, and the box is rebuilt as data_0.
				if (box_name_0.equals("moov")) {
					base_head_size += box_size_0;
					// data_child holds the moov payload without its 8-byte header, so ii = 0 is
					// the first child and ii runs over the whole payload.
					byte[] data_child = new byte[box_size_0 - 8];
					in.read(data_child);
					for (int ii = 0; ii < (box_size_0 - 8);) {
						SdLog.put("ok");
						box_name_1 = new String(Arrays.copyOfRange(data_child, ii + 4, ii + 8));
						StringBuilder size_1 = new StringBuilder();
						size_1.append(String.format("%02x", data_child[ii]));
						size_1.append(String.format("%02x", data_child[ii + 1]));
						size_1.append(String.format("%02x", data_child[ii + 2]));
						size_1.append(String.format("%02x", data_child[ii + 3]));
						box_size_1 = Integer.parseInt(size_1.toString(), 16);
						// A zero size skips the bounds check here. Such a child goes through the
						// size search below and is checked after it.
						if (box_size_1 != 0) {
							check_box(ii, box_size_1, data_child.length);
						}
						SdLog.put(box_name_1);
						// udta children start at iii = 8, just past the udta header, and sit at ii
						// + iii inside data_child.
						if (box_name_1.equals("udta")) {
							for (int iii = 8; iii < (box_size_1 - 8);) {
								box_name_2 = new String(Arrays.copyOfRange(data_child, ii + iii + 4, ii + iii + 8));
								StringBuilder size_2 = new StringBuilder();
								size_2.append(String.format("%02x", data_child[ii + iii]));
								size_2.append(String.format("%02x", data_child[ii + iii + 1]));
								size_2.append(String.format("%02x", data_child[ii + iii + 2]));
								size_2.append(String.format("%02x", data_child[ii + iii + 3]));
								box_size_2 = Integer.parseInt(size_2.toString(), 16);
								if (box_size_2 != 0) {
									check_box(iii, box_size_2, box_size_1);
								}
								SdLog.put(box_name_2);
								// meta children start at iv = 12, past the 8-byte header and 4
								// bytes of version and flags.
								if (box_name_2.equals("meta")) {
									for (int iv = 12; iv < (box_size_2 - 8);) {
										box_name_3 = new String(Arrays.copyOfRange(data_child, ii + iii + iv + 4, ii + iii + iv + 8));
										StringBuilder size_3 = new StringBuilder();
										size_3.append(String.format("%02x", data_child[ii + iii + iv]));
										size_3.append(String.format("%02x", data_child[ii + iii + iv + 1]));
										size_3.append(String.format("%02x", data_child[ii + iii + iv + 2]));
										size_3.append(String.format("%02x", data_child[ii + iii + iv + 3]));
										box_size_3 = Integer.parseInt(size_3.toString(), 16);
										if (box_size_3 != 0) {
											check_box(iv, box_size_3, box_size_2);
										}
										SdLog.put(box_name_3);
										// Reaching ilst seeds data_4 with a copy of all new items,
										// so they come before every kept item in the rebuilt ilst.
										if (box_name_3.equals("ilst")) {
											ByteBuffer byteBuf_5 = ByteBuffer.allocate(byte_count);
											byteBuf_5.put(data_edit);
											data_4 = byteBuf_5.array();
											// Items are scanned from v = 8. For each one,
											// box_name_4 is the last three name bytes and
											// box_name_4_hex is the first byte as two lower-case
											// hex digits; the long test below compares both.
											for (int v = 8; v < (box_size_3 - 8);) {
												box_name_4 = new String(Arrays.copyOfRange(data_child, ii + iii + iv + v + 5, ii + iii + iv + v + 8));
												String box_name_4_hex = String.format("%02x", data_child[ii + iii + iv + v + 4]);
												SdLog.put(box_name_4);
												StringBuilder size_4 = new StringBuilder();
												size_4.append(String.format("%02x", data_child[ii + iii + iv + v]));
												size_4.append(String.format("%02x", data_child[ii + iii + iv + v + 1]));
												size_4.append(String.format("%02x", data_child[ii + iii + iv + v + 2]));
												size_4.append(String.format("%02x", data_child[ii + iii + iv + v + 3]));
												box_size_4 = Integer.parseInt(size_4.toString(), 16);
												if (box_size_4 != 0) {
													check_box(v, box_size_4, box_size_3);
												}
												// An item whose first-byte and three-letter pair is
												// in this list is not copied. The pair ending in ovr
												// is included only when same_artwork is false, so an
												// unchanged cover is kept.
												if (((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("nam") || box_name_4.equals("NAM"))) || ((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("gen") || box_name_4.equals("GEN"))) || ((box_name_4_hex.equals("47") || box_name_4_hex.equals("67")) && (box_name_4.equals("nre") || box_name_4.equals("NRE"))) || ((box_name_4_hex.equals("54") || box_name_4_hex.equals("74")) && (box_name_4.equals("rkn") || box_name_4.equals("RKN"))) || ((box_name_4_hex.equals("43") || box_name_4_hex.equals("63")) && (box_name_4.equals("ovr") || box_name_4.equals("OVR")) && !same_artwork) || ((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("alb") || box_name_4.equals("ALB"))) || ((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("day") || box_name_4.equals("DAY"))) || ((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("art") || box_name_4.equals("ART"))) || ((box_name_4_hex.equals("A9") || box_name_4_hex.equals("a9")) && (box_name_4.equals("lyr") || box_name_4.equals("LYR"))) || ((box_name_4_hex.equals("61") || box_name_4_hex.equals("41")) && (box_name_4.equals("art") || box_name_4.equals("ART"))) || (box_name_4_hex.equals("00") && box_name_4.equals("000")) || (box_name_4_hex.equals("00") && box_name_4.equals(""))) {
													// dropped: replaced by the edited frames
												} else {
													// An item with a zero size field is not copied
													// either; the search below only works out how far v
													// must advance.
													if (size_4.toString().equals("00000000")) {
														// size field is zero: work out the size from the following boxes
														int search_5 = 0;
														// search_5 ends as the distance from the end of the
														// size field to the first non-zero byte. If bytes 4
														// and 5 of the item are zero and byte 6 is not,
														// search_5 is 3.
														while (true) {
															search_5++;
															temp = String.format("%02x", data_child[ii + iii + iv + v + 3 + search_5]);
															if (!temp.equals("00")) {
																break;
															}
														}
														// For four start points, from that non-zero byte
														// back by 0 to 3 bytes, a 4-byte value is read and
														// added to a running total until v + total + 1
														// reaches the end of the ilst payload. An exact hit
														// sets box_size_4 to search_5 + 4 - search_5_ss. If
														// no start point hits, box_size_4 stays 0 and
														// check_box below throws.
														for (int search_5_ss = 0; search_5_ss < 4; search_5_ss++) {
															int search_5_s = 0;
															do {
																StringBuilder size_4_s = new StringBuilder();
																size_4_s.append(String.format("%02x", data_child[ii + iii + iv + v + search_5 - search_5_ss + 3]));
																size_4_s.append(String.format("%02x", data_child[ii + iii + iv + v + search_5 - search_5_ss + 4]));
																size_4_s.append(String.format("%02x", data_child[ii + iii + iv + v + search_5 - search_5_ss + 5]));
																size_4_s.append(String.format("%02x", data_child[ii + iii + iv + v + search_5 - search_5_ss + 6]));
																search_5_s += Integer.parseInt(size_4_s.toString(), 16);
																if (v + search_5_s + 1 == box_size_3 - 8) {
																	box_size_4 = search_5 + 4 - search_5_ss;
																}
															} while ((v + search_5_s + 1) < (box_size_3 - 8));
														}
													} else {
														// Kept items are appended after the new ones, in
														// their original order, by reallocating data_4 one
														// item larger each time.
														ByteBuffer byteBuf_4;
														if (data_4 != null) {
															byteBuf_4 = ByteBuffer.allocate(data_4.length + box_size_4);
															byteBuf_4.put(data_4);
														} else {
															byteBuf_4 = ByteBuffer.allocate(box_size_4);
														}
														byteBuf_4.put(Arrays.copyOfRange(data_child, ii + iii + iv + v, ii + iii + iv + v+ box_size_4));
														data_4 = byteBuf_4.array();
													}
												}
												// This check runs for every item, zero-size ones
												// included, so a size that is still zero or runs
												// past the ilst throws IOException before v
												// advances.
												check_box(v, box_size_4, box_size_3);
												v += box_size_4;
											}
											// The rebuilt ilst is appended to data_3 after any
											// meta children that came before it. Its size is the
											// item bytes plus its own 8-byte header.
											ByteBuffer byteBuf_3;
											if (data_3 != null) {
												byteBuf_3 = ByteBuffer.allocate(data_3.length + 8 + data_4.length);
												byteBuf_3.put(data_3);
											} else {
												byteBuf_3 = ByteBuffer.allocate(data_4.length + 8);
											}
											// n1 to n4 are the big-endian bytes of the size.
											// Example: 300 gives n1 = 0, n2 = 0, n3 = 1 and n4 =
											// 44, since 1 * 256 + 44 = 300.
											int n1 = (int) Math.floor((data_4.length + 8) / 16777216);
											int n2 = (int) Math.floor((data_4.length + 8) / 65536) - n1 * 256 * 256 * 256;
											int n3 = (int) Math.floor((data_4.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
											int n4 = (data_4.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
											byte[] num_bytes = new byte[4];
											num_bytes[0] = (byte) n1;
											num_bytes[1] = (byte) n2;
											num_bytes[2] = (byte) n3;
											num_bytes[3] = (byte) n4;
											byte[] box_name_bytes = box_name_3.getBytes();
											byteBuf_3.put(num_bytes);
											byteBuf_3.put(box_name_bytes);
											byteBuf_3.put(data_4);
											data_3 = byteBuf_3.array();
											ilst_end = true;
										} else {
											// A meta child with a zero size field is not copied;
											// the same kind of search as for items estimates how
											// far iv must advance.
											if (size_3.toString().equals("00000000")) {
												int search_6 = 0;
												while (true) {
													search_6++;
													temp = String.format("%02x", data_child[ii + iii + iv + 3 + search_6]);
													if (!temp.equals("00")) {
														break;
													}
												}
												for (int search_6_ss = 0; search_6_ss < 4; search_6_ss++) {
													int search_6_s = 0;
													do {
														StringBuilder size_6_s = new StringBuilder();
														size_6_s.append(String.format("%02x", data_child[ii + iii + iv + search_6 - search_6_ss + 3]));
														size_6_s.append(String.format("%02x", data_child[ii + iii + iv + search_6 - search_6_ss + 4]));
														size_6_s.append(String.format("%02x", data_child[ii + iii + iv + search_6 - search_6_ss + 5]));
														size_6_s.append(String.format("%02x", data_child[ii + iii + iv + search_6 - search_6_ss + 6]));
														search_6_s += Integer.parseInt(size_6_s.toString(), 16);
														if (iv + search_6_s + 1 == box_size_2 - 8) {
															box_size_3 = search_6 + 4 - search_6_ss;
														}
													} while (((iv + search_6_s) + 1) < (box_size_2 - 8));
												}
											} else {
												// Every other meta child is copied byte for byte.
												SdLog.put(box_name_3);
												ByteBuffer byteBuf_3;
												if (data_3 != null) {
													byteBuf_3 = ByteBuffer.allocate(data_3.length + box_size_3);
													byteBuf_3.put(data_3);
												} else {
													byteBuf_3 = ByteBuffer.allocate(box_size_3);
												}
												byteBuf_3.put(Arrays.copyOfRange(data_child, ii + iii + iv,ii + iii + iv + box_size_3));
												data_3 = byteBuf_3.array();
											}
										}
										// Checked unconditionally, so a zero size that the search
										// could not resolve throws instead of leaving iv in place.
										check_box(iv, box_size_3, box_size_2);
										iv += box_size_3;
									}
									// A meta without ilst gets a new ilst holding only the new
									// items, placed after its other children.
									if (!ilst_end) {
										box_name_3 = "ilst";
										ByteBuffer byteBuf_5 = ByteBuffer.allocate(byte_count);
										byteBuf_5.put(data_edit);
										data_4 = byteBuf_5.array();
										ByteBuffer byteBuf_3;
										if (data_3 != null) {
											byteBuf_3 = ByteBuffer.allocate(data_3.length + 8 +data_4.length);
											byteBuf_3.put(data_3);
										} else {
											byteBuf_3 = ByteBuffer.allocate(data_4.length + 8);
										}
										int n1 = (int) Math.floor((data_4.length + 8) / 16777216);
										int n2 = (int) Math.floor((data_4.length + 8) / 65536) - n1 * 256 * 256 * 256;
										int n3 = (int) Math.floor((data_4.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
										int n4 = (data_4.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
										byte[] num_bytes = new byte[4];
										num_bytes[0] = (byte) n1;
										num_bytes[1] = (byte) n2;
										num_bytes[2] = (byte) n3;
										num_bytes[3] = (byte) n4;
										byte[] box_name_bytes = box_name_3.getBytes();
										byteBuf_3.put(num_bytes);
										byteBuf_3.put(box_name_bytes);
										byteBuf_3.put(data_4);
										data_3 = byteBuf_3.array();
									}
									// The rebuilt meta gets a fresh header: size, name, and four
									// zero bytes in place of the original version and flags, so
									// its size is data_3 plus 12. udta children already in data_2
									// stay ahead of it.
									int none_size = 4;
									ByteBuffer byteBuf_2;
									if (data_2 != null) {
										byteBuf_2 = ByteBuffer.allocate(data_2.length + 8 + none_size + data_3.length);
										byteBuf_2.put(data_2);
									} else {
										byteBuf_2 =ByteBuffer.allocate(data_3.length + 8 + none_size);
									}
									int n1 = (int) Math.floor((data_3.length + 8 + none_size) / 16777216);
									int n2 = (int) Math.floor((data_3.length + 8 + none_size) / 65536) - n1 * 256 * 256 * 256;
									int n3 = (int) Math.floor((data_3.length + 8 + none_size) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
									int n4 = (data_3.length + 8 + none_size) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
									byte[] num_bytes = new byte[4];
									num_bytes[0] = (byte) n1;
									num_bytes[1] = (byte) n2;
									num_bytes[2] = (byte) n3;
									num_bytes[3] = (byte) n4;
									byte[] box_name_bytes = box_name_2.getBytes();
									byte[] none_bytes = new byte[none_size];
									byteBuf_2.put(num_bytes);
									byteBuf_2.put(box_name_bytes);
									byteBuf_2.put(none_bytes);
									byteBuf_2.put(data_3);
									data_2 = byteBuf_2.array();
									meta_end = true;
								} else {
									// Other udta children are copied unchanged; a zero-size one is
									// only searched past and not copied.
									if (size_2.toString().equals("00000000")) {
										int search_7 = 0;
										while (true) {
											search_7++;
											temp = String.format("%02x", data_child[ii + iii + 3 + search_7]);
											if (!temp.equals("00")) {
												break;
											}
										}
										for (int search_7_ss = 0; search_7_ss < 4; search_7_ss++) {
											int search_7_s = 0;
											do {
												StringBuilder size_7_s = new StringBuilder();
												size_7_s.append(String.format("%02x", data_child[ii + iii + search_7 - search_7_ss + 3]));
												size_7_s.append(String.format("%02x", data_child[ii + iii + search_7 - search_7_ss + 4]));
												size_7_s.append(String.format("%02x", data_child[ii + iii + search_7 - search_7_ss + 5]));
												size_7_s.append(String.format("%02x", data_child[ii + iii + search_7 - search_7_ss + 6]));
												search_7_s += Integer.parseInt(size_7_s.toString(), 16);
												if (iii + search_7_s + 1 == box_size_1 - 8) {
													box_size_2 = search_7 + 4 - search_7_ss;
												}
											} while ((iii + search_7_s + 1) < (box_size_1 - 8));
										}
									} else {
										ByteBuffer byteBuf_2;
										if (data_2 != null) {
											byteBuf_2 = ByteBuffer.allocate(data_2.length + box_size_2);
											byteBuf_2.put(data_2);
										} else {
											byteBuf_2 = ByteBuffer.allocate(box_size_2);
										}
										byteBuf_2.put(Arrays.copyOfRange(data_child, ii + iii, ii + iii + box_size_2));
										data_2 = byteBuf_2.array();
									}
								}
								check_box(iii, box_size_2, box_size_1);
								iii += box_size_2;
							}
							// A udta without meta gets a new meta, made of a header and four zero
							// bytes, wrapping a new ilst of just the new items, and it is built
							// into data_2.
							if (!meta_end) {
								box_name_2 = "meta";
								box_name_3 = "ilst";
								ByteBuffer byteBuf_5 = ByteBuffer.allocate(byte_count);
								byteBuf_5.put(data_edit);
								data_4 = byteBuf_5.array();
								ByteBuffer byteBuf_3;
								if (data_3 != null) {
									byteBuf_3 = ByteBuffer.allocate(data_3.length + 8 +data_4.length);
									byteBuf_3.put(data_3);
								} else {
									byteBuf_3 = ByteBuffer.allocate(data_4.length + 8);
								}
								int n1 = (int) Math.floor((data_4.length + 8) / 16777216);
								int n2 = (int) Math.floor((data_4.length + 8) / 65536) - n1 * 256 * 256 * 256;
								int n3 = (int) Math.floor((data_4.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
								int n4 = (data_4.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
								byte[] num_bytes = new byte[4];
								num_bytes[0] = (byte) n1;
								num_bytes[1] = (byte) n2;
								num_bytes[2] = (byte) n3;
								num_bytes[3] = (byte) n4;
								byte[] box_name_bytes = box_name_3.getBytes();
								byteBuf_3.put(num_bytes);
								byteBuf_3.put(box_name_bytes);
								byteBuf_3.put(data_4);
								data_3 = byteBuf_3.array();
								int none_size = 4;
								ByteBuffer byteBuf_2 = ByteBuffer.allocate(data_3.length + 8 + none_size);
								int n11 = (int) Math.floor((data_3.length + 8 + none_size) / 16777216);
								int n22 = (int) Math.floor((data_3.length + 8 + none_size) / 65536) - n11 * 256 * 256 * 256;
								int n33 = (int) Math.floor((data_3.length + 8 + none_size) / 256) - n11 * 256 * 256 * 256 - n22 * 256 * 256;
								int n44 = (data_3.length + 8 + none_size) - n11 * 256 * 256 * 256 - n22 * 256 * 256 - n33 * 256;
								byte[] num_bytes1 = new byte[4];
								num_bytes1[0] = (byte) n11;
								num_bytes1[1] = (byte) n22;
								num_bytes1[2] = (byte) n33;
								num_bytes1[3] = (byte) n44;
								byte[] box_name_bytes1 = box_name_2.getBytes();
								byte[] none_bytes1 = new byte[none_size];
								byteBuf_2.put(num_bytes1);
								byteBuf_2.put(box_name_bytes1);
								byteBuf_2.put(none_bytes1);
								byteBuf_2.put(data_3);
								data_2 = byteBuf_2.array();
							}
							// The rebuilt udta is appended to the moov children collected so far
							// in data_1, with a size of data_2 plus 8.
							ByteBuffer byteBuf_1;
							if (data_1 != null) {
								byteBuf_1 = ByteBuffer.allocate(data_1.length + 8 +data_2.length);
								byteBuf_1.put(data_1);
							} else {
								byteBuf_1 = ByteBuffer.allocate(data_2.length + 8);
							}
							int n1 = (int) Math.floor((data_2.length + 8) / 16777216);
							int n2 = (int) Math.floor((data_2.length + 8) / 65536) - n1 * 256 * 256 * 256;
							int n3 = (int) Math.floor((data_2.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
							int n4 = (data_2.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
							byte[] num_bytes = new byte[4];
							num_bytes[0] = (byte) n1;
							num_bytes[1] = (byte) n2;
							num_bytes[2] = (byte) n3;
							num_bytes[3] = (byte) n4;
							byte[] box_name_bytes = box_name_1.getBytes();
							byteBuf_1.put(num_bytes);
							byteBuf_1.put(box_name_bytes);
							byteBuf_1.put(data_2);
							data_1 = byteBuf_1.array();
							udta_end = true;
						} else {
							// A moov child with a zero size field is not copied; the search
							// estimates its length from the bytes that follow.
							if (size_1.toString().equals("00000000")) {
								int search_8 = 0;
								while (true) {
									search_8++;
									temp = String.format("%02x", data_child[ii + 3 + search_8]);
									if (!temp.equals("00")) {
										break;
									}
								}
								for (int search_8_ss = 0; search_8_ss < 4; search_8_ss++) {
									int search_8_s = 0;
									do {
										StringBuilder size_8_s = new StringBuilder();
										size_8_s.append(String.format("%02x", data_child[ii + search_8 - search_8_ss + 3]));
										size_8_s.append(String.format("%02x", data_child[ii + search_8 - search_8_ss + 4]));
										size_8_s.append(String.format("%02x", data_child[ii + search_8 - search_8_ss + 5]));
										size_8_s.append(String.format("%02x", data_child[ii + search_8 - search_8_ss + 6]));
										search_8_s += Integer.parseInt(size_8_s.toString(), 16);
										if (ii + search_8_s + 1 == box_size_0 - 8) {
											box_size_1 = search_8 + 4 - search_8_ss;
										}
									} while ((ii + search_8_s + 1) < (box_size_0 - 8));
								}
							} else {
								// A meta directly under moov is matched case-insensitively. It is
								// rebuilt in data_2 from its own header, version and flags, then
								// appended to data_1. data_2 is given back to the udta branch after.
								if (box_name_1.equalsIgnoreCase("meta")) {
									byte[] data_2_udta = data_2;
									data_2 = Arrays.copyOfRange(data_child, ii, ii + 12);
									// Children start at iii = 12, past the header, version and
									// flags, counted from the start of this meta.
									for (int iii = 12; iii < (box_size_1 - 8);) {
										box_name_2 = new String(Arrays.copyOfRange(data_child, ii + iii + 4, ii + iii + 8));
										StringBuilder size_2 = new StringBuilder();
										size_2.append(String.format("%02x", data_child[ii + iii]));
										size_2.append(String.format("%02x", data_child[ii + iii + 1]));
										size_2.append(String.format("%02x", data_child[ii + iii + 2]));
										size_2.append(String.format("%02x", data_child[ii + iii + 3]));
										box_size_2 = Integer.parseInt(size_2.toString(), 16);
										if (box_size_2 != 0) {
											check_box(iii, box_size_2, box_size_1);
										}
										SdLog.put(size_2.toString());
										SdLog.put(box_name_2);
										// The ID32 child's ID3v2 tag is replaced by a freshly built
										// one of UTF-8 frames from the same values. The cover
										// condition here does not check same_artwork, unlike the
										// item built above.
										if (box_name_2.equalsIgnoreCase("ID32")) {
											SdLog.put("ok");
											SdLog.put("ok");
											int byte_count_id3 = 0;
											byte[] byte_frame_title_id3 = null;
											byte[] byte_frame_artist_id3 = null;
											byte[] byte_frame_album_id3 = null;
											byte[] byte_frame_album_art_id3 = null;
											byte[] byte_frame_genre_id3 = null;
											byte[] byte_frame_era_id3 = null;
											byte[] byte_frame_track_id3 = null;
											byte[] byte_frame_cover_id3 = null;
											byte[] byte_frame_lyric_id3 = null;
											// These frames use the same presence tests as the ilst
											// items, except that genre has no none fallback. The
											// year has already been filtered to at most four
											// digits.
											if (set_title != null && !set_title.equals("")) {
												byte_frame_title_id3 = convert_id3("title", set_title, 2);
												byte_count_id3 += byte_frame_title_id3.length;
											}
											if (set_artist != null && !set_artist.equals("")) {
												byte_frame_artist_id3 = convert_id3("artist", set_artist, 2);
												byte_count_id3 += byte_frame_artist_id3.length;
											}
											if (set_album != null && !set_album.equals("")) {
												byte_frame_album_id3 = convert_id3("album", set_album, 2);
												byte_count_id3 += byte_frame_album_id3.length;
											}
											if (set_album_artist != null && !set_album_artist.equals("")) {
												byte_frame_album_art_id3 = convert_id3("album_art", set_album_artist, 2);
												byte_count_id3 += byte_frame_album_art_id3.length;
											}
											if (set_genre != null && !set_genre.equals("")) {
												byte_frame_genre_id3 = convert_id3("genre", set_genre, 2);
												byte_count_id3 += byte_frame_genre_id3.length;
											}

											if(set_era!=null){
												if(set_era.length()>4){
													set_era = set_era.substring(0, 4);
												}
												if(set_era.length()==0){
													set_era = null;
												}
											}

											if (set_era != null) {
												byte_frame_era_id3 = convert_id3("year", set_era, 2);
												byte_count_id3 += byte_frame_era_id3.length;
											}
											if (set_trkn != null && !set_trkn.equals("")) {
												byte_frame_track_id3 = convert_id3("track", set_trkn, 2);
												byte_count_id3 += byte_frame_track_id3.length;
											}
											if (!set_album_delete_flg && set_album_art_bm!=null) {
												byte_frame_cover_id3 = convert_pic_id3(set_album_art);
												byte_count_id3 += byte_frame_cover_id3.length;
											}
											if (set_lyric != null && set_lyric.length() > 0 && !set_lyric.equals("none")) {
												byte_frame_lyric_id3 = convert_lyric_id3(set_lyric, 2);
												byte_count_id3 += byte_frame_lyric_id3.length;
											}
											// Sized from byte_count_id3, so each put below must
											// use the condition of its count; the cover test here
											// matches the one above.
											ByteBuffer byteBuf_editframe_id3 = ByteBuffer.allocate(byte_count_id3);
											if (byte_frame_title_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_title_id3);
											}
											if (byte_frame_artist_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_artist_id3);
											}
											if (byte_frame_album_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_album_id3);
											}
											if (byte_frame_album_art_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_album_art_id3);
											}
											if (byte_frame_genre_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_genre_id3);
											}
											if (byte_frame_era_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_era_id3);
											}
											if (byte_frame_track_id3 != null) {
												byteBuf_editframe_id3.put(byte_frame_track_id3);
											}
											if (!set_album_delete_flg && set_album_art_bm!=null) {
												byteBuf_editframe_id3.put(byte_frame_cover_id3);
											}
											if (set_lyric != null && set_lyric.length() > 0 && !set_lyric.equals("none")) {
												byteBuf_editframe_id3.put(byte_frame_lyric_id3);
											}
											SdLog.put("ok");
											// head_data_id3 is the tag body: all frames back to
											// back, with no padding.
											byte[] head_data_id3 = byteBuf_editframe_id3.array();
											// ID3 tag size as 7-bit groups (synchsafe)
											String str = Integer.toBinaryString(head_data_id3.length);
											int s1, s2, s3, s4;
											s1 = s2 = s3 = s4 = 0;
											if (str.length() < 8) {
												s1 = Integer.parseInt(str.substring(0, str.length()), 2);
											}
											if (str.length() >= 8 && str.length() < 15) {
												s1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
												s2 = Integer.parseInt(str.substring(0, str.length() - 7), 2);
											}
											if (str.length() >= 15 && str.length() < 22) {
												s1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
												s2 = Integer.parseInt(str.substring(str.length() - 14, str.length() - 7), 2);
												s3 = Integer.parseInt(str.substring(0, str.length() - 14), 2);
											}
											if (str.length() >= 22 && str.length() < 29) {
												s1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
												s2 = Integer.parseInt(str.substring(str.length() - 14, str.length() - 7), 2);
												s3 = Integer.parseInt(str.substring(str.length() - 21, str.length() - 14), 2);
												s4 = Integer.parseInt(str.substring(0, str.length() - 21), 2);
											}
											// Four bytes are set and two left zero. With the four
											// size bytes this makes the ten-byte tag header
											// counted as 10 below.
											byte[] id_bytes_id3 = new byte[6];
											id_bytes_id3[0] = (byte) 73;
											id_bytes_id3[1] = (byte) 68;
											id_bytes_id3[2] = (byte) 51;
											id_bytes_id3[3] = (byte) 3;
											byte[] num_bytes_id3 = new byte[4];
											num_bytes_id3[0] = (byte) s4;
											num_bytes_id3[1] = (byte) s3;
											num_bytes_id3[2] = (byte) s2;
											num_bytes_id3[3] = (byte) s1;
											// The ID32 box keeps its name, version, flags and
											// language (14 header bytes), sized for the new tag.
											ByteBuffer byteBuf_2;
											if (data_2 != null) {
												byteBuf_2 = ByteBuffer.allocate(data_2.length + 14 + 10 + head_data_id3.length);
												byteBuf_2.put(data_2);
											} else {
												byteBuf_2 = ByteBuffer.allocate(head_data_id3.length + 10 + 14);
											}
											// putInt writes the size big-endian, the default order
											// of a new ByteBuffer, matching the hand-built sizes
											// elsewhere.
											byteBuf_2.putInt(14 + 10 + head_data_id3.length);
											byteBuf_2.put(Arrays.copyOfRange(data_child, ii + iii + 4, ii + iii + 14));
											byteBuf_2.put(id_bytes_id3);
											byteBuf_2.put(num_bytes_id3);
											byteBuf_2.put(head_data_id3);
											data_2 = byteBuf_2.array();
										} else {
											// Other children of this meta are copied unchanged.
											SdLog.put("ok");
											ByteBuffer byteBuf_2;
											if (data_2 != null) {
												byteBuf_2 = ByteBuffer.allocate(data_2.length + box_size_2);
												byteBuf_2.put(data_2);
											} else {
												byteBuf_2 = ByteBuffer.allocate(box_size_2);
											}
											SdLog.put("ok");
											byteBuf_2.put(Arrays.copyOfRange(data_child, ii + iii, ii + iii + box_size_2));
											data_2 = byteBuf_2.array();
											SdLog.put("ok");
										}
										check_box(iii, box_size_2, box_size_1);
										iii += box_size_2;
									}
									// The size field copied from the original meta is overwritten
									// in place with the rebuilt length, because the new ID32 child
									// can differ in size from the old one.
									ByteBuffer.wrap(data_2).putInt(data_2.length);
									// The rebuilt meta joins the other moov children in data_1 at
									// its original position.
									ByteBuffer byteBuf_1;
									if (data_1 != null) {
										byteBuf_1 = ByteBuffer.allocate(data_1.length + data_2.length);
										byteBuf_1.put(data_1);
									} else {
										byteBuf_1 = ByteBuffer.allocate(data_2.length);
									}
									byteBuf_1.put(data_2);
									data_1 = byteBuf_1.array();
									data_2 = data_2_udta;
								} else {
									// Any other moov child, trak included, is copied unchanged;
									// its chunk offsets are adjusted later on the assembled
									// data_0.
									ByteBuffer byteBuf_1;
									if (data_1 != null) {
										byteBuf_1 = ByteBuffer.allocate(data_1.length + box_size_1);
										byteBuf_1.put(data_1);
									} else {
										byteBuf_1 = ByteBuffer.allocate(box_size_1);
									}
									byteBuf_1.put(Arrays.copyOfRange(data_child, ii, ii + box_size_1));
									data_1 = byteBuf_1.array();
								}
							}
						}
						// Checked for every child, so a zero size left unresolved by the search
						// throws instead of leaving ii stuck at the same child.
						check_box(ii, box_size_1, data_child.length);
						ii += box_size_1;
					}
					// A moov without udta gets a new udta, meta and ilst holding only the new
					// items, appended after all other moov children.
					if (!udta_end) {
						box_name_1 = "udta";
						box_name_2 = "meta";
						box_name_3 = "ilst";
						ByteBuffer byteBuf_5 = ByteBuffer.allocate(byte_count);
						byteBuf_5.put(data_edit);
						data_4 = byteBuf_5.array();
						ByteBuffer byteBuf_3;
						if (data_3 != null) {
							byteBuf_3 = ByteBuffer.allocate(data_3.length + 8 +data_4.length);
							byteBuf_3.put(data_3);
						} else {
							byteBuf_3 = ByteBuffer.allocate(data_4.length + 8);
						}
						int n1 = (int) Math.floor((data_4.length + 8) / 16777216);
						int n2 = (int) Math.floor((data_4.length + 8) / 65536) - n1 * 256 * 256 * 256;
						int n3 = (int) Math.floor((data_4.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
						int n4 = (data_4.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
						byte[] num_bytes = new byte[4];
						num_bytes[0] = (byte) n1;
						num_bytes[1] = (byte) n2;
						num_bytes[2] = (byte) n3;
						num_bytes[3] = (byte) n4;
						byte[] box_name_bytes = box_name_3.getBytes();
						byteBuf_3.put(num_bytes);
						byteBuf_3.put(box_name_bytes);
						byteBuf_3.put(data_4);
						data_3 = byteBuf_3.array();
						int none_size = 4;
						ByteBuffer byteBuf_2 = ByteBuffer.allocate(data_3.length + 8 + none_size);
						int n11 = (int) Math.floor((data_3.length + 8 + none_size) / 16777216);
						int n22 = (int) Math.floor((data_3.length + 8 + none_size) / 65536) - n11 * 256 * 256 * 256;
						int n33 = (int) Math.floor((data_3.length + 8 + none_size) / 256) - n11 * 256 * 256 * 256 - n22 * 256 * 256;
						int n44 = (data_3.length + 8 + none_size) - n11 * 256 * 256 * 256 - n22 * 256 * 256 - n33 * 256;
						byte[] num_bytes1 = new byte[4];
						num_bytes1[0] = (byte) n11;
						num_bytes1[1] = (byte) n22;
						num_bytes1[2] = (byte) n33;
						num_bytes1[3] = (byte) n44;
						byte[] box_name_bytes1 = box_name_2.getBytes();
						byte[] none_bytes1 = new byte[none_size];
						byteBuf_2.put(num_bytes1);
						byteBuf_2.put(box_name_bytes1);
						byteBuf_2.put(none_bytes1);
						byteBuf_2.put(data_3);
						data_2 = byteBuf_2.array();
						ByteBuffer byteBuf_1;
						if (data_1 != null) {
							byteBuf_1 = ByteBuffer.allocate(data_1.length + 8 +data_2.length);
							byteBuf_1.put(data_1);
						} else {
							byteBuf_1 = ByteBuffer.allocate(data_2.length + 8);
						}
						int n111 = (int) Math.floor((data_2.length + 8) / 16777216);
						int n222 = (int) Math.floor((data_2.length + 8) / 65536) - n111 * 256 * 256 * 256;
						int n333 = (int) Math.floor((data_2.length + 8) / 256) - n111 * 256 * 256 * 256 - n222 * 256 * 256;
						int n444 = (data_2.length + 8) - n111 * 256 * 256 * 256 - n222 * 256 * 256 - n333 * 256;
						byte[] num_bytes11 = new byte[4];
						num_bytes11[0] = (byte) n111;
						num_bytes11[1] = (byte) n222;
						num_bytes11[2] = (byte) n333;
						num_bytes11[3] = (byte) n444;
						byte[] box_name_bytes11 = box_name_1.getBytes();
						byteBuf_1.put(num_bytes11);
						byteBuf_1.put(box_name_bytes11);
						byteBuf_1.put(data_2);
						data_1 = byteBuf_1.array();
					}
					// data_0 becomes the whole new moov. Its length minus box_size_0 is how far
					// every later byte of the output moves.
					ByteBuffer byteBuf = ByteBuffer.allocate(data_1.length + 8);
					int n1 = (int) Math.floor((data_1.length + 8) / 16777216);
					int n2 = (int) Math.floor((data_1.length + 8) / 65536) - n1 * 256 * 256 * 256;
					int n3 = (int) Math.floor((data_1.length + 8) / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
					int n4 = (data_1.length + 8) - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
					byte[] num_bytes = new byte[4];
					num_bytes[0] = (byte) n1;
					num_bytes[1] = (byte) n2;
					num_bytes[2] = (byte) n3;
					num_bytes[3] = (byte) n4;
					byte[] box_name_bytes = box_name_0.getBytes();
					byteBuf.put(num_bytes);
					byteBuf.put(box_name_bytes);
					byteBuf.put(data_1);
					data_0 = byteBuf.array();
					// shift the chunk offsets of every track (stco, or co64 with 8-byte entries) by the
					// change in moov size
					for (stco = find_stco(data_0, 0); stco > 0; stco = find_stco(data_0, stco)) {
						// stco_size is the size of the whole table, header included.
						stco_size = Integer.parseInt(String.format("%02x", data_0[stco]) + String.format("%02x", data_0[stco + 1]) + String.format("%02x", data_0[stco + 2]) + String.format("%02x", data_0[stco + 3]), 16);
						// Byte 4 is the first letter of the table name: 'c' means co64 with 8-byte
						// entries, otherwise stco with 4-byte entries.
						int entry = data_0[stco + 4] == 'c' ? 8 : 4;
						// When moov comes before mdat, any growth of moov moves the media data by
						// that amount. Example: a moov of 5000 bytes rebuilt as 5300 gives
						// edit_delt = 300, so an entry of 12000 becomes 12300. After an mdat has
						// been copied, offsets are left as they are.
						if (!later) {
							edit_delt = data_0.length - box_size_0;
						} else {
							edit_delt = 0;
						}
						// stco layout: an 8-byte header, 4 bytes of version and flags, the entry count
						// in bytes 12 to 15, then 4-byte entries (8-byte in co64) from byte 16. A 56-byte
						// stco can hold at most (56 - 16) / 4 = 10 entries. A larger count throws.
						byte[] data_offset = Arrays.copyOfRange(data_0, stco, stco + stco_size);
						ByteBuffer byteBuf_off = ByteBuffer.allocate(data_offset.length);
						byteBuf_off.put(Arrays.copyOfRange(data_offset, 0, 16));
						StringBuilder offset_size = new StringBuilder();
						offset_size.append(String.format("%02x", data_offset[12]));
						offset_size.append(String.format("%02x", data_offset[13]));
						offset_size.append(String.format("%02x", data_offset[14]));
						offset_size.append(String.format("%02x", data_offset[15]));
						int offset_size_num = Integer.parseInt(offset_size.toString(), 16);
						if (offset_size_num < 0 || offset_size_num > (data_offset.length - 16) / entry) {
							throw new IOException("invalid box size");
						}
						for (int off_i = 0; off_i < offset_size_num; off_i++) {
							StringBuilder offset_i = new StringBuilder();
							// Entry i occupies bytes 16 + 4i to 19 + 4i of the table (16 + 8i to 23 + 8i
							// in co64), big-endian.
							for (int b = 1; b <= entry; b++) {
								offset_i.append(String.format("%02x", data_offset[off_i * entry + b + 15]));
							}
							// Entries are parsed as unsigned hex into a long, so 4-byte entries
							// fit with room to spare. The shift is negative when moov shrinks.
							long offset_i_num = Long.parseLong(offset_i.toString(), 16) + edit_delt;
							byte[] off_bytes = new byte[entry];
							// The new value is written back big-endian in the width of the entry;
							// for a 4-byte stco entry only the low 32 bits are kept.
							for (int b = 0; b < entry; b++) {
								off_bytes[b] = (byte) (offset_i_num >> (entry - 1 - b) * 8);
							}
							byteBuf_off.put(off_bytes);
						}
						data_offset = byteBuf_off.array();
						// The table keeps its length, so data_0 keeps its length too and offsets
						// found by find_stco stay valid for the next call.
						ByteBuffer byteBuf_all = ByteBuffer.allocate(data_0.length);
						byteBuf_all.put(Arrays.copyOfRange(data_0, 0, stco));
						byteBuf_all.put(data_offset);
						byteBuf_all.put(Arrays.copyOfRange(data_0, stco + stco_size, data_0.length));
						data_0 = byteBuf_all.array();
					}
					// A failed write is printed and thrown on, so the caller keeps the original.
					try {
						fos.write(data_0);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				} else {
					// mdat is streamed in chunks rather than held in memory. later is set first,
					// so a moov read after this leaves its offsets unchanged.
					if (box_name_0.equals("mdat")) {
						later = true;
						// a size of zero means the mdat runs to the end of the file
						if (box_size_0 == 0) {
							// The size becomes the bytes left after the header plus 8, so the copy
							// loop reads to the end of the file.
							box_size_0 = (int) (fsize - in.getChannel().position()) + 8;
						}
						try {
							// The header is written as read, so a zero-size mdat keeps its zero
							// size field in the output.
							fos.write(data);
							// Example: an mdat of 2,500,008 bytes has a 2,500,000-byte body,
							// copied as 1,024,000, 1,024,000 and 452,000 bytes. mdat_count steps
							// by the full buffer each pass, so the loop ends at 3,072,000.
							int buf = 1024000;
							double loaded = 0;
							int mdat_count = 0;
							while (box_size_0 > mdat_count) {
								if ((box_size_0 - 8 - mdat_count) >= buf) {
									buf_body = new byte[buf];
									len_body_read = in.read(buf_body);
									fos.write(buf_body);
									buf_body = null;
								} else {
									buf_body = new byte[box_size_0 - 8 - mdat_count];
									len_body_read = in.read(buf_body);
									fos.write(buf_body);
									buf_body = null;
								}
								mdat_count += buf;
								double degree;
								loaded += buf;
								// The percentage compares the amount copied with twice the file
								// size, so copying every byte would show about 50 before the 5
								// taken off below. A rounded value over 100 is pinned to 95.
								// Example: 5,120,000 bytes of a 10,000,000-byte file give 25.6,
								// rounded to 26 and shown as 21.
								degree = loaded * 100 / (fsize * 2);
								if ((int) Math.round(degree) > 100) {
									degree = 95;
								}
								if (progress != null) {
									if ((int) Math.round(degree) > 5) {
										progress.setProgress((int) Math.round(degree) - 5);
									} else {
										progress.setProgress((int) Math.round(degree));
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
					} else {
						// A zero-size box other than mdat or moov is not written, and read_end
						// then ends the loop, so nothing after it reaches the output.
						if (!size_0.toString().equals("00000000")) {
							// Every other box is copied header first and then in 1,024,000-byte
							// chunks, as for mdat, without progress updates.
							base_head_size += box_size_0;
							try {
								fos.write(data);
								int buf = 1024000;
								int etc_count = 0;
								while (box_size_0 > etc_count) {
									if ((box_size_0 - 8 - etc_count) >= buf) {
										buf_body = new byte[buf];
										len_body_read = in.read(buf_body);
										fos.write(buf_body);
										buf_body = null;
									} else {
										buf_body = new byte[box_size_0 - 8 - etc_count];
										len_body_read = in.read(buf_body);
										fos.write(buf_body);
										buf_body = null;
									}
									etc_count += buf;
								}
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
						}
					}
				}
			}
			boolean test = false;
			if (test) {
				try {
					est = 0;
					int buf2 = 1024000;
					double loaded = 0;
					buf_body = new byte[buf2];
					while (true) {
						len_body_read = in.read(buf_body);
						if (len_body_read == -1) {
							break;
						}
						est += len_body_read;
						fos.write(buf_body, 0, len_body_read);
						buf_body = null;
						loaded += buf2;
						double degree = loaded / 1000 * 100 / ((fsize / 1000) * 2);
						if ((int) Math.round(degree) > 49) {
							degree = 49;
						}
						if (progress != null) {
							progress.setProgress((int) Math.round(degree));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// sync blocks until the written bytes reach the storage device, so the file is
			// complete when write returns.
			fos.flush();
			fos.getFD().sync();
			fos.close();
		} finally {
			in.close();
		}
	}

	//マルチメディアフレームへの変換
	public byte[] convert(String box_name, String args) throws IOException {
		// Builds one ilst item: a 4-byte size, four type bytes chosen by box_name, then a data box
		// made of a size, the name data, an 8-byte header and the payload. Example: "Hello" as
		// title gives a 5-byte payload, a data box of 8 + 8 + 5 = 21 and an item of 29. A box_name
		// not listed leaves all four type bytes zero.
		int s1 = 0;
		int s2 = 0;
		int s3 = 0;
		int s4 = 0;
		int n1 = 0;
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		// Newlines are removed only for title, artist, album, album_art and genre; year, lyric,
		// comm and the two track keys keep theirs.
		if (box_name.equals("title")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("6e", 16);
			s3 = Integer.parseInt("61", 16);
			s4 = Integer.parseInt("6d", 16);
			args = args.replace("\n", "");
		}
		if (box_name.equals("artist")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("41", 16);
			s3 = Integer.parseInt("52", 16);
			s4 = Integer.parseInt("54", 16);
			args = args.replace("\n", "");
		}
		if (box_name.equals("album")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("61", 16);
			s3 = Integer.parseInt("6c", 16);
			s4 = Integer.parseInt("62", 16);
			args = args.replace("\n", "");
		}
		if (box_name.equals("album_art")) {
			s1 = Integer.parseInt("61", 16);
			s2 = Integer.parseInt("41", 16);
			s3 = Integer.parseInt("52", 16);
			s4 = Integer.parseInt("54", 16);
			args = args.replace("\n", "");
		}
		if (box_name.equals("genre")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("67", 16);
			s3 = Integer.parseInt("65", 16);
			s4 = Integer.parseInt("6e", 16);
			args = args.replace("\n", "");
		}
		if (box_name.equals("year")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("64", 16);
			s3 = Integer.parseInt("61", 16);
			s4 = Integer.parseInt("79", 16);
		}
		if (box_name.equals("track")) {
			s1 = Integer.parseInt("74", 16);
			s2 = Integer.parseInt("72", 16);
			s3 = Integer.parseInt("6b", 16);
			s4 = Integer.parseInt("6e", 16);
		}
		if (box_name.equals("lyric")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("6c", 16);
			s3 = Integer.parseInt("79", 16);
			s4 = Integer.parseInt("72", 16);
		}
		if (box_name.equals("comm")) {
			s1 = Integer.parseInt("a9", 16);
			s2 = Integer.parseInt("63", 16);
			s3 = Integer.parseInt("6d", 16);
			s4 = Integer.parseInt("74", 16);
		}
		if (box_name.equals("trkn")) {
			s1 = Integer.parseInt("74", 16);
			s2 = Integer.parseInt("72", 16);
			s3 = Integer.parseInt("6b", 16);
			s4 = Integer.parseInt("6e", 16);
		}
		byte[] name_bytes = new byte[4];
		name_bytes[0] = (byte) s1;
		name_bytes[1] = (byte) s2;
		name_bytes[2] = (byte) s3;
		name_bytes[3] = (byte) s4;
		// data_hd_bytes has byte 3 set to 1 and is used for text and track, while trkn uses
		// data_hd2_bytes, which is all zero.
		byte[] data_name_bytes = "data".getBytes();
		byte[] data_hd_bytes = new byte[8];
		data_hd_bytes[3] = (byte) 1;
		byte[] data_hd2_bytes = new byte[8];
		byte[] raw_bytes;
		if (!box_name.equals("track")) {
			SdLog.put("ok");
			if (!box_name.equals("trkn")) {
				// Text is encoded with the platform default charset through getBytes().
				raw_bytes = args.getBytes();
			} else {
				// Example: "3/12" splits into 3 and 12 and gives the payload 00 00 00 03 00 0C 00
				// 00. That is the track as four big-endian bytes, then the low two bytes of the
				// total (tr_n7, tr_n8) followed by its high two (tr_n5, tr_n6), giving a data box
				// of 24 and an item of 32.
				String[] args_split = args.split("/");
				SdLog.put(args);
				int tr_n1, tr_n2, tr_n3, tr_n4;
				int tr_n5, tr_n6, tr_n7, tr_n8;
				// split drops trailing empty parts, so "3/" yields one part and a total of zero,
				// while "/5" yields an empty first part and parseInt throws NumberFormatException.
				// A third part is ignored.
				if (args_split.length > 1) {
					SdLog.put("ok");
					tr_n1 = (int) Math.floor(Integer.parseInt(args_split[0]) / 16777216);
					tr_n2 = (int) Math.floor(Integer.parseInt(args_split[0]) / 65536) - tr_n1 * 256 * 256 * 256;
					tr_n3 = (int) Math.floor(Integer.parseInt(args_split[0]) / 256) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256;
					tr_n4 = Integer.parseInt(args_split[0]) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256 - tr_n3 * 256;
					tr_n5 = (int) Math.floor(Integer.parseInt(args_split[1]) / 16777216);
					tr_n6 = (int) Math.floor(Integer.parseInt(args_split[1]) / 65536) - tr_n5 * 256 * 256 * 256;
					tr_n7 = (int) Math.floor(Integer.parseInt(args_split[1]) / 256) - tr_n5 * 256 * 256 * 256 - tr_n6 * 256 * 256;
					tr_n8 = Integer.parseInt(args_split[1]) - tr_n5 * 256 * 256 * 256 - tr_n6 * 256 * 256 - tr_n7 * 256;
				} else {
					SdLog.put(	"/"+args_split[0]+"/");
					tr_n1 = (int) Math.floor(Integer.parseInt(args_split[0]) / 16777216);SdLog.put("ok");
					tr_n2 = (int) Math.floor(Integer.parseInt(args_split[0]) / 65536) - tr_n1 * 256 * 256 * 256;SdLog.put("ok");
					tr_n3 = (int) Math.floor(Integer.parseInt(args_split[0]) / 256) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256;SdLog.put("ok");
					tr_n4 = Integer.parseInt(args_split[0]) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256 - tr_n3 * 256;SdLog.put("ok");
					tr_n5 = 0;
					tr_n6 = 0;
					tr_n7 = 0;
					tr_n8 = 0;SdLog.put("ok");
				}
				byte[] tr_bytes = new byte[8];
				tr_bytes[0] = (byte) tr_n1;
				tr_bytes[1] = (byte) tr_n2;
				tr_bytes[2] = (byte) tr_n3;
				tr_bytes[3] = (byte) tr_n4;
				tr_bytes[4] = (byte) tr_n7;
				tr_bytes[5] = (byte) tr_n8;
				tr_bytes[6] = (byte) tr_n5;
				tr_bytes[7] = (byte) tr_n6;
				SdLog.put("ok");
				raw_bytes = tr_bytes;
				SdLog.put("ok");
			}

		} else {
			// For track the number itself is the payload, as four big-endian bytes.
			int tr_n1 = (int) Math.floor(Integer.parseInt(args) / 16777216);
			int tr_n2 = (int) Math.floor(Integer.parseInt(args) / 65536) - tr_n1 * 256 * 256 * 256;
			int tr_n3 = (int) Math.floor(Integer.parseInt(args) / 256) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256;
			int tr_n4 = Integer.parseInt(args) - tr_n1 * 256 * 256 * 256 - tr_n2 * 256 * 256 - tr_n3 * 256;
			byte[] tr_bytes = new byte[4];
			tr_bytes[0] = (byte) tr_n1;
			tr_bytes[1] = (byte) tr_n2;
			tr_bytes[2] = (byte) tr_n3;
			tr_bytes[3] = (byte) tr_n4;
			raw_bytes = tr_bytes;
			SdLog.put("ok");
		}

		SdLog.put("ok");
		int data_n = data_hd_bytes.length + raw_bytes.length;
		if (box_name.equals("track")) {
			data_n += data_hd2_bytes.length;
		}
		// d_n1 to d_n4 are the data box size (data_n plus the box's own 8-byte header) as
		// big-endian bytes.
		int d_n1 = (int) Math.floor((data_n + 8) / 16777216);
		int d_n2 = (int) Math.floor((data_n + 8) / 65536) - d_n1 * 256 * 256 * 256;
		int d_n3 = (int) Math.floor((data_n + 8) / 256) - d_n1 * 256 * 256 * 256 - d_n2 * 256 * 256;
		int d_n4 = (data_n + 8) - d_n1 * 256 * 256 * 256 - d_n2 * 256 * 256 - d_n3 * 256;
		byte[] data_num_bytes = new byte[4];
		data_num_bytes[0] = (byte) d_n1;
		data_num_bytes[1] = (byte) d_n2;
		data_num_bytes[2] = (byte) d_n3;
		data_num_bytes[3] = (byte) d_n4;
		byte c[];
		SdLog.put("ok");
		// char_n is the whole item: a 4-byte size, 4 type bytes and the data box.
		int char_n = name_bytes.length + 4 + data_num_bytes.length + data_name_bytes.length + data_hd_bytes.length + raw_bytes.length;
		if (box_name.equals("track")) {
			char_n += data_hd2_bytes.length;
		}
		n1 = (int) Math.floor(char_n / 16777216);
		n2 = (int) Math.floor(char_n / 65536) - n1 * 256 * 256 * 256;
		n3 = (int) Math.floor(char_n / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
		n4 = char_n - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
		byte[] box_num_bytes = new byte[4];
		box_num_bytes[0] = (byte) n1;
		box_num_bytes[1] = (byte) n2;
		box_num_bytes[2] = (byte) n3;
		box_num_bytes[3] = (byte) n4;
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n);
		byteBuf.put(box_num_bytes);
		byteBuf.put(name_bytes);
		byteBuf.put(data_num_bytes);
		byteBuf.put(data_name_bytes);
		if (box_name.equals("trkn")) {
			byteBuf.put(data_hd2_bytes);
		} else {
			byteBuf.put(data_hd_bytes);
		}
		byteBuf.put(raw_bytes);
		c = byteBuf.array();
		SdLog.put(box_name);
		return c;
	}

	//アルバムアート用のフレームに変換
	public byte[] convert_pic(byte[] cover) throws IOException {
		// Builds a covr item around image bytes in the same layout as convert, but with byte 3 of
		// the data header set to 13. Example: a 1000-byte image gives a data box of 1016 and an
		// item of 1024. write passes set_album_art, which it fills from the bitmap when only a
		// bitmap was given.
		String frame = "covr";
		byte[] name_bytes = frame.getBytes();
		byte[] data_name_bytes = "data".getBytes();
		byte[] data_hd_bytes = new byte[8];
		data_hd_bytes[3] = (byte) 13;
		int data_n = data_hd_bytes.length + cover.length + 8;	// data ボックスのサイズはヘッダ8バイト込み
		int d_n1 = (int) Math.floor(data_n / 16777216);
		int d_n2 = (int) Math.floor(data_n / 65536) - d_n1 * 256 * 256 * 256;
		int d_n3 = (int) Math.floor(data_n / 256) - d_n1 * 256 * 256 * 256 - d_n2 * 256 * 256;
		int d_n4 = data_n - d_n1 * 256 * 256 * 256 - d_n2 * 256 * 256 - d_n3 * 256;
		byte[] data_num_bytes = new byte[4];
		data_num_bytes[0] = (byte) d_n1;
		data_num_bytes[1] = (byte) d_n2;
		data_num_bytes[2] = (byte) d_n3;
		data_num_bytes[3] = (byte) d_n4;
		byte c[];
		int char_n = name_bytes.length + 4 + data_num_bytes.length + data_name_bytes.length + data_hd_bytes.length + cover.length;
		int n1 = (int) Math.floor(char_n / 16777216);
		int n2 = (int) Math.floor(char_n / 65536) - n1 * 256 * 256 * 256;
		int n3 = (int) Math.floor(char_n / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
		int n4 = char_n - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
		byte[] box_num_bytes = new byte[4];
		box_num_bytes[0] = (byte) n1;
		box_num_bytes[1] = (byte) n2;
		box_num_bytes[2] = (byte) n3;
		box_num_bytes[3] = (byte) n4;
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n);
		byteBuf.put(box_num_bytes);
		byteBuf.put(name_bytes);
		byteBuf.put(data_num_bytes);
		byteBuf.put(data_name_bytes);
		byteBuf.put(data_hd_bytes);
		byteBuf.put(cover);
		c = byteBuf.array();
		SdLog.put("ok");
		return c;
	}

	//stcoを見つける
	// Returns the offset of the first stco or co64 past after, or 0 when there is none.
	public int find_stco(byte[] data, int after) throws IOException {
		// Walks moov, trak, mdia, minf and stbl by their size fields, counting offsets from the
		// start of data. Boxes at each level are visited in order, so calls that pass back the
		// previous result step through the tables in increasing offset. Each call restarts at
		// offset 0, and the top-level loop stops once a table is found. Each level loops while its
		// offset is below its size minus 8, so a child starting in the last eight bytes of its
		// parent is not visited.
		boolean find = false;
		int _i = 0;
		int stco_num = 0;
		while (!find && _i < data.length) {
			String _name_0 = new String(Arrays.copyOfRange(data, _i + 4, _i + 8));
			StringBuilder b_size_0 = new StringBuilder();
			b_size_0.append(String.format("%02x", data[_i]));
			b_size_0.append(String.format("%02x", data[_i + 1]));
			b_size_0.append(String.format("%02x", data[_i + 2]));
			b_size_0.append(String.format("%02x", data[_i + 3]));
			int _size_0 = Integer.parseInt(b_size_0.toString(), 16);
			if (_name_0.equals("moov")) {
				for (int _ii = 8; _ii < _size_0 - 8;) {
					String _name_1 = new String(Arrays.copyOfRange(data, _i + _ii + 4, _i + _ii + 8));
					StringBuilder b_size_1 = new StringBuilder();
					b_size_1.append(String.format("%02x", data[_i + _ii]));
					b_size_1.append(String.format("%02x", data[_i + _ii + 1]));
					b_size_1.append(String.format("%02x", data[_i + _ii + 2]));
					b_size_1.append(String.format("%02x", data[_i + _ii + 3]));
					int _size_1 = Integer.parseInt(b_size_1.toString(), 16);
					if (_name_1.equals("trak")) {
						for (int _iii = 8; _iii < _size_1 - 8;) {
							String _name_2 = new String(Arrays.copyOfRange(data, _i + _ii + _iii + 4, _i + _ii + _iii + 8));
							StringBuilder b_size_2 = new StringBuilder();
							b_size_2.append(String.format("%02x", data[_i + _ii + _iii]));
							b_size_2.append(String.format("%02x", data[_i + _ii + _iii + 1]));
							b_size_2.append(String.format("%02x", data[_i + _ii + _iii + 2]));
							b_size_2.append(String.format("%02x", data[_i + _ii + _iii + 3]));
							int _size_2 = Integer.parseInt(b_size_2.toString(), 16);
							if (_name_2.equals("mdia")) {
								for (int _iv = 8; _iv < _size_2 - 8;) {
									String _name_3 = new String(Arrays.copyOfRange(data, _i + _ii + _iii + _iv + 4, _i + _ii + _iii + _iv + 8));
									StringBuilder b_size_3 = new StringBuilder();
									b_size_3.append(String.format("%02x", data[_i + _ii + _iii + _iv]));
									b_size_3.append(String.format("%02x", data[_i + _ii + _iii + _iv + 1]));
									b_size_3.append(String.format("%02x", data[_i + _ii + _iii + _iv + 2]));
									b_size_3.append(String.format("%02x", data[_i + _ii + _iii + _iv + 3]));
									int _size_3 = Integer.parseInt(b_size_3.toString(), 16);
									if (_name_3.equals("minf")) {
										for (int _v = 8; _v < _size_3 - 8;) {
											String _name_4 = new String(Arrays.copyOfRange(data, _i + _ii + _iii + _iv + _v + 4, _i + _ii + _iii + _iv + _v + 8));
											StringBuilder b_size_4 = new StringBuilder();
											b_size_4.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v]));
											b_size_4.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + 1]));
											b_size_4.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + 2]));
											b_size_4.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + 3]));
											int _size_4 = Integer.parseInt(b_size_4.toString(), 16);
											if (_name_4.equals("stbl")) {
												for (int _vi = 8; _vi < _size_4 - 8;) {
													String _name_5 = new String(Arrays.copyOfRange(data, _i + _ii + _iii + _iv + _v + _vi + 4, _i + _ii + _iii + _iv + _v + _vi + 8));
													StringBuilder b_size_5 = new StringBuilder();
													b_size_5.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + _vi]));
													b_size_5.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + _vi + 1]));
													b_size_5.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + _vi + 2]));
													b_size_5.append(String.format("%02x", data[_i + _ii + _iii + _iv + _v + _vi + 3]));
													int _size_5 = Integer.parseInt(b_size_5.toString(), 16);
													// The find flag keeps only the first match, and
													// after is compared with the table start, so passing
													// a table's own offset skips past it.
													if ((_name_5.equals("stco") || _name_5.equals("co64")) && !find && _i + _ii + _iii + _iv + _v + _vi > after) {
														find = true;
														stco_num = _i + _ii + _iii + _iv + _v + _vi;
													}
													// Every child size is checked against its parent
													// before advancing, so a zero or oversized size
													// throws IOException instead of looping or reading
													// past the array.
													check_box(_vi, _size_5, _size_4);
													_vi += _size_5;
												}
											}
											check_box(_v, _size_4, _size_3);
											_v += _size_4;
										}
									}
									check_box(_iv, _size_3, _size_2);
									_iv += _size_3;
								}
							}
							check_box(_iii, _size_2, _size_1);
							_iii += _size_2;
						}
					}
					check_box(_ii, _size_1, _size_0);
					_ii += _size_1;
				}
			}
			// At top level the bound is the array length; in write the array is a single moov, so
			// the outer loop covers one box.
			check_box(_i, _size_0, data.length);
			_i += _size_0;
		}
		return stco_num;
	}

	/**
	 * Accepts a child of size bytes at offset inside a parent of end bytes only when the size is
	 * positive and fits in what remains. Example: offset 8 and end 100 allow sizes 1 to 92, and 0
	 * or 93 throws IOException.
	 */
	private static void check_box(int offset, int size, int end) throws IOException {
		if (size <= 0 || size > end - offset) {
			throw new IOException("invalid box size");
		}
	}

	//ID3タグの変換
	public byte[] convert_id3(String frame_name, String args,int enc) throws IOException {
		// Builds an ID3 text frame: four ID bytes chosen by frame_name, a 4-byte plain big-endian
		// size, two zero flag bytes, an encoding marker and the text. The size counts the marker
		// and text only, so the array is size + 10; "Hello" with enc 2 gives 6 and a 16-byte
		// frame. A frame_name not listed leaves frame null, and getBytes throws
		// NullPointerException.
		String frame = null;
		if (frame_name.equals("title")) {
			frame = "TIT2";
		}
		if (frame_name.equals("artist")) {
			frame = "TPE1";
		}
		if (frame_name.equals("album")) {
			frame = "TALB";
		}
		if (frame_name.equals("album_art")) {
			frame = "TPE2";
		}
		if (frame_name.equals("genre")) {
			frame = "TCON";
		}
		if (frame_name.equals("year")) {
			frame = "TYER";
		}
		if (frame_name.equals("track")) {
			frame = "TRCK";
		}
		if (frame_name.equals("disc")) {
			frame = "TPOS";
		}
		SdLog.put("ok");
		byte[] frame_bytes = frame.getBytes();
		byte[] null_bytes = new byte[1];
		byte[] UTF16LE_bytes = { 1, (byte) 255, (byte) 254 };
		byte[] UTF16BE_bytes = { 2 };
		byte[] UTF8_bytes = { 3 };
		SdLog.put("ok");

		byte[] c;
		byte[] raw_bytes;
		// Newlines are removed from every value here.
		args = args.replace("\n", "");
		int enc_length;
		// enc_length must equal the length of the marker put for the same enc below, or the buffer
		// overflows or ends in zeros: 3 for UTF-16LE and 1 for the others. Values other than 0, 1
		// and 2 fall back to UTF-8.
		switch (enc) {
			case 0:
				raw_bytes = args.getBytes("UTF-16LE");
				enc_length = 3;
				break;
			case 1:
				raw_bytes = args.getBytes("UTF-16BE");
				enc_length = 1;
				break;
			case 2:
				raw_bytes = args.getBytes("UTF-8");
				enc_length = 1;
				break;
			default:
				raw_bytes = args.getBytes("UTF-8");
				enc_length = 1;
				break;
		}
		int char_n = enc_length + raw_bytes.length;
		int n1 = (int) Math.floor(char_n / 16777216);
		int n2 = (int) Math.floor(char_n / 65536) - n1 * 256 * 256 * 256;
		int n3 = (int) Math.floor(char_n / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
		int n4 = char_n - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
		byte[] num_bytes = new byte[4];
		num_bytes[0] = (byte) n1;
		num_bytes[1] = (byte) n2;
		num_bytes[2] = (byte) n3;
		num_bytes[3] = (byte) n4;
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		for (int i = 0; i < 2; i++) {
			byteBuf.put(null_bytes);
		}
		SdLog.put("ok");
		switch (enc) {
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
		c = byteBuf.array();
		SdLog.put("ok");
		return c;
	}

	//ID3用のアルバムアートを変換
	public byte[] convert_pic_id3(byte[] cover) throws IOException {
		// Builds a picture frame for the tag. null_bytes supplies the two flag bytes and then
		// twelve body bytes, with bytes 3 to 12 set, and char_bytes and desc_bytes add one zero
		// byte each. The declared size, 14 + image length, counts everything after the 10-byte
		// frame header: 12 + 1 + 1 + image. A 1000-byte image gives size 1014 and a 1024-byte
		// array.
		String frame = "APIC";
		byte[] frame_bytes = frame.getBytes();
		byte[] null_bytes = new byte[14];
		null_bytes[3] = (byte) 105;
		null_bytes[4] = (byte) 109;
		null_bytes[5] = (byte) 97;
		null_bytes[6] = (byte) 103;
		null_bytes[7] = (byte) 101;
		null_bytes[8] = (byte) 47;
		null_bytes[9] = (byte) 106;
		null_bytes[10] = (byte) 112;
		null_bytes[11] = (byte) 101;
		null_bytes[12] = (byte) 103;
		byte[] char_bytes = new byte[1];
		byte[] desc_bytes = new byte[1];
		int char_n = 14 + cover.length;
		int n1 = (int) Math.floor(char_n / 16777216);
		int n2 = (int) Math.floor(char_n / 65536) - n1 * 256 * 256 * 256;
		int n3 = (int) Math.floor(char_n / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
		int n4 = char_n - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
		byte[] num_bytes = new byte[4];
		num_bytes[0] = (byte) n1;
		num_bytes[1] = (byte) n2;
		num_bytes[2] = (byte) n3;
		num_bytes[3] = (byte) n4;
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		byteBuf.put(null_bytes);
		byteBuf.put(char_bytes);
		byteBuf.put(desc_bytes);
		byteBuf.put(cover);
		return byteBuf.array();
	}

	//ID3用の歌詞情報を変換
	public byte[] convert_lyric_id3(String args, int enc) throws IOException {
		// Builds a USLT frame: ID, big-endian size, two zero flag bytes, a one-byte encoding
		// marker, a three-letter language, a descriptor terminator and the text, with newlines
		// kept. enc_length counts marker, language and terminator: 1 + 3 + 4 = 8 for UTF-16 and 1
		// + 3 + 1 = 5 for UTF-8. enc 1 is handled exactly like 0. "la la" with enc 2 gives size 10
		// and a 20-byte frame.
		String frame = "USLT";
		String lang;
		Locale locale;
		locale = Locale.getDefault();
		// Only a default locale equal to ja_JP selects jpn; Japanese without a country, or any
		// other locale, gets eng.
		if(Locale.JAPAN.equals(locale)) {
			lang = "jpn";
		} else {
			lang = "eng";
		}
		byte[] frame_bytes = frame.getBytes();
		byte[] null_bytes = new byte[2];
		byte[] UTF16LE_bytes = {1};//0x01
		byte[] UTF16BE_bytes = {2};//0x02
		byte[] UTF8_bytes = {3};//0x03
		byte[] lang_bytes = lang.getBytes("US-ASCII");
		// The UTF-16 descriptor is four bytes with the last two set, and the UTF-8 one is a single
		// zero byte; these are the 4 and the 1 in enc_length.
		byte[] UTF16LE_comm_bytes = new byte[4];
		UTF16LE_comm_bytes[2] = (byte) 255;
		UTF16LE_comm_bytes[3] = (byte) 254;
		byte[] UTF8_comm_bytes = new byte[1];
		byte[] c;
		byte[] raw_bytes;
		int enc_length;
		switch (enc) {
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
		int char_n = enc_length+raw_bytes.length;
		int n1 = (int) Math.floor(char_n / 16777216);
		int n2 = (int) Math.floor(char_n / 65536) - n1 * 256 * 256 * 256;
		int n3 = (int) Math.floor(char_n / 256) - n1 * 256 * 256 * 256 - n2 * 256 * 256;
		int n4 = char_n - n1 * 256 * 256 * 256 - n2 * 256 * 256 - n3 * 256;
		byte[] num_bytes = new byte[4];
		num_bytes[0] = (byte) n1;
		num_bytes[1] = (byte) n2;
		num_bytes[2] = (byte) n3;
		num_bytes[3] = (byte) n4;
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		byteBuf.put(null_bytes);
		switch (enc) {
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
		switch (enc) {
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
		c = byteBuf.array();
		return c;
	}
}
