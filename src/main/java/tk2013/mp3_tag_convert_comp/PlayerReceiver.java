/*
 * Listens for broadcasts whose "message" extra is "end" and reopens Audio_player, restoring the
 * browsing state that was saved in the shared preferences file. For that message, it reads the
 * category, data, order, page, playlist, position and search keys, adds them and the incoming
 * "uri" to the received intent, retargets that intent, and starts it. Other messages are ignored.
 * registerHandler stores a Handler in a static field shared by every instance, which the receiving
 * path does not read.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

// バックグラウンドプレイヤーからのメッセージを受信
public class PlayerReceiver extends BroadcastReceiver {
	// Preferences
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";

	// Preferencesインスタンス
	public SharedPreferences settings;
	
	private String item_cate;
	private String item_dat;
	private int item_order;
	private int page_num;
	private String playlist_id;
	private int posit;
	private String key;
	private String key_art;
	private String key_alb;
	
	public static Handler handler;

	// メッセージを受け取った
	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast must carry extras with a "message" string; without them, the calls below
		// throw.
		Bundle bundle = intent.getExtras();
		String message = bundle.getString("message"); 
		SdLog.put("ok");
		// インスタンス作成
		settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
		
		if(message.equals("end")) {
			// Values that were never saved come back as null for strings and 0 for ints.
			item_cate = settings.getString("item_cate", null);
			item_dat = settings.getString("item_dat", null);
			item_order = settings.getInt("item_order", 0);
			page_num = settings.getInt("page_num", 0);
			playlist_id = settings.getString("playlist_id", null);
			posit = settings.getInt("posit", 0);
			key = settings.getString("key", null);
			key_art = settings.getString("key_art", null);
			key_alb = settings.getString("key_alb", null);
			// The received intent is reused, so its original extras travel along with the ones
			// added below.
			intent.setClass(context, Audio_player.class);
			// NEW_TASK is required because a receiver's context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("uri", bundle.getString("uri"));
			intent.putExtra("cate", item_cate);
			intent.putExtra("dat", item_dat);
			intent.putExtra("key", key);
			intent.putExtra("key_art", key_art);
			intent.putExtra("key_alb", key_alb);
			intent.putExtra("posit", posit);
			intent.putExtra("order", item_order);
			intent.putExtra("pagenum", page_num);
			intent.putExtra("playlist_id", playlist_id);
			context.startActivity(intent);
		} 
	}
	
	// ハンドラ登録に使うメソッド
	public void registerHandler(Handler locationUpdateHandler) {
		// The Handler is static, so the last one registered replaces any earlier one for all
		// instances.
		handler = locationUpdateHandler;
	}

}
