/*
 * Rewrites the tags of a FLAC file into a new file. It copies the stream marker, walks the
 * metadata blocks one at a time, then copies the audio frames in large chunks. The Vorbis comment
 * block is rebuilt from entries made by convert, each a length-prefixed KEY=value; old entries for
 * those eight keys are dropped and all others are kept. Picture blocks are kept, replaced by the
 * given cover, or removed. When the last metadata block arrives and no comment or picture block
 * has been written, write puts one in ahead of it, so the last-block flag stays on the final
 * block; the local flags block_last, block_4 and block_6 carry this state from block to block.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds no fields, so every call to write or convert works only on its arguments and locals.
 */
public class BinaryOutput_flac {

	/**
	 * Reads fileName and writes the retagged copy to path/raw.mp3, returning true once the output
	 * has been flushed, synced and closed. A read, write or length-check failure surfaces as
	 * IOException. album_art is stored under ALBUMARTIST, del_art removes pictures, and
	 * same_artwork keeps the existing picture bytes even when a cover is given. progressDialog may
	 * be null.
	 */
	public boolean write(ProgressDialog progressDialog, String fileName, int head_flac, String title, String artist, String album, String album_art, String genre, String era, String track, Bitmap cover, byte[] cover_bytes, String lyric, boolean del_art, String path, int file_size, boolean same_artwork, int e_enc) throws IOException {

		FileInputStream input = new FileInputStream(fileName);
		
		// Taken as the file size and used only as the denominator of the progress figure.
		double fsize = input.available();
		
		byte[] head_bytes = new byte[4];
		byte[] block_size_bytes = new byte[4];
		
		byte[] magic = {(byte)102, (byte)76, (byte)97, (byte)67};
		
		// The Bitmap is compressed to JPEG at quality 100 only when no ready bytes were passed.
		// This keeps cover_bytes non-null whenever cover is non-null, which the picture-block
		// writers below rely on.
		if (cover != null && cover_bytes == null) {
			ByteArrayOutputStream cover_stream = new ByteArrayOutputStream();
			cover.compress(Bitmap.CompressFormat.JPEG, 100, cover_stream);
			cover_bytes = cover_stream.toByteArray();
		}
		
		SdLog.put("ok");
		
	    // A mkdirs failure is swallowed here. A directory that could not be created then shows up
	    // as FileNotFoundException from the FileOutputStream below.
	    File appDir = new File(path + "/");
	    if (!appDir.exists()) {
	        try {
	            appDir.mkdirs();
	        }
	        catch(Exception e) {
	        	
	        }
		}
	    
		// Output always goes to raw.mp3 inside path, replacing any earlier file of that name.
		FileOutputStream output = new FileOutputStream(path + "/raw.mp3");

		
		SdLog.put("ok");

		// block_last switches the loop from metadata handling to audio copying. block_4 and
		// block_6 record whether a comment or a picture block is already in the output.
		boolean block_last = false;
		int len_body_read = 0;
		boolean block_4 = false;
		boolean block_6 = false;
		
		SdLog.put("ok");

		int meta_block_count = 0;
		
		
		byte[] byte_frame_title = null;
		byte[] byte_frame_artist = null;
		byte[] byte_frame_album = null;
		byte[] byte_frame_album_art = null;
		byte[] byte_frame_genre = null;
		byte[] byte_frame_era = null;
		byte[] byte_frame_track = null;
		byte[] byte_frame_lyric = null;
		
		// Audio is copied in chunks of 2,048,000 bytes.
		int buf_size = 2560 * 800;
		double loaded = 0;
		
		int i;
		int est = 0;
		
		// Title is converted even when empty, so every rebuilt comment block carries a TITLE
		// entry. A null title is concatenated as the text null.
		byte_frame_title = convert("title", title, e_enc);
		
		SdLog.put("ok");
		
		if ( artist != null && ! artist.equals("") ) {
			byte_frame_artist = convert("artist", artist, e_enc);
		}
		
		if ( album != null && ! album.equals("") ) {
			byte_frame_album = convert("album", album, e_enc);
		}
		
		if ( album_art != null && ! album_art.equals("") ) {
			byte_frame_album_art = convert("album_art", album_art, e_enc);
		}

		if ( genre != null && ! genre.equals("") ) {
			byte_frame_genre = convert("genre", genre, e_enc);
		}

		
		// era is cut to its first four characters and an empty string becomes null, so the DATE
		// entry holds at most four characters; "abcdef" would become "abcd".
		if (era != null) {
			if (era.length() > 4) {
				era = era.substring(0, 4);
			}
			if (era.length() == 0) {
				era = null;
			}
		}

		
		SdLog.put("ok");

		if ( era != null && ! era.equals("") ) {
			byte_frame_era = convert("year", era, e_enc);
		}

		if ( track != null && ! track.equals("") ) {
			byte_frame_track = convert("track", String.valueOf(track), e_enc);
		}

		SdLog.put("ok");

		// The same three-part test is repeated where the lyric entry is appended. It must stay
		// identical there, or byte_frame_lyric could be null when it is used.
		if ( lyric != null && lyric.length() >0 && ! lyric.equals("none") ) {
			byte_frame_lyric = convert("lyric", lyric, e_enc);
		}
		
		SdLog.put("ok");
		
		// ファイルを読み込む
	    try {
        	
        	
        	// The first four bytes of the input are copied unchanged before block parsing starts.
        	input.read(head_bytes);
	    	output.write(head_bytes);
	    	SdLog.put("ok");
	    	
	    	StringBuilder size_string = new StringBuilder();
	    	
	    	boolean end = false;
	    	// Each pass handles either one metadata block or, once block_last is set, one chunk of
	    	// audio. The loop is left through the break on end of input.
	    	while (! end) {
	        	if (block_last == true) {
	        		// 音ファイルの読み込み
	        		byte[] buf_body = new byte[buf_size];
	        		SdLog.put("ok");
	            	// A return of -1 from read means the audio has been copied completely.
	            	len_body_read = input.read(buf_body);
	            	if (len_body_read == -1) {
	            		break;
	            	}
	        		
	            			SdLog.put(String.valueOf(buf_body.length));
	            			SdLog.put(String.valueOf(len_body_read));

	            			est += len_body_read;
            				// 音ファイル書き込み
	     	    	        output.write(buf_body, 0, len_body_read);
             			// loaded grows by the full buf_size even when the final read was shorter.
             			// The cap below therefore keeps the value from overshooting.
             			loaded += buf_size;
             			// This is loaded * 50 / fsize. With fsize 10,240,000, the first chunk
             			// gives 2,048,000 * 50 / 10,240,000 = 10. After five chunks it would be
             			// 50, so this method never reports more than 49.
             			double degree = loaded / 1000.00 * 100.00 / (fsize / 1000.00 * 2.00);

             			if ((int) Math.round(degree) > 49) {
             				degree = 49;
             			}
             			
             			SdLog.put(String.valueOf((int) Math.round(degree)));
             			
             			if (progressDialog != null) {
             				progressDialog.setProgress((int)(Math.round(degree)));
             			}

	        		
	        	} else {
	        		// ヘッダーの読み込み
		         	int len_head_read = input.read(head_bytes);
		         	// End of input where a header is expected also sets block_last. The next pass
		         	// then reads -1 from the body and stops.
		         	if (len_head_read == -1) {
		         		block_last = true;
		         	} else {
		         		SdLog.put("ok");
		         	
		         
		         		// ブロックサイズ（ヘッダー部分）の読み込み
		        		size_string.setLength(0);    
		                // Bytes 1 to 3 hold the block length big-endian. Hex-formatting each byte
		                // and parsing the result gives that length; for example, 00 01 2C becomes
		                // "00012c", which is 300.
		                size_string.append(String.format("%02x", head_bytes[1]));
		                size_string.append(String.format("%02x", head_bytes[2]));
		                size_string.append(String.format("%02x", head_bytes[3]));
		                SdLog.put(size_string.toString());
		                int box_size_0 = Integer.parseInt(size_string.toString(), 16);
		                
		                
		                // ブロックタイプ
		                int box_name_0 = 0;
		                
		                String sbuff;
		                
		                // head_bytes[0] is a signed byte, so 256 is added to negatives to get 0 to
		                // 255. An eight-digit binary string means the top bit is set, which marks
		                // the last metadata block, and removing 128 leaves the type. Example: 0x84
		                // reads as -124, becomes 132, "10000100" has eight digits, so block_last
		                // is set and the type is 4.
		                if (head_bytes[0] >= 0) {
		                	sbuff = Integer.toBinaryString((int)head_bytes[0]);
		                } else {
		                	sbuff = Integer.toBinaryString((int)head_bytes[0] + 256);
		                }
		                
	                	if (sbuff.length() > 7) {
	                		block_last = true;
			        		if (head_bytes[0] >= 0) {
			        			box_name_0 = head_bytes[0] - 128;
			        		} else {
			        			box_name_0 = head_bytes[0] + 256 - 128;
			        		}
	                		SdLog.put("last");
	                	} else {
	    	                if (head_bytes[0] >= 0) {
	    	                	box_name_0 = head_bytes[0];
	    	                } else {
	    	                	box_name_0 = head_bytes[0] + 256;
	    	                }
	                	}
		                
		        		ByteBuffer byteBuf_1;
		        		byte[] data_1;
		        		
		        		ByteBuffer byteBuf_2;
		        		byte[] data_2;


		                // Type 4 is the comment block and type 6 the picture block. Every other
		                // type falls to default and is copied through.
		                switch (box_name_0) {
		                	case 4: {
				        		SdLog.put("タグデータ");
		                		
		        				meta_block_count = 0;
		        				
		        				// A comment block that is itself the last block gets a new picture
		        				// block written in front of it when no picture has been seen,
		        				// pictures are not being deleted and a cover is given. The
		        				// inserted header byte is a plain 6 without the last flag, because
		        				// the comment block written later keeps head_bytes[0] with that
		        				// flag.
		        				if (block_last == true && block_6 == false && del_art == false &&  cover != null) {
		        					
		        					byte[] buf_block6 = {(byte)6};
		        					
		        					byte[] buf_image_type = {(byte)0, (byte)0, (byte)0, (byte)3};
		        					byte[] buf_image_comm = {(byte)0, (byte)0, (byte)0, (byte)10, (byte)105, (byte)109, (byte)97, (byte)103, (byte)101, (byte)47, (byte)106, (byte)112, (byte)101, (byte)103};
		        					byte[] buf_image_size = {(byte)0, (byte)0, (byte)0, (byte)0};
		        					int char_n;
		        					int im_n1, im_n2, im_n3, im_n4;
		        					
		        					// char_n is split into four big-endian bytes, worked here for
		        					// values below 16777216, where im_n1 is 0. For 70000: im_n2 =
		        					// 1, im_n3 = 273 - 256 = 17, im_n4 = 70000 - 65536 - 4352 =
		        					// 112, giving 00 01 11 70.
		        					char_n = cover_bytes.length;
		        					im_n1 = (int)Math.floor( (double)char_n / 16777216);
		        					im_n2 = (int)Math.floor( (double)char_n / 65536) - (im_n1 * 256 * 256 * 256);
		        					im_n3 = (int)Math.floor( (double)char_n / 256) - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 * 256);
		        					im_n4 = char_n - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 *256) - (im_n3 * 256);
		        					byte[] num_bytes = {(byte)im_n1, (byte)im_n2, (byte)im_n3, (byte)im_n4};
		        					
		        					// The fixed part is 4 type bytes, the 14-byte table written
		        					// twice (28), four 4-byte zero fields (16) and the 4-byte
		        					// cover length. The payload is therefore 52 plus the cover
		        					// size, so a 1000-byte cover gives 1052.
		        					int block_length = buf_image_type.length + (buf_image_comm.length * 2) + (buf_image_size.length * 4) + num_bytes.length + cover_bytes.length;
		        					
		        					int b6_n1, b6_n2, b6_n3;
		        					
		        					// The 24-bit block length goes out big-endian. 1052 gives
		        					// b6_n1 = 0, b6_n2 = 4 and b6_n3 = 1052 - 1024 = 28, that is
		        					// 00 04 1C.
		        					b6_n1 = (int)Math.floor( (double)block_length / 65536);
		        					b6_n2 = (int)Math.floor( (double)block_length / 256) - (b6_n1 * 256 * 256);
		        					b6_n3 = (int)Math.floor( (double)block_length) - (b6_n1 * 256 * 256) - (b6_n2 * 256);
		        					byte[] block6_size = {(byte)b6_n1, (byte)b6_n2, (byte)b6_n3};
		        					
		        			     	// Write order: header byte, 3-byte length, type field, the
		        			     	// table twice, four zero fields, cover length, then the cover
		        			     	// bytes. The whole picture block is written before the comment
		        			     	// block's header, so the output has only one block flagged
		        			     	// last.
		        			     	output.write(buf_block6);
		        			     	output.write(block6_size);
		        					output.write(buf_image_type);
		        					output.write(buf_image_comm);
		        					output.write(buf_image_comm);
		        					output.write(buf_image_size);
		        					output.write(buf_image_size);
		        					output.write(buf_image_size);
		        					output.write(buf_image_size);
		        				    output.write(num_bytes);
		        				    output.write(cover_bytes);
		        				}
		        				
		        				SdLog.put("ok");
		        				
		        				// The original comment block starts with a vendor length stored
		        				// little-endian. That is why the hex string is built from byte 3
		        				// down to byte 0; bytes 08 00 00 00 give 8.
		        				byte[] buf_size1 = new byte[4];
		        				
		        				input.read(buf_size1);
		        		        int read2 = 4;
		        				
		        				size_string.setLength(0);    
		        		                size_string.append(String.format("%02x", buf_size1[3]));
		        		                size_string.append(String.format("%02x", buf_size1[2]));
		        		                size_string.append(String.format("%02x", buf_size1[1]));
		        		                size_string.append(String.format("%02x", buf_size1[0]));
		        				long box_size_1_raw = Long.parseLong(size_string.toString(), 16);
		        				// read2 counts the bytes consumed from this block. A vendor length
		        				// larger than what remains of box_size_0 aborts the whole write
		        				// with IOException before an oversized array is allocated.
		        				if (box_size_1_raw > box_size_0 - read2) {
		        					throw new IOException("Invalid vendor length: " + box_size_1_raw);
		        				}
		        				int box_size_1 = (int) box_size_1_raw;
		        				
		        				read2 += box_size_1;
		        				
		        				byte[] buf_head1 = new byte[box_size_1];
		        				
		        				input.read(buf_head1);
		        				
		        				// data_1 keeps the original vendor length and vendor bytes
		        				// unchanged, and the rebuilt block reuses them.
		        				byteBuf_1 = ByteBuffer.allocate(buf_size1.length + buf_head1.length);
		        				byteBuf_1.put(buf_size1);
		        				byteBuf_1.put(buf_head1);
		        				data_1 = byteBuf_1.array();
		        				
		        				SdLog.put("ok");
		        				// The 4-byte buffer is reused for the entry count, also
		        				// little-endian. The count bounds the loop below and is checked
		        				// only against box_size_0.
		        				input.read(buf_size1);
		        				read2 += 4;
		
		        				
		        				SdLog.put("ok");
		
		        				size_string.setLength(0);    
		        		                size_string.append(String.format("%02x", buf_size1[3]));
		        		                size_string.append(String.format("%02x", buf_size1[2]));
		        		                size_string.append(String.format("%02x", buf_size1[1]));
		        		                size_string.append(String.format("%02x", buf_size1[0]));
		                                long box_count_raw = Long.parseLong(size_string.toString(), 16);
		                                if (box_count_raw > box_size_0) {
		                                	throw new IOException("Invalid comment count: " + box_count_raw);
		                                }
		                                int box_count = (int) box_count_raw;
		        				
		        				SdLog.put("ok");
		        				
		        				// data_2 collects the new entries, with title always first because
		        				// byte_frame_title is always built. meta_block_count tracks how
		        				// many entries data_2 holds, so the count field can be rewritten.
		        				byteBuf_2 = ByteBuffer.allocate(byte_frame_title.length);
		        				byteBuf_2.put(byte_frame_title);
		        				
		        				data_2 = byteBuf_2.array();
		        				
		        				meta_block_count += 1;
		        				
		        				((Buffer) byteBuf_2).clear();
		        				
		        				SdLog.put("ok");
		        				
		        				// Each optional field is appended by allocating a buffer of the
		        				// combined size and copying the old data_2 plus the new entry.
		        				// data_2 therefore stays an exact-size array, and the order of
		        				// these steps fixes the order of entries in the output.
		        				if (byte_frame_artist != null) {
		        					SdLog.put("ok");
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_artist.length);
		        					SdLog.put("ok");
		        					byteBuf_2.put(data_2);
		        					SdLog.put("ok");
		        					byteBuf_2.put(byte_frame_artist);
		        					
		        					SdLog.put("ok");
		        					
		        					data_2 = byteBuf_2.array();
		        					
		        					SdLog.put("ok");
		        					
		        					meta_block_count += 1;
		        				}
		
		        				SdLog.put("ok");
		        				
		        				if (byte_frame_album != null) {
		        					
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_album);
		        					data_2 = byteBuf_2.array();
		        					
		        					meta_block_count += 1;
		        				}
		
		        				SdLog.put("ok");
		        				
		        				if (byte_frame_album_art != null) {
		        					
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album_art.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_album_art);
		        					data_2 = byteBuf_2.array();
		        					
		        					meta_block_count += 1;
		        				}
		
		        				if (byte_frame_genre != null) {
		        					
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_genre.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_genre);
		        					
		        					data_2 = byteBuf_2.array();
		
		        					meta_block_count += 1;
		        				}
		
		        				if (byte_frame_era != null) {
		    						
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_era.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_era);
		        					data_2 = byteBuf_2.array();
		
		        					meta_block_count += 1;
		        				}
		        				
		        				if (byte_frame_track != null) {
		
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_track.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_track);
		        					data_2 = byteBuf_2.array();
		        					
		        					meta_block_count += 1;
		        				}
		
		        				// This repeats the condition under which byte_frame_lyric was
		        				// built, so that array is non-null whenever this branch runs.
		        				if (lyric != null && lyric.length() >0 && ! lyric.equals("none")) {
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_lyric.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(byte_frame_lyric);
		        					data_2 = byteBuf_2.array();
		
		        					meta_block_count += 1;
		        				}
		        				
		        				SdLog.put("ok");
		
		                        // Walks the original entries, each a little-endian 4-byte length
		                        // followed by that many bytes. read2 is updated so that each bound
		                        // check knows how much of the block is left.
		                        for(i=0; i<box_count; i++) {
		        					
		        					input.read(block_size_bytes);
		        					read2 += 4;
		        					
		                                        size_string.setLength(0);        
		        		                size_string.append(String.format("%02x", block_size_bytes[3]));
		        		                size_string.append(String.format("%02x", block_size_bytes[2]));
		        		                size_string.append(String.format("%02x", block_size_bytes[1]));
		        		                size_string.append(String.format("%02x", block_size_bytes[0]));
		        				long box_size_2_raw = Long.parseLong(size_string.toString(), 16);
		        				if (box_size_2_raw > box_size_0 - read2) {
		        					throw new IOException("Invalid comment length: " + box_size_2_raw);
		        				}
		        				int box_size_2 = (int) box_size_2_raw;
		        				
		        				read2 += box_size_2;
		        				
		        		        byte[] block_data = new byte[box_size_2];
		        		        
		        				input.read(block_data);
		        				String block_raw = new String(block_data);
		        				// Only the text before the first '=' counts as the name. An entry
		        				// with no '=' keeps its whole text as the name.
		        				String[] block_name = block_raw.split("=");
		                        
		                        // Entries whose name matches one of the eight keys convert
		                        // produces, ignoring case, are dropped: either a fresh entry was
		                        // added above, or the field was given empty, which removes it.
		                        // Every other entry is copied with its original length bytes.
		                        if (! block_name[0].equalsIgnoreCase("TITLE") &&
		                        		! block_name[0].equalsIgnoreCase("ARTIST") &&
		                        		! block_name[0].equalsIgnoreCase("ALBUM") &&
		                        		! block_name[0].equalsIgnoreCase("ALBUMARTIST") &&
		                        		! block_name[0].equalsIgnoreCase("GENRE") &&
		                        		! block_name[0].equalsIgnoreCase("DATE") &&
		                        		! block_name[0].equalsIgnoreCase("TRACKNUMBER") &&
		                        		! block_name[0].equalsIgnoreCase("UNSYNCEDLYRICS")) {
		                        	
		        					byteBuf_2 = ByteBuffer.allocate(data_2.length + block_size_bytes.length + block_data.length);
		        					byteBuf_2.put(data_2);
		        					byteBuf_2.put(block_size_bytes);
					                byteBuf_2.put(block_data);
		        					data_2 = byteBuf_2.array();
		        					
		        					meta_block_count += 1;
		                        }
		                        
		                        // Stops once the declared block size has been consumed, even if
		                        // box_count promised more entries.
		                        if (read2 >= box_size_0)  {
		                        	break;
		                        }
		        				
		        				}
		                        
		                        SdLog.put("ok");
		        				
		        				int n1, n2, n3, n4;
		        				
		        				// The entry count is written little-endian, with n4 first. With 9
		        				// entries, n1, n2 and n3 are 0 and n4 is 9, so the bytes are 09 00
		        				// 00 00.
		        				n1 = (int)Math.floor( (double)meta_block_count / 16777216);
		        				n2 = (int)Math.floor( (double)meta_block_count / 65536) - (n1 * 256 * 256 * 256);
		        				n3 = (int)Math.floor( (double)meta_block_count / 256) - (n1 * 256 * 256 * 256) - (n2 * 256 * 256);
		        				n4 = meta_block_count - (n1 * 256 * 256 * 256) - (n2 * 256 *256) - (n3 * 256);
		        				byte[] block_num_bytes = {(byte)n4, (byte)n3, (byte)n2, (byte)n1};
		        				
		        				// The length covers the vendor part, the count and the entries.
		        				// For example, a 12-byte data_1 and a 150-byte data_2 give 166.
		        				int block_length = data_1.length + block_num_bytes.length + data_2.length;
		                        
		        				SdLog.put("ok");
		        				
		        				int bn1, bn2, bn3;
		        				
		        				// The 24-bit length is big-endian like the block header, unlike
		        				// the little-endian fields inside; 166 gives 00 00 A6. The header
		        				// byte written first is head_bytes[0], so type 4 and any last flag
		        				// carry over.
		        				bn1 = (int)Math.floor( (double)block_length / 65536);
		        				bn2 = (int)Math.floor( (double)block_length / 256) - (bn1 * 256 * 256);
		        				bn3 = (int)Math.floor( (double)block_length) - (bn1 * 256 * 256) - (bn2 * 256);
		        				byte[] block4_size = {(byte)bn1, (byte)bn2, (byte)bn3};
		                        
				            	// 音ファイル書き込み
		        				output.write(head_bytes[0]);
		        				output.write(block4_size);
		        			    output.write(data_1);
		         			    output.write(block_num_bytes);
		         			    output.write(data_2);
		                        
		        				// Tells the picture and default branches not to insert another
		        				// comment block.
		        				block_4 = true;
		                        
		        				SdLog.put("ok");
		
		        				break;
		                	}
		                		
		                	case 6: {
				        		SdLog.put("画像データ");
		        				
				        		// When a picture block is the last block and no comment block came
				        		// before it, a comment block is written ahead of it. That block
				        		// has header byte 4 and no last flag, so the picture remains the
				        		// last block.
				        		if (block_last == true && block_4 == false) {
		        					block_4 = true;
				        			byte[] buf_block4 = {(byte)4};
		        					// A fresh comment block has no vendor to reuse. data_1 is
		        					// therefore a little-endian length of 17 followed by the 17
		        					// bytes of buf_head1_4.
		        					byte[] buf_size1_4 = {(byte)17, (byte)0, (byte)0, (byte)0};
				        			byte[] buf_head1_4 = {(byte)84, (byte)75, (byte)32, (byte)77, (byte)117, (byte)115, (byte)105, (byte)99, (byte)84, (byte)97, (byte)103, (byte)69, (byte)100, (byte)105, (byte)116, (byte)111, (byte)114};
		        				
									byteBuf_1 = ByteBuffer.allocate(buf_size1_4.length + buf_head1_4.length);
									byteBuf_1.put(buf_size1_4);
									byteBuf_1.put(buf_head1_4);
									data_1 = byteBuf_1.array();
									
									byteBuf_2 = ByteBuffer.allocate(byte_frame_title.length);
									byteBuf_2.put(byte_frame_title);
									
									data_2 = byteBuf_2.array();
									
									// meta_block_count is still 0 here, because it is only changed
									// in code that has not run while block_4 is false.
									meta_block_count += 1;
									
									if (byte_frame_artist != null) {
										
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_artist.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_artist);
										data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
									}

									if (byte_frame_album != null) {
										
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_album);
										data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
									}

									if (byte_frame_album_art != null) {
										
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album_art.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_album_art);
										data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
									}

									if (byte_frame_genre != null) {
										
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_genre.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_genre);
										
										data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
									}

									if (byte_frame_era != null) {
										
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_era.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_era);
										data_2 = byteBuf_2.array();

										meta_block_count += 1;
									}
									
									if (byte_frame_track != null) {

										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_track.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_track);
										data_2 = byteBuf_2.array();

										meta_block_count += 1;
									}


									if (lyric != null && lyric.length() >0 && ! lyric.equals("none")) {
									
										byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_lyric.length);
										byteBuf_2.put(data_2);
										byteBuf_2.put(byte_frame_lyric);
										data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
									}

		        				
		        				int n1, n2, n3, n4;
		        				
		        				n1 = (int)Math.floor( (double)meta_block_count / 16777216);
		        				n2 = (int)Math.floor( (double)meta_block_count / 65536) - (n1 * 256 * 256 * 256);
		        				n3 = (int)Math.floor( (double)meta_block_count / 256) - (n1 * 256 * 256 * 256) - (n2 * 256 * 256);
		        				n4 = meta_block_count - (n1 * 256 * 256 * 256) - (n2 * 256 *256) - (n3 * 256);
		
		        				byte[] block_num_bytes = {(byte)n4, (byte)n3, (byte)n2, (byte)n1};
									
									int block_length = data_1.length + block_num_bytes.length + data_2.length;
			                        
									int bn1, bn2, bn3;
									
									bn1 = (int)Math.floor( (double)block_length / 65536);
									bn2 = (int)Math.floor( (double)block_length / 256) - (bn1 * 256 * 256);
									bn3 = (int)Math.floor( (double)block_length) - (bn1 * 256 * 256) - (bn2 * 256);
									byte[] block_size = {(byte)bn1, (byte)bn2, (byte)bn3};
			                        
					            	// 音ファイル書き込み
						            output.write(buf_block4);
						            output.write(block_size);
						            output.write(data_1);
		         			        output.write(block_num_bytes);
		         			        output.write(data_2);
				        			
								}
		
		        				SdLog.put(String.valueOf(box_size_0));
				        		
		        				// The original picture payload is always read, even when it is
		        				// replaced or dropped, so the input stays aligned on the next
		        				// block header.
		        				byte[] buf_head_image = new byte[box_size_0];
		        				
		        				SdLog.put("ok");
		        				
		        				input.read(buf_head_image);
		
		        				SdLog.put("ok");
		
		        				if (! del_art) {
		        					
		        					// The new cover replaces the old picture only when it differs.
		        					// Otherwise the original block is copied byte for byte. When
		        					// del_art is set, it is dropped (an empty last padding block
		        					// takes its place if it was the last block).
		        					if (cover != null && ! same_artwork) {
				        				byte[] buf_image_type = {(byte)0, (byte)0, (byte)0, (byte)3};
				        				byte[] buf_image_comm = {(byte)0, (byte)0, (byte)0, (byte)10, (byte)105, (byte)109, (byte)97, (byte)103, (byte)101, (byte)47, (byte)106, (byte)112, (byte)101, (byte)103};
				        				byte[] buf_image_size = {(byte)0, (byte)0, (byte)0, (byte)0};
				        				int char_n;
				        				int im_n1, im_n2, im_n3, im_n4;
				        				
				        				char_n = cover_bytes.length;
				        				im_n1 = (int)Math.floor( (double)char_n / 16777216);
				        				im_n2 = (int)Math.floor( (double)char_n / 65536) - (im_n1 * 256 * 256 * 256);
				        				im_n3 = (int)Math.floor( (double)char_n / 256) - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 * 256);
				        				im_n4 = char_n - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 *256) - (im_n3 * 256);
				        				byte[] num_bytes = {(byte)im_n1, (byte)im_n2, (byte)im_n3, (byte)im_n4};
				        				
				        				int block_length = buf_image_type.length + (buf_image_comm.length * 2) + (buf_image_size.length * 4) + num_bytes.length + cover_bytes.length;
				        				
				        				int b6_n1, b6_n2, b6_n3;
				        				
				        				b6_n1 = (int)Math.floor( (double)block_length / 65536);
				        				b6_n2 = (int)Math.floor( (double)block_length / 256) - (b6_n1 * 256 * 256);
				        				b6_n3 = (int)Math.floor( (double)block_length) - (b6_n1 * 256 * 256) - (b6_n2 * 256);
				        				byte[] block6_size = {(byte)b6_n1, (byte)b6_n2, (byte)b6_n3};
				        				
				            	     	// Reusing head_bytes[0] lets the new picture keep type 6
				            	     	// and whatever last flag the old block had. The layout and
				            	     	// length arithmetic match the inserted picture block
				            	     	// above.
				            	     	output.write(head_bytes[0]);
				        				output.write(block6_size);
				        				output.write(buf_image_type);
				        				output.write(buf_image_comm);
				        				output.write(buf_image_comm);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        			    output.write(num_bytes);
				        			    output.write(cover_bytes);
		        					
				        	    
		        						// Records that a picture block is in the output, so
		        						// neither the comment-block branch nor default inserts
		        						// another.
		        						block_6 = true;
				        	    
		        					} else {
		        	     	        	output.write(head_bytes);
		        	     	        		output.write(buf_head_image);
		        					
		        						block_6 = true;
		        					}
	
		        				} else if (block_last) {
		        					// 最後のブロックの画像を消すときは、空の PADDING を最後のブロックにする
		        					output.write(new byte[]{(byte)0x81, 0, 0, 0});
		        				}
		        				SdLog.put("ok");
		                		break;
		                	}
		                		
		                		default: {
		                		
		                			// If this other-type block is the last one and no comment
		                			// block was written, one is built from the given fields alone.
		                			// It goes out with header byte 4 and no last flag.
		                			if (block_last == true && block_4 == false) {
			        					block_4 = true;
					        			byte[] buf_block4 = {(byte)4};
			        					byte[] buf_size1_4 = {(byte)17, (byte)0, (byte)0, (byte)0};
					        			byte[] buf_head1_4 = {(byte)84, (byte)75, (byte)32, (byte)77, (byte)117, (byte)115, (byte)105, (byte)99, (byte)84, (byte)97, (byte)103, (byte)69, (byte)100, (byte)105, (byte)116, (byte)111, (byte)114};
			        				
										 byteBuf_1 = ByteBuffer.allocate(buf_size1_4.length + buf_head1_4.length);
										 byteBuf_1.put(buf_size1_4);
										 byteBuf_1.put(buf_head1_4);
										 data_1 = byteBuf_1.array();
										
										 byteBuf_2 = ByteBuffer.allocate(byte_frame_title.length);
										 byteBuf_2.put(byte_frame_title);
										
										 data_2 = byteBuf_2.array();
										
										meta_block_count += 1;
										
										if (byte_frame_artist != null) {
											
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_artist.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_artist);
											data_2 = byteBuf_2.array();
											
											meta_block_count += 1;
										}

										if (byte_frame_album != null) {
											
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_album);
											data_2 = byteBuf_2.array();
											
											meta_block_count += 1;
										}

										if (byte_frame_album_art != null) {
											
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_album_art.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_album_art);
											data_2 = byteBuf_2.array();
											
											meta_block_count += 1;
										}

										if (byte_frame_genre != null) {
											
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_genre.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_genre);
											
											data_2 = byteBuf_2.array();
											
											meta_block_count += 1;
										}

										if (byte_frame_era != null) {
											
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_era.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_era);
											data_2 = byteBuf_2.array();

											meta_block_count += 1;
										}
										
										if (byte_frame_track != null) {

											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_track.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_track);
											data_2 = byteBuf_2.array();

											meta_block_count += 1;
										}

										if (lyric != null && lyric.length() >0 && ! lyric.equals("none")) {
											byteBuf_2 = ByteBuffer.allocate(data_2.length + byte_frame_lyric.length);
											byteBuf_2.put(data_2);
											byteBuf_2.put(byte_frame_lyric);
											data_2 = byteBuf_2.array();
											
											meta_block_count += 1;
										}

			        				
			        				int n1, n2, n3, n4;
			        				
			        				n1 = (int)Math.floor( (double)meta_block_count / 16777216);
			        				n2 = (int)Math.floor( (double)meta_block_count / 65536) - (n1 * 256 * 256 * 256);
			        				n3 = (int)Math.floor( (double)meta_block_count / 256) - (n1 * 256 * 256 * 256) - (n2 * 256 * 256);
			        				n4 = meta_block_count - (n1 * 256 * 256 * 256) - (n2 * 256 *256) - (n3 * 256);
			        				
			        				byte[] block_num_bytes = {(byte)n4, (byte)n3, (byte)n2, (byte)n1};
			        				
			        				int block_length = data_1.length + block_num_bytes.length + data_2.length;
			        				
			        				int bn1, bn2, bn3;
			        				
			        				bn1 = (int)Math.floor( (double)block_length / 65536);
			        				bn2 = (int)Math.floor( (double)block_length / 256) - (bn1 * 256 * 256);
			        				bn3 = (int)Math.floor( (double)block_length) - (bn1 * 256 * 256) - (bn2 * 256);
			        				byte[] block_size4 = {(byte)bn1, (byte)bn2, (byte)bn3};
			        				
							            // 音ファイル書き込み
							                    output.write(buf_block4);
							                    output.write(block_size4);
							                    output.write(data_1);
					        			        output.write(block_num_bytes);
					        			        output.write(data_2);

							}
							

								// If there is still no picture block, pictures are not being
								// deleted and a cover is given, a picture block with a plain
								// header byte of 6 is inserted. The resulting order is comment
								// block, picture block, then this original block carrying the last
								// flag.
								if (block_last == true && block_6 == false && del_art == false &&  cover != null) {
		        					
		        					byte[] buf_block6 = {(byte)6};
		        					
		        					byte[] buf_image_type = {(byte)0, (byte)0, (byte)0, (byte)3};
		        					byte[] buf_image_comm = {(byte)0, (byte)0, (byte)0, (byte)10, (byte)105, (byte)109, (byte)97, (byte)103, (byte)101, (byte)47, (byte)106, (byte)112, (byte)101, (byte)103};
		        					byte[] buf_image_size = {(byte)0, (byte)0, (byte)0, (byte)0};
		        					int char_n;
		        					int im_n1, im_n2, im_n3, im_n4;
		        					
		        					char_n = cover_bytes.length;
		        					im_n1 = (int)Math.floor( (double)char_n / 16777216);
		        					im_n2 = (int)Math.floor( (double)char_n / 65536) - (im_n1 * 256 * 256 * 256);
		        					im_n3 = (int)Math.floor( (double)char_n / 256) - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 * 256);
		        					im_n4 = char_n - (im_n1 * 256 * 256 * 256) - (im_n2 * 256 *256) - (im_n3 * 256);
		        					byte[] num_bytes = {(byte)im_n1, (byte)im_n2, (byte)im_n3, (byte)im_n4};
		        					
		        					int block_length = buf_image_type.length + (buf_image_comm.length * 2) + (buf_image_size.length * 4) + num_bytes.length + cover_bytes.length;
		        					
		        					int b6_n1, b6_n2, b6_n3;
		        					
		        					b6_n1 = (int)Math.floor( (double)block_length / 65536);
		        					b6_n2 = (int)Math.floor( (double)block_length / 256) - (b6_n1 * 256 * 256);
		        					b6_n3 = (int)Math.floor( (double)block_length) - (b6_n1 * 256 * 256) - (b6_n2 * 256);
		        					byte[] block6_size = {(byte)b6_n1, (byte)b6_n2, (byte)b6_n3};
		        					
				            	     	output.write(buf_block6);
				        				output.write(block6_size);
				        				output.write(buf_image_type);
				        				output.write(buf_image_comm);
				        				output.write(buf_image_comm);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        				output.write(buf_image_size);
				        			    output.write(num_bytes);
				        			    output.write(cover_bytes);
		        				}
								
								SdLog.put("ok");
								// The payload of box_size_0 bytes is read and written back after
								// the unchanged header, so blocks of any other type come out byte
								// for byte identical.
								byte[] buf_head0 = new byte[box_size_0];
								
								input.read(buf_head0);
		
				            // ブロックヘッダーを書き込む
		            		output.write(head_bytes);
		            		output.write(buf_head0);
								
		                		break;
		                		}
	                	
	                }
	                
			         	SdLog.put("ok");
		         }
	        	}
	         	
	    	}
	    	
	    	
         	SdLog.put(String.valueOf(len_body_read));
	    	
                // Flushing and syncing the descriptor pushes the new file to storage before true
                // is returned.
                output.flush();
                output.getFD().sync();
            	output.close();
            	
            	return true;
		}
		finally {
			// The input is closed on every exit path, including the IOException thrown by the
			// length checks.
			input.close();
			// Also closes the output when a step above threw.
			output.close();
		}
    }
	
	/**
	 * Maps one of eight field names to its Vorbis comment key and returns the entry as a 4-byte
	 * little-endian length followed by the UTF-8 bytes of KEY=value. Example: title "Hi" encodes
	 * TITLE=Hi (8 bytes) as 08 00 00 00, then those 8 bytes.
	 */
	public byte[] convert(String frame_name, String value, int e_enc) throws IOException {
		
		
		String frame = null;
		
		if ( frame_name.equals("title") ) {
			frame = "TITLE=" + value;
		}
		
		if ( frame_name.equals("artist") ) {
			frame = "ARTIST=" + value;
		}
		
		if ( frame_name.equals("album") ) {
			frame = "ALBUM=" + value;
		}
		
		if ( frame_name.equals("album_art") ) {
			frame = "ALBUMARTIST=" + value;
		}
		
		if ( frame_name.equals("genre") ) {
			frame = "GENRE=" + value;
		}
		
		if ( frame_name.equals("year") ) {
			frame = "DATE=" + value;
		}
		
		if ( frame_name.equals("track") ) {
			frame = "TRACKNUMBER=" + value;
		}

		if ( frame_name.equals("lyric") ) {
			frame = "UNSYNCEDLYRICS=" + value;
		}
		
		SdLog.put("ok");
		// Any frame_name other than the eight checked above leaves frame null, so this call throws
		// NullPointerException; write passes only those eight names. UTF-8 makes the length a byte
		// count, so non-ASCII text is measured correctly.
		byte[] frame_bytes = frame.getBytes("UTF-8");
		
		int char_n = frame_bytes.length;
		int n1, n2, n3, n4;
		
		// Same byte split as in write, but stored little-endian. A 300-byte entry gives n3 = 1 and
		// n4 = 44, hence 2C 01 00 00.
		n1 = (int)Math.floor( (double)char_n / 16777216);
		n2 = (int)Math.floor( (double)char_n / 65536) - (n1 * 256 * 256 * 256);
		n3 = (int)Math.floor( (double)char_n / 256) - (n1 * 256 * 256 * 256) - (n2 * 256 * 256);
		n4 = char_n - (n1 * 256 * 256 * 256) - (n2 * 256 *256) - (n3 * 256);
		byte[] num_bytes = {(byte)n4, (byte)n3, (byte)n2, (byte)n1};
		
		SdLog.put("ok");
		// The buffer is allocated at exactly the combined size, so array() returns the whole entry
		// with no slack.
		ByteBuffer byteBuf = ByteBuffer.allocate(num_bytes.length + frame_bytes.length);
		byteBuf.put(num_bytes);
		byteBuf.put(frame_bytes);
		
		SdLog.put("ok");
		return byteBuf.array();
		
	}
	
}
