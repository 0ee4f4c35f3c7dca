/*
 * Wraps Android's Log with one fixed tag and a process-wide switch. The d, e and i methods do
 * nothing until setLogEnabled(true) is called, while ds, es and is always write. String.format is
 * applied only when arguments are supplied.
 */
package ltd.manaroom.buildyboom.android;

import android.util.Log;

public class Logger {

    private final static String TAG = "BBN";
    /**
     * Static, so one setLogEnabled call affects every caller in the process; it starts false, so
     * nothing goes out through d, e or i by default.
     */
    private static boolean logEnabled = false;

    /**
     * This method will set enabled logs of the SDK.
     *
     * @param logEnabled If logs will be visible or not on the output.
     */
    public static void setLogEnabled(boolean logEnabled) {
        Logger.logEnabled = logEnabled;
    }

    public static void d(String msg) {
        if (logEnabled) Logger.ds(msg);
    }

    public static void d(String msgTemplate, Object... args) {
        if (logEnabled) Logger.ds(msgTemplate, args);
    }

    public static void ds(String template, Object... args) {
        // With no arguments the template is logged as-is and never parsed as a format, so d("50%")
        // logs "50%" instead of throwing on the stray percent sign.
        Log.d(TAG, (args != null && args.length > 0)?String.format(template, args):template);
    }

    public static void e(String msg) {
        if (logEnabled) Logger.es(msg);
    }

    public static void e(String msgTemplate, Object... args) {
        if (logEnabled) Logger.es(msgTemplate, args);
    }

    public static void es(String template, Object... args) {
        Log.e(TAG, (args != null && args.length > 0)?String.format(template, args):template);
    }

    public static void i(String msg) {
        if (logEnabled) Logger.is(msg);
    }

    public static void i(String msgTemplate, Object... args) {
        if (logEnabled) Logger.is(msgTemplate, args);
    }

    public static void is(String template, Object... args) {
        Log.i(TAG, (args != null && args.length > 0)?String.format(template, args):template);
    }

}
