/*
 * Rewrites an MP3 file's leading tag and writes the result to raw.mp3 under the given directory.
 * The new tag holds fresh text, picture and lyric frames built from the caller's values, plus a
 * fixed set of old frames kept when the old tag's version byte is 03; the audio body follows.
 * write drives the whole job, while convert, convert_pic and convert_lyric each return one
 * complete frame (10-byte header plus body) whose lengths write sums before filling one buffer.
 * The tag header size is written in 7-bit groups, while the frames built here use plain base-256
 * size bytes. A trailing 128-byte block starting with TAG is left out of the body.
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
 * Holds no fields; each call works only on its arguments and the files they name.
 */
public class BinaryOutput_mp3 {
	/**
	 * Writes a new tag followed by the body of input_path to path/raw.mp3. hd_size is the number
	 * of leading bytes read as the old tag and skipped before the body. enc picks the text
	 * encoding. Open, read and write errors propagate as IOException.
	 */
	public boolean write(ProgressDialog dialog, String input_path, int hd_size, String title, String artist, String album, String album_art, String genre, String era, String track, Bitmap cover,  byte[] cover_bytes, String lyric, boolean del_art, String path, int file_size, boolean same_artwork, int enc, String disc) throws IOException{
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		in = new FileInputStream(input_path);
		
		// Size reported by available() before anything is read; the progress formula below divides
		// by it, so it stands for the whole input, old tag included.
		double fsize = in.available();
		
		// Holds the whole old tag including its 10-byte header, so the frame walk below starts at
		// offset 10.
		byte[] data = new byte[hd_size];
		
		byte[] edit_frame = null;
		
		byte[] frame_name_bytes = null;
		
		byte[] buf_body = null;
		
		byte[] byte_frame_title = null;
		
		byte[] byte_frame_artist = null;
		
		byte[] byte_frame_album = null;
		
		byte[] byte_frame_album_art = null;
		
		byte[] byte_frame_genre = null;
		
		byte[] byte_frame_era = null;
		
		byte[] byte_frame_track = null;
		
		byte[] byte_frame_disc = null;
		
		byte[] byte_frame_cover = null;
		
		byte[] byte_frame_lyric = null;
		
		// A null disc becomes empty so the disc.equals calls in the frame walk cannot throw; an
		// empty disc writes no new frame but still drops the old TPOS frame.
		if (disc == null)
			disc = "";
		
		byte[] start_data = null;
		
		// Only bytes 0 to 3 are set; bytes 4 and 5 stay zero, and with the four size bytes written
		// after them the header is 10 bytes long. Byte 3 sits at the same position that data[3] is
		// checked at below.
		start_data = new byte[6];
		
		start_data[0] = (byte)73;
		
		start_data[1] = (byte)68;
		
		start_data[2] = (byte)51;
		
		start_data[3] = (byte)3;
		
		// Four zero bytes; as a string this matches a frame name read from zero padding, which
		// ends the frame walk.
		byte[] data_null = new byte[4];
		
		SdLog.put(String.valueOf(same_artwork));
		
		// Caller-supplied cover_bytes win over the bitmap; the bitmap is compressed to JPEG at
		// quality 100 only when they are absent.
		if (cover != null && cover_bytes == null) {
			SdLog.put("ok");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			cover.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			cover_bytes = baos.toByteArray();
		}
		
		File appDir = new File(path + "/");
		
		// A failed mkdirs is ignored here; the FileOutputStream below then throws and the error
		// propagates.
		if (!appDir.exists()) {
			try {
				appDir.mkdirs();
			} catch (Exception e) {
			}
		}
		
		try {
			
			out = new FileOutputStream(path + "/raw.mp3");
			
			SdLog.put("ok");
			
			// One read fills data with the old tag and leaves the stream at the first body byte,
			// where the copy loop at the end starts.
			in.read(data);
			
			// Two-digit hex of byte 3; an hd_size below 4 makes this index throw
			// ArrayIndexOutOfBoundsException. Any value other than 03 means no old frames are
			// kept.
			String tag_v2 = String.format("%02x", data[3]);
			
			/*
			 
			 量を求める
			 
			 */
			
			int byte_count = 0;
	
			// 各tagごとの入り方を配列に格納
			if(title == null || title.equals("")) {
				
			}else{
				
				byte_frame_title = convert("title", title, enc);
				
				// Each frame's length is added to byte_count so the buffer below can be sized
				// exactly before anything is put into it.
				byte_count += byte_frame_title.length;
				
			}
			if(artist == null || artist.equals("")){
				
			}else{
				
				byte_frame_artist = convert("artist", artist, enc);
				
				byte_count += byte_frame_artist.length;
				
			}
			if(album == null || album.equals("")){
				
			}else{
				
				byte_frame_album = convert("album", album, enc);
				
				byte_count += byte_frame_album.length;
				
			}
			if(album_art == null || album_art.equals("")){
				
			}else{
				
				byte_frame_album_art = convert("album_art", album_art, enc);
				
				byte_count += byte_frame_album_art.length;
				
			}
			if(genre == null || genre.equals("")){
				
			}else{
				
				byte_frame_genre = convert("genre", genre, enc);
				
				byte_count += byte_frame_genre.length;
				
			}
			// The year is cut to its first four characters, so 1999-05 becomes 1999; an empty
			// value becomes null and no year frame is written.
			if(era != null){
				if(era.length() > 4){
					
					era = era.substring(0, 4);
					
				}
				
				if(era.length() == 0){
					
					era = null;
					
				}
			}
			if(era == null){
				
			}else{
				
				byte_frame_era = convert("year", era, enc);
						
				byte_count += byte_frame_era.length;
						
			}
			if(track == null || track.equals("")){
				
			}else{
				
				byte_frame_track = convert("track", String.valueOf(track), enc);
				
				byte_count += byte_frame_track.length;
				
			}
			SdLog.put(disc);
			// The value skip writes no disc frame and makes the walk below keep the old TPOS frame
			// instead of dropping it.
			if(disc == null || disc.equals("") || disc.equals("skip")){
				
			}else{
				
				byte_frame_disc = convert("disc", disc, enc);
				
				byte_count += byte_frame_disc.length;
				
			}
			SdLog.put(String.valueOf(del_art));
			// 画像の格納
			if(del_art){
				
			}else{
				SdLog.put("ok");
				// same_artwork means the old picture stays, so no new picture frame is built; the
				// walk below then copies the old APIC frame.
				if(cover == null || same_artwork){
					
				}else{
					SdLog.put("ok");
					byte_frame_cover = convert_pic(cover_bytes);
					
					byte_count += byte_frame_cover.length;
				}
			}
			SdLog.put(String.valueOf(del_art));
			// Empty lyrics and the value none both write no lyric frame, but the walk below still
			// drops the old USLT frame.
			if(lyric == null || lyric.length() <= 0){
				
			}else if(lyric.equals("none")){
				
			}else{
				byte_frame_lyric = convert_lyric(lyric, enc);
				byte_count += byte_frame_lyric.length;
			}
			
			// Sized from byte_count, so the puts below must cover exactly the frames counted
			// above. Each put's condition mirrors the one that built its frame; a mismatch would
			// leave zero bytes at the end or throw BufferOverflowException.
			ByteBuffer byteBuf_editframe = ByteBuffer.allocate(byte_count);
			
			// 格納したbyteを入れる
			if(byte_frame_title == null){
				
			}else{
				byteBuf_editframe.put(byte_frame_title);
			}
			
			if(byte_frame_artist == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_artist);
				
			}
			
			if(byte_frame_album == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_album);
				
			}
			
			if(byte_frame_album_art == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_album_art);
				
			}
			
			if(byte_frame_genre == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_genre);
				
			}
			
			if(byte_frame_era == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_era);
				
			}
			
			if(byte_frame_track == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_track);
				
			}
			
			if(byte_frame_disc == null){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_disc);
				
			}
			
			// Same condition as the picture branch above, written as one test; changing one
			// without the other breaks the exact sizing.
			if(del_art || cover == null || same_artwork){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_cover);
				
			}
			
			if(lyric == null || lyric.length() <= 0){
				
			}else if(lyric.equals("none")){
				
			}else{
				
				byteBuf_editframe.put(byte_frame_lyric);
				
			}
			
			// array() returns the whole backing array, which the exact sizing leaves full; new
			// frames come first and kept old frames are appended after them.
			edit_frame = byteBuf_editframe.array();
			
			SdLog.put(tag_v2);
			
			// v2.3の場合のみ既存のフレームを引き継ぐ
			if(tag_v2.equals("03")){
				
				SdLog.put("ok");
				
				// Each old frame is a 4-byte name, a 4-byte big-endian size and 2 flag bytes,
				// followed by size body bytes. Every branch either moves i to the next header or
				// sets it to hd_size to stop.
				for(int i = 10;i < hd_size;){
					
					if(hd_size - i >= 10){
						
						frame_name_bytes = Arrays.copyOfRange(data, i, i + 4);
						// frame nameを文字列に変換
						String frame_name = new String(frame_name_bytes);
						
						SdLog.put(frame_name);
						
						SdLog.put("ok");
						
						// The four size bytes become an 8-digit hex string that is parsed as a
						// long first. A size such as ffffffff would make Integer.parseInt throw,
						// but here it fails the bounds check and ends the walk before the int
						// parse runs.
						StringBuilder size = new StringBuilder();
						
						// 16進数でフレームの大きさを取得16進数を2桁にする
						size.append(String.format("%02x", data[i + 4]));
						size.append(String.format("%02x", data[i + 5]));
						size.append(String.format("%02x", data[i + 6]));
						size.append(String.format("%02x", data[i + 7]));
						// 上記の16進数文字列を数値に変換
						long frame_size_dum = Long.parseLong(size.toString(), 16);
						
						// With hd_size 1,000 and i 900, a size of 50 passes because 950 is not
						// above 1,010, while a size of 200 gives 1,100 and stops the walk.
						SdLog.put("ok");
						
						// フレームがタグの範囲を超える場合は解析を終了
						if(i + frame_size_dum > hd_size + 10){
	
							i = hd_size;
							
						}else{
							
							// The names handled next are dropped whatever the new value is, so an
							// empty title still removes the old TIT2 frame; APIC is dropped here
							// only when a new picture replaces it, and TPOS only when disc is not
							// skip.
							int frame_size = Integer.parseInt(size.toString(), 16);
							
							// 新しく書き込むフレームは読み飛ばし、それ以外は残すかどうかを判定
							if(frame_name.equals("TIT2")){
								i += frame_size + 10;
							}else if(frame_name.equals("TPE1")){
								i += frame_size + 10;
							}else if(frame_name.equals("TPE2")){
								i += frame_size + 10;
							}else if(frame_name.equals("TALB")){
								i += frame_size + 10;
							}else if(frame_name.equals("TCON")){
								i += frame_size + 10;
							}else if(frame_name.equals("TYER")){
								i += frame_size + 10;
							}else if(frame_name.equals("TRCK")){
								i += frame_size + 10;
							}else if(cover != null && frame_name.equals("APIC") && !same_artwork){
								i += frame_size + 10;
							}else if(frame_name.equals("USLT")){
								i += frame_size + 10;
							}else if(frame_name.equals("TPOS") && !disc.equals("skip")){
								i += frame_size + 10;
							}else{
								SdLog.put(frame_name);
								boolean nc = false;
								// A zero-size frame whose name is four zero bytes marks padding,
								// so the walk stops there.
								if(frame_size == 0 && frame_name.equals(new String(data_null))){
									
									i = hd_size;
									
								}else{
									
									// nc true means drop. Frames named in the checks below set it
									// false and are copied, and any other name, such as TCOM, is
									// dropped.
									nc = true;
									
									// APIC reaches here only when cover is null or same_artwork is
									// set; it is kept only with same_artwork, so a null cover
									// without it removes the old picture.
									if(frame_name.equals(new String("APIC"))){
										if(!same_artwork){
											nc = true;
										}else{
											nc = false;
										}
									}
									
									if(frame_name.equals(new String("AENC"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("COMM")) || frame_name.equals(new String("COMR")) || frame_name.equals(new String("ENCR"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("EQUA"))){
										nc = false;
									}
									if(frame_name.equals(new String("ETCO"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("GEOB")) || frame_name.equals(new String("GRID"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("IPLS"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("LINK"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("MCDI"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("MLLT")) || frame_name.equals(new String("OWNE")) || frame_name.equals(new String("PRIV"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("PCNT"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("POPM")) || frame_name.equals(new String("POSS"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("RBUF"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("RVAD"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("RVRB"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("SYLT"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("SYTC"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TBPM"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TCOP"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TDAT"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TDLY"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TORY"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TRDA"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TENC"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TEXT"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TFLT"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TIME"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TIT1"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TIT3"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TKEY"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TLAN"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TLEN"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TMED"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TOAL"))){
										nc = false;
									}
									
									// TPOS reaches here only when disc is skip, so this check
									// keeps it every time.
									if(frame_name.equals(new String("TPOS")) && disc.equals("skip")){
										nc = false;
									}
									
									if(frame_name.equals(new String("TOFN"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TOLY"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TOPE")) || frame_name.equals(new String("TOWN"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TPE3"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TPE4"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TRCK")) || frame_name.equals(new String("TRSN")) || frame_name.equals(new String("TRSO"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TSIZ"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TSRC"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TSSE"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("TXXX"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("UFID")) || frame_name.equals(new String("USER"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WCOM"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WCOP"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WOAF"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WOAR"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WOAS")) || frame_name.equals(new String("WORS")) || frame_name.equals(new String("WPAY"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WPUB"))){
										nc = false;
									}
									
									if(frame_name.equals(new String("WXXX"))){
										nc = false;
									}
									
									if(nc){
										
										
										
									}else{
										
										ByteBuffer byteBuf_f = null;
										
										if(edit_frame == null){
											
											byteBuf_f = ByteBuffer.allocate(frame_size + 10);
											
										}else{
											
											// The kept frame is copied whole, header and flags
											// included, after everything collected so far, and
											// edit_frame is replaced by the new array.
											byteBuf_f = ByteBuffer.allocate(edit_frame.length + (frame_size + 10));
											byteBuf_f.put(edit_frame);
											
										}
										
										byteBuf_f.put(Arrays.copyOfRange(data, i, i + 10 + frame_size));
										
										edit_frame = byteBuf_f.array();
										
									}
											
									i += frame_size + 10;
									
								}
							}
						}
					}else{
						
						// 残りがフレームヘッダに満たない場合はそのまま追加
						ByteBuffer byteBuf_f = ByteBuffer.allocate(edit_frame.length + (hd_size - i));
						
						byteBuf_f.put(edit_frame);
						byteBuf_f.put(Arrays.copyOfRange(data, i, hd_size - 1));
						
						edit_frame = byteBuf_f.array();
	
						i = hd_size;
						
					}
					
					SdLog.put("ok");
				}
			}
			
			// byte[]の長さを2進数文字列に変換
			String str = Integer.toBinaryString(edit_frame.length);
			// byte[]の割り当て用変数
			byte d1 = 0;
			byte d2 = 0;
			byte d3 = 0;
			byte d4 = 0;

			int n1 = 0;
			int n2 = 0;
			int n3 = 0;
			int n4 = 0;

			// The tag size is split into 7-bit groups, lowest in d1. For 1,000 bytes str is
			// 1111101000; n1 takes the last seven digits, 1101000 = 104, and n2 the rest, 111 = 7,
			// giving {0, 0, 7, 104}, and 7 × 128 + 104 = 1,000. A length of 2^28 or more matches
			// no branch and leaves all four bytes zero.
			if(str.length() < 8){
				
				n1 = Integer.parseInt(str.substring(0, str.length()), 2);

				d1 = (byte) n1;

			}

			if(str.length() >= 8 && str.length() < 15){
				
				n1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
				n2 = Integer.parseInt(str.substring(0, str.length() - 7), 2);

				d1 = (byte) n1;
				d2 = (byte) n2;

			}

			if(str.length() >= 15 && str.length() < 22){
				
				n1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
				n2 = Integer.parseInt(str.substring(str.length() - 14, str.length() - 7), 2);
				n3 = Integer.parseInt(str.substring(0, str.length() - 14), 2);

				d1 = (byte) n1;
				d2 = (byte) n2;
				d3 = (byte) n3;

			}

			if(str.length() >= 22 && str.length() < 29){
				
				n1 = Integer.parseInt(str.substring(str.length() - 7, str.length()), 2);
				n2 = Integer.parseInt(str.substring(str.length() - 14, str.length() - 7), 2);
				n3 = Integer.parseInt(str.substring(str.length() - 21, str.length() - 14), 2);
				n4 = Integer.parseInt(str.substring(0, str.length() - 21), 2);

				d1 = (byte) n1;
				d2 = (byte) n2;
				d3 = (byte) n3;
				d4 = (byte) n4;

			}

			// Highest group first, so each byte stays below 128.
			byte[] num_bytes = new byte[4];

			num_bytes[0] = d4;
			num_bytes[1] = d3;
			num_bytes[2] = d2;
			num_bytes[3] = d1;
			
			SdLog.put("ok");
			
			try {
				
				// A failure here is printed and thrown, so no body is copied after a broken tag.
				out.write(start_data);
				// tagの大きさを書き込み
				out.write(num_bytes);
				// 編集された書き込み
				out.write(edit_frame);
				
			}catch(Exception ex){
				
				ex.printStackTrace();
				throw ex;
			}
			// 音楽データを読み込み
			SdLog.put("ok");
			
			// The body is copied in chunks of 1,024,000 bytes, starting where the tag read left
			// the stream.
			int buf = 1024000;
			
			buf_body = new byte[buf];
			
			double loaded = 0;
			
			int int_loaded = 0;
			
			SdLog.put("ok");
			
			int len_body_read = 0;
			
			// The loop runs until end of input even after file_size is reached; later chunks then
			// get a write length of zero or less and write nothing.
			while ((len_body_read = in.read(buf_body)) != -1) {
				
				SdLog.put("ok");
				
				loaded += (double) buf;

				int_loaded += buf;
				
				try{
					
					SdLog.put(String.valueOf(file_size));
					
					int write_buf_len = 0;
					
					// int_loaded grows by the full buffer size per read, not by len_body_read.
					// With file_size 1,500,000, the first chunk writes all it read and the second
					// writes 1,500,000 - 1,024,000 = 476,000 bytes, or fewer if fewer were read.
					// file_size counts body bytes after the tag; zero or less means no cap.
					if(file_size > 0){
						if(int_loaded > file_size){
							
							write_buf_len = Math.min(file_size - (int_loaded - buf), len_body_read);
							
						}else{
							write_buf_len = len_body_read;
						}
					}else{
						write_buf_len = len_body_read;
					}
					SdLog.put(String.valueOf(write_buf_len));
					if(write_buf_len > 0){
						// 末尾のID3v1タグ(128バイト)は書き込まない
						if(write_buf_len < buf && len_body_read >= 128){
							SdLog.put(String.valueOf(len_body_read));
							// Checked only on a chunk shorter than the buffer or one capped by
							// file_size, and only at the end of what was read. If the 128 bytes
							// before len_body_read start with TAG, those 128 bytes are cut from
							// write_buf_len.
							String idv1 = new String(Arrays.copyOfRange(buf_body, len_body_read - 128, len_body_read - 125));
							SdLog.put(idv1);
							if(idv1.equals("TAG")){
								SdLog.put("ok");
								write_buf_len -= 128;
							}
						}
						out.write(buf_body, 0, write_buf_len);
					}
					SdLog.put("ok");
					
					SdLog.put("ok");
					
					//進捗度を設定
					double a = loaded / 1000;
					
					double b = a * 100;
					
					// This reduces to loaded × 50 / fsize, so reading the whole input reaches 50.
					// With fsize 4,096,000, two chunks give 2,048 × 100 / 8,192 = 25.
					double c = b / (fsize / 1000 * 2);
					
					int d = (int) Math.round(c);
					
					// With this cap the value passed to the dialog never exceeds 49.
					if(d > 49){
						
						d = 49;
						
					}
					
					SdLog.put("ok");
					
					if (dialog != null) {
						
						dialog.setProgress(d);
						
					}
					
					SdLog.put("ok");
					
					SdLog.put("ok");
				}catch(Exception ex){
					ex.printStackTrace();
					throw ex;
				}
				
				SdLog.put("ok");
				
			}
			
			SdLog.put("ok");
			
			out.flush();
			// sync forces the written bytes to the storage device before the method returns true.
			out.getFD().sync();
			out.close();
			SdLog.put("ok");
			
			return true;
		} finally {
			
			in.close();
			// Also closes the output when a step above threw.
			if (out != null) out.close();
			
		}
	}
    
    /**
     * Builds one complete text frame: a 4-byte ID, 4 base-256 size bytes, two zero flag bytes, an
     * encoding marker and the text. frame_name must be one of the eight keys below; any other
     * leaves frame null, and getBytes then throws NullPointerException.
     */
    public byte[] convert(String frame_name, String text, int enc) throws IOException{
    	
		// 項目名をID3v2.3のフレームIDに対応させる
    	String frame = null;
    	
    	if(frame_name.equals("title")){
    		
    		frame = "TIT2";
    		
    	}
    	
    	if(frame_name.equals("artist")){
    		
    		frame = "TPE1";
    		
    	}
    	
    	if(frame_name.equals("album")){
    		
    		frame = "TALB";
    		
    	}
    	
    	if(frame_name.equals("album_art")){
    		
    		frame = "TPE2";
    		
    	}
    	
    	if(frame_name.equals("genre")){
    		
    		frame = "TCON";
    		
    	}
    	
    	if(frame_name.equals("year")){
    		
    		frame = "TYER";
    		
    	}
    	
    	if(frame_name.equals("track")){
    		
    		frame = "TRCK";
    		
    	}
    	
    	if(frame_name.equals("disc")){
    		
    		frame = "TPOS";
    		
    	}
    	
    	SdLog.put("ok");
    	// 必要なデータをテキストからバイトに変換
		byte[] frame_bytes = frame.getBytes();

		byte[] null_bytes = new byte[1];

		null_bytes[0] = (byte) 0;

		// Marker for enc 0 followed by two more bytes; enc_length 3 below counts all three, while
		// the other encodings use a single marker byte.
		byte[] UTF16LE_bytes = new byte[3];

		UTF16LE_bytes[0] = (byte) 1;
		UTF16LE_bytes[1] = (byte) 255;
		UTF16LE_bytes[2] = (byte) 254;

		byte[] UTF16BE_bytes = new byte[1];

		UTF16BE_bytes[0] = (byte) 2;

		byte[] UTF8_bytes = new byte[1];

		UTF8_bytes[0] = (byte) 3;

		SdLog.put("ok");
		
		byte[] raw_bytes;
		
		int enc_length = 1;
		
		// Only \n is removed, so a multi-line value becomes one line; convert_lyric keeps line
		// breaks.
		String s = text.replace("\n", "");
		
		// enc values other than 0, 1 and 2 fall back to UTF-8, matching the marker chosen in the
		// second switch below.
		switch(enc){
		case 0:
			raw_bytes = s.getBytes("UTF-16LE");
			enc_length = 3;
			break;
		case 1:
			raw_bytes = s.getBytes("UTF-16BE");
			break;
		case 2:
			raw_bytes = s.getBytes("UTF-8");
			break;
		default:
			raw_bytes = s.getBytes("UTF-8");
			break;
		}
		
		// Body length after the 10-byte header. Hello in UTF-8 gives 1 + 5 = 6, size bytes {0, 0,
		// 0, 6} and a 16-byte frame; Hi with enc 0 gives 3 + 4 = 7 and a 17-byte frame.
		int char_n = enc_length + raw_bytes.length;
		// フレームサイズを256進の4バイトに分解
		int n1, n2, n3, n4;
		// The subtractions remove only multiples of 256 and the byte casts keep the low 8 bits, so
		// each byte ends up as the matching base-256 digit of char_n, highest first.
		n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		n2 = (int) Math.floor(char_n / (256 * 256))
				- (n1) * 256 * 256 * 256;
		n3 = (int) Math.floor(char_n / (256)) - (n1) * 256
				* 256 * 256 - (n2) * 256 * 256;
		n4 = char_n - (n1) * 256 * 256 * 256 - (n2) * 256
				* 256 - (n3) * 256;
		byte d1, d2, d3, d4;
		d1 = (byte) n1;
		d2 = (byte) n2;
		d3 = (byte) n3;
		d4 = (byte) n4;
		byte[] num_bytes = new byte[4];
		num_bytes[0] = d1;
		num_bytes[1] = d2;
		num_bytes[2] = d3;
		num_bytes[3] = d4;
		// 上記に関する諸々のバイトデータをframe構造にまとめる
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);

		byteBuf.put(frame_bytes);

		byteBuf.put(num_bytes);

		// Two zero flag bytes complete the 10-byte header.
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

		byte[] c = byteBuf.array();

		SdLog.put("ok");
		
		return c;
    }
    
    /**
     * Builds a picture frame around already encoded image bytes. cover must be non-null; write
     * calls this only when a bitmap was given, art is not deleted and the old picture is not kept.
     */
    public byte[] convert_pic(byte[] cover) throws IOException{
    	
    	String frame = "APIC";
		
		byte[] frame_bytes = frame.getBytes();
		
		// Fixed 14-byte block made of two zero flag bytes, a text-encoding byte and a
		// zero-terminated MIME type; it does not depend on the image passed in.
		byte[] flag_mime_bytes = new byte[14];
		
		flag_mime_bytes[0] = (byte) 0;
		
		flag_mime_bytes[1] = (byte) 0;
		
		flag_mime_bytes[2] = (byte) 0;
		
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
		
		flag_mime_bytes[13] = (byte) 0;
		
		// Picture type and an empty description, one byte each, follow the MIME block.
		byte[] pic_type_bytes = new byte[1];
		
		pic_type_bytes[0] = (byte) 0;
		
		byte[] desc_bytes = new byte[1];
		
		desc_bytes[0] = (byte) 0;
		
		// The 14 covers the flag_mime_bytes block, which starts with the two flag bytes, so the body
		// after the 10-byte header is 12 + 1 + 1 + cover.length. A 1,000-byte image gives char_n
		// 1,014 and size bytes {0, 0, 3, 246}.
		int char_n = cover.length + 14;
		
		// フレームサイズを256進の4バイトに分解
		int n1, n2, n3, n4;
		
		n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		
		n2 = (int) Math.floor(char_n / (256 * 256))
				- (n1) * 256 * 256 * 256;
		
		n3 = (int) Math.floor(char_n / (256)) - (n1) * 256
				* 256 * 256 - (n2) * 256 * 256;
		
		n4 = char_n - (n1) * 256 * 256 * 256 - (n2) * 256
				* 256 - (n3) * 256;
		
		byte d1, d2, d3, d4;
		d1 = (byte) n1;
		d2 = (byte) n2;
		d3 = (byte) n3;
		d4 = (byte) n4;
		
		byte[] num_bytes = new byte[4];
		
		num_bytes[0] = d1;
		num_bytes[1] = d2;
		num_bytes[2] = d3;
		num_bytes[3] = d4;
		
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		
		byteBuf.put(frame_bytes);
		
		// tagの字数を書く
		byteBuf.put(num_bytes);
		// フラグ・文字コード・MIMEタイプを書く
		byteBuf.put(flag_mime_bytes);
		// 画像の種類を書く
		byteBuf.put(pic_type_bytes);
		// 空の説明文を書く
		byteBuf.put(desc_bytes);
		// 画像のバイトデータを書く
		
		byteBuf.put(cover);

    	return byteBuf.array();
    }
    
    /**
     * Builds a lyrics frame: header, encoding marker, three-letter language code, an empty
     * descriptor and then the text, which keeps its line breaks.
     */
    public byte[] convert_lyric(String text, int enc) throws IOException{
    	 
    	String frame = "USLT";
    	
    	Locale locale = Locale.getDefault();
    	
    	String lang;
    	
    	// Only a default locale equal to Locale.JAPAN gives jpn; any other locale, including other
    	// Japanese ones, gives eng.
    	if (Locale.JAPAN.equals(locale)) {
    		lang = "jpn";
    	} else {
    		lang = "eng";
    	}
    	
    	byte[] frame_bytes = frame.getBytes();
    	
    	byte[] null_bytes = new byte[2];

    	null_bytes[0] = (byte) 0;
    	
    	null_bytes[1] = (byte) 0;
    	
    	byte[] UTF16LE_bytes = new byte[1];
    	
    	UTF16LE_bytes[0] = (byte) 1;
    	
    	byte[] UTF16BE_bytes = new byte[1];
    	
    	UTF16BE_bytes[0] = (byte) 2;
    	
    	byte[] UTF8_bytes = new byte[1];
    	
    	UTF8_bytes[0] = (byte) 3;
    	
    	byte[] lang_bytes = lang.getBytes("US-ASCII");
    	
    	// Descriptor bytes for the UTF-16 cases: two zero bytes end the empty descriptor and two
    	// more bytes precede the text. UTF-8 needs only one zero byte.
    	byte[] UTF16LE_comm_bytes = new byte[4];
    	
    	UTF16LE_comm_bytes[0] = (byte) 0;
    	
    	UTF16LE_comm_bytes[1] = (byte) 0;
    	
    	UTF16LE_comm_bytes[2] = (byte) 255;
    	
    	UTF16LE_comm_bytes[3] = (byte) 254;
    	
    	byte[] UTF8_comm_bytes = new byte[1];
    	
    	UTF8_comm_bytes[0] = (byte) 0;

    	int enc_length = 1;
		
		byte[] raw_bytes;

		// enc 1 is handled here the same as enc 0, as UTF-16LE with marker 1, unlike convert.
		// enc_length counts marker, language and descriptor: 1 + 3 + 4 = 8, or 1 + 3 + 1 = 5.
		switch (enc) {
		case 0:
			raw_bytes = text.getBytes("UTF-16LE");
			enc_length = 8;
			break;
		case 1:
			raw_bytes = text.getBytes("UTF-16LE");
			enc_length = 8;
			break;
		case 2:
			raw_bytes = text.getBytes("UTF-8");
			enc_length = 5;
			break;
		default:
			raw_bytes = text.getBytes("UTF-8");
			enc_length = 5;
			break;
		}

		// abc in UTF-8 gives 5 + 3 = 8, size bytes {0, 0, 0, 8} and an 18-byte frame; ab with enc
		// 0 gives 8 + 4 = 12 and a 22-byte frame.
		int char_n = enc_length + raw_bytes.length;

		// フレームサイズを256進の4バイトに分解
		int n1, n2, n3, n4;
		n1 = (int) Math.floor(char_n / (256 * 256 * 256));
		n2 = (int) Math.floor(char_n / (256 * 256)) - (n1) * 256 * 256 * 256;
		n3 = (int) Math.floor(char_n / (256)) - (n1) * 256 * 256 * 256
				- (n2) * 256 * 256;
		n4 = char_n - (n1) * 256 * 256 * 256 - (n2) * 256 * 256 - (n3) * 256;

		byte d1, d2, d3, d4;
		d1 = (byte) n1;
		d2 = (byte) n2;
		d3 = (byte) n3;
		d4 = (byte) n4;
		byte[] num_bytes = new byte[4];
		num_bytes[0] = d1;
		num_bytes[1] = d2;
		num_bytes[2] = d3;
		num_bytes[3] = d4;
    	
		// 上記に関する諸々のバイトデータをframe構造にまとめる
		ByteBuffer byteBuf = ByteBuffer.allocate(char_n + 10);
		byteBuf.put(frame_bytes);
		byteBuf.put(num_bytes);
		// Here null_bytes are the two flag bytes that end the header.
		byteBuf.put(null_bytes);
		
		switch(enc){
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
		
		switch(enc){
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
