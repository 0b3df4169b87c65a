/*
 * Passes SDK log messages, with their tag, to Android's debug and error logs.
 */
package sdk.common.util.log;

import android.util.Log;

/*
 * The SDK's log, onto android.util.Log.
 */
public class Logger {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
