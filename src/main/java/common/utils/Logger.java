/*
 * Thin wrappers over Android's log: exceptions go out at error level, plain messages at debug.
 */
package common.utils;

import android.util.Log;

public class Logger {

    public static void logException(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public static void logMessage(String tag, String msg) {
        Log.d(tag, msg);
    }
}
