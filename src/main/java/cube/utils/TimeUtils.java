/*
 * Gives the system clock in milliseconds through one static call.
 */
package cube.utils;

/**
 * 时间工具。
 */
public class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
