/*
 * Holds process-wide state as an Application subclass. Its protected and package-visible fields
 * are read and written directly by other components, as CopyOfRemote_restart does with remote. It
 * also keeps one bitmap together with its JPEG bytes.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Application;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;

// フレームワークなどで共通して使う変数があれば
// このクラスに記述する

	public class Globals extends Application {
		ArrayAdapter<String> adapter_art;
		ArrayAdapter<String> adapter_plst;
		ArrayAdapter<String> adapter_alb;
		protected String key,key_art,key_alb;
		private Bitmap obj;
		private byte[] obj_byte;
		protected boolean disp_main;
		protected String back_uri;
		protected String item_cate;
		protected String next_uri;
		protected int posit;
		protected int page_num;
		protected String item_dat;
		protected int item_order;
		protected boolean disp_playing_dum,disp_playing;
		protected boolean play_service = false;
		protected boolean main_live = true;
		protected String play_uri;
		protected int play_count;
		String play_id;
		String edit_list;
		protected boolean folder=false;
		protected boolean debug = false;
		NotificationManager nm;
		int[] hogera = new int[10];
		boolean service_state;
		/**
		 * Pending remote-control command: 0 means none, and CopyOfRemote_restart acts on codes 1
		 * to 4 and then resets it.
		 */
		protected int remote=0;
		String test = "ok1";
		protected boolean update = false;
		protected String playlist_id;
		boolean load_img;
		boolean now_editting;
		int ad_count;

		// 変数の初期化はここに
		public void GlobalsAllInit() {
			// Only service_state is reset; every other field keeps its value.
			service_state = false;
		}

		/**
		 * The JPEG bytes are made here at quality 100, so getObj_byte matches the latest setObj. A
		 * null bitmap throws at compress.
		 */
		public void setObj(Bitmap obj) {
			this.obj = obj;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			obj.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			obj_byte = baos.toByteArray();
		}

		public boolean getUpdate(){
			return update;
		}

		public boolean getDebug(){
			return debug;
		}

		public Bitmap getObj(){
			return obj;
		}

		public byte[] getObj_byte(){
			return obj_byte;
		}

		/**
		 * Only the bitmap is dropped; obj_byte still holds the bytes from the last setObj.
		 */
		public void clearObj(){
			obj=null;
		}
}
