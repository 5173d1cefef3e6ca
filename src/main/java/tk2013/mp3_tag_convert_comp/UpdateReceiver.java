/*
 * Forwards each broadcast's extras to the registered Handler as a Message; broadcasts are dropped
 * before registerHandler or without extras.
 */
package tk2013.mp3_tag_convert_comp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Convert_service の進捗(UPDATE_ACTION)を受けて、登録された Handler に渡す
public class UpdateReceiver extends BroadcastReceiver {
	private Handler handler;

	public void registerHandler(Handler locationUpdateHandler) {
		handler = locationUpdateHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (handler == null || bundle == null) return;
		Message msg = handler.obtainMessage();
		// A copy, so the message does not share the intent's Bundle.
		msg.setData(new Bundle(bundle));
		handler.sendMessage(msg);
	}
}
