package cube.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 通用工具。
 */
public class Utils {

    private final static AtomicLong LAST_SN = new AtomicLong();

    private Utils() {
    }

    /**
     * A positive serial number, unique in this process: the current time in milliseconds times a
     * thousand, raised past the last one handed out when two calls fall in the same instant.
     */
    public static long createSN() {
        long now = System.currentTimeMillis() * 1000;
        return LAST_SN.updateAndGet(last -> Math.max(last + 1, now));
    }
}
