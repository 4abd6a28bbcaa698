package util;

import android.util.Log;

/**
 * Reports caught exceptions to the log.
 */
public class ErrorReporter {
    public static void report(Throwable e) {
        Log.e("ErrorReporter", String.valueOf(e), e);
    }
}
