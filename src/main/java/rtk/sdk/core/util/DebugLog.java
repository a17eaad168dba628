/*
 * Sends SDK messages to logcat under one tag: debug level for events, verbose for data.
 */
package rtk.sdk.core.util;

import android.util.Log;

/**
 * 日志
 */
public class DebugLog {
    public static final String TAG = "WHand";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logData(String data) {
        Log.v(TAG, data);
    }
}
