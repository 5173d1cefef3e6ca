/*
 * Writes msg unchanged under its own tag, only when that tag is loggable at DEBUG.
 */
package tk2013.mp3_tag_convert_comp;

import android.util.Log;

// SDカードへの書き込み・同期にかかった時間(ms)のデバッグログ
public class SdLog_sync {
	private static final String TAG = "SdLog_sync";

	public static void put(String msg) {
		try {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, msg);
			}
		} catch (Throwable e) {
			// ログが原因で処理を止めない
		}
	}
}
