/*
 * Four media quality levels, each with an integer code from 1 to 4.
 */
package cube.service.media;

public enum CubeMediaQuality {

    PERFECT(1),
    GOOD(2),
    NORMAL(3),
    BAD(4);

    public int type;

    CubeMediaQuality(int type) {
        this.type = type;
    }

    /**
     * Scans every value for a matching code; an unknown code such as 0 or 5 falls back to NORMAL.
     */
    public static CubeMediaQuality parse(int type) {
        for (CubeMediaQuality mq : CubeMediaQuality.values()) {
            if (mq.type == type) {
                return mq;
            }
        }
        return NORMAL;
    }
}
