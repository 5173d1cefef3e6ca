/*
 * Rewrites the tag metadata of a WMA file by rebuilding its header object and then copying the
 * rest of the file unchanged into a new file. write first shrinks a cover bitmap to a JPEG under
 * 65,536 bytes when needed. It encodes each supplied tag as a descriptor through convert and
 * convert_pic. It then walks the source header's child objects: it replaces title and artist
 * inside the content object, merges the new descriptors into the extended content object, and
 * copies every other object verbatim. Missing objects are appended, the header size is recomputed,
 * and the data after the header is streamed out in 1,024,000-byte chunks while an optional
 * progress dialog advances.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Has no fields; each call to write works only on its arguments and locals.
 */
public class BinaryOutput_wma {
	/**
	 * Returns true once the rebuilt header and the copied data have been written to path +
	 * "/raw.mp3" and synced. Failures surface as exceptions: IOException when a stored size fails
	 * a check, NumberFormatException when a stored size does not fit in an int. del_art drops both
	 * the new picture and the source picture. same_artwork keeps the source picture and builds no
	 * new one.
	 */
	public boolean write(ProgressDialog dialog, String src_path, int hd_size, String title, String artist, String album, String album_art, String genre, String era, String track, Bitmap cover, byte[] cover_bytes, String lyric, boolean del_art, 
			String path, int file_size,boolean same_artwork, int enc) throws IOException{
		SdLog.put("ok");
		
		byte[] byte_frame_title;				 //タイトル
		byte[] byte_frame_artist;				 //アーティスト
		// Each of these holds one complete encoded descriptor from convert or convert_pic, or null
		// when that tag is not written; all of them are merged into the extended content object.
		byte[] byte_frame_album			= null;  //アルバム
		byte[] byte_frame_album_art 	= null;	 //アルバムアーティスト  
		byte[] byte_frame_genre			= null;	 //ジャンル
		byte[] byte_frame_era 			= null;	 //年
		byte[] byte_frame_track			= null;	 //トラックナンバー
		byte[] byte_frame_cover			= null;  //画像
		byte[] byte_frame_lyric			= null;	 //歌詞
		
		//コンテントオブジェクト
		byte[] tag_name_cont = new byte[16];
		// Written as the 16-byte identifier of each content object this method appends or
		// rebuilds.
		tag_name_cont[0] = 0x33;tag_name_cont[1] = 0x26;tag_name_cont[2] = (byte) 0xb2;tag_name_cont[3] = 0x75;
		tag_name_cont[4] = (byte) 0x8e;tag_name_cont[5] = 0x66;tag_name_cont[6] = (byte) 0xcf;tag_name_cont[7] = 0x11;
		tag_name_cont[8] = (byte) 0xa6;tag_name_cont[9] = (byte) 0xd9;tag_name_cont[10] = 0x00; tag_name_cont[11] = (byte) 0xaa;
		tag_name_cont[12] = 0x00;tag_name_cont[13] = 0x62;tag_name_cont[14] = (byte) 0xce;tag_name_cont[15] = 0x6c;
		
		//拡張コンテントオブジェクト
		byte[] tag_name_excont = new byte[16];
		// Written as the 16-byte identifier of each extended content object this method appends or
		// rebuilds.
		tag_name_excont[0] = 0x40;tag_name_excont[1] = (byte) 0xa4;tag_name_excont[2] = (byte) 0xd0;tag_name_excont[3] = (byte) 0xd2;
		tag_name_excont[4] = 0x07;tag_name_excont[5] = (byte) 0xe3;tag_name_excont[6] = (byte) 0xd2;tag_name_excont[7] = 0x11;
		tag_name_excont[8] = (byte) 0x97;tag_name_excont[9] = (byte) 0xf0;tag_name_excont[10] = 0x00; tag_name_excont[11] = (byte) 0xa0;
		tag_name_excont[12] = (byte) 0xc9;tag_name_excont[13] = 0x5e;tag_name_excont[14] = (byte) 0xa8;tag_name_excont[15] = 0x50;
		
		// data_0 ends up as the whole new header, data_1 collects the finished child objects in
		// order, and data_2 is the body of the object currently being built.
		byte[] data_0 = null;
		byte[] data_1 = null;  //ここのみ、未記載時を示す null をセットするので注意
		byte[] data_2 = null;
		// data_num_bytes holds an 8-byte little-endian object size and ex_cnt_bytes a 2-byte
		// descriptor count; both are recomputed for each object built.
		byte[] data_num_bytes = null;
		byte[] ex_cnt_bytes = null;
		// These record whether the source header had each object; when one stays false, a fresh
		// object of that kind is appended after the loop.
		boolean content = false;
		boolean content_ex = false;
		
		//画像適正化
		if(cover != null && cover_bytes==null){
			Bitmap cover_source = cover;
			int dd_i0;
			// Tries scales of 1, 0.75, 0.5 and 0.25 of the original bitmap, each taken from
			// cover_source rather than compounded. For each scale it tries JPEG quality 100 down
			// to 10 in steps of 10, stopping at the first result under 65,536 bytes so that its
			// length fits the two-byte field written by convert_pic.
			for(dd_i0=0;dd_i0 < 4;dd_i0++){
				Matrix matrix = new Matrix();
				if(dd_i0!=0){
					// For example, dd_i0 = 2 gives (100 - 50) * 0.01 = 0.5.
					float scale0 = (float) ((100-dd_i0*25) * 0.01);
					matrix.postScale(scale0, scale0);
					int srcWidth  = cover_source.getWidth();
					int srcHeight = cover_source.getHeight();
					cover = Bitmap.createBitmap(cover_source, 0, 0, srcWidth, srcHeight, matrix, true);
				}
				for(int d_i=0;d_i < 10;d_i++){
					// Each attempt compresses into a fresh stream, so cover_bytes holds only the
					// latest encoding.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					cover.compress(Bitmap.CompressFormat.JPEG, 100-d_i*10, baos);
					cover_bytes = baos.toByteArray();
					// Setting both counters to 100 ends both loops. The loop increments then leave
					// dd_i0 at 101, which marks success for the check below. The log line after
					// this block still runs for the successful attempt.
					if(cover_bytes.length<65536){
						d_i = 100;	
						dd_i0= 100;
					}
					SdLog.put(String.valueOf(cover_bytes.length));
				}
			}
			// dd_i0 ends at 4 only when all 40 attempts stayed at 65,536 bytes or more; then no
			// cover descriptor is built.
			if(dd_i0 < 100){
				cover = null;
				cover_bytes = null;
			}
		}
		
		FileOutputStream out = null;
		 // The output file is created or truncated here, before the source is opened or parsed.
		 out = new FileOutputStream(path + "/raw" +".mp3");
			
        // Null or empty strings produce no descriptor. An existing descriptor with the same name
        // is still dropped from the extended object, so such a value clears that tag.
        if (album != null && !album.equals("")) {
			byte_frame_album 	= convert("album", album);
		}
        if (album_art != null && !album_art.equals("")) {
        	byte_frame_album_art = convert("album_art", album_art);
		}
        if (genre != null && !genre.equals("")) {
			byte_frame_genre 	= convert("genre", genre);
		}
		// The year is cut to its first four characters, and a year left empty becomes null so that
		// no descriptor is built; for example, "12345" becomes "1234".
		if(era != null){
			if(era.length()>4)
				era = era.substring(0, 4);
			if(era.length()==0)
				era = null;
		}
		SdLog.put("ok");
		
		if (era != null && !era.equals("")) {
			byte_frame_era 		= convert("year", era);
		}
		if (track != null && !track.equals("")) {
			byte_frame_track 	= convert("track", String.valueOf(track));
		}
		SdLog.put("ok");
		// The literal "none" is treated like an empty lyric.
		if(lyric != null && lyric.length() >0 && ! lyric.equals("none")){
			byte_frame_lyric = convert("lyric", lyric);
		}
		// A new picture descriptor is built only when art is not being deleted, a cover survived
		// the size fitting, and the source picture is not being kept.
		if(!del_art){
			SdLog.put("ok");
			if(cover != null && ! same_artwork){
				SdLog.put("ok");
				byte_frame_cover	= convert_pic(cover_bytes);
			}
		}
		 
        FileInputStream in = new FileInputStream(src_path);
		// The source is closed in the finally below, also when its header is malformed.
		try{
        // available() stands in for the file size; it bounds the header size check and scales the
        // progress value.
        double fsize = in.available();
       	// Chunk size for copying the data after the header. The loaded counters advance by this
       	// amount per chunk, not by the number of bytes actually read.
       	int buf = 1024000;
    	byte buf_body[] = new byte[buf];
        
        int int_loaded = 0;
        double loaded = 0;
        SdLog.put("ok");
        int c_n1 = 0; int c_n2 = 0;int c_n3 = 0;int c_n4 = 0;int d_n1 = 0; int d_n2 = 0;int d_n3 = 0;int d_n4 = 0;int d_n5 = 0; int d_n6 = 0;int d_n7 = 0;int d_n8 = 0;		int len_body_read;
		
		//初期データ領域
			byte[] data_wma_0 		= new byte[16];
			// The header starts with a 16-byte identifier, an 8-byte size, a 4-byte child count
			// and 2 further bytes; the identifier and those 2 bytes are written back unchanged.
			byte[] data_wma_size0 	= new byte[8];
			byte[] data_wma_cnt0 	= new byte[4];
			byte[] data_wma_dum0 	= new byte[2];
			int	wma_size_0			= 0;
			byte[] data_wma;
			int 	wma_cnt_0	 	= 0;
			int wma_cnt 			= 0;
			
			StringBuilder size_0 = new StringBuilder();
			
				//初期データ領域
				in.read(data_wma_0);
				
				// The size is stored little-endian, so formatting the bytes from last to first
				// gives a big-endian hex string. For example, bytes 00 10 00 00 00 00 00 00 become
				// "0000000000001000", which is 4,096. %02x prints a negative byte as two unsigned
				// digits, so -1 becomes "ff".
				in.read(data_wma_size0);
				size_0.append(String.format("%02x",data_wma_size0[7]));
				size_0.append(String.format("%02x",data_wma_size0[6]));
				size_0.append(String.format("%02x",data_wma_size0[5]));
				size_0.append(String.format("%02x",data_wma_size0[4]));
				size_0.append(String.format("%02x",data_wma_size0[3]));
				size_0.append(String.format("%02x",data_wma_size0[2]));
				size_0.append(String.format("%02x",data_wma_size0[1]));
				size_0.append(String.format("%02x",data_wma_size0[0]));
				wma_size_0 = Integer.parseInt(size_0.toString(),16);
				
				// Same byte reversal for the 4-byte child count.
				in.read(data_wma_cnt0);
				StringBuilder cnt_0 = new StringBuilder();
				cnt_0.append(String.format("%02x",data_wma_cnt0[3]));
				cnt_0.append(String.format("%02x",data_wma_cnt0[2]));
				cnt_0.append(String.format("%02x",data_wma_cnt0[1]));
				cnt_0.append(String.format("%02x",data_wma_cnt0[0]));
				wma_cnt_0 = Integer.parseInt(cnt_0.toString(),16);
				
				in.read(data_wma_dum0);
				// The header must hold at least its own 30 fixed bytes and cannot be larger than
				// the file; otherwise the array allocated below could have a negative or huge
				// size.
				if (wma_size_0 < 16 + 8 + 4 + 2 || wma_size_0 > fsize) {
					throw new IOException("invalid header object size");
				}
				// data_wma holds all child objects; read_pos walks through it from 0.
				data_wma = new byte[wma_size_0-16-8-4-2];
				in.read(data_wma);
				
				int read_pos = 0;
				
				//各オブジェクト読み込み
				for ( wma_cnt=0;wma_cnt < wma_cnt_0;wma_cnt++) {
						//各オブジェクト読み込み
						SdLog.put("ok");
						if (data_wma.length - read_pos < 16 + 8) {
							throw new IOException("invalid object header");
						}
						StringBuilder data_wma_1 = new StringBuilder();
						int i;
						for(i = 0;i<16; i++){
							// The identifier is turned into hex in stored byte order and compared
							// case-insensitively below.
							data_wma_1.append(String.format("%02x",data_wma[read_pos + i]));
						}
						String wma_1 = data_wma_1.toString();
						
						read_pos += 16;
						
						StringBuilder size_1 = new StringBuilder();
						size_1.append(String.format("%02x",data_wma[read_pos + 7]));
						size_1.append(String.format("%02x",data_wma[read_pos + 6]));
						size_1.append(String.format("%02x",data_wma[read_pos + 5]));
						size_1.append(String.format("%02x",data_wma[read_pos + 4]));
						size_1.append(String.format("%02x",data_wma[read_pos + 3]));
						size_1.append(String.format("%02x",data_wma[read_pos + 2]));
						size_1.append(String.format("%02x",data_wma[read_pos + 1]));
						size_1.append(String.format("%02x",data_wma[read_pos]));
						int wma_size_1 = Integer.parseInt(size_1.toString(),16);
						
						read_pos+= 8;
						// The size must cover its own 24-byte prefix and fit within the remaining
						// bytes plus that prefix, because read_pos has already moved past it.
						if (wma_size_1 < 16 + 8 || wma_size_1 > data_wma.length - read_pos + 16 + 8) {
							throw new IOException("invalid object size");
						}
						// obj_end is the index just after this object and bounds every read inside
						// it.
						int obj_end = read_pos - 16 - 8 + wma_size_1;
						
						SdLog.put("ok");

						//オブジェクト ごとの処理
						if (wma_1.equalsIgnoreCase("3326B2758E66CF11A6D900AA0062CE6C")) {
							SdLog.put("ok");
							content = true;
							if (obj_end - read_pos < 10) {
								throw new IOException("invalid content object");
							}
							StringBuilder size_title = new StringBuilder();
							size_title.append(String.format("%02x",data_wma[read_pos + 1]));
							size_title.append(String.format("%02x",data_wma[read_pos]));
							int wma_title0_size = Integer.parseInt(size_title.toString(),16);
							StringBuilder size_artist = new StringBuilder();
							size_artist.append(String.format("%02x",data_wma[read_pos + 3]));
							size_artist.append(String.format("%02x",data_wma[read_pos + 2]));
							int wma_artist0_size = Integer.parseInt(size_artist.toString(),16);
							// The old title and artist must fit after the 10-byte length block.
							if (wma_title0_size + wma_artist0_size > obj_end - read_pos - 10) {
								throw new IOException("invalid content object");
							}
							// New lengths count the UTF-16LE bytes plus a 2-byte terminator, so a
							// null title keeps only the terminator and has length 2.
							int frame_n_title = 2;
							int frame_n_artist = 2;
							if (title != null) {
								byte_frame_title 	= title.getBytes("UTF-16LE");
								frame_n_title 		+= byte_frame_title.length;
							}else{
								byte_frame_title = null;
							}
							if (artist != null) {
								byte_frame_artist 	= artist.getBytes("UTF-16LE");
								frame_n_artist 		+= byte_frame_artist.length;
							}else{
								byte_frame_artist = null;
							}
							//新しいタイトル
							int n1 = (int) Math.floor(frame_n_title / 256);
							int n2 = frame_n_title - n1 * 256;
							//新しいアーティスト
							int n3 = (int) Math.floor(frame_n_artist / 256);
							int n4 = frame_n_artist - n3 * 256;
							byte[] num_bytes_title = new byte[] {
								(byte)n2,(byte)n1
							};
							byte[] num_bytes_artist = new byte[] {
								(byte)n4,(byte)n3
							};
							byte[] null_byte = new byte[] {
								(byte)0,(byte)0
							};
							// The new body size is the old body minus the old title and artist
							// plus the new ones. For example, a 60-byte object with old lengths 10
							// and 8 and new lengths 6 and 6 gives 60 - 10 - 8 + 6 + 6 - 24 = 30.
							int length_data2 = wma_size_1 - wma_title0_size - wma_artist0_size + frame_n_title + frame_n_artist - 16 - 8;
							ByteBuffer byteBuf_2 = ByteBuffer.allocate(length_data2);
							byteBuf_2.put(num_bytes_title);
							byteBuf_2.put(num_bytes_artist);
							// Copies the three remaining length fields unchanged.
							byteBuf_2.put(Arrays.copyOfRange(data_wma, read_pos + 4, read_pos + 10));
							if(byte_frame_title != null)
								byteBuf_2.put(byte_frame_title);
							byteBuf_2.put(null_byte);
							if(byte_frame_artist != null)
								byteBuf_2.put(byte_frame_artist);
							byteBuf_2.put(null_byte);
							// Copies everything after the old title and artist up to obj_end as it
							// was.
							byteBuf_2.put(Arrays.copyOfRange(data_wma, read_pos + 10 + wma_title0_size + wma_artist0_size, read_pos - 16 - 8 + wma_size_1));
							data_2 = byteBuf_2.array();
							
							// The stored size also counts the identifier and the size field.
							length_data2 = length_data2 + 16 + 8;
							// These steps split the int into eight little-endian bytes. For an int
							// the top four come out 0, so 300 gives d_n7 = 1 and d_n8 = 44, and
							// the bytes {44, 1, 0, 0, 0, 0, 0, 0}.
							d_n1 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256 / 256);
							d_n2 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256;
							d_n3 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256;
							d_n4 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256;
							d_n5 = (int) Math.floor(length_data2 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256;
							d_n6 = (int) Math.floor(length_data2 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256;
							d_n7 = (int) Math.floor(length_data2 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256;
							d_n8 = length_data2 - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256 - d_n7 * 256;
							data_num_bytes = new byte[]{
									(byte)d_n8,(byte)d_n7,(byte)d_n6,(byte)d_n5,(byte)d_n4,(byte)d_n3,(byte)d_n2,(byte)d_n1
							};
							
							// data_1 is null until the first child is stored, so every append
							// checks it.
							int length_data1 =0;
							if(data_1 !=null)
								length_data1 = data_1.length;
							ByteBuffer byteBuf_1 = ByteBuffer.allocate(length_data1 + length_data2);
							if(data_1 !=null) byteBuf_1.put(data_1);
		                    // The rebuilt object is appended at the position it had in the source,
		                    // which keeps the child order.
		                    byteBuf_1.put(tag_name_cont);
		                    byteBuf_1.put(data_num_bytes);
		                    if(data_2 !=null) byteBuf_1.put(data_2);
		                    
		                    data_1 = byteBuf_1.array();
		                    
							// Moves read_pos to obj_end, the start of the next child.
							read_pos = read_pos + wma_size_1 - 16 - 8;
							SdLog.put("ok");
						}else if (wma_1.equalsIgnoreCase("40A4D0D207E3D21197F000A0C95EA850")) {
							SdLog.put("ok");
							// ex_cnt counts every descriptor written into the rebuilt object and
							// becomes its 2-byte count.
							int ex_cnt = 0;
							content_ex = true;
							if (obj_end - read_pos < 2) {
								throw new IOException("invalid extended content object");
							}
							StringBuilder cnt_2 = new StringBuilder();
							cnt_2.append(String.format("%02x",data_wma[read_pos + 1]));
							cnt_2.append(String.format("%02x",data_wma[read_pos]));
							int wma_cnt_2 = Integer.parseInt(cnt_2.toString(),16);
							read_pos += 2;
							int edit_length = 0;
							if (byte_frame_album_art != null) {
								edit_length += byte_frame_album_art.length; ex_cnt++;
							}
							if (byte_frame_album != null) {
								edit_length += byte_frame_album.length; ex_cnt++;
							}
							if (byte_frame_genre != null) {
								edit_length += byte_frame_genre.length; ex_cnt++;
							}
							if (byte_frame_era != null) {
								edit_length += byte_frame_era.length; ex_cnt++;
							}
							if (byte_frame_track != null) {
								edit_length += byte_frame_track.length; ex_cnt++;
							}
							if (byte_frame_lyric != null) {
								edit_length += byte_frame_lyric.length; ex_cnt++;
							}
							if (byte_frame_cover != null) {
								edit_length	+= byte_frame_cover.length; ex_cnt++;
							}
							// Sized exactly to the sum of the new descriptors; later appends grow
							// data_2 by copying.
							ByteBuffer byteBuf_2_0 = ByteBuffer.allocate(edit_length);
							if (byte_frame_album_art != null) byteBuf_2_0.put(byte_frame_album_art);
		                    if (byte_frame_album != null) byteBuf_2_0.put(byte_frame_album);
		                    if(byte_frame_genre != null) byteBuf_2_0.put(byte_frame_genre);
		                    if(byte_frame_era != null) byteBuf_2_0.put(byte_frame_era);
		                    if(byte_frame_track != null) byteBuf_2_0.put(byte_frame_track);
		                    if(byte_frame_lyric != null) byteBuf_2_0.put(byte_frame_lyric);
		                    if(byte_frame_cover != null) byteBuf_2_0.put(byte_frame_cover);
		                    
		                    data_2 = byteBuf_2_0.array();
		                    int start_tag_pos = 0;
		                    SdLog.put("ok");
							// Each source descriptor has a 2-byte name length, a UTF-16LE name, a
							// 2-byte value type, a 2-byte value length, then the value.
							// start_tag_pos keeps its first byte so the descriptor can be copied
							// whole.
							for(i=0;i<wma_cnt_2;i++){
								start_tag_pos = read_pos;
								if (obj_end - read_pos < 2) {
									throw new IOException("invalid extended content descriptor");
								}
								String tag_name = "";
								
		                    	StringBuilder tag_name_size = new StringBuilder();
		                    	tag_name_size.append(String.format("%02x",data_wma[read_pos + 1]));
		                    	tag_name_size.append(String.format("%02x",data_wma[read_pos]));
		                    	int wma_tag_name_size = Integer.parseInt(tag_name_size.toString(),16);
		                    	// The name plus the three 2-byte fields must fit before obj_end.
		                    	if (wma_tag_name_size > obj_end - read_pos - 2 - 2 - 2) {
		                    		throw new IOException("invalid extended content descriptor");
		                    	}
		                    	read_pos +=2;
		                    	// Names of 2 bytes or fewer stay "" and fall to the default
		                    	// branch, so they are copied unchanged.
		                    	if(wma_tag_name_size > 2){ //変なデータ対策
			                    	SdLog.put("ok");
		                    		// A trailing zero pair is the terminator and is cut before
		                    		// decoding so the name can match the case labels exactly. For
		                    		// example, "WM/Year" stored in 16 bytes is decoded from its
		                    		// first 14.
		                    		if(String.format("%02x",data_wma[read_pos + wma_tag_name_size-1]).equalsIgnoreCase("00")&&String.format("%02x",data_wma[read_pos + wma_tag_name_size-2]).equalsIgnoreCase("00")){
		                    			SdLog.put("ok"); //タグ名
		                    			tag_name = new String(Arrays.copyOfRange(data_wma,read_pos,read_pos + wma_tag_name_size-2), "UTF-16LE");
		                    		}else{
		                    			SdLog.put("ok");
		                    			tag_name = new String(Arrays.copyOfRange(data_wma,read_pos,read_pos + wma_tag_name_size), "UTF-16LE");
		                    		}
			                    	SdLog.put("ok");
		                    	}
		                    	read_pos += wma_tag_name_size;
		                    	
		                    	SdLog.put(tag_name);
		                    	
		                    	// Skips the 2-byte value type; it is still copied as part of the
		                    	// whole descriptor.
		                    	read_pos += 2;
		                    	
		                    	StringBuilder tag_cont_size = new StringBuilder();
		                    	tag_cont_size.append(String.format("%02x",data_wma[read_pos + 1]));
		                    	tag_cont_size.append(String.format("%02x",data_wma[read_pos]));
		                    	int wma_tag_cont_size = Integer.parseInt(tag_cont_size.toString(),16);
		                    	// The value must fit before obj_end.
		                    	if (wma_tag_cont_size > obj_end - read_pos - 2) {
		                    		throw new IOException("invalid extended content descriptor");
		                    	}
		                    	
		                    	read_pos +=2;
		                    	
								// Size of what data_2 holds so far; each copied descriptor makes a
								// new array that is this much larger.
								int length_data2 =0;
								if(data_2 !=null) length_data2 = data_2.length;
								
								// Descriptors whose names this method writes itself are dropped,
								// whether or not a new value was given. WM/Picture survives only
								// when same_artwork is set and del_art is not. Any other
								// descriptor is copied unchanged and counted.
								switch(tag_name){
									case "WM/AlbumTitle":
										break;
									case "WM/AlbumArtist":
										break;
									case "WM/TrackNumber":
										break;
									case "WM/Year":
										break;
									case "WM/Genre":
										break;
									case "WM/Lyrics":
										break;
									case "WM/Picture":
										if (!same_artwork) {
											break;
										}
										if (del_art) {
											break;
										}
										ByteBuffer byteBuf_2 = ByteBuffer.allocate(length_data2 + 2 + wma_tag_name_size + 2 + 2 + wma_tag_cont_size);
					                    if(data_2 !=null) byteBuf_2.put(data_2);
					                    // The copied range runs from the name length through the
					                    // value: 2 + name + 2 + 2 + value bytes.
					                    byteBuf_2.put(Arrays.copyOfRange(data_wma, start_tag_pos, start_tag_pos + 2 + wma_tag_name_size + 2 + 2 + wma_tag_cont_size));
					                    data_2 = byteBuf_2.array();
					                    ex_cnt++;
										SdLog.put(String.valueOf(data_2.length));
										break;
									default:
										ByteBuffer byteBuf_2_1 = ByteBuffer.allocate(length_data2 + 2 + wma_tag_name_size + 2 + 2 + wma_tag_cont_size);
					                    if(data_2 !=null) byteBuf_2_1.put(data_2);
							            byteBuf_2_1.put(Arrays.copyOfRange(data_wma, start_tag_pos, start_tag_pos + 2 + wma_tag_name_size + 2 + 2 + wma_tag_cont_size));
					                    data_2 = byteBuf_2_1.array();
					                    ex_cnt++;
										SdLog.put(String.valueOf(data_2.length));
										break;
								}
								// Moves past the value to the next descriptor.
								read_pos += wma_tag_cont_size;
							}
							int length_data2 =0;
				    		if(data_2 !=null){ length_data2 = data_2.length;}
				    		SdLog.put(String.valueOf(length_data2));
		                    // The stored size adds the identifier, the size field and the 2-byte
		                    // count to the descriptor bytes.
		                    length_data2 = length_data2 + 16 + 8 + 2;
		                    SdLog.put(String.valueOf(length_data2));
		                    d_n1 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256 / 256);
		                    d_n2 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256;
		                    d_n3 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256;
		                    d_n4 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256;
		                    d_n5 = (int) Math.floor(length_data2 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256;
		                    d_n6 = (int) Math.floor(length_data2 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256;
		                    d_n7 = (int) Math.floor(length_data2 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256;
		                    d_n8 = length_data2- d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256 - d_n7 * 256;
		                    SdLog.put(String.valueOf(d_n1));SdLog.put(String.valueOf(d_n2));SdLog.put(String.valueOf(d_n3));SdLog.put(String.valueOf(d_n4));SdLog.put(String.valueOf(d_n5));SdLog.put(String.valueOf(d_n6));SdLog.put(String.valueOf(d_n7));SdLog.put(String.valueOf(d_n8));
		                    data_num_bytes = new byte[]{
		    									(byte)d_n8,(byte)d_n7,(byte)d_n6,(byte)d_n5,(byte)d_n4,(byte)d_n3,(byte)d_n2,(byte)d_n1
		    							};
		                    // For example, ex_cnt 3 gives {3, 0}; only counts up to 65,535 fit.
		                    c_n1 = (int) Math.floor(ex_cnt / 256);
		        			c_n2 = ex_cnt - c_n1 * 256;
		
		        			ex_cnt_bytes = new byte[]{
		        	    			(byte)c_n2,(byte)c_n1};
		        							
		        			int length_data1 =0;
		        			if(data_1 !=null) length_data1= data_1.length;
		        			ByteBuffer byteBuf_1 = ByteBuffer.allocate(length_data1+length_data2);
		        			if(data_1 !=null) byteBuf_1.put(data_1);
		        			byteBuf_1.put(tag_name_excont);
		        			byteBuf_1.put(data_num_bytes);
		        			byteBuf_1.put(ex_cnt_bytes);
		        			if(data_2 !=null) byteBuf_1.put(data_2);
		        			data_1 = byteBuf_1.array();
		        		}else{
		        			SdLog.put("ok");
		        			int length_data1 =0;
		        			if(data_1 !=null) length_data1 = data_1.length;
		        			SdLog.put("ok");
		        			ByteBuffer byteBuf_1 = ByteBuffer.allocate(length_data1+wma_size_1);
		        			if(data_1 !=null) byteBuf_1.put(data_1);
		        			// The copy starts at the identifier, 24 bytes before read_pos, and
		        			// spans the full object size.
		        			byteBuf_1.put(Arrays.copyOfRange(data_wma,read_pos- 16 - 8, read_pos - 16 - 8 + wma_size_1));
		        			data_1 = byteBuf_1.array();
		        			SdLog.put("ok");
		        			
		        			//データ位置調整
		        			read_pos = read_pos + wma_size_1 - 16 - 8;
		        			SdLog.put("ok");
		        		}
				}
				  
				//タグの付け加え
		        if(content == false){
		        	// An appended object is one more child in the header's count.
		        	wma_cnt_0++;
		        	// With no content object in the source, one is built from scratch. It has five
		        	// length fields: title, artist, and three empty strings of length 2. Then come
		        	// the title and artist, each followed by a terminator, and three more
		        	// terminators.
		        	int frame_n_title = 2;
					int frame_n_artist = 2;
					if (title != null) {
						byte_frame_title 	= title.getBytes("UTF-16LE");
						frame_n_title 		+= byte_frame_title.length;
					}else{
						byte_frame_title = null;
					}
					if (artist != null) {
						byte_frame_artist 	= artist.getBytes("UTF-16LE");
						frame_n_artist 		+= byte_frame_artist.length;
					}else{
						byte_frame_artist = null;
					}
					//新しいタイトル
					int n1 = (int) Math.floor(frame_n_title / 256);
					int n2 = frame_n_title - n1 * 256;
					//新しいアーティスト
					int n3 = (int) Math.floor(frame_n_artist / 256);
					int n4 = frame_n_artist - n3 * 256;
					byte[] num_bytes_title = new byte[] {
						(byte)n2,(byte)n1
					};
					byte[] num_bytes_artist = new byte[] {
						(byte)n4,(byte)n3
					};
					byte[] num_bytes_null = new byte[] {
						(byte)2,(byte)0
					};
					byte[] null_byte = new byte[] {
						(byte)0,(byte)0
					};
		        	
					int length_data2 = frame_n_title + 34 + frame_n_artist + 2 + 2 + 2;
					ByteBuffer byteBuf_2 = ByteBuffer.allocate(length_data2);
					byteBuf_2.put(num_bytes_title);
					byteBuf_2.put(num_bytes_artist);
					byteBuf_2.put(num_bytes_null);
					byteBuf_2.put(num_bytes_null);
					byteBuf_2.put(num_bytes_null);
					if(byte_frame_title != null){ byteBuf_2.put(byte_frame_title); }
					byteBuf_2.put(null_byte);
					if(byte_frame_artist != null){ byteBuf_2.put(byte_frame_artist); }
					byteBuf_2.put(null_byte);
					byteBuf_2.put(null_byte);
					byteBuf_2.put(null_byte);
					byteBuf_2.put(null_byte);
					data_2 = byteBuf_2.array();
					
					length_data2 = length_data2 + 16 + 8;
					d_n1 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256 / 256);
					d_n2 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256;
					d_n3 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256;
					d_n4 = (int) Math.floor(length_data2 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256;
					d_n5 = (int) Math.floor(length_data2 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256;
					d_n6 = (int) Math.floor(length_data2 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256;
					d_n7 = (int) Math.floor(length_data2 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256;
					d_n8 = length_data2- d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256 - d_n7 * 256;
					data_num_bytes = new byte[]{
										(byte)d_n8,(byte)d_n7,(byte)d_n6,(byte)d_n5,(byte)d_n4,(byte)d_n3,(byte)d_n2,(byte)d_n1
								};
					
					int length_data1 =0;
					if(data_1 !=null) length_data1 = data_1.length;
					ByteBuffer byteBuf_1 = ByteBuffer.allocate(length_data1 + length_data2);
                    if(data_1 !=null) byteBuf_1.put(data_1);
                    // The new content object goes after all children copied from the source.
                    byteBuf_1.put(tag_name_cont);
                    byteBuf_1.put(data_num_bytes);
                    if(data_1 !=null) byteBuf_1.put(data_2);
                    data_1 = byteBuf_1.array();
		        }
		        
		        // With no extended object in the source, one is appended holding only the new
		        // descriptors, counted and ordered as in the rebuilt case; wma_cnt_0 grows by one
		        // for it.
		        if(content_ex == false){
		        	wma_cnt_0++;
					int ex_cnt = 0;
					int edit_length = 0;
					if (byte_frame_album_art != null) {
						edit_length += byte_frame_album_art.length; ex_cnt++;
					}
					if (byte_frame_album != null) {
						edit_length += byte_frame_album.length; ex_cnt++;
					}
					if (byte_frame_genre != null) {
						edit_length += byte_frame_genre.length; ex_cnt++;
					}
					if (byte_frame_era != null) {
						edit_length += byte_frame_era.length; ex_cnt++;
					}
					if (byte_frame_track != null) {
						edit_length += byte_frame_track.length; ex_cnt++;
					}
					if (byte_frame_lyric != null) {
						edit_length += byte_frame_lyric.length; ex_cnt++;
					}
					if (byte_frame_cover != null) {
						edit_length	+= byte_frame_cover.length; ex_cnt++;
					}
					ByteBuffer byteBuf_2_0 = ByteBuffer.allocate(edit_length);
					if (byte_frame_album_art != null) byteBuf_2_0.put(byte_frame_album_art);
                    if (byte_frame_album != null) byteBuf_2_0.put(byte_frame_album);
                    if(byte_frame_genre != null) byteBuf_2_0.put(byte_frame_genre);
                    if(byte_frame_era != null) byteBuf_2_0.put(byte_frame_era);
                    if(byte_frame_track != null) byteBuf_2_0.put(byte_frame_track);
                    if(byte_frame_lyric != null) byteBuf_2_0.put(byte_frame_lyric);
                    if(byte_frame_cover != null) byteBuf_2_0.put(byte_frame_cover);
                    byte[] data_2_0 = byteBuf_2_0.array();
                    int t = 0;
                    int length_data2_0 =0;
		    		// array() on an allocated buffer returns a non-null array, so t is set to 2
		    		// here. With no descriptors, the object is just its 26-byte prefix with a
		    		// count of 0.
		    		if(data_2_0 !=null){ length_data2_0 = data_2_0.length; t = 2;}
                    length_data2_0 = length_data2_0 + 16 + 8 + 2;
                    d_n1 = (int) Math.floor(length_data2_0 / 256 / 256 / 256 / 256 / 256 / 256 / 256);
                    d_n2 = (int) Math.floor(length_data2_0 / 256 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256;
                    d_n3 = (int) Math.floor(length_data2_0 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256;
                    d_n4 = (int) Math.floor(length_data2_0 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256;
                    d_n5 = (int) Math.floor(length_data2_0 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256;
                    d_n6 = (int) Math.floor(length_data2_0 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256;
                    d_n7 = (int) Math.floor(length_data2_0 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256;
                    d_n8 = length_data2_0- d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256 - d_n7 * 256;
                    data_num_bytes = new byte[]{
                									(byte)d_n8,(byte)d_n7,(byte)d_n6,(byte)d_n5,(byte)d_n4,(byte)d_n3,(byte)d_n2,(byte)d_n1
                							};
                    c_n1 = (int) Math.floor(ex_cnt / 256);
        			c_n2 = ex_cnt - c_n1 * 256;

        			ex_cnt_bytes = new byte[]{
        	    			(byte)c_n2,(byte)c_n1};
        			int length_data1 =0;
        			if(data_1 !=null) length_data1= data_1.length;
        			ByteBuffer byteBuf_1 = ByteBuffer.allocate(length_data1+length_data2_0);
        			if(data_1 !=null) byteBuf_1.put(data_1);
        			byteBuf_1.put(tag_name_excont);
        			byteBuf_1.put(data_num_bytes);
        			byteBuf_1.put(ex_cnt_bytes);
        			if(t!=0) byteBuf_1.put(data_2_0);
        			data_1 = byteBuf_1.array();
        					
				}
		        
			   	SdLog.put(title);
			   	SdLog.put(artist);
			   	
				// The header size is 16 + 8 + 4 + 2 fixed bytes plus all children; for example,
				// children totalling 1,000 bytes give 1,030.
				int length_data1 =0;
	    		if(data_1 !=null){ length_data1 = data_1.length;}
	            int length_data0 = 16 +  8 + 2 + 4 +length_data1;
	            
	            d_n1 = (int) Math.floor(length_data0 / 256 / 256 / 256 / 256 / 256 / 256 /256 );
	            d_n2 = (int) Math.floor(length_data0 / 256 / 256 / 256/ 256  / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256;
	            d_n3 = (int) Math.floor(length_data0 / 256 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256;
	            d_n4 = (int) Math.floor(length_data0 / 256 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256;
	            d_n5 = (int) Math.floor(length_data0 / 256 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256;
	            d_n6 = (int) Math.floor(length_data0 / 256 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256;
	            d_n7 = (int) Math.floor(length_data0 / 256) - d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256;
	            d_n8 = length_data0- d_n1 * 256 * 256 * 256 * 256 * 256 * 256 * 256 - d_n2 * 256 * 256 * 256 * 256 * 256 * 256 - d_n3 * 256 * 256 * 256 * 256 * 256 - d_n4 * 256 * 256 * 256 * 256 - d_n5 * 256 * 256 * 256 - d_n6 * 256 * 256 - d_n7 * 256;
	            
	            data_num_bytes = new byte[]{
									(byte)d_n8,(byte)d_n7,(byte)d_n6,(byte)d_n5,(byte)d_n4,(byte)d_n3,(byte)d_n2,(byte)d_n1
							};
	            c_n1 = (int) Math.floor(wma_cnt_0/259);
    			c_n2 = ((int) Math.floor(wma_cnt_0/258)) - c_n1 * 259;
    			c_n3 = ((int) Math.floor(wma_cnt_0/256)) - c_n1 * 259 - c_n2 * 258;
    			c_n4 = wma_cnt_0 - c_n1 * 259 - c_n2 * 258 - c_n3 * 256;

    			byte[] cnt_bytes = new byte[]{
    	    			(byte)c_n4,(byte)c_n3,(byte)c_n2,(byte)c_n1};
    			
    			// The header is assembled in source order: identifier, new size, count, the 2 kept
    			// bytes, then the children.
    			ByteBuffer byteBuf_0 = ByteBuffer.allocate(length_data0);
               	byteBuf_0.put(data_wma_0);
               	byteBuf_0.put(data_num_bytes);
               	byteBuf_0.put(cnt_bytes);
               	byteBuf_0.put(data_wma_dum0);
               	if(data_1 !=null) byteBuf_0.put(data_1);
               	data_0 = byteBuf_0.array();
        		out.write(data_0);
        		
		SdLog.put("ok");
		while(true){

			// Reading continues right after the original header, so the old header bytes are not
			// copied again.
			len_body_read = in.read(buf_body);
			
			if (len_body_read == -1){
				//データ読み込みループ終了
				SdLog.put("ok");
				break;
			} else {
				SdLog.put("ok");
				//データ読み込みループ開始
				loaded = loaded + (double)buf;
				int_loaded = int_loaded + buf;
				// An exception while writing or updating progress for one chunk is printed and
				// thrown, so the caller sees the copy fail.
				try{
					SdLog.put(String.valueOf(file_size));
					int write_buf_len = len_body_read;
					// With file_size > 0, the body bytes written are capped at file_size. For
					// file_size 1,500,000, the first chunk writes 1,024,000 bytes and the second
					// writes 1,500,000 - 1,024,000 = 476,000, or fewer if fewer were read.
					if(file_size > 0){
							if(int_loaded > file_size){
							write_buf_len = Math.min(file_size - (int_loaded - buf), len_body_read);
						}
					}
					SdLog.put(String.valueOf(write_buf_len));
					if(write_buf_len > 0){
						out.write(buf_body, 0, write_buf_len);
					}
					// Works out to loaded * 50 / fsize and is capped at 49. For example, with
					// fsize 4,096,000, one chunk gives 1,024 * 100 / 8,192 = 12.5, which rounds to
					// 13.
					double result_len	= loaded/1000*100 / (fsize / 1000 * 2);
					if((int)Math.round(result_len) > 49){
    						result_len = 49;
					}
					//進捗セット
					SdLog.put("ok");
					// The dialog is optional; null skips the progress updates.
					if(dialog != null)
						dialog.setProgress((int) Math.round(result_len));
					SdLog.put("ok");
				}
				catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				SdLog.put("ok");
			}
		}
		out.flush();
        // sync pushes the written bytes to the storage device before close, so true is returned
        // only after that succeeds.
        out.getFD().sync();
        out.close();
        
		SdLog.put("ok");
        return true;
		} finally {
			in.close();
		}
	}

	/**
	 * Encodes one text descriptor: a 2-byte name length, the UTF-16LE name with terminator, 2 zero
	 * bytes as the value type, a 2-byte value length, then the UTF-16LE value with terminator.
	 * frame_name must be one of the six keys used by write; any other key leaves frame null, and
	 * getBytes then throws NullPointerException.
	 */
	public byte[] convert(String frame_name,String data) throws IOException{
		String frame = null;
		byte[] null_byte = new byte[] {
			(byte)0,(byte)0
		};
		if(frame_name.equals("album")) frame = "WM/AlbumTitle";
		if(frame_name.equals("album_art")) frame = "WM/AlbumArtist";
		if(frame_name.equals("genre")) frame = "WM/Genre";
		if(frame_name.equals("year")) frame = "WM/Year";
		if(frame_name.equals("track")) frame = "WM/TrackNumber";
		if(frame_name.equals("lyric")) frame = "WM/Lyrics";
		
		byte[] frame_bytes = frame.getBytes("UTF-16LE");
		// For example, "WM/Year" is 14 bytes, so frame_n is 16 and num_bytes is {16, 0}.
		int frame_n = frame_bytes.length + 2;

	    //タグ名の長さ
	    int n1 = (int) Math.floor(frame_n / 256);
	    int n2 = frame_n - n1 * 256;
	    byte[] num_bytes = new byte[] {
	    	(byte)n2,(byte)n1
	    };
	    
	    //テキスト記載
	    byte[] cont_bytes = data.getBytes("UTF-16LE");
	    // The value length includes the 2-byte terminator; for example, "12" is 4 bytes, so char_n
	    // is 6. Only lengths up to 65,535 fit the two-byte field.
	    int char_n = cont_bytes.length + 2;

	    //新しいコンテント長さ
	    int n3 = (int) Math.floor(char_n / 256);
	    int n4 = char_n - n3 * 256;
	    byte[] cont_num_bytes = new byte[] {
	    	(byte)n4,(byte)n3
	    };
	    
	    SdLog.put("ok");
	    
	    // The total is frame_n + char_n + 6; for "WM/Year" with value "12", that is 16 + 6 + 6 =
	    // 28 bytes.
	    ByteBuffer byteBuf = ByteBuffer.allocate(frame_n+2+2+2+char_n);


		byteBuf.put(num_bytes);
		byteBuf.put(frame_bytes);
		// The first zero pair ends the name; the second fills the value type field.
		byteBuf.put(null_byte);
		byteBuf.put(null_byte);
		byteBuf.put(cont_num_bytes);
		byteBuf.put(cont_bytes);
		byteBuf.put(null_byte);
		SdLog.put("ok");
		
		return byteBuf.array();
	}
	
	/**
	 * Wraps JPEG bytes in a picture descriptor. It writes the name length and name as in convert,
	 * a terminator, type {1, 0}, a 2-byte value length, one zero byte, the 2-byte image length,
	 * the fixed MIME block, then the image. cover must be non-null, and its length must be under
	 * 65,536 for the length field to fit.
	 */
	public byte[] convert_pic(byte[] cover) throws IOException{
		SdLog.put("ok");
		String frame = "WM/Picture";
		byte[] null_byte = new byte[] {
			(byte)0,(byte)0
		};
		byte[] null1_byte = new byte[] {
				(byte)0
		};
		byte[] type_byte = new byte[] {
				(byte)1,(byte)0
			};
		byte[] frame_bytes = frame.getBytes("UTF-16LE");
		SdLog.put("ok");
		// "WM/Picture" is 20 bytes, so frame_n is 22.
		int frame_n = frame_bytes.length + 2;

	    //タグ名の長さ
	    int n1 = (int) Math.floor(frame_n / 256);
	    int n2 = frame_n - n1 * 256;
	    byte[] num_bytes = new byte[] {
	    	(byte)n2,(byte)n1
	    };
	    
	    int char_n = cover.length;

	    //新しいコンテント長さ
	    int n3 = (int) Math.floor(char_n / 256);
	    int n4 = char_n - n3 * 256;
	    // box_n counts everything after its own field: 1 zero byte + 2 length bytes + 26 MIME
	    // bytes + the image. For example, a 40,000-byte image gives 40,029, with n5 = 156 and n6 =
	    // 93.
	    int box_n = char_n + 29;
	    int n5 = (int) Math.floor(box_n / 256);
	    int n6 = box_n - n5 * 256;
	    
		SdLog.put("ok");
	    byte[] cont_num_bytes = new byte[] {
	    	(byte)n4,(byte)n3
	    };
	    byte[] box_num_bytes = new byte[] {
		    	(byte)n6,(byte)n5
		    };
		SdLog.put("ok");
        //MIMEタイプ "image/jpeg" (UTF-16LE) と続くゼロ
        byte[] image_n_c_byte = new byte[] {0,0,105,0,109,0,97,0,103,0,101,0,47,0,106,0,112,0,101,0,103,0,0,0,0,0};

        // The total is frame_n + 35 + the image length; for example, 22 + 35 + 40,000 = 40,057.
        ByteBuffer byteBuf = ByteBuffer.allocate(frame_n+2+2+2+char_n+29);

		byteBuf.put(num_bytes);
		byteBuf.put(frame_bytes);
		byteBuf.put(null_byte);
		// Value type of this descriptor; text descriptors from convert use zero here.
		byteBuf.put(type_byte);
		byteBuf.put(box_num_bytes);
		byteBuf.put(null1_byte);
		byteBuf.put(cont_num_bytes);
		byteBuf.put(image_n_c_byte);
		
		byteBuf.put(cover);
		SdLog.put("ok");
		
		return byteBuf.array();
	}
}
