/*
 * Debug log that adds the caller's class, method and line number, and writes only when the SdLog
 * tag is loggable at DEBUG.
 */
package tk2013.mp3_tag_convert_comp;

import android.util.Log;

// デバッグログ: adb shell setprop log.tag.SdLog DEBUG で出力される
public class SdLog {
	private static final String TAG = "SdLog";

	public static void put(String msg) {
		try {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				// Element 0 is put itself, so element 1 is its caller.
				StackTraceElement c = new Throwable().getStackTrace()[1];
				Log.d(TAG, c.getClassName() + "." + c.getMethodName() + ":" + c.getLineNumber() + " " + msg);
			}
		} catch (Throwable e) {
			// ログが原因で処理を止めない
		}
	}
}
