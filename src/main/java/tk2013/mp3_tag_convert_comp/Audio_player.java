/*
 * Shows the title and artist of the playing track and passes button presses to AudioPlay_service.
 * Every intent that carries a uri starts the service with all of its extras, so the service
 * rebuilds its list from them. The binder connection carries back, pause, next and stop. After
 * each press the screen reads globals to show the current track, or closes.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

// プレイヤー画面。MainActivity (再生モード) と PlayerReceiver (曲の終わり) が
// uri, cate, dat, key, key_art, key_alb, posit, order, pagenum, playlist_id 付きで開く
public class Audio_player extends Activity {
	/**
	 * Null until the connection is made, and clicks before then do nothing.
	 */
	private IServiceMethod aidl = null;
	private Globals globals;
	private TextView textView1, textView2;
	private ImageButton button2;
	/**
	 * Tracks only this screen's own toggles. Starting a track, Back and Next reset it to playing.
	 */
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_player);
		globals = (Globals) getApplication();
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		button2 = (ImageButton) findViewById(R.id.button2);
		findViewById(R.id.button1).setOnClickListener(click);
		button2.setOnClickListener(click);
		findViewById(R.id.button3).setOnClickListener(click);
		findViewById(R.id.button4).setOnClickListener(click);
		// 画面の作り直しでは曲を始めからにしない
		if (savedInstanceState == null) play(getIntent());
		else if (globals.play_uri != null) show(globals.play_uri);
		// BIND_AUTO_CREATE creates the service if needed. Playback itself comes from startService
		// in play.
		bindService(new Intent(this, AudioPlay_service.class), serviceConnection, BIND_AUTO_CREATE);
	}

	// singleTop: 再生中の画面に PlayerReceiver が次の曲を渡す
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent on the latest track, so it matches what is playing.
		setIntent(intent);
		play(intent);
	}

	private void play(Intent intent) {
		String uri = intent.getStringExtra("uri");
		if (uri == null) return;
		// All extras are copied, so the service gets posit, order and the rest unchanged.
		startService(new Intent(this, AudioPlay_service.class).putExtras(intent));
		paused = false;
		show(uri);
	}

	private void show(String uri) {
		String[] t = AudioPlay_service.info(this, uri);
		textView1.setText(t[0]);
		textView2.setText(t[1]);
		button2.setImageResource(paused ? R.drawable.play : R.drawable.pause);
	}

	private final View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			if (aidl == null) return;
			try {
				switch (v.getId()) {
				case R.id.button1: aidl.CallBackMethod(); paused = false; break;
				case R.id.button2: aidl.CallPauseMethod(); paused = !paused; break;
				case R.id.button3: aidl.CallNextMethod(); paused = false; break;
				// Any other button, button4 here, stops playback.
				default: aidl.CallStopMethod();
				}
			} catch (RemoteException e) {
				SdLog.put(e.toString());
			}
			// 停止したか最後の曲が過ぎたら閉じる
			if (!globals.play_service) finish();
			else show(globals.play_uri);
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			aidl = IServiceMethod.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			aidl = null;
		}
	};

	@Override
	protected void onDestroy() {
		// The service was also started with startService, so it keeps playing after the unbind.
		unbindService(serviceConnection);
		super.onDestroy();
	}
}
