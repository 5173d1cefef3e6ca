/*
 * Rewrites the metadata item list of an MP4/M4A file and saves the result as a new file, leaving
 * the audio bytes unchanged. write reads the whole input into memory and builds fresh items
 * through convert and convert_pic. It then walks the top-level boxes up to the first mdat,
 * rebuilding moov, udta, meta and ilst from the inside out with recomputed big-endian sizes, while
 * other boxes are copied verbatim. Because the rebuilt moov changes length, it then uses find_stco
 * to locate each chunk offset table and shifts every entry by the size difference. checkBoxSize
 * guards the sizes both walks step by or slice with, so a box shorter than its header, or one that
 * runs past the buffer, ends the call with an IOException.
 */
package tk2013.mp3_tag_convert_comp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds no fields, so every call works only on its arguments and one instance can be reused.
 */
public class CopyOfBinaryOutput_m4a {
	/**
	 * Output goes to path/raw.mp3, and items of other kinds already in ilst are kept after the new
	 * ones. Only boxes before the first top-level mdat are parsed, so a moov that follows the mdat
	 * is copied unchanged with the rest of the file, and no offsets move.
	 */
	public void write(String input_path, int hd_size, String title, String artist,String album,String genre, String era,int track,Bitmap cover,String lyric,String path) throws IOException{
		// The whole input is held in data, which is sized from fis.available() and filled by the
		// single read inside the try.
		FileInputStream fis = new FileInputStream(input_path); 
		byte[] data = new byte[fis.available()];

		int i=0;
		// These accumulate the rebuilt levels: data_0 holds the top-level boxes, data_1 moov's
		// children, data_2 udta's children and data_3 meta's children. Each starts null, so the
		// first append allocates only the new piece.
		byte[] data_0 = null;
		byte[] data_1 = null;
		byte[] data_2 = null;
		byte[] data_3 = null;
		
		// These hold the byte length of each new item, or 0 when that item is not written, and
		// their sum sizes the item buffer.
		int byte_box_title = 0;
		int byte_box_artist = 0;
		int byte_box_album = 0;
		int byte_box_genre = 0;
		int byte_box_era = 0;
		int byte_box_pic = 0;
		int byte_box_lyric = 0;
		
		byte[] byte_frame_title = null;
		byte[] byte_frame_artist = null;
		byte[] byte_frame_album = null;
		byte[] byte_frame_genre = null;
		byte[] byte_frame_era = null;
		byte[] byte_frame_pic = null;
		byte[] byte_frame_lyric = null;
		
		byte[] cover_byte = null;
		// The cover is re-encoded as JPEG at quality 100, which matches the JPEG type code that
		// convert_pic writes.
		if(cover != null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			cover.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			
			cover_byte = stream.toByteArray();
		}

		byte[] data_edit;

		// The output folder is created first, because FileOutputStream cannot open a file in a
		// folder that does not exist.
		File dir = new File(path + "/");
		if(!dir.exists()){
        	try{
        		dir.mkdirs();
        	}catch(Exception e){
        		
        	}
		}

		// The stream is opened before parsing, so the output file is already created or truncated
		// even if parsing later throws.
		FileOutputStream fos = new FileOutputStream(path + "/" + "raw.mp3");

		try{
			fis.read(data);

			if(title != null && title.length() > 0){
				byte_frame_title = convert("title",title);
				byte_box_title = byte_frame_title.length;
			}

			if(artist != null && artist.length() > 0){
				byte_frame_artist = convert("artist",artist);
				byte_box_artist = byte_frame_artist.length;
			}

			if(album != null && album.length() > 0){
				byte_frame_album = convert("album",album);
				byte_box_album = byte_frame_album.length;
			}

			// A missing or empty genre still builds a "none" item, which is counted in byte_count
			// and put like the others.
			if(genre != null && genre.length() > 0){
				byte_frame_genre = convert("genre",genre);
				byte_box_genre = byte_frame_genre.length;
			}else{
				byte_frame_genre = convert("genre","none");
				byte_box_genre = byte_frame_genre.length;
			}

			// The year is cut to its first four characters, so "abcdef" becomes "abcd", and an
			// empty value becomes null so that no year item is built.
			if(era != null){
				if(era.length() > 4){
					era = era.substring(0,4);
				}
				if(era.length() == 0){
					era = null;
				}
			}

			if(era != null){
				byte_frame_era = convert("year",era);
				byte_box_era = byte_frame_era.length;
			}

			if(cover != null){
				byte_frame_pic = convert_pic(cover_byte);
				byte_box_pic = byte_frame_pic.length;
			}
			
			// The literal "none" counts as no lyric, the same as an empty one.
			if((lyric != null && lyric.length() > 0) && (!lyric.equals("none"))){
				byte_frame_lyric  = convert("lyric",lyric);
				byte_box_lyric = byte_frame_lyric.length;
			}

			// This is the exact sum of the item lengths. The puts below use the same conditions as
			// the builds above, so the buffer ends exactly full. If one condition changes without
			// its twin, put overflows or zero bytes are left inside the list.
			int byte_count = byte_box_title + byte_box_artist + byte_box_album + byte_box_genre + byte_box_era + byte_box_pic + byte_box_lyric;
			ByteBuffer byteBuf_editframe = ByteBuffer.allocate(byte_count);

			if(title != null && title.length() > 0){
				byteBuf_editframe.put(byte_frame_title);
			}
			if(artist != null && artist.length() > 0){
				byteBuf_editframe.put(byte_frame_artist);
			}
			if(album != null && album.length() > 0){
				byteBuf_editframe.put(byte_frame_album);
			}
			if(byte_frame_genre != null){
				byteBuf_editframe.put(byte_frame_genre);
			}
			if(era != null && era.length() > 0){
				byteBuf_editframe.put(byte_frame_era);
			}
			if(cover != null){
				byteBuf_editframe.put(byte_frame_pic);
			}
			if((lyric != null && lyric.length() > 0) && (!lyric.equals("none"))){
				byteBuf_editframe.put(byte_frame_lyric);
			}

			// data_edit holds the new items in the order title, artist, album, genre, year, cover,
			// lyric, ahead of any items kept from the file.
			data_edit = byteBuf_editframe.array();

			// mdat_end flips at the first top-level mdat; the next pass copies everything from
			// there to the end and then leaves the loop.
			boolean mdat_end = false;
			while(true){
				if(!mdat_end){
					// Box sizes are read as four big-endian bytes through a hex string. A size
					// with the top bit set exceeds int, and parseInt then throws
					// NumberFormatException.
					int box_size = 	Integer.parseInt(String.format("%02x",data[i]) + String.format("%02x",data[i+1])
							+ String.format("%02x",data[i+2]) + String.format("%02x",data[i+3]),16);
					String box_name = new String(Arrays.copyOfRange(data,i+4,i+8));

					// moov is rebuilt: its children are collected into data_1, and it is written
					// back with a fresh header.
					if(box_name.equals("moov")){
						// Sizes under 8 or past the buffer end are rejected, so every loop step
						// advances by at least 8 and no slice runs outside data.
						checkBoxSize(box_size, i, data.length);
						int j = 8;
						// Children start right after the 8-byte header.
						while(j < box_size-8){
							int moov_box_size = Integer.parseInt(String.format("%02x",data[i+j]) + String.format("%02x",data[i+j+1])
									+ String.format("%02x",data[i+j+2]) + String.format("%02x",data[i+j+3]),16);
							String moov_box_name = new String(Arrays.copyOfRange(data,i+j+4,i+j+8));
							checkBoxSize(moov_box_size, i+j, data.length);

							// udta is descended into so that its meta can be rebuilt; any other
							// moov child is copied as it stands in the else branch.
							if(moov_box_name.equals("udta")){
								int k = 8;
								while(k < moov_box_size-8){
									int udta_box_size = Integer.parseInt(String.format("%02x",data[i+j+k]) + String.format("%02x",data[i+j+k+1])
											+ String.format("%02x",data[i+j+k+2]) + String.format("%02x",data[i+j+k+3]),16);
									String udta_box_name = new String(Arrays.copyOfRange(data,i+j+k+4,i+j+k+8));
									checkBoxSize(udta_box_size, i+j+k, data.length);

									if(udta_box_name.equals("meta")){
										// meta is a full box: 4 bytes of version and flags follow
										// its header, so its children start at offset 12.
										int l = 12;
										while(l < udta_box_size-8){
											int meta_box_size = Integer.parseInt(String.format("%02x",data[i+j+k+l]) + String.format("%02x",data[i+j+k+l+1])
													+ String.format("%02x",data[i+j+k+l+2]) + String.format("%02x",data[i+j+k+l+3]),16);
											String meta_box_name = new String(Arrays.copyOfRange(data,i+j+k+l+4,i+j+k+l+8));
											checkBoxSize(meta_box_size, i+j+k+l, data.length);

											if(meta_box_name.equals("ilst")){//アイテムリストの編集,data_4に書き換えて連結
												// data_4 starts as a copy of the new items, and the
												// items kept from the file are appended after them.
												ByteBuffer byteBuf_5 = ByteBuffer.allocate(byte_count);
												byteBuf_5.put(data_edit);
												byte[] data_4 = byteBuf_5.array();

												int m = 8;

												while(m < meta_box_size-8){
													int ilst_box_size = Integer.parseInt(String.format("%02x",data[i+j+k+l+m]) + String.format("%02x",data[i+j+k+l+m+1])
															+ String.format("%02x",data[i+j+k+l+m+2]) + String.format("%02x",data[i+j+k+l+m+3]),16);
													String ilst_box_name_char = String.format("%02x",data[i+j+k+l+m+4]);//ボックス名の先頭バイト(16進)
													String ilst_box_name = new String(Arrays.copyOfRange(data,i+j+k+l+m+5,i+j+k+l+m+8));
													checkBoxSize(ilst_box_size, i+j+k+l+m, data.length);

													// Items of the kinds this method writes are dropped,
													// and so are the numeric genre gnre and items whose
													// name matches the last pattern; any other item,
													// such as a track number, is kept. A kind is dropped
													// even when no new value was given for it, so an
													// empty lyric argument removes the file's lyric.
													if(!((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("nam") || ilst_box_name.equals("NAM")))//title
															&& !((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("gen") || ilst_box_name.equals("GEN")))//genre
															&& !((ilst_box_name_char.equals("47") || ilst_box_name_char.equals("67")) && (ilst_box_name.equals("nre") || ilst_box_name.equals("NRE")))//genre
															&& !((ilst_box_name_char.equals("43") || ilst_box_name_char.equals("63")) && (ilst_box_name.equals("ovr") || ilst_box_name.equals("OVR")))//cover
															&& !((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("alb") || ilst_box_name.equals("ALB")))//album
															&& !((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("day") || ilst_box_name.equals("DAY")))//year
															&& !((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("art") || ilst_box_name.equals("ART")))//artist
															&& !((ilst_box_name_char.equals("A9") || ilst_box_name_char.equals("a9")) && (ilst_box_name.equals("lyr") || ilst_box_name.equals("LYR")))//lyric
															&& !((ilst_box_name_char.equals("00")) && (ilst_box_name.equals("000")))
															){

														ByteBuffer byteBuf_4;
														if(data_4 != null){
															byteBuf_4 = ByteBuffer.allocate(data_4.length+ilst_box_size);
															byteBuf_4.put(data_4);
														}else{
															byteBuf_4 = ByteBuffer.allocate(ilst_box_size);
														}
														byteBuf_4.put(Arrays.copyOfRange(data,i+j+k+l+m,i+j+k+l+m+ilst_box_size));
														data_4 = byteBuf_4.array();
													}

													// The walk steps by the child's own size, which was
													// checked above to be at least 8.
													m = m + ilst_box_size;

												}
												
												// ilst is written back as an 8-byte header plus
												// data_4, and its name bytes come from
												// meta_box_name, which is ilst in this branch.
												ByteBuffer byteBuf_3;
												if(data_3 != null){
													byteBuf_3 = ByteBuffer.allocate(data_3.length + 8 + data_4.length);
													byteBuf_3.put(data_3);
												}else{
													byteBuf_3 = ByteBuffer.allocate(data_4.length+8);
												}

												//boxサイズの編集
												int n1 = (int) Math.floor((data_4.length + 8) / (256*256*256));
												int n2 = (int) Math.floor((data_4.length + 8) / (256*256)) - (n1 * 256*256*256);
												int n3 = (int) Math.floor((data_4.length + 8) / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
												int n4 = (data_4.length + 8) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

												// Every term subtracted above is a multiple of 256,
												// so each byte cast keeps the right base-256 digit
												// and b_c holds the size big-endian. For example, a
												// size of 300 becomes 00 00 01 2C.
												byte[] b_c = new byte[4];
												b_c[0] = (byte)n1;
												b_c[1] = (byte)n2;
												b_c[2] = (byte)n3;
												b_c[3] = (byte)n4;

												byte[] box_name_i = meta_box_name.getBytes();
												
												byteBuf_3.put(b_c);
												byteBuf_3.put(box_name_i);
												byteBuf_3.put(data_4);

												data_3 = byteBuf_3.array();
											}
											else{
												// Every other meta child is copied unchanged.
												ByteBuffer byteBuf_3;
												if(data_3 != null){
													byteBuf_3 = ByteBuffer.allocate(data_3.length + meta_box_size);
													byteBuf_3.put(data_3);
												}else{
													byteBuf_3 = ByteBuffer.allocate(meta_box_size);
												}
												byteBuf_3.put(Arrays.copyOfRange(data,i+j+k+l,i+j+k+l+meta_box_size));
												data_3 = byteBuf_3.array();
											}
											
											l = l + meta_box_size;
										}

										// meta is rebuilt with a 12-byte head: the new size, the
										// name from udta_box_name (meta here), and four zero bytes
										// for version and flags, which take the place of the
										// file's own.
										ByteBuffer byteBuf_2;
										if(data_2 != null){
											byteBuf_2 = ByteBuffer.allocate(data_2.length + 8 + 4 + data_3.length);
											byteBuf_2.put(data_2);
										}else{
											byteBuf_2 = ByteBuffer.allocate(data_3.length+12);
										}
										
										//boxサイズの編集
										int n1 = (int) Math.floor((data_3.length + 8 + 4) / (256*256*256));
										int n2 = (int) Math.floor((data_3.length + 8 + 4) / (256*256)) - (n1 * 256*256*256);
										int n3 = (int) Math.floor((data_3.length + 8 + 4) / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
										int n4 = (data_3.length + 8 + 4) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

										byte[] b_l = new byte[4];
										b_l[0] = (byte)n1;
										b_l[1] = (byte)n2;
										b_l[2] = (byte)n3;
										b_l[3] = (byte)n4;

										byte[] box_name_l = udta_box_name.getBytes();
										byte[] version = new byte[4];
										
										byteBuf_2.put(b_l);
										byteBuf_2.put(box_name_l);
										byteBuf_2.put(version);
										byteBuf_2.put(data_3);

										data_2 = byteBuf_2.array();
									}
									else{
										// Every other udta child is copied unchanged.
										ByteBuffer byteBuf_2;
										if(data_2 != null){
											byteBuf_2 = ByteBuffer.allocate(data_2.length + udta_box_size);
											byteBuf_2.put(data_2);
										}else{
											byteBuf_2 = ByteBuffer.allocate(udta_box_size);
										}
										byteBuf_2.put(Arrays.copyOfRange(data,i+j+k,i+j+k+udta_box_size));
										data_2 = byteBuf_2.array();
									}
									
									k = k + udta_box_size;
								}

								// udta is written back with size data_2.length + 8; moov_box_name
								// is udta in this branch.
								ByteBuffer byteBuf_1;
								if(data_1 != null){
									byteBuf_1 = ByteBuffer.allocate(data_1.length + 8 + data_2.length);
									byteBuf_1.put(data_1);
								}else{
									byteBuf_1 = ByteBuffer.allocate(data_2.length+8);
								}

								//boxサイズの編集
								int n1 = (int) Math.floor((data_2.length + 8) / (256*256*256));
								int n2 = (int) Math.floor((data_2.length + 8) / (256*256)) - (n1 * 256*256*256);
								int n3 = (int) Math.floor((data_2.length + 8) / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
								int n4 = (data_2.length + 8) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

								byte[] b_c = new byte[4];
								b_c[0] = (byte)n1;
								b_c[1] = (byte)n2;
								b_c[2] = (byte)n3;
								b_c[3] = (byte)n4;

								byte[] box_name_c = moov_box_name.getBytes();

								byteBuf_1.put(b_c);
								byteBuf_1.put(box_name_c);
								byteBuf_1.put(data_2);

								data_1 = byteBuf_1.array();
							}
							else{//udta以外のmoovの子要素
								ByteBuffer byteBuf_1;
								if(data_1 != null){
									byteBuf_1 = ByteBuffer.allocate(data_1.length + moov_box_size);
									byteBuf_1.put(data_1);
								}else{
									byteBuf_1 = ByteBuffer.allocate(moov_box_size);
								}
								byteBuf_1.put(Arrays.copyOfRange(data,i+j,i+j+moov_box_size));
								data_1 = byteBuf_1.array();
							}

							j = j + moov_box_size;
						}

						//編集したmoovをdata_0に連結
						ByteBuffer byteBuf_0;
						if(data_0 != null){
							byteBuf_0 = ByteBuffer.allocate(data_0.length + 8 + data_1.length);
							byteBuf_0.put(data_0);
						}else{
							byteBuf_0 = ByteBuffer.allocate(data_1.length+8);
						}

						//boxサイズの編集
						int n1 = (int) Math.floor((data_1.length + 8) / (256*256*256));
						int n2 = (int) Math.floor((data_1.length + 8) / (256*256)) - (n1 * 256*256*256);
						int n3 = (int) Math.floor((data_1.length + 8) / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
						int n4 = (data_1.length + 8) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

						// moov's new size is data_1.length + 8. Each nested size above was
						// recomputed the same way, so the chain of sizes from ilst up to moov
						// stays consistent.
						byte[] b_m = new byte[4];
						b_m[0] = (byte)n1;
						b_m[1] = (byte)n2;
						b_m[2] = (byte)n3;
						b_m[3] = (byte)n4;

						byte[] box_name_m = box_name.getBytes();

						byteBuf_0.put(b_m);
						byteBuf_0.put(box_name_m);
						byteBuf_0.put(data_1);

						data_0 = byteBuf_0.array();

						// i advances past the original moov, not the rebuilt one, because i
						// indexes data.
						i = i + box_size;
					}else if(box_name.equals("mdat")){
						// The mdat's size field is not used; the next pass copies from its header
						// to the end of data.
						mdat_end = true;
					}else{
						// Any other top-level box before mdat is copied unchanged.
						checkBoxSize(box_size, i, data.length);
						ByteBuffer byteBuf;
						if(data_0 != null){
							byteBuf = ByteBuffer.allocate(data_0.length+box_size);
							byteBuf.put(data_0);
						}else{
							byteBuf = ByteBuffer.allocate(box_size);
						}
						byteBuf.put(Arrays.copyOfRange(data,i,i+box_size));
						data_0 = byteBuf.array();

						i = i + box_size;
					}
				}else{//moov以降の最後のmdatの部分
					byte[] data_offset;

					// data_0 now holds the final layout: the rebuilt boxes before mdat, followed
					// by the original bytes from the mdat header on.
					ByteBuffer byteBuf_all0 = ByteBuffer.allocate(data_0.length + data.length-i);
					byteBuf_all0.put(data_0);
					byteBuf_all0.put(Arrays.copyOfRange(data, i, data.length));
					data_0 = byteBuf_all0.array();

					//stco_offset_codeの探索
					int stco_i = 0;
					// The search runs on the rebuilt bytes, so the stco position reflects the new
					// layout.
					// Every track's table (stco, or co64 with 8-byte entries) is shifted in turn.
					for(stco_i = find_stco(data_0, 0); stco_i > 0; stco_i = find_stco(data_0, stco_i)){

						//stco_bytesからdec_size 変形後のbox_lengthを取得
						int stco_size = Integer.parseInt(
								String.format("%02x",data_0[stco_i]) + String.format("%02x",data_0[stco_i+1])
								+ String.format("%02x",data_0[stco_i+2]) + String.format("%02x",data_0[stco_i+3])
								,16);
						checkBoxSize(stco_size, stco_i, data_0.length);
						// The fifth byte tells the two tables apart: a 'c' from co64 means 8-byte
						// entries, and an 's' from stco means 4-byte ones.
						int entry = data_0[stco_i+4] == 'c' ? 8 : 4;

						// Every byte from the mdat on moved by the change in total length, so
						// adding edit_delt to each absolute chunk offset keeps it on the same
						// sample data. For example, tags that grow by 50 bytes turn offset 0x1000
						// into 0x1032. When the length is unchanged, the tables are left as they
						// are.
						int edit_delt = data_0.length - data.length;
						if(edit_delt != 0){
							// The rewritten table keeps its length, so the position passed to the
							// next find_stco call still marks where this table sits.
							data_offset = Arrays.copyOfRange(data_0, stco_i,stco_i + stco_size);
							ByteBuffer byteBuf_off = ByteBuffer.allocate(data_offset.length);
							// The first 16 bytes of stco are the 8-byte header, 4 bytes of version and
							// flags, and the 4-byte entry count, and they are kept as they are. Entry
							// l sits at byte 16 + 4*l (16 + 8*l in co64).
							byteBuf_off.put(Arrays.copyOfRange(data_offset,0,16));

							StringBuilder offset_size = new StringBuilder();
							// The entry count is read from bytes 12 to 15.
							offset_size.append(String.format("%02x",data_offset[12]));
							offset_size.append(String.format("%02x",data_offset[13]));
							offset_size.append(String.format("%02x",data_offset[14]));
							offset_size.append(String.format("%02x",data_offset[15]));
							int offset_size_num = Integer.parseInt(offset_size.toString(),16);

							int l = 0;
							while(l < offset_size_num){
								StringBuilder offset_l = new StringBuilder();
								for(int b = 1; b <= entry; b++){
									offset_l.append(String.format("%02x",data_offset[l * entry + b+15]));
								}
								// Parsing through long keeps a 4-byte stco value unsigned. An
								// 8-byte co64 value with its top bit set would exceed long and
								// make parseLong throw.
								long offset_l_num = Long.parseLong(offset_l.toString(), 16) + edit_delt;

								//offset_edit
								byte[] off_c = new byte[entry];
								for(int b = 0; b < entry; b++){
									// The shifts write the new value back big-endian in entry
									// bytes; an stco value that no longer fits in 32 bits keeps
									// only its low four bytes.
									off_c[b] = (byte)(offset_l_num >> (entry - 1 - b) * 8);
								}

								byteBuf_off.put(off_c);

								l++;
							}
							data_offset = byteBuf_off.array();
						
							// The rewritten table is spliced into a same-sized copy of data_0.
							ByteBuffer byteBuf_all = ByteBuffer.allocate(data_0.length);
							byteBuf_all.put(Arrays.copyOfRange(data_0,0,stco_i));
							byteBuf_all.put(data_offset);
							byteBuf_all.put(Arrays.copyOfRange(data_0,stco_i+stco_size,data_0.length));

							data_0 = byteBuf_all.array();
						}
					}
					// The output is written whole in one call, and any error is printed and then
					// rethrown to the caller.
					try{
						fos.write(data_0);
					}catch(Exception e){
						e.printStackTrace();
						throw e;
					}
					break;
				}
			}

			fos.flush();
			// sync asks the system to push the written bytes to the storage device before the
			// stream is closed.
			fos.getFD().sync();
			fos.close();
		}finally{
			// The input is closed whether parsing succeeded or threw.
			fis.close();
		}
	}

	/**
	 * Builds one ilst item: a 4-byte size and a 4-byte item name, then a data box made of its
	 * size, the word data, 8 header bytes and the value. A text item is 24 bytes plus the value,
	 * so the title "abc" gives a 27-byte item that holds a 19-byte data box. A box_name other than
	 * the seven listed leaves the item name as four zero bytes.
	 */
	public byte[] convert(String box_name,String value) throws IOException {
		int s1 = 0;
		int s2 = 0;
		int s3 = 0;
		int s4 = 0;

		if(box_name.equals("title")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("6e",16);
			s3 = Integer.parseInt("61",16);
			s4 = Integer.parseInt("6d",16);
		}

		if(box_name.equals("artist")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("41",16);
			s3 = Integer.parseInt("52",16);
			s4 = Integer.parseInt("54",16);
		}

		if(box_name.equals("album")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("61",16);
			s3 = Integer.parseInt("6c",16);
			s4 = Integer.parseInt("62",16);
		}

		if(box_name.equals("genre")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("67",16);
			s3 = Integer.parseInt("65",16);
			s4 = Integer.parseInt("6e",16);
		}

		if(box_name.equals("year")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("64",16);
			s3 = Integer.parseInt("61",16);
			s4 = Integer.parseInt("79",16);
		}
		
		// track stores the number as 4 big-endian bytes, with 8 zero bytes before and after them
		// in place of the text header, giving a 36-byte item. A value that is not numeric makes
		// parseInt throw.
		if(box_name.equals("track")){
			s1 = Integer.parseInt("74",16);
			s2 = Integer.parseInt("72",16);
			s3 = Integer.parseInt("6b",16);
			s4 = Integer.parseInt("6e",16);
		}
		
		if(box_name.equals("lyric")){
			s1 = Integer.parseInt("a9",16);
			s2 = Integer.parseInt("6c",16);
			s3 = Integer.parseInt("79",16);
			s4 = Integer.parseInt("72",16);
		}

		byte[] name = new byte[4];
		name[0]=(byte)s1;
		name[1]=(byte)s2;
		name[2]=(byte)s3;
		name[3]=(byte)s4;

		byte[] data_name_b = "data".getBytes();

		byte[] data_hd = new byte[8]; //コア情報以外のバイト列
		data_hd[3] = 1; //コア情報＝文字列
		
		byte[] data_hd2 = new byte[8];

		byte[] value_byte;
		
		if(!box_name.equals("track")){
			// When the default charset gives one byte per char, those bytes are used; otherwise
			// the value is encoded as UTF-8. For example, "abc" gives 3 bytes for 3 chars and
			// stays on the first path.
			if(value.getBytes().length == value.length()){//日本語対応
				value_byte = value.getBytes();
			}else{
				value_byte = value.getBytes("UTF-8");
			}
		}else{
			int tr_n1 = (int) Math.floor(Integer.parseInt(value) / (256*256*256));
			int tr_n2 = (int) Math.floor(Integer.parseInt(value) / (256*256)) - (tr_n1 * 256*256*256);
			int tr_n3 = (int) Math.floor(Integer.parseInt(value) / (256)) - (tr_n1 * 256*256*256) - (tr_n2 * 256*256);
			int tr_n4 = (Integer.parseInt(value)) - (tr_n3 * 256*256*256) - (tr_n2 * 256*256) - (tr_n1 * 256);
			byte[] tr_c = new byte[4];
			tr_c[0] = (byte)tr_n1;
			tr_c[1] = (byte)tr_n2;
			tr_c[2] = (byte)tr_n3;
			tr_c[3] = (byte)tr_n4;
			
			value_byte = tr_c;
		}
		
		// data_i is the data box's content without its own 8-byte header, so the data box size
		// written below is data_i + 8.
		int data_i = data_hd.length + value_byte.length;
		if(box_name.equals("track")){
			data_i = data_i+ data_hd2.length;
		}

		//boxサイズの編集
		int d_n1 = (int) Math.floor((data_i + 8) / (256*256*256));
		int d_n2 = (int) Math.floor((data_i + 8) / (256*256)) - (d_n1 * 256*256*256);
		int d_n3 = (int) Math.floor((data_i + 8) / (256)) - (d_n1 * 256*256*256) - (d_n2 * 256*256);
		int d_n4 = (data_i + 8) - (d_n3 * 256*256*256) - (d_n2 * 256*256) - (d_n1 * 256);
		byte[] b_d = new byte[4];
		b_d[0] = (byte)d_n1;
		b_d[1] = (byte)d_n2;
		b_d[2] = (byte)d_n3;
		b_d[3] = (byte)d_n4;

		// The item size counts its own 8-byte header, the data box's 8-byte header, the 8 header
		// bytes and the value, which comes to data_i + 16.
		int c = 4 + b_d.length + data_name_b.length + name.length + value_byte.length + data_hd.length;
		if(box_name.equals("track")){
			c = c + data_hd2.length;
		}

		//boxサイズの編集
		int n1 = (int) Math.floor(c / (256*256*256));
		int n2 = (int) Math.floor(c / (256*256)) - (n1 * 256*256*256);
		int n3 = (int) Math.floor(c / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
		int n4 = (c) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

		byte[] b_c = new byte[4];
		b_c[0] = (byte)n1;
		b_c[1] = (byte)n2;
		b_c[2] = (byte)n3;
		b_c[3] = (byte)n4;

		ByteBuffer byteBuf = ByteBuffer.allocate(c);
		byteBuf.put(b_c);
		byteBuf.put(name);
		byteBuf.put(b_d);
		byteBuf.put(data_name_b);
		if(box_name.equals("track")){
			byteBuf.put(data_hd2);
		}else{
			byteBuf.put(data_hd);
		}
		byteBuf.put(value_byte);

		if(box_name.equals("track")){
			byteBuf.put(data_hd2);
		}

		return byteBuf.array();
	}
	
	/**
	 * Builds the covr item in the same layout as convert, with 13 in the header's fourth byte and
	 * the JPEG bytes as the value. The item is 24 bytes longer than the image, so a 1000-byte JPEG
	 * gives a 1024-byte item.
	 */
	public byte[] convert_pic(byte[] cover_byte) throws IOException {
		String char_name = "covr";//チャンクの名称

		byte[] name = char_name.getBytes();
		byte[] data_name_b = "data".getBytes();//データの名称

		byte[] data_hd = new byte[8]; //コア情報以外のバイト列
		data_hd[3] = 13; //コア情報＝jpeg

		int data_i = data_hd.length + cover_byte.length;

		//boxサイズの編集
		int d_n1 = (int) Math.floor((data_i + 8) / (256*256*256));
		int d_n2 = (int) Math.floor((data_i + 8) / (256*256)) - (d_n1 * 256*256*256);
		int d_n3 = (int) Math.floor((data_i + 8) / (256)) - (d_n1 * 256*256*256) - (d_n2 * 256*256);
		int d_n4 = (data_i + 8) - (d_n3 * 256*256*256) - (d_n2 * 256*256) - (d_n1 * 256);
		byte[] b_d = new byte[4];
		b_d[0] = (byte)d_n1;
		b_d[1] = (byte)d_n2;
		b_d[2] = (byte)d_n3;
		b_d[3] = (byte)d_n4;

		int c = 4 + b_d.length + data_name_b.length + name.length + cover_byte.length + data_hd.length;

		//boxサイズの編集
		int n1 = (int) Math.floor(c / (256*256*256));
		int n2 = (int) Math.floor(c / (256*256)) - (n1 * 256*256*256);
		int n3 = (int) Math.floor(c / (256)) - (n1 * 256*256*256) - (n2 * 256*256);
		int n4 = (c) - (n3 * 256*256*256) - (n2 * 256*256) - (n1 * 256);

		byte[] b_c = new byte[4];
		b_c[0] = (byte)n1;
		b_c[1] = (byte)n2;
		b_c[2] = (byte)n3;
		b_c[3] = (byte)n4;

		ByteBuffer byteBuf = ByteBuffer.allocate(c);
		byteBuf.put(b_c);
		byteBuf.put(name);
		byteBuf.put(b_d);
		byteBuf.put(data_name_b);
		byteBuf.put(data_hd);
		byteBuf.put(cover_byte);

		return byteBuf.array();
	}
	
	/**
	 * Returns the position of the first stco or co64 past after under moov/trak/mdia/minf/stbl
	 * inside the first top-level moov, or 0 when there is none. The outer loop stops only after
	 * that whole moov has been walked.
	 */
	public int find_stco(byte[] data, int after) throws IOException {
		// find doubles as the stop flag for the top-level walk. It is set when a table is found,
		// and again once the first moov has been walked.
		boolean find = false;
		int stco_num = 0;
		int i = 0;
		// Top-level boxes before the moov are stepped over by their checked size.
		while(!find && i < data.length){
			String name_c = new String(Arrays.copyOfRange(data,i+4,i+8));
			StringBuilder b_size = new StringBuilder();
			b_size.append(String.format("%02x",data[i]));
			b_size.append(String.format("%02x",data[i+1]));
			b_size.append(String.format("%02x",data[i+2]));
			b_size.append(String.format("%02x",data[i+3]));
			int size = Integer.parseInt(b_size.toString(),16);
			checkBoxSize(size, i, data.length);

			if(name_c.equals("moov")){
				int j = 8;
				// The walk descends only through trak, mdia, minf and stbl, and steps over any
				// other child by its size.
				while(j < size-8){
					String name_c_moov = new String(Arrays.copyOfRange(data,i+j+4,i+j+8));
					StringBuilder b_size_moov = new StringBuilder();
					b_size_moov.append(String.format("%02x",data[i+j]));
					b_size_moov.append(String.format("%02x",data[i+j+1]));
					b_size_moov.append(String.format("%02x",data[i+j+2]));
					b_size_moov.append(String.format("%02x",data[i+j+3]));
					int size_moov = Integer.parseInt(b_size_moov.toString(),16);
					checkBoxSize(size_moov, i+j, data.length);

					// Each trak is walked in turn, so one call sees the table of every track and
					// keeps the first one past after.
					if(name_c_moov.equals("trak")){
						int k = 8;
						while(k < size_moov-8){
							String name_c_trak = new String(Arrays.copyOfRange(data, i+j+k+4, i+j+k+8));
							StringBuilder b_size_trak = new StringBuilder();
							b_size_trak.append(String.format("%02x", data[i+j+k]));
							b_size_trak.append(String.format("%02x", data[i+j+k+1]));
							b_size_trak.append(String.format("%02x", data[i+j+k+2]));
							b_size_trak.append(String.format("%02x", data[i+j+k+3]));
							int size_trak = Integer.parseInt(b_size_trak.toString(),16);
							checkBoxSize(size_trak, i+j+k, data.length);

							if(name_c_trak.equals("mdia")){
								int l = 8;
								while(l < size_trak-8){
									String name_c_mdia = new String(Arrays.copyOfRange(data, i+j+k+l+4, i+j+k+l+8));
									StringBuilder b_size_mdia = new StringBuilder();
									b_size_mdia.append(String.format("%02x", data[i+j+k+l]));
									b_size_mdia.append(String.format("%02x", data[i+j+k+l+1]));
									b_size_mdia.append(String.format("%02x", data[i+j+k+l+2]));
									b_size_mdia.append(String.format("%02x", data[i+j+k+l+3]));
									int size_mdia = Integer.parseInt(b_size_mdia.toString(),16);
									checkBoxSize(size_mdia, i+j+k+l, data.length);

									if(name_c_mdia.equals("minf")){
										int m = 8;
										while(m < size_mdia-8){
											String name_c_minf = new String(Arrays.copyOfRange(data, i+j+k+l+m+4, i+j+k+l+m+8));
											StringBuilder b_size_minf = new StringBuilder();
											b_size_minf.append(String.format("%02x", data[i+j+k+l+m]));
											b_size_minf.append(String.format("%02x", data[i+j+k+l+m+1]));
											b_size_minf.append(String.format("%02x", data[i+j+k+l+m+2]));
											b_size_minf.append(String.format("%02x", data[i+j+k+l+m+3]));
											int size_minf = Integer.parseInt(b_size_minf.toString(),16);
											checkBoxSize(size_minf, i+j+k+l+m, data.length);

											if(name_c_minf.equals("stbl")){
												int n = 8;
												while(n < size_minf-8){
													String name_c_stbl = new String(Arrays.copyOfRange(data, i+j+k+l+m+n+4, i+j+k+l+m+n+8));
													StringBuilder b_size_stbl = new StringBuilder();
													b_size_stbl.append(String.format("%02x", data[i+j+k+l+m+n]));
													b_size_stbl.append(String.format("%02x", data[i+j+k+l+m+n+1]));
													b_size_stbl.append(String.format("%02x", data[i+j+k+l+m+n+2]));
													b_size_stbl.append(String.format("%02x", data[i+j+k+l+m+n+3]));
													int size_stbl = Integer.parseInt(b_size_stbl.toString(),16);
													checkBoxSize(size_stbl, i+j+k+l+m+n, data.length);

													// The strict greater-than makes repeated calls move
													// forward: passing the last position found returns
													// the next table. A result of 0 ends write's loop,
													// since no nested table can start at 0. The !find
													// test keeps the first match while later ones are
													// passed over.
													if((name_c_stbl.equals("stco") || name_c_stbl.equals("co64")) && !find && i+j+k+l+m+n > after){
														find = true;
														stco_num = i+j+k+l+m+n;
													}

													n = n+size_stbl;
												}
											}
											m = m + size_minf;
										}
									}
									l = l + size_mdia;
								}
							}
							k = k + size_trak;
						}
					}
					j = j + size_moov;
				}
				// only this moov is searched, so the boxes after it (an mdat of size 0) are not read
				find = true;
			}
			i = i + size;
		}
		return stco_num;
	}

	/**
	 * Requires the box to hold at least its 8-byte header and to end within length. For example,
	 * size 20 at offset 90 of a 100-byte buffer fails, because only 10 bytes remain.
	 */
	private static void checkBoxSize(int size, int offset, int length) throws IOException {
		if(size < 8 || size > length - offset){
			throw new IOException("invalid box size: " + size + " at " + offset);
		}
	}
}
