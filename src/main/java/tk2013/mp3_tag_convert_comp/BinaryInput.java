/*
 * Reads the start of an audio file and does one of two things: it measures the ID3v2 tag in front
 * of the audio data, or it copies text metadata such as title, artist, album, year, track and
 * lyrics into static fields. read looks at the first 16 bytes, reopens the file at byte 0 and
 * takes one branch: an ID3 frame walk, an object walk for the WMA signature, an MP4 box walk
 * through find_lyric, a FLAC comment walk, or a probe for a tag behind leading bytes. The get_
 * methods strip NUL and byte-order-mark text from the fields of the latest read. So read must run
 * first, and all callers share one set of results.
 */
package tk2013.mp3_tag_convert_comp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

public class BinaryInput {
	/**
	 * Text results of the latest read, shared by every caller; the getters overwrite these fields
	 * in place when they strip marker text.
	 */
	static private String uslt;
	/**
	 * bom_s and bom_s2 come from the bytes FE FF and FF FE, and null_s and null_s_h from two zero
	 * bytes and one zero byte. read decodes all four with the platform default charset, and they
	 * are null until read first runs.
	 */
	static private String bom_s;
	static private String bom_s2;
	static private String title;
	static private String artist;
	static private String album;
	static private String album_artist;
	static private String genre;
	static private String era;
	static private String trkn;
	static private String disc;
	static private String null_s;
	static private String null_s_h;
	/**
	 * True only when the latest read found ftyp at bytes 4 to 7 and took the MP4 branch.
	 */
	static private boolean type_m4a;
	static private int file_size = 0;
	/**
	 * Set to 0 by the ID3 frame walk and the MP4 branch and to 1 by the WMA and FLAC branches;
	 * every other path leaves the value from the previous read.
	 */
	static private int file_mode = 0;

	/**
	 * Returns head_size, whose values are listed at the return, and leaves parsed text in the
	 * static fields. An IOException, or a NumberFormatException from a size field above
	 * Integer.MAX_VALUE, ends the call by exception and can leave the fields partly filled. If the
	 * exception is thrown inside the try, in1 is still closed.
	 */
	public static int read(String file_path, boolean edit) throws IOException {
		String no_tag;
		String tag_1_1;
		String tag_2;
		String tag_3;
		String tag_4;
		String tag_5;
		SdLog.put("ok");
		final int start_length_size = 500;
		final int html_size = 130;
		// The marker strings are rebuilt on every call from fixed bytes with the platform default
		// charset. What the getters remove therefore follows that charset, not the charset a field
		// was decoded with.
		byte[] data_null = new byte[2];
		null_s = new String(data_null);
		data_null = new byte[1];
		null_s_h = new String(data_null);
		byte[] data_bom = new byte[2];
		data_bom[0] = (byte) 0xFE;
		data_bom[1] = (byte) 0xFF;
		bom_s = new String(data_bom);
		data_bom = new byte[2];
		data_bom[0] = (byte) 0xFF;
		data_bom[1] = (byte) 0xFE;
		bom_s2 = new String(data_bom);
		// Every field is emptied first, so a tag this file lacks never shows a value left over
		// from the previous read.
		uslt = "";
		title = "";
		artist = "";
		album = "";
		album_artist = "";
		genre = "";
		era = "";
		trkn = "";
		disc = "";
		type_m4a = false;
		// On a fresh FileInputStream, available() gives the bytes remaining, here the whole file.
		// Below it caps buffers whose lengths come from the file, so a corrupt size cannot
		// allocate more than the file holds.
		FileInputStream in = new FileInputStream(file_path);
		final int get_file_size = in.available();

		final int rdata0_size = 10;
		final int rdata_plus_size = 6;
		byte[] data0 = new byte[rdata0_size];
		byte[] data_plus = new byte[rdata_plus_size];
		byte[] data_start_length = new byte[start_length_size];
		// data0 gets bytes 0 to 9, the ID3 header region, and data_plus gets bytes 10 to 15, where
		// an extended-header size or the first frame name sits. On a file shorter than 16 bytes
		// the unread slots stay zero.
		in.read(data0);
		in.read(data_plus);
		// tag_1 is the first two bytes as four hex digits. An MPEG frame sync such as FF FB gives
		// fffb, whose first three characters the no-tag branch compares with fff.
		final String tag_1 = String.format("%02x", data0[0]) + String.format("%02x", data0[1]);
		tag_1_1 = new String(Arrays.copyOfRange(data0, 0, 4));

		// The text views decode bytes with the platform default charset and are only compared with
		// ASCII signatures: tag_2 with ID3, tag_4 with flac, tag_1_1 with RIFF, XING and VBRI, and
		// tag_1_2 with array.
		final String tag_1_2 = new String(Arrays.copyOfRange(data0, 0, 5));
		tag_2 = new String(Arrays.copyOfRange(data0, 0, 3));
		// tag_2_1 is byte 3 in hex, the major version in an ID3 header, for example 03; the
		// branches below choose how to parse from it.
		final String tag_2_1 = String.format("%02x", data0[3]);
		// tag_3 is bytes 4 to 7, where an MP4 file names its first box.
		tag_3 = new String(Arrays.copyOfRange(data0, 4, 8));
		tag_4 = new String(Arrays.copyOfRange(data0, 0, 4));
		// tag_5 joins all 16 sniffed bytes as 32 hex digits, for comparison with the signature
		// that selects the WMA branch.
		final StringBuilder tag_5l = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i < 10) {
				tag_5l.append(String.format("%02x", data0[i]));
			} else {
				tag_5l.append(String.format("%02x", data_plus[i - 10]));
			}
		}
		tag_5 = tag_5l.toString();
		int head_size;
		SdLog.put(tag_3);
		// The sniffing stream is closed and a new one opened, so every branch below reads from
		// byte 0. The ID3 frame walk, for example, re-reads the header as part of its buffer.
		in.close();
		FileInputStream in1 = new FileInputStream(file_path);

		try {

				SdLog.put(tag_2);
				SdLog.put(tag_1_1);
				// This branch takes ID3 tags whose version byte is neither 02 nor 04, as long as
				// none of the MP4, FLAC or WMA checks also matches. Versions 02 and 04 and those
				// formats fall to the else branch, where ID3 is only measured and no frames are
				// read.
				if (tag_2.equals("ID3")
						&& !((tag_2.equals("ID3")) && (tag_2_1.equals("02")))
						&& !((tag_2.equals("ID3")) && (tag_2_1.equals("04")))
						&& !(tag_3.equalsIgnoreCase("ftyp"))
						&& !(tag_4.equalsIgnoreCase("flac"))
						&& !tag_5.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")) {
					SdLog.put("ok");
					int i;
					i = 0;
					file_mode = 0;

					final StringBuilder sb = new StringBuilder();
					final StringBuilder size = new StringBuilder();
					final StringBuilder size_f = new StringBuilder();
					String sbuff_f;
					int ext_size_f = 0;
					boolean ext_header_f = false;
					// One pass over the 10 header bytes finds the extended-header flag in byte 5
					// and rebuilds the tag size from bytes 6 to 9, each of which carries seven
					// bits.
					while (i < rdata0_size) {
						SdLog.put("ok");
						sb.append(String.format("%02x", data0[i]));
						SdLog.put("ok");
						if (i == 5) {
							// The flags byte is turned into binary with no leading zeros, and
							// ext_header_f is set when that text begins with 11. For example, 0xC0
							// gives 11000000 and sets it, while 0x80 gives 10000000 and does not.
							sbuff_f = Integer.toBinaryString(Integer.parseInt(
									String.format("%02x", data0[i]), 16));
							SdLog.put(sbuff_f);
							if (sbuff_f.startsWith("11")
									|| sbuff_f.startsWith("01")) {
								SdLog.put(sbuff_f);
								SdLog.put("ok");

								ext_header_f = true;
							}
						}

						SdLog.put("ok");

						if (i >= 6 && i <= 9) {

							// Integer.toBinaryString omits leading zeros (0x02 gives 10), so bytes
							// 7 to 9 are padded to seven digits, while byte 6, the top group,
							// needs no padding. Size bytes 00 00 02 01 build 0, 0000000, 0000010
							// and 0000001, which parse as 2*128+1 = 257.
							final String sbuff = Integer.toBinaryString(data0[i]);
							SdLog.put(String.format("%02x", data0[i]));

							SdLog.put(sbuff);
							if (i == 6) {

							} else {
								// pad each 7-bit group of the synchsafe size
								switch (sbuff.length()) {
								case 6:
									size.append("0");
									break;
								case 5:
									size.append("00");
									break;
								case 4:
									size.append("000");
									break;
								case 3:
									size.append("0000");
									break;
								case 2:
									size.append("00000");
									break;
								case 1:
									size.append("000000");
									break;
								default:
									break;
								}
							}
							size.append(sbuff);
						}
						i++;
						SdLog.put("ok");
					}
					if (ext_header_f) {
						SdLog.put("ok");
						// the extended header size follows the 10-byte header, in data_plus
						size_f.append(String.format("%02x", data_plus[0]));
						size_f.append(String.format("%02x", data_plus[1]));
						size_f.append(String.format("%02x", data_plus[2]));
						size_f.append(String.format("%02x", data_plus[3]));
						// The extended-header size is a plain big-endian 32-bit number, not split
						// into 7-bit groups. A value of 0x80000000 or more makes parseInt throw,
						// and read exits with NumberFormatException.
						ext_size_f = Integer.parseInt(size_f.toString(), 16);

					}
					SdLog.put("ok");
					// head_size is the whole tag and thus the offset where audio data starts. The
					// 257 of the example plus the 10-byte header plus ext_size_f gives 267 when
					// there is no extended header.
					head_size = Integer.parseInt(size.toString(), 2) + 10
							+ ext_size_f;

					// data is read again from byte 0 and holds the header and all frames, so
					// indexes into it equal file offsets. The buffer shrinks to the file length
					// when the tag claims more.
					byte[] data = new byte[Math.min(head_size, get_file_size)];
					in1.read(data);

					SdLog.put("ok");
					// With a nonzero flags byte and an extended header of, say, 6 bytes, frames
					// begin at 10+4+6 = 20; otherwise they begin right after the 10-byte header.
					if (!String.format("%02x", data0[5]).equals("00")) {
						// frames start after an extended header: its 4-byte size and ext_size_f bytes
						i = ext_header_f ? 10 + 4 + ext_size_f : 10;
					} else {
						i = 10;
					}
					// frame_size lives outside the loop, so a failed parse below falls back on the
					// size of the previous frame.
					int frame_size = 0;
					SdLog.put("ok");
					// Encoding-0 text depends on the default locale's language: ja reads text
					// frames as SJIS and sets USLT to empty, and any other language uses
					// ISO-8859-1.
					final Locale locale = Locale.getDefault();
					final String language = locale.getLanguage();
					// Each pass reads one frame at i: four name bytes, four size bytes and two
					// flag bytes, then the body from i+10, whose first byte is the text encoding.
					// The loop ends when i is set to head_size. That happens once fewer than 10
					// bytes remain or a size below 1 is read, as with zero padding after the last
					// frame.
					while (i < data.length) {

						if (data.length - i < 10) {
							i = head_size;
						} else {
							String frame_name = "";
							frame_name = new String(Arrays.copyOfRange(data, i,
									i + 4));
							// The frame size is read as a plain big-endian 32-bit number, not in
							// 7-bit groups, so four size bytes 00 00 01 00 mean 256.
							final StringBuilder size1 = new StringBuilder();
							size1.append(String.format("%02x", data[i + 4]));
							size1.append(String.format("%02x", data[i + 5]));
							size1.append(String.format("%02x", data[i + 6]));
							size1.append(String.format("%02x", data[i + 7]));
							SdLog.put("ok");
							// If the first size byte is 0x80 or more, the hex text overflows int
							// and parseInt throws. The catch then leaves frame_size at the
							// previous frame's value, or at 0 on the first frame, which ends the
							// walk.
							try {
								frame_size = Integer.parseInt(size1.toString(),
										16);
							} catch (Exception e) {
								// 何もしない
							}
							SdLog.put(String.valueOf(frame_size));
							if (frame_size < 1) {
								i = head_size;
							} else {

								SdLog.put(frame_name);

								// A USLT body is the encoding byte at i+10, three language bytes
								// at i+11 to i+13, a zero-terminated descriptor from i+14, and
								// then the lyrics up to the frame end.
								if (frame_name.equals("USLT")) {
									SdLog.put("ok");
									// ii ends at the first position, counted from i+14, where a
									// zero byte is followed by a nonzero one; an empty descriptor
									// 00 before lyric bytes 41 42 gives ii 1. If no such pair
									// turns up within frame_size-14 bytes, byte00 stays false and
									// uslt keeps its earlier value.
									int ii = 0;
									boolean byte00 = false;
									// find the end of the null-terminated content descriptor
									while (!byte00 && ii < frame_size - 10 - 1 - 3) {
										SdLog.put(String.valueOf(i + 10 + 3
												+ ii + 3));
										ii++;
										SdLog.put(String.format("%02x",
												data[i + 10 + 1 + 3 + ii - 1]));
										SdLog.put(String.format("%02x",
												data[i + 10 + 1 + 3 + ii]));

										if (String.format("%02x",
												data[i + 10 + 1 + 3
														+ ii - 1]).equals(
												"00")) {
											SdLog.put("ok");
											if (!String
													.format("%02x",
															data[i + 10
																	+ 1 + 3
																	+ ii])
													.equals("00")) {
												SdLog.put("ok");
												byte00 = true;
											}
										}
									}
									if (!byte00) {

									} else {

										// The encoding byte chooses the charset; any value other
										// than 0 to 3 leaves uslt unchanged.
										switch (data[i + 10]) {
										case 0:
											SdLog.put("ok");
											if (language.equals("ja")) {
												uslt = "";

											} else {
												uslt = new String(
														Arrays.copyOfRange(
																data,
																i
																		+ 10
																		+ 1
																		+ 3
																		+ ii
																		+ 1,
																i
																		+ 10
																		+ frame_size),
														"ISO-8859-1");
											}
											break;
										case 1:
											SdLog.put(String.valueOf(i + 10
													+ 3 + ii + 3));
											final StringBuilder err_check0 = new StringBuilder();
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3]));

											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 1]));
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 2]));
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 3]));
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 4]));
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 5]));
											err_check0.append(String.format(
													"%02x",
													data[i + 10 + 3 + ii + 3
															+ 6]));
											SdLog.put(err_check0.toString());
											// For encoding 1, bom_i steps one byte at a time while
											// the pair at i+14+ii+bom_i reads FF FE, and bom_ii
											// keeps the first position where it does not. The
											// UTF-16LE text then runs from one byte past that
											// position to the frame end, and it is kept only if it
											// survives the round trip.
											int bom_i = 1;
											int bom_ii = 0;
											while (bom_i < frame_size) {
												SdLog.put(String.format("%02x",
														data[i + 10 + bom_i]));
												if (String
														.format("%02x",
																data[i
																		+ 10
																		+ 1
																		+ 3
																		+ ii
																		+ bom_i])
														.equalsIgnoreCase("ff")
														&& String
																.format("%02x",
																		data[i
																				+ 10
																				+ 1
																				+ 3
																				+ ii
																				+ bom_i
																				+ 1])
																.equalsIgnoreCase(
																		"fe")) {
													bom_i++;
												} else {
													bom_ii = bom_i;
													bom_i = frame_size;
												}
											}
											if (isUTF16LE(Arrays.copyOfRange(
													data,
													i + 10 + 1 + 3 + ii + 1
															+ bom_ii,
													i + 10 + frame_size))) {
												uslt = new String(
														Arrays.copyOfRange(
																data,
																i
																		+ 10
																		+ 1
																		+ 3
																		+ ii
																		+ 1
																		+ bom_ii,
																i
																		+ 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												uslt = "";
											}
											break;
										// For encoding 2, both arms decode the same range, from
										// i+16+ii to the frame end, as UTF-16BE, and the text is
										// kept only if it survives the round-trip check.
										case 2:
											SdLog.put("ok");
											final StringBuilder err_check = new StringBuilder();
											err_check.append(String.format(
													"%02x", data[i + 10 + 1]));
											err_check.append(String.format(
													"%02x", data[i + 10 + 2]));
											if (false
													| err_check.equals("feff")
													| err_check.equals("fffe")) {
												if (isUTF16BE(Arrays.copyOfRange(
														data,
														i + 10 + 1 + 3 + ii
																+ 1 + 1,
														i + 10 + frame_size))) {
													uslt = new String(
															Arrays.copyOfRange(
																	data,
																	i
																			+ 10
																			+ 1
																			+ 3
																			+ ii
																			+ 1
																			+ 1,
																	i
																			+ 10
																			+ frame_size),
															"UTF-16BE");
												} else {
													uslt = "";
												}
											} else {
												if (isUTF16BE(Arrays.copyOfRange(
														data,
														i + 10 + 1 + 3 + ii
																+ 1 + 1,
														i + 10 + frame_size))) {
													uslt = new String(
															Arrays.copyOfRange(
																	data,
																	i
																			+ 10
																			+ 1
																			+ 3
																			+ ii
																			+ 1
																			+ 1,
																	i
																			+ 10
																			+ frame_size),
															"UTF-16BE");
												} else {
													uslt = "";
												}
											}
											break;
										case 3:
											SdLog.put("ok");
											// UTF-8 lyrics start at i+14+ii, the nonzero byte
											// found by the search, so with ii 1 the copy begins at
											// i+15. Invalid UTF-8 sets uslt to empty.
											if (isUTF8(Arrays.copyOfRange(data,
													i + 10 + 1 + 2
															+ ii + 1, i + 10
															+ frame_size))) {
												uslt = new String(
														Arrays.copyOfRange(
																data,
																i
																		+ 10
																		+ 1
																		+ 2
																		+ ii
																		+ 1,
																i
																		+ 10
																		+ frame_size),
														"UTF-8");
											} else {
												uslt = "";
											}

											break;
										default:
											break;
										}
									}
								}
								// Text frames share one pattern: the encoding byte at i+10 picks
								// the charset, the text runs from i+11 to the frame end, and text
								// that fails the round-trip check becomes empty. TPE1, TALB, TPE2,
								// TCON, TYER, TRCK and TPOS below repeat this for their own
								// fields.
								if (frame_name.equals("TIT2")) {
									// data[i+10] is a signed byte. Values 0 to 3 select a charset,
									// and anything else, including bytes above 0x7F, leaves title
									// unchanged.
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											title = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											title = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										// The UTF-16 path here also requires the frame to end
										// inside the buffer and to hold more than 3 bytes;
										// otherwise title keeps its earlier value.
										if (i + 10 + frame_size < data.length
												&& frame_size > 3) {
											// each FF FE byte order mark is skipped whole
											int bom_i = 1;
											int bom_ii = 0;
											while (bom_i < frame_size) {
												SdLog.put(String.format("%02x",
														data[i + 10 + bom_i]));
												if (String
														.format("%02x",
																data[i
																		+ 10
																		+ bom_i])
														.equalsIgnoreCase("ff")
														&& String
																.format("%02x",
																		data[i
																				+ 10
																				+ bom_i
																				+ 1])
																.equalsIgnoreCase(
																		"fe")) {
													bom_i += 2;
												} else {
													bom_ii = bom_i;
													bom_i = frame_size;
												}
											}
											// Decoding starts at bom_ii, the first byte after the
											// marks. For a body 01 FF FE 41 00, bom_i moves from 1
											// to 3, byte 41 is not FF, so bom_ii is 3 and the
											// title is A.
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												title = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												title = "";
											}
										}
										break;
									case 2:
										final StringBuilder err_check = new StringBuilder();
										err_check.append(String.format("%02x",
												data[i + 10 + 1]));
										err_check.append(String.format("%02x",
												data[i + 10 + 2]));
										if (false
												| err_check.equals("feff")
												| err_check.equals("fffe")) {
											if (isUTF16BE(Arrays.copyOfRange(
													data, i + 10 + 3, i + 10
															+ frame_size))) {
												title = new String(
														Arrays.copyOfRange(
																data,
																i + 10 + 3,
																i + 10
																		+ frame_size),
														"UTF-16BE");
											} else {
												title = "";
											}
										} else {
											// Here the UTF-16BE text starts right after the
											// encoding byte, so a leading FE FF is decoded into
											// the text as U+FEFF.
											if (isUTF16BE(Arrays.copyOfRange(
													data, i + 10 + 1, i + 10
															+ frame_size))) {
												title = new String(
														Arrays.copyOfRange(
																data,
																i + 10 + 1, i
																		+ 10
																		+ frame_size),
														"UTF-16BE");
											} else {
												title = "";
											}
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											title = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											title = "";
										}
										break;

									default:
										break;
									}
								}
								// The artist frame follows the TIT2 pattern, except in the UTF-16
								// path, noted below.
								if (frame_name.equals("TPE1")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										// Unlike TIT2, the mark scan runs first, and a frame of 3
										// bytes or fewer sets artist to empty instead of leaving
										// its earlier value.
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												artist = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												artist = "";
											}
										} else {
											artist = "";
										}
										break;
									case 2:
										// Encoding 2 always decodes from i+11 here, with no
										// byte-order-mark test.
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											artist = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											artist = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1, stored in album.
								if (frame_name.equals("TALB")) {
									switch (data[i + 10]) {
									case 0:
										SdLog.put("ok");
										if (language.equals("ja")) {
											album = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											album = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										SdLog.put("ok");
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												SdLog.put("ok");
												album = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												SdLog.put("ok");
												album = "";
											}
										} else {
											SdLog.put("ok");
											album = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											album = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											album = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											album = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											album = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1, stored in album_artist.
								if (frame_name.equals("TPE2")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											album_artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											album_artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												album_artist = new String(
														Arrays.copyOfRange(data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												album_artist = "";
											}
										} else {
											album_artist = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											album_artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											album_artist = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											album_artist = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											album_artist = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1; the genre text is kept as written.
								if (frame_name.equals("TCON")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											genre = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											genre = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												genre = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												genre = "";
											}
										} else {
											genre = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											genre = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											genre = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											genre = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											genre = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1, stored in era.
								if (frame_name.equals("TYER")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											era = new String(Arrays
													.copyOfRange(data, i + 10
															+ 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											era = new String(Arrays
													.copyOfRange(data, i + 10
															+ 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												era = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												era = "";
											}
										} else {
											era = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											era = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											era = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											era = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											era = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1. The track text is kept as written, for
								// example 3/12, the same form the MP4 path builds from two
								// numbers.
								if (frame_name.equals("TRCK")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											trkn = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											trkn = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												trkn = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												trkn = "";
											}
										} else {
											trkn = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											trkn = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											trkn = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											trkn = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											trkn = "";
										}
										break;

									default:
										break;
									}
								}
								// Same decoding as TPE1, stored in disc.
								if (frame_name.equals("TPOS")) {
									switch (data[i + 10]) {
									case 0:
										if (language.equals("ja")) {
											disc = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"SJIS");
										} else {
											disc = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"ISO-8859-1");
										}
										break;
									case 1:
										int bom_i = 1;
										int bom_ii = 0;
										while (bom_i < frame_size) {
											SdLog.put(String.format("%02x",
													data[i + 10 + bom_i]));
											if (String
													.format("%02x",
															data[i + 10
																	+ bom_i])
													.equalsIgnoreCase("ff")
													&& String
															.format(
																	"%02x",
																	data[i
																			+ 10
																			+ bom_i
																			+ 1])
															.equalsIgnoreCase(
																	"fe")) {
												bom_i += 2;
											} else {
												bom_ii = bom_i;
												bom_i = frame_size;
											}
										}
										if (frame_size > 3) {
											if (isUTF16LE(Arrays.copyOfRange(
													data, i + 10 + bom_ii, i
															+ 10 + frame_size))) {
												disc = new String(
														Arrays.copyOfRange(
																data,
																i + 10
																		+ bom_ii,
																i + 10
																		+ frame_size),
														"UTF-16LE");
											} else {
												disc = "";
											}
										} else {
											disc = "";
										}
										break;
									case 2:
										if (isUTF16BE(Arrays.copyOfRange(data,
												i + 10 + 1, i + 10 + frame_size))) {
											disc = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-16BE");
										} else {
											disc = "";
										}
										break;
									case 3:
										if (isUTF8(Arrays.copyOfRange(data, i
												+ 10 + 1, i + 10 + frame_size))) {
											disc = new String(
													Arrays.copyOfRange(data, i
															+ 10 + 1, i + 10
															+ frame_size),
													"UTF-8");
										} else {
											disc = "";
										}
										break;

									default:
										break;
									}
								}
								// Step past this frame's 10-byte header and its body; frames with
								// other names are skipped the same way. A TIT2 frame with a
								// 20-byte body at offset 10 moves i to 40.
								i = i + frame_size + 10;
							}
						}
						SdLog.put("ok");
					}

					if (false) {
						SdLog.put("ok");

						final int length = data.length;
						int ii = 0;
						int iii;
						iii = 0;
						in1.read(data_start_length);
						int start_p = 0;
						file_size = 0;

						while (data_start_length.length - ii - 20 > 0) {
							SdLog.put("ok");
							final String flame0 = String.format("%02x",
									data_start_length[ii]);
							final String flame1 = String.format("%02x",
									data_start_length[ii + 1]);
							if ((flame0.equals("FF") || flame0.equals("ff"))
									&& (flame1.startsWith("F") || flame1
											.startsWith("f"))) {
								if (start_p == 0) {

									start_p = ii;
									boolean raw_data = false;
									while (file_size == 0) {
										final String find_info0 = String
												.format("%02x",
														data_start_length[ii
																+ iii]);
										final String find_info1 = String
												.format("%02x",
														data_start_length[ii
																+ iii + 1]);
										final String find_info2 = String
												.format("%02x",
														data_start_length[ii
																+ iii + 2]);
										final String find_info3 = String
												.format("%02x",
														data_start_length[ii
																+ iii + 3]);

										if (find_info0.equals("49")
												&& (find_info1.equals("6E") || find_info1
														.equals("6e"))
												&& find_info2.equals("66")
												&& (find_info3.equals("6F") || find_info3
														.equals("6f"))) {

											final StringBuilder f_size = new StringBuilder();
											f_size.append(String.format("%02x",
													data_start_length[ii + iii
															+ 12]));
											f_size.append(String.format("%02x",
													data_start_length[ii + iii
															+ 13]));
											f_size.append(String.format("%02x",
													data_start_length[ii + iii
															+ 14]));
											f_size.append(String.format("%02x",
													data_start_length[ii + iii
															+ 15]));
											try {
												file_size = Integer
														.parseInt(
																f_size.toString(),
																16);
												if (get_file_size
														+ html_size <= file_size
														+ head_size) {
													file_size = -1;
												}

											} catch (Exception e) {
												file_size = -1;
											}
										} else {
											if ((find_info0.equals("FF") || find_info0
													.equals("ff"))
													&& (iii != 0)
													&& raw_data
													&& (find_info1
															.startsWith("F") || find_info1
															.startsWith("f"))) {
												file_size = -1;
											}
										}
										if (iii > 0) {
											raw_data = true;
										}
										if (iii > data_start_length.length) {
											file_size = -1;
											SdLog.put("ok");
										}
										SdLog.put("ok");
										iii++;
									}
								}
							}
							SdLog.put(String.valueOf(ii));
							ii++;
						}
					}
				} else {
					SdLog.put("ok");
					// This branch is reached by ID3 versions 02 and 04 and by files carrying the
					// MP4, FLAC or WMA signatures; anything else goes to the no-tag probe.
					if (tag_2.equalsIgnoreCase("ID3")
							|| tag_3.equalsIgnoreCase("ftyp")
							|| tag_4.equalsIgnoreCase("flac")
							|| tag_5.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")) {
						// Same size computation as the frame walk, but no frames are read. For
						// these ID3 versions the text fields stay empty unless a container check
						// below also matches.
						if (tag_2.equalsIgnoreCase("ID3")) {
							int i1;
							i1 = 0;

							final StringBuilder sb = new StringBuilder();
							final StringBuilder size = new StringBuilder();
							final StringBuilder size_f = new StringBuilder();
							String sbuff_f;
							int ext_size_f = 0;
							boolean ext_header_f = false;
							while (i1 < rdata0_size) {
								SdLog.put("ok");
								sb.append(String.format("%02x", data0[i1]));
								SdLog.put("ok");
								if (i1 == 5) {
									sbuff_f = Integer.toBinaryString(Integer
											.parseInt(
													String.format("%02x",
															data0[i1]), 16));
									SdLog.put(sbuff_f);
									if (sbuff_f.startsWith("11")
											|| sbuff_f.startsWith("01")) {
										SdLog.put(sbuff_f);
										SdLog.put("ok");

										ext_header_f = true;
									}
								}

								SdLog.put("ok");

								if (i1 >= 6 && i1 <= 9) {

									final String sbuff = Integer
											.toBinaryString(data0[i1]);
									SdLog.put(String.format("%02x", data0[i1]));

									SdLog.put(sbuff);
									if (i1 == 6) {

									} else {
										switch (sbuff.length()) {
										case 6:
											size.append("0");
											break;
										case 5:
											size.append("00");
											break;
										case 4:
											size.append("000");
											break;
										case 3:
											size.append("0000");
											break;
										case 2:
											size.append("00000");
											break;
										case 1:
											size.append("000000");
											break;
										default:
											break;
										}
									}
									size.append(sbuff);
								}
								i1++;
							}
							if (ext_header_f) {
								SdLog.put("ok");
								// the extended header size follows the 10-byte header, in data_plus
								size_f.append(String.format("%02x", data_plus[0]));
								size_f.append(String.format("%02x", data_plus[1]));
								size_f.append(String.format("%02x", data_plus[2]));
								size_f.append(String.format("%02x", data_plus[3]));
								ext_size_f = Integer.parseInt(size_f.toString(),
										16);
							}
							// The size is computed as in the frame walk: the seven-bit groups,
							// plus 10, plus the plain extended-header size.
							head_size = Integer.parseInt(size.toString(), 2) + 10
									+ ext_size_f;

						} else {
							// A file that opens with a container signature has no ID3 prefix, so
							// head_size is 0.
							head_size = 0;
						}
						SdLog.put(String.valueOf(head_size));
						// The WMA walk starts at byte 0: 16 signature bytes, an 8-byte
						// little-endian size, a 4-byte little-endian child count and 2 more bytes,
						// 30 in all. The size bytes are reversed into big-endian hex before
						// parsing, and a size above Integer.MAX_VALUE makes parseInt throw.
						if (tag_5.equalsIgnoreCase("3026B2758E66CF11A6D900AA0062CE6C")) {
							file_mode = 1;
							SdLog.put("ok");
							final byte[] data_wma_0 = new byte[16];
							final byte[] data_wma_size0 = new byte[8];
							final byte[] data_wma_cnt0 = new byte[4];
							final byte[] data_wma_dum0 = new byte[2];
							in1.read(data_wma_0);
							in1.read(data_wma_size0);
							in1.read(data_wma_cnt0);
							in1.read(data_wma_dum0);

							final StringBuilder size_0 = new StringBuilder();
							size_0.append(String.format("%02x",
									data_wma_size0[7]));
							size_0.append(String.format("%02x",
									data_wma_size0[6]));
							size_0.append(String.format("%02x",
									data_wma_size0[5]));
							size_0.append(String.format("%02x",
									data_wma_size0[4]));
							size_0.append(String.format("%02x",
									data_wma_size0[3]));
							size_0.append(String.format("%02x",
									data_wma_size0[2]));
							size_0.append(String.format("%02x",
									data_wma_size0[1]));
							size_0.append(String.format("%02x",
									data_wma_size0[0]));
							final int wma_size_0 = Integer.parseInt(
									size_0.toString(), 16);

							final StringBuilder cnt_0 = new StringBuilder();
							cnt_0.append(String.format("%02x", data_wma_cnt0[3]));
							cnt_0.append(String.format("%02x", data_wma_cnt0[2]));
							cnt_0.append(String.format("%02x", data_wma_cnt0[1]));
							cnt_0.append(String.format("%02x", data_wma_cnt0[0]));
							final int wma_cnt_0 = Integer.parseInt(
									cnt_0.toString(), 16);

							// data_wma holds the rest of this object, its size minus the 30 bytes
							// already read, so read_pos 0 is the start of the first child. The
							// file length caps the buffer.
							final byte[] data_wma = new byte[Math.min(wma_size_0 - 16
									- 8 - 4 - 2, get_file_size)];
							in1.read(data_wma);
							int read_pos = 0;
							int wma_cnt = 0;
							SdLog.put("ok");
							// Each of the wma_cnt_0 children has a 16-byte signature and an 8-byte
							// little-endian size that includes these 24 header bytes. After both
							// are read, read_pos points at the child's body.
							while (wma_cnt < wma_cnt_0) {
								final StringBuilder data_wma_1 = new StringBuilder();
								int i2 = 0;
								while (i2 < 16) {
									data_wma_1.append(String
											.format("%02x", data_wma[read_pos
													+ i2]));
									i2++;
								}
								// wma_1 is the child's signature as 32 hex digits, compared below
								// without regard to case.
								final String wma_1 = data_wma_1.toString();
								read_pos += 16;
								final StringBuilder size_1 = new StringBuilder();
								size_1.append(String.format("%02x",
										data_wma[read_pos + 7]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 6]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 5]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 4]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 3]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 2]));
								size_1.append(String.format("%02x",
										data_wma[read_pos + 1]));
								size_1.append(String.format("%02x",
										data_wma[read_pos]));
								final int wma_size_1 = Integer.parseInt(
										size_1.toString(), 16);
								read_pos += 8;

								// content description object
								if (wma_1.equalsIgnoreCase("3326B2758E66CF11A6D900AA0062CE6C")) {
									// The body opens with ten bytes of 2-byte little-endian
									// lengths. The first two give the title and artist sizes, so
									// the title starts at read_pos+10 and the artist directly
									// after it.
									final StringBuilder size_title = new StringBuilder();
									size_title.append(String.format("%02x",
											data_wma[read_pos + 1]));
									size_title.append(String.format("%02x",
											data_wma[read_pos]));
									final int wma_title_size = Integer
											.parseInt(size_title.toString(), 16);
									final StringBuilder size_artist = new StringBuilder();
									size_artist.append(String.format("%02x",
											data_wma[read_pos + 3]));
									size_artist.append(String.format("%02x",
											data_wma[read_pos + 2]));
									final int wma_artist_size = Integer
											.parseInt(size_artist.toString(), 16);
									// The strings are UTF-16LE. A trailing 00 00 is cut off before
									// decoding, and a length of 2 or less leaves the field alone.
									// A title length of 8 holding 41 00 42 00 43 00 00 00 decodes
									// 6 bytes to ABC.
									if (wma_title_size > 2) {
										if (String
												.format("%02x",
														data_wma[read_pos + 10
																+ wma_title_size
																- 1])
												.equalsIgnoreCase(
														"00")
												&& String
														.format("%02x",
																data_wma[read_pos
																		+ 10
																		+ wma_title_size
																		- 2])
														.equalsIgnoreCase("00")) {
											if (isUTF16LE(Arrays.copyOfRange(
													data_wma, read_pos + 10,
													read_pos + 10
															+ wma_title_size
															- 2))) {
												title = new String(
														Arrays.copyOfRange(
																data_wma,
																read_pos + 10,
																read_pos
																		+ 10
																		+ wma_title_size
																		- 2),
														"UTF-16LE");
											} else {
												title = "";
											}
										} else {
											if (isUTF16LE(Arrays.copyOfRange(
													data_wma, read_pos + 10,
													read_pos + 10
															+ wma_title_size))) {
												title = new String(
														Arrays.copyOfRange(
																data_wma,
																read_pos + 10,
																read_pos
																		+ 10
																		+ wma_title_size),
														"UTF-16LE");
											} else {
												title = "";
											}
										}
									}
									SdLog.put(title);
									// The artist is checked the same way: the two bytes before its
									// end decide whether a terminator is dropped, and text that
									// fails the UTF-16LE round trip empties artist.
									if (wma_artist_size > 2) {
										SdLog.put("ok");
										if (String
												.format("%02x",
														data_wma[read_pos
																+ 10
																+ wma_title_size
																+ wma_artist_size
																- 2])
												.equalsIgnoreCase("00")
												&& String
														.format("%02x",
																data_wma[read_pos
																		+ 10
																		+ wma_title_size
																		+ wma_artist_size
																		- 1])
														.equalsIgnoreCase("00")) {
											SdLog.put("ok");
											if (isUTF16LE(Arrays.copyOfRange(
													data_wma, read_pos + 10
															+ wma_title_size,
													read_pos + 10
															+ wma_title_size
															+ wma_artist_size
															- 2))) {
												artist = new String(
														Arrays.copyOfRange(
																data_wma,
																read_pos + 10
																		+ wma_title_size,
																read_pos + 10
																		+ wma_title_size
																		+ wma_artist_size
																		- 2),
														"UTF-16LE");
											} else {
												artist = "";
											}
										} else {
											SdLog.put("ok");
											if (isUTF16LE(Arrays.copyOfRange(
													data_wma, read_pos + 10
															+ wma_title_size,
													read_pos + 10
															+ wma_title_size
															+ wma_artist_size))) {
												artist = new String(
														Arrays.copyOfRange(
																data_wma,
																read_pos + 10
																		+ wma_title_size,
																read_pos + 10
																		+ wma_title_size
																		+ wma_artist_size),
														"UTF-16LE");
											} else {
												artist = "";
											}
										}
										SdLog.put("ok");
									}
									SdLog.put("ok");
									SdLog.put(artist);
									// read_pos is already 24 bytes past the child's start, so
									// adding the size minus 24 lands on the next signature; a
									// 100-byte child moves it 76 further.
									read_pos = read_pos + wma_size_1 - 16 - 8;
								} else {
									// extended content description object
									if (wma_1
											.equalsIgnoreCase("40A4D0D207E3D21197F000A0C95EA850")) {
										// Extended entries follow a 2-byte little-endian count,
										// each made of a name length, a UTF-16LE name, a 2-byte
										// type, a value length and a value. read_pos walks through
										// every entry, so it ends at the object end without the
										// size-based skip used for other children.
										final StringBuilder cnt_2 = new StringBuilder();
										cnt_2.append(String.format("%02x",
												data_wma[read_pos + 1]));
										cnt_2.append(String.format("%02x",
												data_wma[read_pos]));
										final int wma_cnt_2 = Integer.parseInt(
												cnt_2.toString(), 16);
										read_pos += 2;

										// Each pass consumes exactly one entry, moving read_pos by
										// its two 2-byte lengths, its name, its 2-byte type and
										// its value.
										for (i2 = 0; i2 < wma_cnt_2; i2++) {
											final StringBuilder tag_name_size = new StringBuilder();
											tag_name_size.append(String
													.format("%02x",
															data_wma[read_pos + 1]));
											tag_name_size.append(String
													.format("%02x",
															data_wma[read_pos]));
											final int wma_tag_name_size = Integer
													.parseInt(
															tag_name_size
																	.toString(),
															16);
											read_pos += 2;
											String tag_name = "";
											String tag_cont = "";
											// A name of 2 bytes or less stays empty and matches
											// none of the names below, but its length is still
											// skipped.
											if (wma_tag_name_size > 2) {
												SdLog.put("ok");
												if (String
														.format("%02x",
																data_wma[read_pos
																		+ wma_tag_name_size
																		- 1])
														.equalsIgnoreCase(
																"00")
														&& String
																.format(
																		"%02x",
																		data_wma[read_pos
																				+ wma_tag_name_size
																				- 2])
																.equalsIgnoreCase(
																		"00")) {
													SdLog.put("ok");
													tag_name = new String(
															Arrays.copyOfRange(
																	data_wma,
																	read_pos,
																	read_pos
																			+ wma_tag_name_size
																			- 2),
															"UTF-16LE");
												} else {
													SdLog.put("ok");
													tag_name = new String(
															Arrays.copyOfRange(
																	data_wma,
																	read_pos,
																	read_pos
																			+ wma_tag_name_size),
															"UTF-16LE");
												}
												SdLog.put("ok");
											}
											read_pos += wma_tag_name_size;
											SdLog.put(tag_name);
											// The type bytes are kept in file order, so a
											// little-endian type 0 reads 0000. Only that type is
											// decoded as UTF-16LE text, and a value of 2 bytes or
											// less is ignored.
											final StringBuilder tag_type = new StringBuilder();
											tag_type.append(String
													.format("%02x",
															data_wma[read_pos]));
											tag_type.append(String
													.format("%02x",
															data_wma[read_pos + 1]));
											read_pos += 2;
											final StringBuilder tag_cont_size = new StringBuilder();
											tag_cont_size
													.append(String
															.format("%02x",
																	data_wma[read_pos + 1]));
											tag_cont_size.append(String
													.format("%02x",
															data_wma[read_pos]));
											final int wma_tag_cont_size = Integer
													.parseInt(
															tag_cont_size
																	.toString(),
															16);
											read_pos += 2;

											if (tag_type.toString()
													.equalsIgnoreCase("0000")) {
												if (wma_tag_cont_size > 2) {
													SdLog.put("ok");
													if (String
															.format("%02x",
																	data_wma[read_pos
																			+ wma_tag_cont_size
																			- 1])
															.equalsIgnoreCase(
																	"00")
															&& String
																	.format(
																			"%02x",
																			data_wma[read_pos
																					+ wma_tag_cont_size
																					- 2])
																	.equalsIgnoreCase(
																			"00")) {
														SdLog.put("ok");
														if (isUTF16LE(Arrays
																.copyOfRange(
																		data_wma,
																		read_pos,
																		read_pos
																				+ wma_tag_cont_size
																				- 2))) {
															tag_cont = new String(
																	Arrays.copyOfRange(
																			data_wma,
																			read_pos,
																			read_pos
																					+ wma_tag_cont_size
																					- 2),
																	"UTF-16LE");
														} else {
															tag_cont = "";
														}
													} else {
														SdLog.put("ok");
														if (isUTF16LE(Arrays
																.copyOfRange(
																		data_wma,
																		read_pos,
																		read_pos
																				+ wma_tag_cont_size))) {
															tag_cont = new String(
																	Arrays.copyOfRange(
																			data_wma,
																			read_pos,
																			read_pos
																					+ wma_tag_cont_size),
																	"UTF-16LE");
														} else {
															tag_cont = "";
														}
													}
													SdLog.put(tag_cont);

													// Names match exactly, case included, and a later
													// entry with the same name overwrites an earlier
													// one. Title and artist come only from the content
													// description above.
													if (tag_name
															.equals("WM/TrackNumber")) {
														trkn = tag_cont;
													}
													if (tag_name
															.equals("WM/AlbumArtist")) {
														album_artist = tag_cont;
													}
													if (tag_name
															.equals("WM/AlbumTitle")) {
														album = tag_cont;
													}
													if (tag_name
															.equals("WM/Genre")) {
														genre = tag_cont;
													}
													if (tag_name
															.equals("WM/Year")) {
														era = tag_cont;
													}
													if (tag_name
															.equals("WM/Lyrics")) {
														uslt = tag_cont;
													}
												}

											} else if (tag_type.toString()
													.equalsIgnoreCase("0001")) {

											}
											// The value length is added for every type, which
											// keeps read_pos on the next entry.
											read_pos += wma_tag_cont_size;
										}
									} else {
										read_pos = read_pos + wma_size_1 - 16
												- 8;
									}

								}

								wma_cnt++;
								SdLog.put(wma_1);
							}
							SdLog.put(title);
							SdLog.put(artist);
						}
						// The MP4 walk reads 8-byte box headers from byte 0: a big-endian size
						// that includes the header, then a 4-byte name. Only moov is read whole
						// and searched, and the loop stops after it or at end of file.
						if (tag_3.equalsIgnoreCase("ftyp")) {
							SdLog.put("ok");
							type_m4a = true;
							file_mode = 0;
							final byte[] data_m4a = new byte[8];
							boolean moov_end = false;
							// moov_end becomes true only once moov has been read; other boxes keep
							// the loop going.
							while (!moov_end) {
								if (in1.read(data_m4a) == -1) {
									break;
								}
								final int i1 = data_m4a[0] * 256 * 256 * 256
										+ data_m4a[1] * 256 * 256 + data_m4a[2]
										* 256 + data_m4a[3];

								final String box_name_0 = new String(
										Arrays.copyOfRange(data_m4a, 4, 8));
								final StringBuilder size_0 = new StringBuilder();
								size_0.append(String.format("%02x", data_m4a[0]));
								size_0.append(String.format("%02x", data_m4a[1]));
								size_0.append(String.format("%02x", data_m4a[2]));
								size_0.append(String.format("%02x", data_m4a[3]));
								final int box_size_0 = Integer.parseInt(
										size_0.toString(), 16);
								SdLog.put(box_name_0);
								if (box_name_0.equals("moov")) {
									final byte[] data = new byte[Math.min(box_size_0, get_file_size)];
									in1.read(data);
									// find_lyric writes title, artist and the other fields as side
									// effects and returns the lyric text. When no lyric item
									// exists it returns none, which becomes uslt and is what
									// get_lyric returns.
									uslt = find_lyric(data, data.length);
									moov_end = true;
								} else {
									// skip the box in chunks
									int etc_count = 0;
									final int buf = 100 * 1024;
									// The box body is box_size_0-8 bytes, read in chunks of at
									// most 100 KiB. For a 250000-byte box the reads are 102400,
									// 102400 and 45192 bytes, 249992 in total, and etc_count
									// reaching 307200 ends the loop.
									while (box_size_0 > etc_count) {
										final int i2 = box_size_0 - 8 - etc_count;
										try {
											if (i2 >= buf) {
												final byte[] buf_body_0 = new byte[buf];
												in1.read(buf_body_0);
											} else {
												final byte[] buf_body_0 = new byte[box_size_0 - 8
														- etc_count];
												in1.read(buf_body_0);
											}

											etc_count += buf;
										} catch (final Exception e) {
											// A failed skip, such as the negative array size from
											// a box shorter than 8 bytes, is printed and ends the
											// skipping. The outer loop then reads the next 8 bytes
											// from wherever the stream stands.
											e.printStackTrace();
											break;
										}
									}
								}
							}
						}
						SdLog.put(tag_4);
						// The FLAC walk first consumes the 4 signature bytes, then reads 4-byte
						// block headers: the first byte holds the last-block flag and the type,
						// the next three a big-endian length. The walk ends after the last block
						// or at end of file.
						if (tag_4.equalsIgnoreCase("flac")) {
							file_mode = 1;
							boolean block_last = false;
							final byte[] data_flac = new byte[4];
							final byte[] data_block_size = new byte[4];
							in1.read(data_flac);
							final StringBuilder size_string = new StringBuilder();
							// size_string is reused for every length below, so each use clears it
							// first.
							while (!block_last) {

								final int len_head_read = in1.read(data_flac);
								if (len_head_read != -1) {
									SdLog.put("ok");
									size_string.setLength(0);
									size_string.append(String.format("%02x",
											data_flac[1]));
									size_string.append(String.format("%02x",
											data_flac[2]));
									size_string.append(String.format("%02x",
											data_flac[3]));
									
									SdLog.put(size_string.toString());
									final int box_size_0 = Integer.parseInt(
											size_string.toString(), 16);
									int box_name_0;
									String sbuff;
									// Java bytes are signed, so 256 is added to a negative header
									// byte before testing. 0x84 reads as -124 and becomes 132,
									// whose binary form has 8 digits, so this is the last block
									// and its type is 132-128 = 4.
									if (data_flac[0] >= 0) {
										sbuff = Integer
												.toBinaryString(data_flac[0]);
									} else {
										sbuff = Integer.toBinaryString(data_flac[0] + 256);
									}
									// top bit marks the last metadata block
									if (sbuff.length() > 7) {
										block_last = true;
										if (data_flac[0] >= 0) {
											box_name_0 = data_flac[0] - 128;
										}else{
											box_name_0 = data_flac[0] + 256 - 128;
										}
									} else {
										if (data_flac[0] >= 0) {
											box_name_0 = data_flac[0];
										}else{
											box_name_0 = data_flac[0] + 256;
										}
									}
									
									switch (box_name_0) {
									// A type-4 block holds comments with little-endian lengths:
									// the vendor length and vendor text, a comment count, then for
									// each comment a length and NAME=value bytes.
									case 4:
										SdLog.put("ok");
										final byte[] buf_size1 = new byte[4];
										in1.read(buf_size1);
										size_string.setLength(0);
										size_string.append(String.format("%02x",
												buf_size1[3]));
										size_string.append(String.format("%02x",
												buf_size1[2]));
										size_string.append(String.format("%02x",
												buf_size1[1]));
										size_string.append(String.format("%02x",
												buf_size1[0]));
										final int box_size_1 = Integer.parseInt(
												size_string.toString(), 16);
										// read adds up the lengths taken from this block. Once it
										// reaches the block length, the loop is cut short by
										// setting ii to box_count, even if the count claims more
										// comments.
										int read = box_size_1 + 8;
										final byte[] buf_head1 = new byte[Math.min(box_size_1, get_file_size)];
										in1.read(buf_head1);
										
										in1.read(buf_size1);
										size_string.setLength(0);
										size_string.append(String.format("%02x",
												buf_size1[3]));
										size_string.append(String.format("%02x",
												buf_size1[2]));
										size_string.append(String.format("%02x",
												buf_size1[1]));
										size_string.append(String.format("%02x",
												buf_size1[0]));
										final int box_count = Integer.parseInt(
												size_string.toString(), 16);
										read = read + 4;
										int ii;
										// Each comment is a 4-byte little-endian length followed
										// by that many bytes, capped at the file length.
										for (ii = 0;ii<box_count;ii++){
											in1.read(data_block_size);
											size_string.setLength(0);
											size_string.append(String.format("%02x",
													data_block_size[3]));
											size_string.append(String.format("%02x",
													data_block_size[2]));
											size_string.append(String.format("%02x",
													data_block_size[1]));
											size_string.append(String.format("%02x",
													data_block_size[0]));
											final int box_size_2 = Integer.parseInt(
													size_string.toString(), 16);
											final byte[] block_data = new byte[Math.min(box_size_2, get_file_size)];
											in1.read(block_data);
											read = read + 4 + box_size_2;
											// A comment is decoded with the platform default
											// charset and split at =. The name is compared without
											// case, and substring drops a fixed-length prefix:
											// ARTIST=Foo with substring(7) gives Foo. A value that
											// itself contains = is kept whole.
											final String block_raw = new String(block_data);
											final String[] block_name = block_raw.split("=");
											if (block_name[0].equalsIgnoreCase("TITLE")) {
												title = block_raw.substring(6);
											}
											if (block_name[0].equalsIgnoreCase("ARTIST")) {
												artist = block_raw.substring(7);
											}
											if (block_name[0].equalsIgnoreCase("ALBUM")) {
												album = block_raw.substring(6);
											}
											if (block_name[0].equalsIgnoreCase("ALBUMARTIST")) {
												album_artist = block_raw.substring(12);
											}
											if (block_name[0].equalsIgnoreCase("GENRE")) {
												genre = block_raw.substring(6);
											}
											if (block_name[0].equalsIgnoreCase("DATE")) {
												era = block_raw.substring(5);
											}
											if (block_name[0].equalsIgnoreCase("TRACKNUMBER")) {
												trkn = block_raw.substring(12);
											}
											if (block_name[0].equalsIgnoreCase("UNSYNCEDLYRICS")) {
												uslt = block_raw.substring(15);
											}
											SdLog.put(block_name[0]);
											
											if(read >= box_size_0){
												ii = box_count;
											}
										}
										break;
		
									default:
										// Other block types are read past by their header length,
										// capped at the file length.
										final byte[] buf_head0 = new byte[Math.min(box_size_0, get_file_size)];
										in1.read(buf_head0);
										break;
									}
								} else {
									block_last = true;
								}
							}
						}
					} else {
						// no_tag is the first three hex digits, fff or ffe for an MPEG frame sync.
						// Audio that starts with a sync or with RIFF, XING or VBRI text gets
						// head_size 1; anything else starts at -1 and is probed further.
						no_tag = tag_1.substring(0, 3);
						SdLog.put(no_tag);
						SdLog.put(tag_1_1);
						if (!no_tag.equalsIgnoreCase("FFF")
								&& !no_tag.equalsIgnoreCase("FFE")
								&& !tag_1_1.equalsIgnoreCase("RIFF")
								&& !tag_1_1.equalsIgnoreCase("XING")
								&& !tag_1_1.equalsIgnoreCase("VBRI")) {
							head_size = -1;
							// a known frame name right after the header means an ID3 header
							if (tag_2_1.equals("02")) {
								// Version 02 uses three-character frame names; 03 and 04 use four.
								// data_plus holds bytes 10 to 15, where the first frame name of a
								// tag without an extended header sits, and a match sets head_size
								// to the marker 2.
								final String flame_test = new String(
										Arrays.copyOfRange(data_plus, 0, 3));
								SdLog.put(flame_test);
								if (flame_test.equalsIgnoreCase("CRA") || flame_test.equalsIgnoreCase("CRM")
										|| flame_test.equalsIgnoreCase("PIC") || flame_test.equalsIgnoreCase("COM")
										|| flame_test.equalsIgnoreCase("EQU") || flame_test.equalsIgnoreCase("ETC")
										|| flame_test.equalsIgnoreCase("GEO") || flame_test.equalsIgnoreCase("IPL")
										|| flame_test.equalsIgnoreCase("LNK") || flame_test.equalsIgnoreCase("MCI")
										|| flame_test.equalsIgnoreCase("MLL") || flame_test.equalsIgnoreCase("CNT")
										|| flame_test.equalsIgnoreCase("POP") || flame_test.equalsIgnoreCase("BUF")
										|| flame_test.equalsIgnoreCase("RVA") || flame_test.equalsIgnoreCase("REV")
										|| flame_test.equalsIgnoreCase("SLT") || flame_test.equalsIgnoreCase("STC")
										|| flame_test.equalsIgnoreCase("TAL") || flame_test.equalsIgnoreCase("TBP")
										|| flame_test.equalsIgnoreCase("TCM") || flame_test.equalsIgnoreCase("TCO")
										|| flame_test.equalsIgnoreCase("TCR") || flame_test.equalsIgnoreCase("TDA")
										|| flame_test.equalsIgnoreCase("TDY") || flame_test.equalsIgnoreCase("TOR")
										|| flame_test.equalsIgnoreCase("TRD") || flame_test.equalsIgnoreCase("TYE")
										|| flame_test.equalsIgnoreCase("TEN") || flame_test.equalsIgnoreCase("TXT")
										|| flame_test.equalsIgnoreCase("TFT") || flame_test.equalsIgnoreCase("TIM")
										|| flame_test.equalsIgnoreCase("TT1") || flame_test.equalsIgnoreCase("TT2")
										|| flame_test.equalsIgnoreCase("TT3") || flame_test.equalsIgnoreCase("TKE")
										|| flame_test.equalsIgnoreCase("TLA") || flame_test.equalsIgnoreCase("TLE")
										|| flame_test.equalsIgnoreCase("TMT") || flame_test.equalsIgnoreCase("TOT")
										|| flame_test.equalsIgnoreCase("TOF") || flame_test.equalsIgnoreCase("TOL")
										|| flame_test.equalsIgnoreCase("TOA") || flame_test.equalsIgnoreCase("TP1")
										|| flame_test.equalsIgnoreCase("TP2") || flame_test.equalsIgnoreCase("TP3")
										|| flame_test.equalsIgnoreCase("TP4") || flame_test.equalsIgnoreCase("TPA")
										|| flame_test.equalsIgnoreCase("TPB") || flame_test.equalsIgnoreCase("TRK")
										|| flame_test.equalsIgnoreCase("TSI") || flame_test.equalsIgnoreCase("TRC")
										|| flame_test.equalsIgnoreCase("TSS") || flame_test.equalsIgnoreCase("TXX")
										|| flame_test.equalsIgnoreCase("UFI") || flame_test.equalsIgnoreCase("ULT")
										|| flame_test.equalsIgnoreCase("WCM") || flame_test.equalsIgnoreCase("WCP")
										|| flame_test.equalsIgnoreCase("WAF") || flame_test.equalsIgnoreCase("WAR")
										|| flame_test.equalsIgnoreCase("WAS") || flame_test.equalsIgnoreCase("WPB")
										|| flame_test.equalsIgnoreCase("WXX")) {
									head_size = 2;
								}
							}
							if (tag_2_1.equals("03")) {
								// The same test for version 03, using the four-character names.
								final String flame_test = new String(
										Arrays.copyOfRange(data_plus, 0, 4));
								SdLog.put(flame_test);
								if (flame_test.equalsIgnoreCase("AENC") || flame_test.equalsIgnoreCase("APIC")
										|| flame_test.equalsIgnoreCase("COMM") || flame_test.equalsIgnoreCase("COMR")
										|| flame_test.equalsIgnoreCase("ENCR") || flame_test.equalsIgnoreCase("EQUA")
										|| flame_test.equalsIgnoreCase("ETCO") || flame_test.equalsIgnoreCase("GEOB")
										|| flame_test.equalsIgnoreCase("GRID") || flame_test.equalsIgnoreCase("IPLS")
										|| flame_test.equalsIgnoreCase("LINK") || flame_test.equalsIgnoreCase("MCDI")
										|| flame_test.equalsIgnoreCase("MLLT") || flame_test.equalsIgnoreCase("OWNE")
										|| flame_test.equalsIgnoreCase("PRIV") || flame_test.equalsIgnoreCase("PCNT")
										|| flame_test.equalsIgnoreCase("POPM") || flame_test.equalsIgnoreCase("POSS")
										|| flame_test.equalsIgnoreCase("RBUF") || flame_test.equalsIgnoreCase("RVAD")
										|| flame_test.equalsIgnoreCase("RVRB") || flame_test.equalsIgnoreCase("SYLT")
										|| flame_test.equalsIgnoreCase("SYTC") || flame_test.equalsIgnoreCase("TALB")
										|| flame_test.equalsIgnoreCase("TBPM") || flame_test.equalsIgnoreCase("TCOM")
										|| flame_test.equalsIgnoreCase("TCON") || flame_test.equalsIgnoreCase("TCOP")
										|| flame_test.equalsIgnoreCase("TDAT") || flame_test.equalsIgnoreCase("TDLY")
										|| flame_test.equalsIgnoreCase("TORY") || flame_test.equalsIgnoreCase("TRDA")
										|| flame_test.equalsIgnoreCase("TYER") || flame_test.equalsIgnoreCase("TENC")
										|| flame_test.equalsIgnoreCase("TEXT") || flame_test.equalsIgnoreCase("TFLT")
										|| flame_test.equalsIgnoreCase("TIME") || flame_test.equalsIgnoreCase("TIT1")
										|| flame_test.equalsIgnoreCase("TIT2") || flame_test.equalsIgnoreCase("TIT3")
										|| flame_test.equalsIgnoreCase("TKEY") || flame_test.equalsIgnoreCase("TLAN")
										|| flame_test.equalsIgnoreCase("TLEN") || flame_test.equalsIgnoreCase("TMED")
										|| flame_test.equalsIgnoreCase("TOAL") || flame_test.equalsIgnoreCase("TOFN")
										|| flame_test.equalsIgnoreCase("TOLY") || flame_test.equalsIgnoreCase("TOPE")
										|| flame_test.equalsIgnoreCase("TOWN") || flame_test.equalsIgnoreCase("TPE1")
										|| flame_test.equalsIgnoreCase("TPE2") || flame_test.equalsIgnoreCase("TPE3")
										|| flame_test.equalsIgnoreCase("TPE4") || flame_test.equalsIgnoreCase("TPOS")
										|| flame_test.equalsIgnoreCase("TPUB") || flame_test.equalsIgnoreCase("TRCK")
										|| flame_test.equalsIgnoreCase("TRSN") || flame_test.equalsIgnoreCase("TRSO")
										|| flame_test.equalsIgnoreCase("TSIZ") || flame_test.equalsIgnoreCase("TSRC")
										|| flame_test.equalsIgnoreCase("TSSE") || flame_test.equalsIgnoreCase("TXXX")
										|| flame_test.equalsIgnoreCase("UFID") || flame_test.equalsIgnoreCase("USER")
										|| flame_test.equalsIgnoreCase("USLT") || flame_test.equalsIgnoreCase("WCOM")
										|| flame_test.equalsIgnoreCase("WCOP") || flame_test.equalsIgnoreCase("WOAF")
										|| flame_test.equalsIgnoreCase("WOAR") || flame_test.equalsIgnoreCase("WAOS")
										|| flame_test.equalsIgnoreCase("WORS") || flame_test.equalsIgnoreCase("WPAY")
										|| flame_test.equalsIgnoreCase("WPUB") || flame_test.equalsIgnoreCase("WXXX")) {
									head_size = 2;
								}
							}
							if (tag_2_1.equals("04")) {
								// The same test for version 04, with its own list of
								// four-character names.
								final String flame_test = new String(
										Arrays.copyOfRange(data_plus, 0, 4));
								SdLog.put(flame_test);
								if (flame_test.equalsIgnoreCase("AENC") || flame_test.equalsIgnoreCase("APIC")
										|| flame_test.equalsIgnoreCase("ASPI") || flame_test.equalsIgnoreCase("COMM")
										|| flame_test.equalsIgnoreCase("COMR") || flame_test.equalsIgnoreCase("ENCR")
										|| flame_test.equalsIgnoreCase("EQU2") || flame_test.equalsIgnoreCase("ETCO")
										|| flame_test.equalsIgnoreCase("GEOB") || flame_test.equalsIgnoreCase("GRID")
										|| flame_test.equalsIgnoreCase("LINK") || flame_test.equalsIgnoreCase("MCDI")
										|| flame_test.equalsIgnoreCase("MLLT") || flame_test.equalsIgnoreCase("OWNE")
										|| flame_test.equalsIgnoreCase("PRIV") || flame_test.equalsIgnoreCase("PCNT")
										|| flame_test.equalsIgnoreCase("POPM") || flame_test.equalsIgnoreCase("POSS")
										|| flame_test.equalsIgnoreCase("RBUF") || flame_test.equalsIgnoreCase("RVA2")
										|| flame_test.equalsIgnoreCase("RVRB") || flame_test.equalsIgnoreCase("SEEK")
										|| flame_test.equalsIgnoreCase("SIGN") || flame_test.equalsIgnoreCase("SYLT")
										|| flame_test.equalsIgnoreCase("SYTC") || flame_test.equalsIgnoreCase("TALB")
										|| flame_test.equalsIgnoreCase("TBPM") || flame_test.equalsIgnoreCase("TCOM")
										|| flame_test.equalsIgnoreCase("TCON") || flame_test.equalsIgnoreCase("TCOP")
										|| flame_test.equalsIgnoreCase("TDEN") || flame_test.equalsIgnoreCase("TDLY")
										|| flame_test.equalsIgnoreCase("TDOR") || flame_test.equalsIgnoreCase("TDRC")
										|| flame_test.equalsIgnoreCase("TDRL") || flame_test.equalsIgnoreCase("TDTG")
										|| flame_test.equalsIgnoreCase("TENC") || flame_test.equalsIgnoreCase("TEXT")
										|| flame_test.equalsIgnoreCase("TFLT") || flame_test.equalsIgnoreCase("TIPL")
										|| flame_test.equalsIgnoreCase("TIT1") || flame_test.equalsIgnoreCase("TIT2")
										|| flame_test.equalsIgnoreCase("TIT3") || flame_test.equalsIgnoreCase("TKEY")
										|| flame_test.equalsIgnoreCase("TLAN") || flame_test.equalsIgnoreCase("TLEN")
										|| flame_test.equalsIgnoreCase("TMCL") || flame_test.equalsIgnoreCase("TMED")
										|| flame_test.equalsIgnoreCase("TMOO") || flame_test.equalsIgnoreCase("TOAL")
										|| flame_test.equalsIgnoreCase("TOFN") || flame_test.equalsIgnoreCase("TOLY")
										|| flame_test.equalsIgnoreCase("TOPE") || flame_test.equalsIgnoreCase("TOWN")
										|| flame_test.equalsIgnoreCase("TPE1") || flame_test.equalsIgnoreCase("TPE2")
										|| flame_test.equalsIgnoreCase("TPE3") || flame_test.equalsIgnoreCase("TPE4")
										|| flame_test.equalsIgnoreCase("TPOS") || flame_test.equalsIgnoreCase("TPRO")
										|| flame_test.equalsIgnoreCase("TPUB") || flame_test.equalsIgnoreCase("TRCK")
										|| flame_test.equalsIgnoreCase("TRSN") || flame_test.equalsIgnoreCase("TRSO")
										|| flame_test.equalsIgnoreCase("TSOA") || flame_test.equalsIgnoreCase("TSOP")
										|| flame_test.equalsIgnoreCase("TSOT") || flame_test.equalsIgnoreCase("TSRC")
										|| flame_test.equalsIgnoreCase("TSSE") || flame_test.equalsIgnoreCase("TSST")
										|| flame_test.equalsIgnoreCase("TXXX") || flame_test.equalsIgnoreCase("UFID")
										|| flame_test.equalsIgnoreCase("USER") || flame_test.equalsIgnoreCase("USLT")
										|| flame_test.equalsIgnoreCase("WCOM") || flame_test.equalsIgnoreCase("WCOP")
										|| flame_test.equalsIgnoreCase("WOAF") || flame_test.equalsIgnoreCase("WOAR")
										|| flame_test.equalsIgnoreCase("WAOS") || flame_test.equalsIgnoreCase("WORS")
										|| flame_test.equalsIgnoreCase("WPAY") || flame_test.equalsIgnoreCase("WPUB")
										|| flame_test.equalsIgnoreCase("WXXX")) {
									head_size = 2;
								}
							}
							SdLog.put(String.valueOf(head_size));
							// The tag is measured as in the ID3 branch even though bytes 0 to 2 do
							// not read ID3, and the measured size replaces the marker 2.
							if (head_size == 2) {
								int i = 0;
								final StringBuilder sb = new StringBuilder();
								final StringBuilder size = new StringBuilder();
								boolean ext_header_f = false;
								while (i < rdata0_size) {
									SdLog.put("ok");
									sb.append(String.format("%02x", data0[i]));
									SdLog.put("ok");
									if (i == 5) {
										final String sbuff_f = Integer.toBinaryString(Integer
												.parseInt(String.format("%02x", data0[i]), 16));
										SdLog.put(sbuff_f);
										if (sbuff_f.startsWith("11")
												|| sbuff_f.startsWith("01")) {
											SdLog.put(sbuff_f);
											SdLog.put("ok");
											ext_header_f = true;
										}
									}
									SdLog.put("ok");
									if (i >= 6 && i <= 9) {
										final String sbuff = Integer.toBinaryString(data0[i]);
										SdLog.put(String.format("%02x", data0[i]));
										SdLog.put(sbuff);
										if (i != 6) {
											switch (sbuff.length()) {
											case 6:
												size.append("0");
												break;
											case 5:
												size.append("00");
												break;
											case 4:
												size.append("000");
												break;
											case 3:
												size.append("0000");
												break;
											case 2:
												size.append("00000");
												break;
											case 1:
												size.append("000000");
												break;
											default:
												break;
											}
										}
										size.append(sbuff);
									}
									i++;
								}
								int ext_size_f = 0;
								if (ext_header_f) {
									SdLog.put("ok");
									final StringBuilder size_f = new StringBuilder();
									// the extended header size follows the 10-byte header, in data_plus
									size_f.append(String.format("%02x", data_plus[0]));
									size_f.append(String.format("%02x", data_plus[1]));
									size_f.append(String.format("%02x", data_plus[2]));
									size_f.append(String.format("%02x", data_plus[3]));
									ext_size_f = Integer.parseInt(size_f.toString(), 16);
								}
								// Same sum as the ID3 branch; ext_size_f again comes from
								// data_plus as a plain 32-bit number.
								head_size = Integer.parseInt(size.toString(), 2) + 10
										+ ext_size_f;
								SdLog.put(String.valueOf(head_size));
							} else {
								SdLog.put(tag_1_2);
								int head_size_offset = 0;
								// When the first five bytes read array, the stream is scanned from
								// byte 0, up to 5000 bytes, for 7d followed by 0a. On a match
								// head_size_offset becomes the index of that 0a, head_size becomes
								// 2, and read_i = 5000 ends the loop; without a match both keep
								// their values.
								if (tag_1_2.equalsIgnoreCase("array")) {
									// skip leading data up to the bytes 7d 0a
									final byte[] search = new byte[1];
									String arr_0 = "";
									String arr_1 = "";
									for (int read_i = 0; read_i < 5000; read_i++) {
										in1.read(search);
										if (arr_1 != null) {
											arr_0 = arr_1;
										}
										arr_1 = String.format("%02x", search[0]);
										SdLog.put(arr_0 + " " + arr_1);
										if (arr_0 != null && arr_0.equalsIgnoreCase("7d")
												&& arr_1 != null
												&& arr_1.equalsIgnoreCase("0a")) {
											head_size_offset = read_i;
											head_size = 2;
											read_i = 5000;
										}
										SdLog.put("ok");
									}
									SdLog.put("ok");
									int i = 0;
									final StringBuilder sb = new StringBuilder();
									final StringBuilder size = new StringBuilder();
									boolean ext_header_f = false;
									SdLog.put("ok");
									// data0 is refilled from the bytes after the 0a, so the ID3
									// and frame-sync tests run on what follows the leading data.
									in1.read(data0);
									final String tag_2_arr = new String(
											Arrays.copyOfRange(data0, 0, 3));
									String tag_3_arr = String.format("%02x", data0[0])
											+ String.format("%02x", data0[1])
											+ String.format("%02x", data0[2])
											+ String.format("%02x", data0[3]);
									final String tag_4_arr = new String(
											Arrays.copyOfRange(data0, 0, 4));
									tag_3_arr = tag_3_arr.substring(0, 3);
									SdLog.put(tag_2_arr);
									SdLog.put(tag_3_arr);
									SdLog.put(tag_4_arr);
									// If those bytes start with ID3, the tag is measured like a
									// header at byte 0, with data0 now holding that header.
									if (tag_2_arr.equalsIgnoreCase("ID3")) {
										SdLog.put("ok");
										while (i < rdata0_size) {
											SdLog.put("ok");
											sb.append(String.format("%02x", data0[i]));
											SdLog.put("ok");
											if (i == 5) {
												final String sbuff_f = Integer.toBinaryString(Integer
														.parseInt(String.format("%02x", data0[i]), 16));
												SdLog.put(sbuff_f);
												if (sbuff_f.startsWith("11")
														|| sbuff_f.startsWith("01")) {
													SdLog.put(sbuff_f);
													SdLog.put("ok");
													ext_header_f = true;
												}
											}
											SdLog.put("ok");
											if (i >= 6 && i <= 9) {
												final String sbuff = Integer.toBinaryString(data0[i]);
												SdLog.put(String.format("%02x", data0[i]));
												SdLog.put(sbuff);
												if (i != 6) {
													switch (sbuff.length()) {
													case 6:
														size.append("0");
														break;
													case 5:
														size.append("00");
														break;
													case 4:
														size.append("000");
														break;
													case 3:
														size.append("0000");
														break;
													case 2:
														size.append("00000");
														break;
													case 1:
														size.append("000000");
														break;
													default:
														break;
													}
												}
												size.append(sbuff);
											}
											i++;
										}
										int ext_size_f = 0;
										if (ext_header_f) {
											SdLog.put("ok");
											final StringBuilder size_f = new StringBuilder();
											// the extended header size follows the header just read
											in1.read(data_plus);
											size_f.append(String.format("%02x", data_plus[0]));
											size_f.append(String.format("%02x", data_plus[1]));
											size_f.append(String.format("%02x", data_plus[2]));
											size_f.append(String.format("%02x", data_plus[3]));
											ext_size_f = Integer.parseInt(size_f.toString(), 16);
										}
										// The leading bytes count toward the header: a 0a at index
										// 99 and a 257-byte tag without an extended header give
										// 257 + 10 + 99 = 366.
										head_size = Integer.parseInt(size.toString(), 2) + 10
												+ ext_size_f + head_size_offset;
										SdLog.put(String.valueOf(head_size));
									} else if (tag_3_arr.equalsIgnoreCase("FFF")
											|| tag_3_arr.equalsIgnoreCase("FFE")
											|| tag_4_arr.equalsIgnoreCase("RIFF")
											|| tag_4_arr.equalsIgnoreCase("XING")
											|| tag_4_arr.equalsIgnoreCase("VBRI")) {
										// A frame sync or RIFF, XING or VBRI text right after the
										// leading data makes its length the header size. Any other
										// start leaves head_size at 2, or at -1 when no 7d 0a was
										// found.
										head_size = head_size_offset;
									}
								}
								SdLog.put(tag_1);
								// When the first two bytes are zero, bytes are read one at a time,
								// up to 5000, until a zero is followed by a nonzero byte. For a
								// file starting 00 00 00 49, that byte is read at read_i 3, so
								// head_size_offset is 2; without one it stays 0.
								if (tag_1.equalsIgnoreCase("0000")) {
									// skip leading zero bytes
									final byte[] search = new byte[1];
									String arr_0 = "";
									String arr_1 = "";
									for (int read_i = 0; read_i < 5000; read_i++) {
										in1.read(search);
										if (arr_1 != null) {
											arr_0 = arr_1;
										}
										arr_1 = String.format("%02x", search[0]);
										SdLog.put(arr_0 + " " + arr_1);
										if (arr_0 != null && arr_0.equalsIgnoreCase("00")
												&& arr_1 != null
												&& !arr_1.equalsIgnoreCase("00")) {
											head_size_offset = read_i - 1;
											read_i = 5000;
										}
										SdLog.put("ok");
									}
									SdLog.put("ok");
									int i = 0;
									final StringBuilder sb = new StringBuilder();
									final StringBuilder size = new StringBuilder();
									boolean ext_header_f = false;
									SdLog.put("ok");
									in1.read(data0);
									// search[0] holds that first nonzero byte, so each signature
									// joins it with the first two or three bytes of the refilled
									// data0.
									final String tag_2_arr = new String(
											Arrays.copyOfRange(search, 0, 1))
											+ new String(Arrays.copyOfRange(data0, 0, 2));
									String tag_3_arr = String.format("%02x", search[0])
											+ String.format("%02x", data0[0])
											+ String.format("%02x", data0[1])
											+ String.format("%02x", data0[2]);
									final String tag_4_arr = new String(
											Arrays.copyOfRange(search, 0, 1))
											+ new String(Arrays.copyOfRange(data0, 0, 3));
									tag_3_arr = tag_3_arr.substring(0, 3);
									SdLog.put(tag_2_arr);
									SdLog.put(tag_3_arr);
									SdLog.put(tag_4_arr);
									if (tag_2_arr.equalsIgnoreCase("ID3")) {
										SdLog.put("ok");
										// header starts one byte earlier, in search[0]
										while (i < 9) {
											SdLog.put("ok");
											sb.append(String.format("%02x", data0[i]));
											SdLog.put("ok");
											// With the header one byte earlier, the flags byte is
											// data0[4] and the size bytes are data0[5] to
											// data0[8], with data0[5] as the unpadded top group.
											if (i == 4) {
												final String sbuff_f = Integer.toBinaryString(Integer
														.parseInt(String.format("%02x", data0[i]), 16));
												SdLog.put(sbuff_f);
												if (sbuff_f.startsWith("11")
														|| sbuff_f.startsWith("01")) {
													SdLog.put(sbuff_f);
													SdLog.put("ok");
													ext_header_f = true;
												}
											}
											SdLog.put("ok");
											if (i >= 5 && i <= 8) {
												final String sbuff = Integer.toBinaryString(data0[i]);
												SdLog.put(String.format("%02x", data0[i]));
												SdLog.put(sbuff);
												if (i != 5) {
													switch (sbuff.length()) {
													case 6:
														size.append("0");
														break;
													case 5:
														size.append("00");
														break;
													case 4:
														size.append("000");
														break;
													case 3:
														size.append("0000");
														break;
													case 2:
														size.append("00000");
														break;
													case 1:
														size.append("000000");
														break;
													default:
														break;
													}
												}
												size.append(sbuff);
											}
											i++;
										}
										int ext_size_f = 0;
										if (ext_header_f) {
											SdLog.put("ok");
											final StringBuilder size_f = new StringBuilder();
											// the header ends at data0[8], so its extended header size starts at data0[9]
											in1.read(data_plus);
											size_f.append(String.format("%02x", data0[9]));
											size_f.append(String.format("%02x", data_plus[0]));
											size_f.append(String.format("%02x", data_plus[1]));
											size_f.append(String.format("%02x", data_plus[2]));
											ext_size_f = Integer.parseInt(size_f.toString(), 16);
										}
										// The same sum as before, with the run of zero bytes added
										// as head_size_offset.
										head_size = Integer.parseInt(size.toString(), 2) + 10
												+ ext_size_f + head_size_offset;
										SdLog.put(String.valueOf(head_size));
									} else if (tag_3_arr.equalsIgnoreCase("FFF")
											|| tag_3_arr.equalsIgnoreCase("FFE")
											|| tag_4_arr.equalsIgnoreCase("RIFF")
											|| tag_4_arr.equalsIgnoreCase("XING")
											|| tag_4_arr.equalsIgnoreCase("VBRI")) {
										// Without an ID3 header after the zeros, a frame sync or
										// RIFF, XING or VBRI text makes the zero run the header
										// size.
										head_size = head_size_offset;
									}
								}
							}
							SdLog.put(String.valueOf(head_size));
						} else {
							head_size = 1;
						}
					}
				}
				SdLog.put("ok");
		} finally {
			in1.close();
		}
		// head_size is the tag size from the ID3 paths, 0 for MP4, FLAC and WMA files without ID3,
		// and 1 for audio that starts with a sync or known text. It is 2 or -1 when the probe
		// finds leading data it cannot resolve, or nothing at all.
		return head_size;
	}

	/**
	 * Removes the two-NUL string and both mark strings from the lyric and stores the result back,
	 * so repeated calls return the same text. A lone NUL is kept, unlike in get_title. Called
	 * before any read, the null fields make this throw NullPointerException.
	 */
	public static String get_lyric() throws IOException {
		uslt = uslt.replace(null_s, "");
		uslt = uslt.replace(bom_s, "");
		uslt = uslt.replace(bom_s2, "");
		return uslt;
	}

	/**
	 * Removing null_s_h after null_s also drops single-NUL text, so an odd number of NULs cannot
	 * leave one behind in the title.
	 */
	public static String get_title() throws IOException {
		title = title.replace(null_s, "");
		title = title.replace(null_s_h, "");
		title = title.replace(bom_s, "");
		title = title.replace(bom_s2, "");
		SdLog.put(title);
		return title;
	}

	/**
	 * Same stripping as get_title, applied to artist and saved back.
	 */
	public static String get_artist() throws IOException {
		artist = artist.replace(null_s, "");
		artist = artist.replace(null_s_h, "");
		artist= artist.replace(bom_s, "");
		artist = artist.replace(bom_s2, "");
		SdLog.put(artist);
		return artist;
	}

	/**
	 * Same stripping as get_title, applied to album and saved back.
	 */
	public static String get_album() throws IOException {
		album= album.replace(null_s, "");
		album = album.replace(null_s_h, "");
		album = album.replace(bom_s, "");
		album = album.replace(bom_s2, "");
		SdLog.put(album);
		return album;
	}

	/**
	 * Same stripping as get_title, applied to album_artist and saved back.
	 */
	public static String get_album_artist() throws IOException {
		album_artist = album_artist.replace(null_s, "");
		album_artist = album_artist.replace(null_s_h, "");
		album_artist = album_artist.replace(bom_s, "");
		album_artist = album_artist.replace(bom_s2, "");
		SdLog.put(album_artist);
		return album_artist;
	}

	/**
	 * Same stripping as get_title, applied to genre and saved back.
	 */
	public static String get_genre() throws IOException {
		genre = genre.replace(null_s, "");
		genre = genre.replace(null_s_h, "");
		genre = genre.replace(bom_s, "");
		genre = genre.replace(bom_s2, "");
		SdLog.put(genre);
		return genre;
	}

	/**
	 * Same stripping as get_title, applied to era and saved back.
	 */
	public static String get_era() throws IOException {
		era = era.replace(null_s, "");
		era = era.replace(null_s_h, "");
		era = era.replace(bom_s, "");
		era = era.replace(bom_s2, "");
		SdLog.put(era);
		return era;
	}

	/**
	 * Like get_lyric, this removes only the two-NUL string and the marks, so a single NUL, such as
	 * one ending an encoding-0 TRCK frame, stays in the track text.
	 */
	public static String get_trkn() throws IOException {
		trkn = trkn.replace(null_s, "");
		trkn = trkn.replace(bom_s, "");
		trkn = trkn.replace(bom_s2, "");
		SdLog.put(trkn);
		return trkn;
	}

	/**
	 * Same stripping as get_trkn, applied to disc and saved back.
	 */
	public static String get_disc() throws IOException {
		disc = disc.replace(null_s, "");
		disc = disc.replace(bom_s, "");
		disc = disc.replace(bom_s2, "");
		SdLog.put(disc);
		return disc;
	}

	/**
	 * Reports whether the latest read took the MP4 branch.
	 */
	public static boolean get_type() throws IOException {
		if (type_m4a) {
			SdLog.put("ok");
		}
		return type_m4a;
	}

	public static int get_length() throws IOException {
		return file_size;
	}

	/**
	 * Returns file_mode from the latest read that set it; the field comment lists its values.
	 */
	public static int get_file_mode() throws IOException {
		SdLog.put(String.valueOf(file_mode));
		return file_mode;
	}
	/**
	 * Searches an MP4 moov body through four nested levels: moov children, udta children, meta
	 * children and ilst items. Each box starts with a 4-byte big-endian size that includes its
	 * 8-byte header, then a 4-byte name, and each level steps from box to box by that size. Item
	 * values go straight into the shared fields and the lyric is returned. _size_0 bounds only the
	 * outer level, and _i stays 0.
	 */
	public static String find_lyric(final byte[] data, final int _size_0)
			throws IOException {
		// none is returned when no lyric item is found, and read stores it as the lyric.
		String lyric_r = "none";
		int _i = 0;

		int find = 0;
		while (find < 9) {
			int _ii = 0;
			// The outer walk stops 8 bytes before _size_0, so the 8-byte header at _ii always lies
			// inside that bound.
			while (_ii < _size_0 - 8) {
				int _size_1;
				final String _name_1 = new String(Arrays.copyOfRange(data, _i
						+ _ii + 4, _i + _ii + 8));
				final StringBuilder b_size_1 = new StringBuilder();
				b_size_1.append(String.format("%02x", data[_i + _ii]));
				b_size_1.append(String.format("%02x", data[_i + _ii + 1]));
				b_size_1.append(String.format("%02x", data[_i + _ii + 2]));
				b_size_1.append(String.format("%02x", data[_i + _ii + 3]));
				_size_1 = Integer.parseInt(b_size_1.toString(), 16);
				SdLog.put(_name_1);
				// A size below 1 ends the current level, so zero padding or a damaged box cannot
				// hold the walk at one offset.
				if (_size_1 < 1) {
					break;
				}

				if (_name_1.equals("udta")) {
					int _iii = 8;
					// udta children start 8 bytes in, past udta's own header.
					while (_iii < _size_1 - 8) {
						int _size_2;
						final String _name_2 = new String(Arrays.copyOfRange(
								data, _i + _ii + _iii + 4, _i + _ii + _iii + 8));
						final StringBuilder b_size_2 = new StringBuilder();
						b_size_2.append(String.format("%02x", data[_i + _ii
								+ _iii]));
						b_size_2.append(String.format("%02x", data[_i + _ii
								+ _iii + 1]));
						b_size_2.append(String.format("%02x", data[_i + _ii
								+ _iii + 2]));
						b_size_2.append(String.format("%02x", data[_i + _ii
								+ _iii + 3]));
						_size_2 = Integer.parseInt(b_size_2.toString(), 16);
						SdLog.put(_name_2);
						if (_size_2 < 1) {
							break;
						}

						if (_name_2.equals("meta")) {
							// meta children start at 12 rather than 8, because meta carries 4
							// version and flag bytes after its header.
							int _iv = 12;
							while (_iv < _size_2 - 8) {
								int _size_3;
								final String _name_3 = new String(
										Arrays.copyOfRange(data, _i + _ii
												+ _iii + _iv + 4, _i + _ii
												+ _iii + _iv + 8));
								final StringBuilder b_size_3 = new StringBuilder();
								b_size_3.append(String.format("%02x", data[_i
										+ _ii + _iii + _iv]));
								b_size_3.append(String.format("%02x", data[_i
										+ _ii + _iii + _iv + 1]));
								b_size_3.append(String.format("%02x", data[_i
										+ _ii + _iii + _iv + 2]));
								b_size_3.append(String.format("%02x", data[_i
										+ _ii + _iii + _iv + 3]));
								_size_3 = Integer.parseInt(b_size_3.toString(),
										16);
								SdLog.put(_name_3);
								if (_size_3 < 1) {
									break;
								}

								// Inside ilst, items start 8 bytes in, and loop_end can stop the
								// item walk early.
								if (_name_3.equals("ilst")) {
									int _v = 8;
									boolean loop_end = false;
									while (_v < _size_3 - 8 && !loop_end) {
										// An item name is split in two: its first byte is compared
										// as hex and the other three as text. The items named A9
										// followed by lyr, nam, ART, alb and day carry the lyric,
										// title, artist, album and year.
										final String _name_4 = new String(
												Arrays.copyOfRange(data, _i
														+ _ii + _iii + _iv
														+ _v + 5,
														_i + _ii + _iii + _iv
																+ _v + 8));
										final String _name_4_1 = String
												.format("%02x",
														data[_i + _ii + _iii
																+ _iv + _v + 4]);

										final StringBuilder b_size_4 = new StringBuilder();
										b_size_4.append(String.format("%02x",
												data[_i + _ii + _iii + _iv
														+ _v]));
										b_size_4.append(String.format("%02x",
												data[_i + _ii + _iii + _iv
														+ _v + 1]));
										b_size_4.append(String.format("%02x",
												data[_i + _ii + _iii + _iv
														+ _v + 2]));
										b_size_4.append(String.format("%02x",
												data[_i + _ii + _iii + _iv
														+ _v + 3]));
										final int _size_4 = Integer.parseInt(
												b_size_4.toString(), 16);
										if ((_name_4_1.equals("A9") || _name_4_1
												.equals("a9"))
												&& (_name_4.equals("lyr") || _name_4
														.equals("LYR"))) {
											find++;
											// Values start 24 bytes into an item, past its 8-byte
											// header, the 8-byte header of the box inside it and 8
											// more bytes. They run to the item end and are decoded
											// as UTF-8.
											lyric_r = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										if ((_name_4_1.equals("A9") || _name_4_1
												.equals("a9"))
												&& (_name_4.equals("nam") || _name_4
														.equals("NAM"))) {
											find++;
											title = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										if ((_name_4_1.equals("A9") || _name_4_1
												.equals("a9"))
												&& (_name_4.equals("art") || _name_4
														.equals("ART"))) {
											find++;
											artist = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										if ((_name_4_1.equals("A9") || _name_4_1
												.equals("a9"))
												&& (_name_4.equals("alb") || _name_4
														.equals("ALB"))) {
											find++;
											album = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										if ((_name_4_1.equals("A9") || _name_4_1
												.equals("a9"))
												&& (_name_4.equals("day") || _name_4
														.equals("DAY"))) {
											find++;
											era = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										// trkn_s parses value bytes 24 to 27, and trkn_sa parses
										// bytes 30, 31, 28 and 29 in that order. Bytes 00 00 00 05
										// 00 0C 00 00 give 5 and 12, so trkn is 5/12; with a total
										// of 0 it is just 5.
										if ((_name_4_1.equals("54") || _name_4_1
												.equals("74"))
												&& (_name_4.equals("rkn") || _name_4
														.equals("RKN"))) {
											find++;
											final StringBuilder b_trkn_s = new StringBuilder();
											int trkn_s;
											int trkn_sa;
											b_trkn_s
													.append(String
															.format("%02x",
																	data[_i
																			+ _ii
																			+ _iii
																			+ _iv
																			+ _v
																			+ 24]));
											b_trkn_s.append(String.format(
													"%02x", data[_i + _ii
															+ _iii + _iv + _v
															+ 25]));
											b_trkn_s.append(String.format(
													"%02x", data[_i + _ii
															+ _iii + _iv + _v
															+ 26]));
											b_trkn_s.append(String.format(
													"%02x", data[_i + _ii
															+ _iii + _iv + _v
															+ 27]));
											SdLog.put(b_trkn_s.toString());
											trkn_s = Integer.parseInt(
													b_trkn_s.toString(), 16);
											final StringBuilder b_trkn_sa = new StringBuilder();
											b_trkn_sa
													.append(String
															.format("%02x",
																	data[_i
																			+ _ii
																			+ _iii
																			+ _iv
																			+ _v
																			+ 30]));
											b_trkn_sa
													.append(String
															.format("%02x",
																	data[_i
																			+ _ii
																			+ _iii
																			+ _iv
																			+ _v
																			+ 31]));
											b_trkn_sa.append(String.format(
													"%02x", data[_i + _ii
															+ _iii + _iv + _v
															+ 28]));
											b_trkn_sa.append(String.format(
													"%02x", data[_i + _ii
															+ _iii + _iv + _v
															+ 29]));
											SdLog.put(b_trkn_sa.toString());

											trkn_sa = Integer.parseInt(
													b_trkn_sa.toString(), 16);
											if (trkn_sa > 0) {
												trkn = String.valueOf(trkn_s)
														+ "/"
														+ String.valueOf(trkn_sa);
											} else {
												trkn = String.valueOf(trkn_s);
											}
										}

										// Items named G or g followed by nre are decoded as UTF-8
										// text into genre.
										if ((_name_4_1.equals("47") || _name_4_1
												.equals("67"))
												&& (_name_4.equals("nre") || _name_4
														.equals("NRE"))) {
											find++;
											genre = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										if ((_name_4_1.equals("47") || _name_4_1
												.equals("67"))
												&& (_name_4.equals("nre") || _name_4
														.equals("NRE"))) {
											find++;
											genre = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}

										// Items named T or t followed by pos are decoded as UTF-8
										// text into disc.
										if ((_name_4_1.equals("54") || _name_4_1
												.equals("74"))
												&& (_name_4.equals("pos") || _name_4
														.equals("POS"))) {
											find++;
											disc = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}
										// A or a followed by ART fills album_artist; the first
										// byte alone keeps this item apart from the A9 artist item
										// above.
										if ((_name_4_1.equals("41") || _name_4_1
												.equals("61"))
												&& (_name_4.equals("art") || _name_4
														.equals("ART"))) {
											find++;
											album_artist = new String(
													Arrays.copyOfRange(data,
															_i + _ii + _iii
																	+ _iv + _v
																	+ 24, _i
																	+ _ii
																	+ _iii
																	+ _iv
																	+ _v
																	+ _size_4),
													"UTF-8");
										}

										// _v moves by the item size; a size below 1 sets loop_end,
										// because adding it would leave _v on the same item.
										_v += _size_4;
										if (_size_4 < 1) {
											loop_end = true;
										}

									}
								}
								_iv += _size_3;
							}
						}
						_iii += _size_2;
					}
				}
				_ii += _size_1;
			}
			find = 10;
		}

		return lyric_r;

	}

	/**
	 * Decodes, re-encodes and compares: bytes that are not valid UTF-8 become replacement
	 * characters that encode differently, so the arrays differ. An empty array gives true, and an
	 * unsupported charset name gives false.
	 */
	public static boolean isUTF8(byte[] src) {

		String tmp;
		byte[] dst;
		boolean result = false;

		try {
			tmp = new String(src, "UTF8");
			dst = tmp.getBytes("UTF8");
			result = Arrays.equals(dst, src);
		} catch (UnsupportedEncodingException e) {
		}

		return result;

	}

	/**
	 * The same round trip for UTF-16LE. An odd length always fails: for 41 00 42 the lone last
	 * byte decodes to a replacement character, which encodes as two bytes, so 4 bytes come back
	 * for 3.
	 */
	public static boolean isUTF16LE(byte[] src) {

		String tmp;
		byte[] dst;
		boolean result = false;

		try {
			tmp = new String(src, "UTF-16LE");
			dst = tmp.getBytes("UTF-16LE");
			result = Arrays.equals(dst, src);
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * The same round trip for UTF-16BE. A leading FE FF passes, because this charset decodes it to
	 * U+FEFF and writes it back unchanged.
	 */
	public static boolean isUTF16BE(byte[] src) {

		String tmp;
		byte[] dst;
		boolean result = false;

		try {
			tmp = new String(src, "UTF-16BE");
			dst = tmp.getBytes("UTF-16BE");
			result = Arrays.equals(dst, src);
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}
}
