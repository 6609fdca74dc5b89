/*
 * Log.d and Log.w pass the tag, the message and any throwable straight to android.util.Log at
 * debug or warning level.
 */
package com.calvotor.sxc.sxccommon;

public class DebugUtil {
    public static class Log {
        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }
    }
}
