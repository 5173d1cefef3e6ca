/*
 * Plays a list of tracks in the background as a foreground service. onStartCommand rebuilds the
 * list with MainActivity.load, using the same folder mode and sort order as the list screen, and
 * play then steps through it by index. Bound clients use the binder stub to go back, go forward,
 * pause or stop. When a track ends, end stores the next track's position in the preferences and
 * broadcasts it rather than playing it, so the player screen starts the service again for that
 * track. globals.play_uri and globals.play_service carry the current track and the running state
 * to the screens.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

// バックグラウンド再生。Audio_player が uri 付きで start し、Audio_player と Remote_* が IServiceMethod で操作する
public class AudioPlay_service extends Service {
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
	// PlayerReceiver が受ける放送 (AndroidManifest.xml)
	public static final String PLAYER_ACTION = "tk2013.mp3_tag_convert_comp.PLAYER_ACTION";
	// Setting の list_ord と同じ並び: 登録↓, 登録↑, タイトル↑, タイトル↓
	static final String[] SORT = {"_id DESC", "_id ASC", "title ASC", "title DESC"};
	MediaPlayer mp;
	private final ArrayList<String> list = new ArrayList<String>();
	/**
	 * now is the list index of the track playing, and start is the index of the track this start
	 * was asked for. order is the sort index used to build list, and end saves it again.
	 */
	private int now, start, order;
	/**
	 * Extras of the latest start, kept so that end can write them back to the preferences.
	 */
	private Bundle place;
	private Globals globals;

	private final IServiceMethod.Stub stub = new IServiceMethod.Stub() {
		// play clamps -1 to 0, so Back on the first track restarts it. Next on the last track
		// stops the service.
		public void CallBackMethod() { play(now - 1); }
		public void CallNextMethod() { play(now + 1); }
		public void CallPauseMethod() {
			if (mp == null) return;
			// Does nothing when there is no player, for example after stop has released it.
			if (mp.isPlaying()) mp.pause(); else mp.start();
		}
		public void CallStopMethod() { stop(); }
	};

	@Override
	public void onCreate() {
		globals = (Globals) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return stub;
	}

	// extras: Audio_player が受けたもの (uri, cate, dat, key, key_art, key_alb, posit, order, pagenum, playlist_id)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getStringExtra("uri") == null) return START_NOT_STICKY;
		place = intent.getExtras();
		String uri = place.getString("uri");
		order = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS).getInt("list_ord", 0);
		// The extra overrides the saved list_ord. It may arrive as an int or a String, so its
		// toString is parsed, and a value that does not parse keeps the preference.
		try { if (place.get("order") != null) order = Integer.parseInt(place.get("order").toString()); } catch (NumberFormatException e) { }
		list.clear();
		// MainActivity の一覧と同じ行、同じ順 (次・戻る・曲の終わりの posit はその行を数える)
		for (Map<String, Object> row : MainActivity.load(this, globals.folder, order)) list.add(row.get("uri").toString());
		// A uri that load left out, such as one under a hidden folder, is appended so it can still
		// play. start then points at it, and Next after it stops the service.
		if (!list.contains(uri)) list.add(uri);
		start = list.indexOf(uri);
		play(start);
		return START_NOT_STICKY;
	}

	/**
	 * Past the end of the list, or with an empty list, playback stops.
	 */
	private void play(int i) {
		// 最後の曲の次はない: 停止。最初の曲の前は最初の曲
		if (list.isEmpty() || i >= list.size()) {
			stop();
			return;
		}
		// Example: i = -1 gives now = 0.
		now = Math.max(i, 0);
		if (mp == null) {
			mp = new MediaPlayer();
			// The listener is attached once per player. After stop releases the player, the next
			// one gets its own listener.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer m) {
					end();
				}
			});
		}
		try {
			// reset returns the reused player to the idle state, where setDataSource is allowed
			// again for the next track.
			mp.reset();
			mp.setDataSource(list.get(now));
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			SdLog.put(e.toString());
			// Any failure while loading releases the player and ends the service, so the screens
			// see play_service false.
			stop();
			return;
		}
		// Updated only after start succeeds. The notification shows the library title, or the file
		// name if the library has no row.
		globals.play_uri = list.get(now);
		globals.play_service = true;
		notice(info(this, list.get(now))[0]);
	}

	// 曲の終わり: 次の曲の場所を保存して PlayerReceiver に知らせる (Audio_player が次の曲を再生する)
	private void end() {
		// The last track ended, so nothing is broadcast.
		if (now + 1 >= list.size()) {
			stop();
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_MULTI_PROCESS).edit();
		editor.putString("item_cate", place.getString("cate"));
		editor.putString("item_dat", place.getString("dat"));
		editor.putInt("item_order", order);
		editor.putInt("page_num", place.getInt("pagenum"));
		editor.putString("playlist_id", place.getString("playlist_id"));
		// Position of the next row on the screen. Example: the screen sent posit 5 and the uri sat
		// at list index 5 (start), and now is 6. That gives 5 + 6 + 1 - 5 = 7.
		editor.putInt("posit", place.getInt("posit") + now + 1 - start);
		editor.putString("key", place.getString("key"));
		editor.putString("key_art", place.getString("key_art"));
		editor.putString("key_alb", place.getString("key_alb"));
		// commit writes before returning, so the values are in place before the broadcast below
		// goes out.
		editor.commit();
		// setPackage keeps the broadcast inside this app.
		Intent intent = new Intent(PLAYER_ACTION).setPackage(getPackageName());
		intent.putExtra("message", "end");
		intent.putExtra("uri", list.get(now + 1));
		sendBroadcast(intent);
	}

	/**
	 * Called at the end of the list, on a load error and from the binder. It releases the player,
	 * clears the flag the screens check, removes the notification and ends the service.
	 */
	private void stop() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
		globals.play_service = false;
		stopForeground(true);
		stopSelf();
	}

	// 通知: 曲名と 戻る/次/停止 (Remote_back, Remote_next, Remote_stop を start する)
	private void notice(String title) {
		// API 26 and later need a channel. Creating one that already exists does not add a second.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("player", getText(R.string.play), NotificationManager.IMPORTANCE_LOW));
		}
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.noti_player);
		views.setTextViewText(R.id.textView1, title);
		views.setOnClickPendingIntent(R.id.button1, remote(Remote_back.class));
		views.setOnClickPendingIntent(R.id.button3, remote(Remote_next.class));
		views.setOnClickPendingIntent(R.id.button4, remote(Remote_stop.class));
		// The same id is used on every play, so each track replaces the one notification with its
		// own title.
		startForeground(3, new NotificationCompat.Builder(this, "player")
				.setSmallIcon(R.drawable.ic_launcher).setContent(views).setOngoing(true).build());
	}

	private PendingIntent remote(Class<?> c) {
		// All three use request code 0. Their target classes differ, so the PendingIntents stay
		// distinct.
		return PendingIntent.getService(this, 0, new Intent(this, c), PendingIntent.FLAG_IMMUTABLE);
	}

	// ライブラリの曲名とアーティスト (ライブラリに無ければファイル名)
	static String[] info(Context context, String path) {
		// Starts with the file name and an empty artist. If a library row's DATA equals path, its
		// title and artist replace them, and either may then be null.
		String[] t = {new File(path).getName(), ""};
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
				MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				t[0] = c.getString(0);
				t[1] = c.getString(1);
			}
			c.close();
		}
		return t;
	}

	@Override
	public void onDestroy() {
		// Covers the system ending the service without stop. play_service is cleared, but play_uri
		// keeps the last track.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		globals.play_service = false;
	}
}
