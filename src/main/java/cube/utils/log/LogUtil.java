/*
 * Writes to Android's log under the shared "Cube" tag unless a tag is given. Info output depends
 * on a volatile debug flag that any thread may flip; error output is written regardless of it.
 */
package cube.utils.log;

import android.util.Log;

/**
 * 日志工具：错误总是输出，信息只在调试模式下输出。
 */
public class LogUtil {

    private final static String TAG = "Cube";

    private static volatile boolean debug = false;

    private LogUtil() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(Throwable e) {
        // Uses the throwable's own message, which may be null and then logs as "null".
        e(TAG, e.getMessage(), e);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
