package util;

import android.util.Log;

/**
 * Debug logging of a message followed by a value.
 */
public class DebugLog {
    public static void d(CharSequence message, String value, String tag) {
        Log.d(tag, message + value);
    }
}
